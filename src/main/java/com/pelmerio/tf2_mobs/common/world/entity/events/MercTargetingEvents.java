/*
 * Makes each server-side monster except living bread hunt mercs by ensuring it has exactly one
 * NearestAttackableTargetGoal aimed at MercEntity. onEntityJoinLevel scans the target selector,
 * keeps the first such goal and removes the extras. It adds a new priority-2 goal only when none
 * was present. targetsMercClass tells these goals apart by reading their target type through
 * reflection.
 */
package com.pelmerio.tf2_mobs.common.world.entity.events;

import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractTeamBannerEntity;
import com.pelmerio.tf2_mobs.common.world.entity.LivingBreadEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

@EventBusSubscriber(modid = "tf2_mobs")
public final class MercTargetingEvents {

    private MercTargetingEvents() {}

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;

        if (event.getEntity() instanceof Mob mob) {
            if (!(mob instanceof Monster)) return;
            if (mob instanceof LivingBreadEntity) return;

            // Keep only one merc-targeting goal; add one if none exists.
            Goal firstFound = null;
            List<Goal> duplicates = new ArrayList<>();
            // Removals are collected and done after this loop, so the goal set isn't changed while
            // it is being iterated.
            for (WrappedGoal wrapped : mob.targetSelector.getAvailableGoals()) {
                Goal goal = wrapped.getGoal();
                if (!(goal instanceof NearestAttackableTargetGoal<?> nat)) continue;
                if (!targetsMercClass(nat)) continue;
                if (firstFound == null) {
                    firstFound = goal;
                } else {
                    duplicates.add(goal);
                }
            }
            for (Goal g : duplicates) {
                mob.targetSelector.removeGoal(g);
            }
            // An existing goal is kept as it is, so running this handler again for the same mob
            // adds nothing.
            if (firstFound != null) return;

            // The goal checks at a random interval of 10 and needs line of sight, but it doesn't
            // require a reachable path.
            mob.targetSelector.addGoal(
                    2,
                    new NearestAttackableTargetGoal<>(
                            mob,
                            MercEntity.class,
                            10,
                            true,
                            false,
                            target -> {
                                if (target == null || !target.isAlive()) return false;
                                // Team banners are skipped unless the config lets other mobs
                                // attack them.
                                if (target instanceof AbstractTeamBannerEntity
                                        && !ModCommonConfig.COMMON.mobs.teamBanner.otherMobsAttackBanner.get()) {
                                    return false;
                                }
                                return true;
                            }
                    )
            );
        }
    }

    /**
     * Returns true only when the target type is exactly MercEntity.class, so goals aimed at a
     * subclass don't count. Any reflection failure gives false, which makes the caller add its own
     * goal.
     */
    private static boolean targetsMercClass(NearestAttackableTargetGoal<?> goal) {
        try {
            Field targetTypeField = NearestAttackableTargetGoal.class.getDeclaredField("targetType");
            targetTypeField.setAccessible(true);
            Object value = targetTypeField.get(goal);
            return value == MercEntity.class;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
