/*
 * When a player kills a RED or BLU merc on the server with the config option on, this puts the
 * player on the team opposite the merc's. It acts only if the player has no team yet. The helper
 * finds the responsible player from the damage source. It checks the direct entity first, then the
 * causing entity, then the owner of a projectile.
 */
package com.pelmerio.tf2_mobs.common.events;

import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

@EventBusSubscriber(modid = "tf2_mobs")
public final class TeamAssignEvents {

    private TeamAssignEvents() {
    }

    @SubscribeEvent
    public static void onMercKilled(LivingDeathEvent event) {
        Object entity = event.getEntity();

        if (!(entity instanceof MercEntity merc)) {
            return;
        }

        if (merc.level().isClientSide) {
            return;
        }

        if (!ModCommonConfig.COMMON.general.assignPlayerToOppositeTeamOnMercKill.get()) {
            return;
        }

        Player source = resolveResponsiblePlayer(event.getSource());
        if (!(source instanceof ServerPlayer player)) {
            return;
        }

        // Players who already have a team keep it; only unassigned players are changed.
        if (Tf2Teams.getTeam(player) != Tf2Team.NONE) {
            return;
        }

        Tf2Team mercTeam = Tf2Teams.getTeam(merc);
        // Mercs with no team, or any team other than RED or BLU, leave the player unassigned.
        if (!mercTeam.isRedOrBlu()) {
            return;
        }

        // Killing a RED merc assigns BLU, and killing a BLU merc assigns RED.
        Tf2Team newTeam = mercTeam == Tf2Team.RED ? Tf2Team.BLU : Tf2Team.RED;
        Tf2Teams.setTeam(player, newTeam);
    }

    /**
     * Returns null when no player is responsible, such as environmental deaths or kills by
     * non-player entities.
     */
    private static Player resolveResponsiblePlayer(DamageSource source) {
        Entity direct = source.getDirectEntity();
        if (direct instanceof Player directPlayer) {
            return directPlayer;
        }

        Entity attacker = source.getEntity();
        if (attacker instanceof Player attackerPlayer) {
            return attackerPlayer;
        }

        // Catches projectiles whose owner is a player even though the source names no player as
        // the causing entity.
        if (direct instanceof Projectile projectile && projectile.getOwner() instanceof Player ownerPlayer) {
            return ownerPlayer;
        }

        return null;
    }
}
