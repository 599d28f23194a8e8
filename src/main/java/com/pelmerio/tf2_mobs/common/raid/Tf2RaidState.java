/*
 * Raid phases, stored by ordinal, so reordering constants changes saved raids.
 */
package com.pelmerio.tf2_mobs.common.raid;

public enum Tf2RaidState {
    CHARGING,
    SPAWNING,
    ACTIVE,
    FINISHED
}
