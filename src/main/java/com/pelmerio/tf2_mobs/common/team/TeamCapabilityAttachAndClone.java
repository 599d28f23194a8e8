/*
 * Carries a player's team onto the new player entity that PlayerEvent.Clone supplies.
 */
package com.pelmerio.tf2_mobs.common.team;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "tf2_mobs")
final class TeamCapabilityAttachAndClone {
    private TeamCapabilityAttachAndClone() {}

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        Player oldPlayer = event.getOriginal();
        Player newPlayer = event.getEntity();

        var optCap = Tf2Teams.getTeamOptional(oldPlayer);
        // The capability value wins over the persisted one. orElse evaluates its argument eagerly,
        // so the persisted team is always read even when it is not used.
        Tf2Team team = optCap
                .map(ITf2TeamHolder::getTeam)
                .orElse(Tf2Teams.readPersistedPlayerTeam(oldPlayer));

        Tf2Teams.setTeamLocal(newPlayer, team);
        // Writes the team back to persistent data so later reads of the saved value match the live
        // one.
        Tf2Teams.persistPlayerTeam(newPlayer, team);

        // Sends only when running on the server, so the player's own client learns its team.
        if (newPlayer instanceof ServerPlayer sp) {
            Tf2TeamSync.syncTo(sp, sp);
        }
    }
}
