/*
 * Holds one entity's overheal: a value that set floors at zero and the game time of the last gain,
 * with a fixed cap fraction of half of max health. Neither set nor add applies the cap;
 * OverhealHelper.addAndSync clamps to it.
 */
package com.pelmerio.tf2_mobs.common.overheal;

public final class OverhealImpl implements IOverheal {
    private static final float CAP_FRACTION = 0.5f;

    private float value;
    private long lastGain; // game time

    @Override
    public float get() {
        return value;
    }

    @Override
    public void set(float v) {
        this.value = Math.max(0f, v);
    }

    @Override
    public void add(float v) {
        // Non-positive amounts are ignored, and lastGain is left unchanged, so decay timing is not
        // reset here.
        if (v > 0) this.value += v;
    }

    @Override
    public float capFraction() {
        return CAP_FRACTION;
    }

    @Override
    public void touchGain(long gameTime) {
        this.lastGain = gameTime;
    }

    @Override
    public long lastGainGameTime() {
        return lastGain;
    }
}
