/*
 * Applies a sapper to a living entity, removes it, and counts the hits toward removing it, all by
 * editing the entity's SapperCap; SapperEvents then acts on that state each tick. Plant and
 * removal sounds play only on the server and only when the sapped state actually changes.
 */
package com.pelmerio.tf2_mobs.common.sapper;

import com.pelmerio.tf2_mobs.common.registry.ModSounds;

import java.util.UUID;

import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.jetbrains.annotations.Nullable;

public final class SapperHelper {
    private SapperHelper() {
    }

    public static void applySapper(
            LivingEntity target,
            float dpsFraction,
            boolean disableAi,
            @Nullable UUID applierUuid) {

        SapperCap cap = SapperCapability.get(target);
        // Reapplying to an already sapped entity resets its settings and counters but does not
        // replay the plant sound.
        boolean already = cap.isSapped();

        cap.setSapped(true);
        cap.setDpsFraction(dpsFraction);
        cap.setDisableAi(disableAi);
        cap.setApplier(applierUuid);
        cap.setSoundCooldown(0);
        cap.setDamageTickCounter(0);
        cap.setUnsapHits(0);

        if (!already && !target.level().isClientSide()) {
            target.level().playSound(
                    null,
                    target.blockPosition(),
                    ModSounds.SAPPER_PLANT.get(),
                    SoundSource.NEUTRAL,
                    0.8f,
                    1.0f);
        }
    }

    public static void clearSapper(LivingEntity target) {
        SapperCap cap = SapperCapability.get(target);
        boolean wasSapped = cap.isSapped();

        cap.setSapped(false);
        cap.setApplier(null);
        cap.setDpsFraction(0f);
        cap.setDisableAi(false);
        cap.setDamageTickCounter(0);
        cap.setUnsapHits(0);

        // Restores NoAi here at once; clearing the override flag then keeps the tick handler from
        // restoring it a second time.
        if (cap.isAiOverridden() && target instanceof Mob mob) {
            mob.setNoAi(cap.getSavedNoAi());
            cap.setAiOverridden(false);
        }

        if (wasSapped && !target.level().isClientSide()) {
            target.level().playSound(
                    null,
                    target.blockPosition(),
                    ModSounds.SAPPER_REMOVED.get(),
                    SoundSource.NEUTRAL,
                    0.6f,
                    1.0f);
        }
    }

    public static boolean progressUnsap(LivingEntity target, int hitsRequired) {
        SapperCap cap = SapperCapability.get(target);
        // Each call adds one hit. With hitsRequired 3, the third call clears the sapper and
        // returns true, and clearSapper resets the count to zero. A hitsRequired of 1 or less
        // clears on the first call.
        int hits = cap.getUnsapHits() + 1;
        cap.setUnsapHits(hits);
        if (hits >= hitsRequired) {
            clearSapper(target);
            return true;
        }
        return false;
    }

    public static boolean isSapped(LivingEntity target) {
        return SapperCapability.get(target).isSapped();
    }
}
