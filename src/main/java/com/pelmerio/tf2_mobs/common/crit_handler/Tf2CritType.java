/*
 * Three crit levels ordered by priority, each carrying multipliers for damage and recoil.
 */
package com.pelmerio.tf2_mobs.common.crit_handler;

public enum Tf2CritType {
    NONE(0, 1.00F, 1.00F),
    MINI_CRIT(1, 1.35F, 1.35F),
    /**
     * A CRIT triples damage, so 10 becomes 30, while a MINI_CRIT turns 10 into 13.5.
     */
    CRIT(2, 3.0F, 2.0F);

    private final int priority;
    private final float damageMultiplier;
    private final float recoilMultiplier;

    Tf2CritType(int priority, float damageMultiplier, float recoilMultiplier) {
        this.priority = priority;
        this.damageMultiplier = damageMultiplier;
        this.recoilMultiplier = recoilMultiplier;
    }

    public int priority() {
        return this.priority;
    }

    public float damageMultiplier() {
        return this.damageMultiplier;
    }

    public float recoilMultiplier() {
        return this.recoilMultiplier;
    }

    public boolean isAnyCrit() {
        return this != NONE;
    }

    public boolean isMiniCrit() {
        return this == MINI_CRIT;
    }

    public boolean isCrit() {
        return this == CRIT;
    }

    /**
     * Returns the higher-priority type and keeps this on a tie or a null argument, so
     * NONE.max(MINI_CRIT) is MINI_CRIT and CRIT.max(MINI_CRIT) stays CRIT.
     */
    public Tf2CritType max(Tf2CritType other) {
        if (other == null) {
            return this;
        }
        return other.priority > this.priority ? other : this;
    }

    public static Tf2CritType fromOrdinal(int ordinal) {
        Tf2CritType[] values = values();
        // Out-of-range values such as -1 or 3 fall back to NONE instead of throwing.
        if (ordinal < 0 || ordinal >= values.length) {
            return NONE;
        }
        return values[ordinal];
    }
}
