/*
 * This beneficial effect gives full knockback resistance and half a point of healing on every
 * server tick. The heal fills missing health first. Any remainder goes into the overheal
 * capability, capped at a quarter of max health; this cap is computed here rather than taken from
 * OverhealHelper. The stored value is synced to clients only when it changes.
 */
package com.pelmerio.tf2_mobs.common.effect;

import com.pelmerio.tf2_mobs.common.overheal.IOverheal;
import com.pelmerio.tf2_mobs.common.overheal.OverhealCapability;
import com.pelmerio.tf2_mobs.common.overheal.OverhealHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class QuickFixUberEffect extends MobEffect {

    /**
     * Healing per tick; at 20 ticks per second this is 10 points per second.
     */
    private static final float HEAL_PER_TICK = 0.5f;

    /**
     * Overheal ceiling as a fraction of max health: 20 max health allows 5 overheal.
     */
    private static final float OVERHEAL_CAP_FRACTION = 0.25f;

    public QuickFixUberEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xFFF3A3);

        // Adds 1.0 to knockback resistance for as long as the effect is active.
        addAttributeModifier(Attributes.KNOCKBACK_RESISTANCE,
                ResourceLocation.fromNamespaceAndPath("tf2_mobs", "quick_fix_uber_knockback_resistance"),
                1.0D,
                AttributeModifier.Operation.ADD_VALUE);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Runs on every tick, whatever the duration or amplifier.
        return true;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        if (entity.level().isClientSide) {
            return true;
        }

        float amount = HEAL_PER_TICK;

        float maxHealth = entity.getMaxHealth();
        float health = entity.getHealth();

        if (health < maxHealth) {
            float missingHealth = maxHealth - health;
            // Only the missing part is healed so the rest can spill into overheal: at 19.8 of 20
            // health, 0.2 is healed and 0.3 remains.
            float healRealHp = Math.min(amount, missingHealth);

            if (healRealHp > 0.0f) {
                entity.heal(healRealHp);
                amount -= healRealHp;
            }
        }

        // Nothing left over means real health took the whole amount, so overheal is untouched.
        if (amount <= 0.0f) {
            return true;
        }

        // Leftover healing goes into overheal, capped at a fraction of max health
        IOverheal cap = OverhealCapability.get(entity);
        float current = cap.get();

        float capAmount = maxHealth * OVERHEAL_CAP_FRACTION;

        // A zero max health gives a zero cap, and nothing is stored.
        if (capAmount <= 0.0f) {
            return true;
        }

        // Clamped at the cap; a stored value already above a quarter of max health is lowered to
        // the cap here.
        float next = Math.min(current + amount, capAmount);

        if (next != current) {
            cap.set(next);
            OverhealHelper.sync(entity, next);
        }

        cap.touchGain(entity.level().getGameTime());
        return true;
    }
}
