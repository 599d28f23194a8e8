/*
 * Network payload that carries a camera multiplier and a tick duration. Its codec writes the float
 * first and then the var-int, and on receipt the payload goes straight to the client packet
 * handler.
 */
package com.pelmerio.tf2_mobs.client.camera;

import com.pelmerio.tf2_mobs.client.net.ClientPacketHandler;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SmallMercDamageCameraPacket(float multiplier, int durationTicks) implements CustomPacketPayload {

    /**
     * type() returns this namespaced id, which identifies the payload.
     */
    public static final Type<SmallMercDamageCameraPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tf2_mobs", "small_merc_damage_camera")
    );

    /**
     * The order of the pairs fixes the wire order, and the constructor arguments must follow the
     * same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SmallMercDamageCameraPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.FLOAT, SmallMercDamageCameraPacket::multiplier,
            ByteBufCodecs.VAR_INT, SmallMercDamageCameraPacket::durationTicks,
            SmallMercDamageCameraPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SmallMercDamageCameraPacket packet, IPayloadContext context) {
        // The context goes unused here, and the packet alone is handed on.
        ClientPacketHandler.handleSmallMercDamageCamera(packet);
    }
}
