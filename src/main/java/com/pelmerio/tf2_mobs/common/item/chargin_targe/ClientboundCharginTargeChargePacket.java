/*
 * Carries a charge state from server to client as a flag and a tick count. It is encoded as a
 * boolean followed by a variable-length int. On receipt, both values go, together with the
 * receiving context's player, to ClientCharginTargeState.setCharging.
 */
package com.pelmerio.tf2_mobs.common.item.chargin_targe;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ClientboundCharginTargeChargePacket(boolean active, int ticks) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ClientboundCharginTargeChargePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("tf2_mobs", "chargin_targe_charge"));

    /**
     * The encoding writes active and then ticks, and the decoder rebuilds the record through its
     * canonical constructor in that same order, so both sides must agree on field order; VAR_INT
     * keeps small tick counts to one byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundCharginTargeChargePacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL,
                    ClientboundCharginTargeChargePacket::active,
                    ByteBufCodecs.VAR_INT,
                    ClientboundCharginTargeChargePacket::ticks,
                    ClientboundCharginTargeChargePacket::new
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Passes the fields through unchanged, with no range check on ticks.
     */
    public static void handle(ClientboundCharginTargeChargePacket packet, IPayloadContext context) {
        ClientCharginTargeState.setCharging(context.player(), packet.active(), packet.ticks());
    }
}
