/*
 * Scales damage dealt by Saxton Hale and heals him when he kills a player. Both handlers rely on
 * getSaxton, which recognizes him only as the causing or the direct entity of a damage source.
 */
package com.pelmerio.tf2_mobs.common.world.entity.events;

import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.world.entity.SaxtonHaleEntity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "tf2_mobs")
public final class SaxtonCombatEvents {

    private SaxtonCombatEvents() {}

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        SaxtonHaleEntity saxton = getSaxton(event.getSource());
        if (saxton == null) {
            return;
        }

        float amount = event.getAmount();
        // With 10 damage and a multiplier of 1.5 a hit deals 15, or 60 against an iron golem when
        // the golem bonus is on.
        amount *= ModCommonConfig.COMMON.mobs.saxtonHale.damageMultiplier.get().floatValue();
        if (ModCommonConfig.COMMON.mobs.saxtonHale.enableBonusDamageVsIronGolems.get() && event.getEntity() instanceof IronGolem) {
            amount *= 4.0F;
        }

        event.setAmount(amount);
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Player)) {
            return;
        }
        if (!ModCommonConfig.COMMON.mobs.saxtonHale.healOnPlayerKill.get()) {
            return;
        }

        SaxtonHaleEntity saxton = getSaxton(event.getSource());
        if (saxton == null || !saxton.isAlive()) {
            return;
        }

        // He heals a third of his max health per player kill, so 330 for a max of 1000.
        saxton.heal(saxton.getMaxHealth() * 0.33F);
    }

    /**
     * Checks the causing entity, then the direct one, and returns null if neither is Saxton Hale.
     */
    private static SaxtonHaleEntity getSaxton(DamageSource source) {
        Entity attacker = source.getEntity();
        if (attacker instanceof SaxtonHaleEntity saxton) {
            return saxton;
        }
        Entity direct = source.getDirectEntity();
        if (direct instanceof SaxtonHaleEntity directSaxton) {
            return directSaxton;
        }
        return null;
    }
}
