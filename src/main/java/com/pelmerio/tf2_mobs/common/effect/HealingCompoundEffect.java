/*
 * This beneficial effect heals on the server at a fixed interval, giving one point each time the
 * remaining duration crosses a ten-second mark. While health is below max, the point goes to real
 * health. Once health is full, it is added to the overheal capability instead, bounded by the cap
 * that OverhealHelper computes. The new value is synced only when it changes.
 */
package com.pelmerio.tf2_mobs.common.effect;

import com.pelmerio.tf2_mobs.common.overheal.IOverheal;
import com.pelmerio.tf2_mobs.common.overheal.OverhealCapability;
import com.pelmerio.tf2_mobs.common.overheal.OverhealHelper;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class HealingCompoundEffect extends MobEffect {
    /**
     * Ten seconds at 20 ticks per second, which is 200 ticks.
     */
    private static final int PERIOD_TICKS = 10 * 20;

    public HealingCompoundEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x7BE27B);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Fires only when the remaining duration is a multiple of 200, for example at 400 and 200
        // in a 30-second effect; the amplifier does not change the rate.
        return duration % PERIOD_TICKS == 0;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        if (entity.level().isClientSide) {
            return true;
        }

        float amount = 1.0f;

        // Real health is topped up first, so overheal grows only when health is already at max.
        if (entity.getHealth() < entity.getMaxHealth()) {
            entity.heal(amount);
            return true;
        }

        IOverheal cap = OverhealCapability.get(entity);
        float current = cap.get();

        float capAmount = OverhealHelper.capAmount(entity, cap);
        // A zero or negative cap means no overheal is allowed, so nothing is stored and the gain
        // time is not touched.
        if (capAmount <= 0.0f) {
            return true;
        }

        // Clamped at the cap: with 3.5 stored and a cap of 4, the result is 4, not 4.5.
        float next = Math.min(current + amount, capAmount);

        if (next != current) {
            cap.set(next);
            OverhealHelper.sync(entity, next);
        }

        // Records the gain time even when the value was already at the cap and nothing changed.
        cap.touchGain(entity.level().getGameTime());
        return true;
    }
}
