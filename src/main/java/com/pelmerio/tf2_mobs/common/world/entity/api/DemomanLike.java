/*
 * Lets an entity report whether it may plant stickies; they are enabled by default.
 */
package com.pelmerio.tf2_mobs.common.world.entity.api;

public interface DemomanLike {
    /** Stickies are enabled?*/
    default boolean canPlantStickies() { return true; }
}
