/*
 * Sends an entity's current team to clients as its network entity id plus the team's integer id.
 */
package com.pelmerio.tf2_mobs.common.team;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;

public final class Tf2TeamSync {
    private Tf2TeamSync() {}

    /**
     * Sends to exactly one player, for example a viewer that starts tracking who, or a player
     * receiving its own team.
     */
    public static void syncTo(ServerPlayer to, LivingEntity who) {
        PacketDistributor.sendToPlayer(
                to,
                new Tf2TeamSyncPacket(who.getId(), Tf2Teams.getTeam(who).id)
        );
    }

    /**
     * Sends to every player tracking who, and to who itself when who is a player.
     */
    public static void syncToTrackingAndSelf(LivingEntity who) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                who,
                new Tf2TeamSyncPacket(who.getId(), Tf2Teams.getTeam(who).id)
        );
    }
}
