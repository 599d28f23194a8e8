/*
 * Network payload that tells a client which team an entity is on. It carries an entity network id
 * and a team id, both written as VarInts under the tf2_mobs:team_sync type. handle applies it in
 * the receiving player's current level.
 */
package com.pelmerio.tf2_mobs.common.team;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record Tf2TeamSyncPacket(int entityId, int teamId) implements CustomPacketPayload {

    public static final Type<Tf2TeamSyncPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tf2_mobs", "team_sync"));

    /**
     * The codec's field order fixes the order on the wire, entityId first and then teamId, and
     * both sides rely on it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Tf2TeamSyncPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, Tf2TeamSyncPacket::entityId,
                    ByteBufCodecs.VAR_INT, Tf2TeamSyncPacket::teamId,
                    Tf2TeamSyncPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(Tf2TeamSyncPacket msg, IPayloadContext ctx) {
        // The lookup and the team write are queued onto the main game thread instead of running
        // directly in the payload handler.
        ctx.enqueueWork(() -> {
            Entity e = ctx.player().level().getEntity(msg.entityId());
            // An id that is not found in that level, or that is not a living entity, is dropped
            // silently. An unknown team id becomes NONE through fromId.
            if (e instanceof LivingEntity le) {
                Tf2Teams.setTeamLocal(le, Tf2Team.fromId(msg.teamId()));
            }
        });
    }
}
