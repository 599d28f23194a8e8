/*
 * Gives every Monster except LivingBreadEntity exactly one NearestAttackableTargetGoal aimed at
 * MercEntity in its f_21346_ target set when it joins a level. Existing merc-targeting goals are
 * found by reading the goal's targetType field through reflection. The first such goal is kept and
 * the rest are removed. When none is found, a new goal is added at priority 2 with a predicate
 * that checks the config on every evaluation.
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
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tf2_mobs", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CommonEntityEvents {

    // If a goal targeting MercEntity already exists, we skip adding another.

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;

        if (!(event.getEntity() instanceof Mob mob)) return;

        // Apply to monsters except living bread
        if (!(mob instanceof Monster)) return;
        if (mob instanceof LivingBreadEntity) return;

        // Look at existing target goals and see if one already targets MercEntity
        Goal first = null;
        // Extras are removed only after the loop, so the target set is not changed while it is
        // being iterated.
        List<Goal> duplicates = new ArrayList<>();

        for (WrappedGoal wg : mob.f_21346_.m_148105_()) {
            Goal goal = wg.m_26015_();
            if (!(goal instanceof NearestAttackableTargetGoal<?> nat)) continue;

            // Only a goal whose target class is exactly MercEntity.class counts. Goals aimed at a
            // merc subclass or at LivingEntity are left alone and do not stop a new goal from
            // being added.
            if (targetsMercClass(nat)) {
                if (first == null) first = goal;
                else duplicates.add(goal);
            }
        }

        // Prune extra duplicates
        for (Goal d : duplicates) {
            mob.f_21346_.m_25363_(d);
        }

        // If none existed, add one
        if (first == null) {
            // Arguments: check every 10 ticks, the target must be visible, and it need not be
            // reachable.
            mob.f_21346_.m_25352_(
                    2,
                    new NearestAttackableTargetGoal<>(
                            mob,
                            MercEntity.class,
                            10,      // intervalTicks
                            true,    // mustSee
                            false,   // mustReach
                            target -> {
                                if (target == null || !target.m_6084_()) return false;
                                // Banners become valid targets only while otherMobsAttackBanner is
                                // true. The config is read on each check, so toggling it affects
                                // goals that already exist.
                                if (target instanceof AbstractTeamBannerEntity && !ModCommonConfig.COMMON.mobs.teamBanner.otherMobsAttackBanner.get()) return false;
                                return true;
                            }
                    )
            );
        }
    }

    // --- detection helper ---

    private static boolean targetsMercClass(NearestAttackableTargetGoal<?> goal) {
        try {
            // Any failure here, such as the field not existing under this name, makes the method
            // return false, and that goal is then treated as not aimed at mercs.
            Field f = NearestAttackableTargetGoal.class.getDeclaredField("targetType"); // mapped name in dev
            f.setAccessible(true);
            Object v = f.get(goal);
            // Compares by reference against the Class object, which is unique per loaded class.
            return v == MercEntity.class;
        } catch (Throwable ignored) {
            // Field not found under this name or not accessible
            return false;
        }
    }
}
