/*
 * Client-to-server payload carrying one voice command, encoded on the wire as a variable-length
 * int of its enum ordinal. The codec writes command().id() and rebuilds the record through
 * MercVoiceCommand.fromId. handle then forwards the decoded command to
 * MercVoiceCommandServerHandler only when the sending player is a ServerPlayer.
 */
package com.pelmerio.tf2_mobs.common.voice_commands;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record C2SMercVoiceCommandPacket(MercVoiceCommand command) implements CustomPacketPayload {

    public static final Type<C2SMercVoiceCommandPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tf2_mobs", "merc_voice_command"));

    public static final StreamCodec<RegistryFriendlyByteBuf, C2SMercVoiceCommandPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,
                    p -> p.command().id(),
                    id -> new C2SMercVoiceCommandPacket(MercVoiceCommand.fromId(id))
            );

    public C2SMercVoiceCommandPacket {
        // A null command becomes MEDIC, so command().id() in the codec and the value passed on in
        // handle never see null.
        if (command == null) command = MercVoiceCommand.MEDIC;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(C2SMercVoiceCommandPacket packet, IPayloadContext context) {
        Player sender = context.player();
        // A sender that is not a ServerPlayer, including a null player, ends handling here without
        // effect.
        if (!(sender instanceof ServerPlayer sp)) return;

        MercVoiceCommandServerHandler.handle(sp, packet.command());
    }
}
