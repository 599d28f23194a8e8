/*
 * Server-to-client payload that carries one player's cloak state keyed by entity id. The codec
 * writes the id, the active flag, the charge and the transition ticks in that order and rebuilds
 * the record from them. handle passes the decoded packet to the client-side handler.
 */
package com.pelmerio.tf2_mobs.common.player.cloak;

import com.pelmerio.tf2_mobs.client.net.ClientPacketHandler;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloakSyncS2CPacket(
        int playerId,
        boolean active,
        int chargeTicks,
        int transitionTicks
) implements CustomPacketPayload {

    public static final Type<CloakSyncS2CPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tf2_mobs", "cloak_sync"));

    /**
     * VAR_INT encodes these small counts, at most 200 charge, in one or two bytes each.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloakSyncS2CPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, CloakSyncS2CPacket::playerId,
                    ByteBufCodecs.BOOL, CloakSyncS2CPacket::active,
                    ByteBufCodecs.VAR_INT, CloakSyncS2CPacket::chargeTicks,
                    ByteBufCodecs.VAR_INT, CloakSyncS2CPacket::transitionTicks,
                    CloakSyncS2CPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The context is unused, and the packet goes straight to ClientPacketHandler.
     */
    public static void handle(CloakSyncS2CPacket packet, IPayloadContext context) {
        ClientPacketHandler.handleCloakSync(packet);
    }
}
