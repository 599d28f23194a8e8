/*
 * Exposes a dispenser's levels: it counts as operational only when its build level exceeds its
 * construction level, and its ammo defaults to full.
 */
package com.pelmerio.tf2_mobs.common.world.entity.api;

public interface DispenserLike {
    int getBuildLevel();
    int getConstructionLevel();
    default boolean isOperational() { return getBuildLevel() > getConstructionLevel(); }

    /** 0..1; dispenser ammo fill fraction. */
    default float ammoFillFrac() { return 1.0f; }
}
