/*
 * Carries a robot-voice sound request for one entity to the client: the sound id, its category,
 * volume, pitch and a random seed. The stream codec writes and reads the six fields in declaration
 * order, and handle passes each decoded packet straight to the client packet handler.
 */
package com.pelmerio.tf2_mobs.client.sound.robot_voice;

import com.pelmerio.tf2_mobs.client.net.ClientPacketHandler;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RobotVoiceSoundPacket(
        int entityId,
        ResourceLocation soundId,
        SoundSource source,
        float volume,
        float pitch,
        long seed
) implements CustomPacketPayload {

    /**
     * Payload id that pairs this packet with its codec and handler; both sides must use the same
     * namespace and path.
     */
    public static final Type<RobotVoiceSoundPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tf2_mobs", "robot_voice_sound"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RobotVoiceSoundPacket> STREAM_CODEC =
            StreamCodec.<RegistryFriendlyByteBuf, RobotVoiceSoundPacket>of(
                    (buf, packet) -> {
                        // The write order here must match the read order in the decoder below. The
                        // entity id is a variable-length int, so small ids take fewer bytes, and
                        // the enum is sent as its ordinal.
                        buf.writeVarInt(packet.entityId());
                        buf.writeResourceLocation(packet.soundId());
                        buf.writeEnum(packet.source());
                        buf.writeFloat(packet.volume());
                        buf.writeFloat(packet.pitch());
                        buf.writeLong(packet.seed());
                    },
                    buf -> new RobotVoiceSoundPacket(
                            buf.readVarInt(),
                            buf.readResourceLocation(),
                            buf.readEnum(SoundSource.class),
                            buf.readFloat(),
                            buf.readFloat(),
                            buf.readLong()
                    )
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RobotVoiceSoundPacket packet, IPayloadContext context) {
        ClientPacketHandler.handleRobotVoiceSound(packet);
    }
}
