/*
 * Stops a team-affiliated mob from targeting an ally. The pending target is cleared, the current
 * target is dropped if it is that ally, and navigation is stopped.
 */
package com.pelmerio.tf2_mobs.common.world.entity.events;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

@EventBusSubscriber(modid = "tf2_mobs")
public final class Tf2AllyTargetDeny {

    private Tf2AllyTargetDeny() {}

    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof Mob mob)) {
            return;
        }
        if (mob.level().isClientSide) {
            return;
        }

        LivingEntity target = event.getNewAboutToBeSetTarget();
        if (target == null) {
            return;
        }

        // Only apply to mobs that belong to a team.
        if (Tf2Teams.getTeam(mob) == Tf2Team.NONE) {
            return;
        }

        // Tf2Teams decides team membership and alliance, and non-allies pass through untouched.
        if (!Tf2Teams.areAllies(mob, target)) {
            return;
        }

        event.setNewAboutToBeSetTarget(null);

        // Also drop the ally if it is already the current target.
        if (mob.getTarget() == target) {
            mob.setTarget(null);
        }
        // Navigation stops even when the ally was only a pending target, which halts whatever path
        // the mob was following.
        mob.getNavigation().stop();
    }
}
