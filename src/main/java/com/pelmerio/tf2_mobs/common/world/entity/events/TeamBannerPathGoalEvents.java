/*
 * Gives each server-side non-merc mob exactly one NavigateMobToEnemyBannerGoal in its goal
 * selector. On each level join it keeps the first such goal and removes any extras. It adds a
 * priority-5 goal only when none existed, so repeated joins don't stack goals.
 */
package com.pelmerio.tf2_mobs.common.world.entity.events;

import com.pelmerio.tf2_mobs.common.ai.goals.NavigateMobToEnemyBannerGoal;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

@EventBusSubscriber(modid = "tf2_mobs")
public final class TeamBannerPathGoalEvents {

    private TeamBannerPathGoalEvents() {}

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        if (event.getEntity() instanceof Mob mob) {
            if (mob instanceof MercEntity) {
                return;
            }

            Goal firstFound = null;
            List<Goal> duplicates = new ArrayList<>();
            for (WrappedGoal wrapped : mob.goalSelector.getAvailableGoals()) {
                Goal goal = wrapped.getGoal();
                // Any instance of the goal class counts, including subclasses and any type
                // parameter.
                if (!(goal instanceof NavigateMobToEnemyBannerGoal<?>)) {
                    continue;
                }
                if (firstFound == null) {
                    firstFound = goal;
                } else {
                    duplicates.add(goal);
                }
            }
            // Duplicates are removed after the scan so the goal set isn't modified while it is
            // being iterated.
            for (Goal g : duplicates) {
                mob.goalSelector.removeGoal(g);
            }
            if (firstFound != null) {
                return;
            }

            // The goal goes into the movement goal selector, not the target selector, so it
            // competes by priority with the mob's other movement goals.
            mob.goalSelector.addGoal(
                    5,
                    new NavigateMobToEnemyBannerGoal<>(mob, 1.0, 6.0, 20)
            );
        }
    }
}
