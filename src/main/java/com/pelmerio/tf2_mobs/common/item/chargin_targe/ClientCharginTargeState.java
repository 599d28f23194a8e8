/*
 * Client mirror of whether the local player is charging, as one static end time in game ticks:
 * true sets now plus at least 1 (time 500, 40 ticks gives 540), false resets it, and isCharging
 * holds until the clock reaches it.
 */
package com.pelmerio.tf2_mobs.common.item.chargin_targe;

import net.minecraft.world.entity.LivingEntity;

public final class ClientCharginTargeState {
    private static long chargeUntilGameTime = 0L;

    private ClientCharginTargeState() {
    }

    public static void setCharging(LivingEntity player, boolean charging, int durationTicks) {
        if (!charging) {
            chargeUntilGameTime = 0L;
            return;
        }
        chargeUntilGameTime = player.level().getGameTime() + Math.max(1, durationTicks);
    }

    public static boolean isCharging(LivingEntity player) {
        return chargeUntilGameTime > player.level().getGameTime();
    }
}
