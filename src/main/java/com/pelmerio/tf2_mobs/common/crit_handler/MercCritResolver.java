/*
 * Decides the crit level of a merc's attack by raising NONE through several sources with max, so
 * the strongest source wins.
 */
package com.pelmerio.tf2_mobs.common.crit_handler;

import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public final class MercCritResolver {
    private MercCritResolver() {
    }

    public static Tf2CritType resolveAttack(MercEntity merc, MercEntity.WeaponSlot slot, @Nullable LivingEntity target, RandomSource rng) {
        Tf2CritType result = Tf2CritType.NONE;
        Tf2CritContext ctx = new Tf2CritContext(
                null,
                merc,
                target,
                null,
                0.0F,
                slot,
                merc.damageKind(slot)
        );

        // Projectile weapons skip the target-taken check here;
        // Tf2Crits.resolveProjectileImpactCritType includes that check for a projectile hit.
        if (target != null && merc.fireType(slot) != MercEntity.FireType.PROJECTILE) {
            result = result.max(Tf2Crits.resolveTargetTakenCrits(ctx));
        }

        result = result.max(Tf2Crits.resolveAttackerGivenCrits(ctx));
        result = result.max(merc.resolveConditionalCritType(slot, target));

        // Once a full crit is reached, no roll can raise it further, so the random roll is
        // skipped.
        if (result != Tf2CritType.CRIT) {
            result = result.max(merc.rollRandomCritTypeForShot(slot, rng));
        }

        // Only full crits start the flash; mini-crits do not.
        if (result.isCrit()) {
            merc.beginCritFlashForResolvedCrit();
        }

        return result;
    }
}
