/*
 * Sends team data to clients at the points where a client may not have it. A player gets the team
 * of each living entity it starts tracking, and gets its own team on login, respawn and dimension
 * change. Login and dimension change first bring the live team in line with the persisted one.
 */
package com.pelmerio.tf2_mobs.common.team;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "tf2_mobs")
public final class Tf2TeamSyncEvents {
    private Tf2TeamSyncEvents() {}

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Non-living tracked targets are ignored.
        if (!(event.getEntity() instanceof ServerPlayer viewer)) return;
        if (event.getTarget() instanceof LivingEntity le) {
            Tf2TeamSync.syncTo(viewer, le);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;

        // Restore the persisted team if the player has none set yet
        Tf2Team saved = Tf2Teams.readPersistedPlayerTeam(sp);
        // A saved NONE never overwrites anything. For example, saved BLU with live NONE becomes
        // BLU, while saved BLU with live RED stays RED.
        if (saved != Tf2Team.NONE && (Tf2Teams.getDirectTeamNoFallback(sp) == Tf2Team.NONE)) {
            Tf2Teams.setTeamLocal(sp, saved);
        }

        Tf2TeamSync.syncTo(sp, sp);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // Respawn only resends the team; copying it to the new player entity happens in the clone
        // handler.
        Tf2TeamSync.syncTo(sp, sp);
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // make sure cap matches saved value too
        Tf2Team saved = Tf2Teams.readPersistedPlayerTeam(sp);
        // Unlike login, this overwrites the live team with the saved value unconditionally,
        // whatever that value is.
        Tf2Teams.setTeamLocal(sp, saved);
        Tf2TeamSync.syncTo(sp, sp);
    }

}
