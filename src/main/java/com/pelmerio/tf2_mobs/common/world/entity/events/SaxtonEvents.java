/*
 * Adjusts combat around SaxtonHaleEntity through Forge events. Hurt events scale his outgoing
 * damage, and player deaths can heal him. Both handlers use getSaxton to decide whether he caused
 * the damage, and config flags read on each event gate the behaviour.
 */
package com.pelmerio.tf2_mobs.common.world.entity.events;

import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.world.entity.SaxtonHaleEntity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tf2_mobs", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SaxtonEvents {

    private SaxtonEvents() {
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Damage from any other source passes through unchanged.
        SaxtonHaleEntity saxton = getSaxton(event.getSource());
        if (saxton == null) {
            return;
        }

        float damage = event.getAmount();

        double mult = ModCommonConfig.COMMON.mobs.saxtonHale.damageMultiplier.get();
        // For example, 10 damage with a multiplier of 1.5 becomes 15, and against an iron golem
        // with the bonus enabled it becomes 60. The multiplier is applied before the golem bonus.
        damage *= (float) mult;

        if (ModCommonConfig.COMMON.mobs.saxtonHale.enableBonusDamageVsIronGolems.get()
                && event.getEntity() instanceof IronGolem) {
            damage *= 4.0F;
        }
        event.setAmount(damage);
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
        // No heal is given when the m_6084_ check fails for the found Saxton.
        if (saxton == null || !saxton.m_6084_()) {
            return;
        }

        // The heal is 33% of the value from m_21233_(), not of the damage dealt.
        saxton.m_5634_(saxton.m_21233_() * 0.33F);
    }

    /**
     * The m_7639_ entity is checked before the m_7640_ one, so it wins when both match. The method
     * returns null when neither entity is a SaxtonHaleEntity.
     */
    private static SaxtonHaleEntity getSaxton(DamageSource source) {
        Entity attacker = source.m_7639_();
        Entity direct = source.m_7640_();

        if (attacker instanceof SaxtonHaleEntity saxtonAttacker) {
            return saxtonAttacker;
        }
        if (direct instanceof SaxtonHaleEntity saxtonDirect) {
            return saxtonDirect;
        }

        return null;
    }
}
