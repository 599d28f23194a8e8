/*
 * Tracks uber charge as a tick count, with a full charge at UBER_TICKS_FULL (400 ticks). The
 * fraction is clamped to 0..1, so 200 ticks reads 0.5 and 500 reads 1.0.
 */
package com.pelmerio.tf2_mobs.common.world.entity.api;

public interface MedicLike {
    float healPerTick();
    int getUberChargeTicks();
    void setUberChargeTicks(int t);
    default float getUberChargeFraction() { return Math.min(1f, Math.max(0f, getUberChargeTicks() / (float) UBER_TICKS_FULL)); }
    int addUberChargeTicks(int inc);
    default void clearUberCharge() { setUberChargeTicks(0); }
    default boolean canActivateUber() { return getUberChargeTicks() >= UBER_TICKS_FULL; }

    int UBER_TICKS_FULL = 20 * 20;
}
