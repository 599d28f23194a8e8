/*
 * Makes sure each whitelisted pathfinder mob has exactly one CharginTargeMobChargeGoal in its
 * f_21345_ goal set whenever it joins a level. The mob's registry id must match a configured
 * whitelist entry. Extra charge goals are removed, and one is added at priority 1 if none exist,
 * so repeated joins never stack goals.
 */
package com.pelmerio.tf2_mobs.common.world.entity.events;

import com.pelmerio.tf2_mobs.common.ai.goals.CharginTargeMobChargeGoal;
import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tf2_mobs", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CharginTargeMobAiEvents {
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof PathfinderMob mob)) return;

        ResourceLocation entityId = BuiltInRegistries.f_256780_.m_7981_(mob.m_6095_());
        if (entityId == null) return;

        // Entries are trimmed before parsing, and any that parse to null are dropped. The config
        // list is read on every join, so edits apply to mobs that join afterwards.
        boolean allowed = ModCommonConfig.COMMON.items.charginTarge.aiMobWhitelist.get().stream()
                .map(String::trim)
                .map(ResourceLocation::m_135820_)
                .filter(Objects::nonNull)
                .anyMatch(entityId::equals);
        if (!allowed) return;

        CharginTargeMobChargeGoal first = null;
        // Extras are only collected during the loop and removed afterwards, so the goal set is not
        // changed while it is being iterated.
        List<Goal> duplicates = new ArrayList<>();

        for (WrappedGoal wrapped : mob.f_21345_.m_148105_()) {
            Goal goal = wrapped.m_26015_();
            if (!(goal instanceof CharginTargeMobChargeGoal charge)) continue;

            if (first == null) {
                first = charge;
            } else {
                duplicates.add(goal);
            }
        }

        for (Goal duplicate : duplicates) {
            mob.f_21345_.m_25363_(duplicate);
        }

        // Example: a mob with two charge goals keeps the first, loses the second, and gets nothing
        // new. A mob with none gets one at priority 1.
        if (first == null) {
            mob.f_21345_.m_25352_(1, new CharginTargeMobChargeGoal(mob));
        }
    }
}
