/*
 * Exposes whether an engineer's PDA is active and how much metal it holds.
 */
package com.pelmerio.tf2_mobs.common.world.entity.api;

public interface EngineerLike {
    boolean isPdaActive();
    int getMetal();
}
