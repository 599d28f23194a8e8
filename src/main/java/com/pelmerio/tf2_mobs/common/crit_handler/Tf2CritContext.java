/*
 * Immutable bundle of the facts about one hit that the crit rules read, with helpers that test
 * effects on the attacker or the target.
 */
package com.pelmerio.tf2_mobs.common.crit_handler;

import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public record Tf2CritContext(
        @Nullable Entity directEntity,
        @Nullable Entity attacker,
        LivingEntity target,
        @Nullable DamageSource source,
        float amount,
        @Nullable MercEntity.WeaponSlot slot,
        @Nullable MercEntity.DamageKind damageKind
) {
    /**
     * False when the attacker is null or is not a living entity.
     */
    public boolean attackerHasEffect(Holder<MobEffect> effect) {
        return this.attacker instanceof LivingEntity living && living.hasEffect(effect);
    }

    public boolean targetHasEffect(Holder<MobEffect> effect) {
        // Reads target directly, so it needs a non-null target; MercCritResolver calls the
        // target-side check only after a null check.
        return this.target.hasEffect(effect);
    }

    @Nullable
    public LivingEntity livingAttacker() {
        return this.attacker instanceof LivingEntity living ? living : null;
    }
}
