/*
 * Immutable holder of three optional combat ranges, where null means unset. Values are built by
 * starting from EMPTY and chaining the with* methods, each of which returns a copy with one field
 * replaced.
 */
package com.pelmerio.tf2_mobs.common.ai;

import org.jetbrains.annotations.Nullable;

public record MercCombatDistances(
    @Nullable Double startFire,
    @Nullable Double approachUntil,
    @Nullable Double backpedalFrom
) {
    /**
     * All three ranges unset.
     */
    public static final MercCombatDistances EMPTY = new MercCombatDistances(null, null, null);

    public MercCombatDistances withStartFire(@Nullable Double value) {
        return new MercCombatDistances(value, this.approachUntil, this.backpedalFrom);
    }

    public MercCombatDistances withApproachUntil(@Nullable Double value) {
        return new MercCombatDistances(this.startFire, value, this.backpedalFrom);
    }

    public MercCombatDistances withBackpedalFrom(@Nullable Double value) {
        return new MercCombatDistances(this.startFire, this.approachUntil, value);
    }
}
