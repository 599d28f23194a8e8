/*
 * Keeps the targeting of mobs other than mercs in line with teams. ensureTeamCombatGoal leaves
 * exactly one Tf2NearestEnemyTeamGoal in the target selector. refreshTargetState drops a current
 * target when either side has no team or both sides share one. Both methods skip non-Mob entities
 * and MercEntity.
 */
package com.pelmerio.tf2_mobs.common.team;

import com.pelmerio.tf2_mobs.common.ai.goals.Tf2NearestEnemyTeamGoal;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;

public final class Tf2TeamCombatHelper {
    private Tf2TeamCombatHelper() {}

    public static void ensureTeamCombatGoal(Entity entity) {
        if (!(entity instanceof Mob mob)) return;
        if (mob instanceof MercEntity) return;

        Tf2NearestEnemyTeamGoal existing = null;

        // Duplicates are collected first and removed after the loop, so the goal set is not
        // changed while it is being iterated.
        List<Goal> toRemove = new ArrayList<>();
        for (WrappedGoal wrapped : mob.targetSelector.getAvailableGoals()) {
            Goal g = wrapped.getGoal();
            if (g instanceof Tf2NearestEnemyTeamGoal typed) {
                // The first goal found is kept and any later copy is queued for removal; for
                // example, three copies become one.
                if (existing == null) existing = typed;
                else toRemove.add(g);
            }
        }

        for (Goal g : toRemove) {
            mob.targetSelector.removeGoal(g);
        }

        // Priority 1 applies only to a freshly added goal; a goal that is kept keeps its original
        // priority.
        if (existing == null) {
            mob.targetSelector.addGoal(1, new Tf2NearestEnemyTeamGoal(mob));
        }
    }

    public static void refreshTargetState(Entity entity) {
        if (!(entity instanceof Mob mob)) return;

        // Mercs handle their own targeting; don't clear their targets
        if (mob instanceof MercEntity) return;

        LivingEntity target = mob.getTarget();
        if (target == null) return;

        Tf2Team myTeam = Tf2Teams.getTeam(mob);
        Tf2Team theirTeam = Tf2Teams.getTeam(target);

        // For example, a RED mob targeting a NONE or RED entity loses its target, while a RED mob
        // targeting a BLU entity keeps it.
        if (myTeam == Tf2Team.NONE || theirTeam == Tf2Team.NONE || myTeam == theirTeam) {
            mob.setTarget(null);
        }
    }
}
