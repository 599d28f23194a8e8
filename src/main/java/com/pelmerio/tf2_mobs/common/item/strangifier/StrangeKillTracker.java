/*
 * Counts kills for strange items on every living death. If the entity credited by the damage
 * source is a living entity with a strange item in its main hand, that item's kill count rises by
 * one and its name is refreshed.
 */
package com.pelmerio.tf2_mobs.common.item.strangifier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

@EventBusSubscriber(modid = "tf2_mobs")
public final class StrangeKillTracker {
    private StrangeKillTracker() {
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        Entity attackerEntity = event.getSource().getEntity();

        if (!(attackerEntity instanceof LivingEntity attacker)) {
            return;
        }

        // Only the main hand is checked, so an off-hand strange item gains no kills.
        ItemStack mainHand = attacker.getMainHandItem();
        if (mainHand.isEmpty()) {
            return;
        }

        if (!StrangeData.isStrange(mainHand)) {
            return;
        }

        StrangeData.incrementKills(mainHand);
    }
}
