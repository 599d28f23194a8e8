package com.pelmerio.tf2_mobs.common.overheal;

public interface IOverheal {

    float get();
    void set(float value);
    void add(float amount);

    /** Fraction of max health that acts as the cap (0..1). */
    float capFraction();

    /** Total time to drain overheal (ticks). */
    default int decayTotalTicks() { return 300; } // 15s @ 20 tps

    /** Delay before decay starts after last gain (ticks). */
    default int decayGraceTicks() { return 30; }  // 1.5s

    /** Updates last gain timestamp for decay delay. */
    void touchGain(long gameTime);

    /** Read last gain timestamp (game time). */
    long lastGainGameTime();
}
