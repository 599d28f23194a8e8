/*
 * Carries a double-jump request from client to server as two floats, forward input then strafe
 * input. On receipt the handler drops requests whose context player is not a ServerPlayer or whose
 * input is not finite. It passes the rest to ScoutShoesHandler.tryPerformDoubleJump, which applies
 * its own eligibility checks.
 */
package com.pelmerio.tf2_mobs.common.item.scout_shoes;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ScoutShoesDoubleJumpC2SPacket(float forward, float strafe) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ScoutShoesDoubleJumpC2SPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("tf2_mobs", "scout_shoes_double_jump"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ScoutShoesDoubleJumpC2SPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.FLOAT,
                    ScoutShoesDoubleJumpC2SPacket::forward,
                    ByteBufCodecs.FLOAT,
                    ScoutShoesDoubleJumpC2SPacket::strafe,
                    ScoutShoesDoubleJumpC2SPacket::new
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ScoutShoesDoubleJumpC2SPacket packet, IPayloadContext context) {
        // Returns without effect when the context player is not a ServerPlayer, which is the case
        // on the client side.
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        // NaN or infinite input would slip past both length checks in the impulse calculation and
        // end as a NaN velocity. Finite values of any size are still accepted, because the handler
        // rescales the direction to a fixed length.
        if (!Float.isFinite(packet.forward()) || !Float.isFinite(packet.strafe())) {
            return;
        }
        ScoutShoesHandler.tryPerformDoubleJump(player, packet.forward(), packet.strafe());
    }
}
