/*
 * Shared crit rules: a soaked target takes mini-crits, and an attacker with the buff banner effect
 * gives them. resolveCommon combines both with max, projectile impacts start from a base type and
 * raise it by those rules, and the results feed damage scaling and impact sounds.
 */
package com.pelmerio.tf2_mobs.common.crit_handler;

import com.pelmerio.tf2_mobs.common.registry.ModEffects;
import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public final class Tf2Crits {
    private Tf2Crits() {
    }

    /**
     * The target-taken and attacker-given results are merged with max, so having both still gives
     * MINI_CRIT and never more.
     */
    public static Tf2CritType resolveCommon(Tf2CritContext ctx) {
        Tf2CritType result = Tf2CritType.NONE;
        result = result.max(resolveTargetTakenCrits(ctx));
        result = result.max(resolveAttackerGivenCrits(ctx));
        return result;
    }

    public static Tf2CritType resolveTargetTakenCrits(Tf2CritContext ctx) {
        Tf2CritType result = Tf2CritType.NONE;
        if (ctx.targetHasEffect(ModEffects.SOAKED)) {
            result = result.max(Tf2CritType.MINI_CRIT);
        }
        return result;
    }

    public static Tf2CritType resolveAttackerGivenCrits(Tf2CritContext ctx) {
        Tf2CritType result = Tf2CritType.NONE;
        if (ctx.attackerHasEffect(ModEffects.BUFF_BANNER)) {
            result = result.max(Tf2CritType.MINI_CRIT);
        }
        return result;
    }

    /**
     * Resolve the crit type of a projectile hit: the base type, raised by the
     * common target-taken and attacker-given crits.
     */
    public static Tf2CritType resolveProjectileImpactCritType(
            Entity projectile,
            @Nullable Entity owner,
            LivingEntity target,
            Tf2CritType baseType,
            float baseDamage,
            @Nullable MercEntity.WeaponSlot slot,
            @Nullable MercEntity.DamageKind damageKind
    ) {
        Tf2CritContext ctx = new Tf2CritContext(
                projectile,
                owner,
                target,
                null,
                baseDamage,
                slot,
                damageKind
        );
        // Starting from baseType means the common rules can only raise it: a NONE base on a soaked
        // target becomes MINI_CRIT, while a CRIT base stays CRIT.
        Tf2CritType result = baseType;
        result = result.max(resolveCommon(ctx));
        return result;
    }

    private static boolean hasEffectSafe(MobEffect effect) {
        return effect != null;
    }

    /**
     * Scales by the type's multiplier; for example, 8 damage as a MINI_CRIT gives 10.8.
     */
    public static float applyDamage(float amount, Tf2CritType type) {
        return amount * type.damageMultiplier();
    }

    public static SoundEvent impactSound(Tf2CritType type) {
        if (type == Tf2CritType.CRIT) {
            return ModSounds.IMPACT_BULLET_CRIT.get();
        }
        if (type == Tf2CritType.MINI_CRIT) {
            return ModSounds.IMPACT_CRIT_MINI.get();
        }
        // NONE has no impact sound, so null is returned.
        return null;
    }

    public static void playImpactSound(LivingEntity target, Tf2CritType type) {
        // Non-crits return early, so no sound is looked up for them.
        if (!type.isAnyCrit()) {
            return;
        }
        SoundEvent sound = impactSound(type);
        if (sound == null) {
            return;
        }
        // A null player means no player is left out of hearing it; the sound plays at the target's
        // position at normal pitch, louder for a crit (0.45) than for a mini-crit (0.30).
        target.level().playSound(
                null,
                target.getX(),
                target.getY(),
                target.getZ(),
                sound,
                SoundSource.NEUTRAL,
                type.isCrit() ? 0.45F : 0.30F,
                1.0F
        );
    }
}
