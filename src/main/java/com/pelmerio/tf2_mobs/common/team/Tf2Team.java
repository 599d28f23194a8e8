/*
 * Team values with fixed integer ids, used for NBT storage and sync packets.
 */
package com.pelmerio.tf2_mobs.common.team;

public enum Tf2Team {
    NONE(-1),
    RED(0),
    BLU(1),
    ROBOTS(2);

    public final int id;

    Tf2Team(int id) {
        this.id = id;
    }

    /**
     * Maps an id back to its team. Any other id, such as 7 or -1, returns NONE.
     */
    public static Tf2Team fromId(int id) {
        return switch (id) {
            case 0 -> RED;
            case 1 -> BLU;
            case 2 -> ROBOTS;
            default -> NONE;
        };
    }

    public boolean isRedOrBlu() {
        return this == RED || this == BLU;
    }
}
