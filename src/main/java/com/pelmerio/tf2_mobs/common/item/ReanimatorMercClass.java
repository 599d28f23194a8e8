/*
 * Sorts a merc entity into one of nine classes by testing instanceof in declaration order, and
 * returns UNKNOWN when none matches. fromOrdinal turns an index back into a constant.
 */
package com.pelmerio.tf2_mobs.common.item;

import com.pelmerio.tf2_mobs.common.world.entity.AbstractDemomanEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractEngineerEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractHeavyEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractMedicEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractPyroEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractScoutEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSniperEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSoldierEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSpyEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

public enum ReanimatorMercClass {
    SCOUT,
    SOLDIER,
    PYRO,
    DEMOMAN,
    HEAVY,
    ENGINEER,
    MEDIC,
    SNIPER,
    SPY,
    UNKNOWN;

    /**
     * The first matching check wins, so an entity that extends more than one of these bases gets
     * the earliest class in this chain.
     */
    public static ReanimatorMercClass fromMerc(MercEntity merc) {
        if (merc instanceof AbstractScoutEntity) {
            return SCOUT;
        }
        if (merc instanceof AbstractSoldierEntity) {
            return SOLDIER;
        }
        if (merc instanceof AbstractPyroEntity) {
            return PYRO;
        }
        if (merc instanceof AbstractDemomanEntity) {
            return DEMOMAN;
        }
        if (merc instanceof AbstractHeavyEntity) {
            return HEAVY;
        }
        if (merc instanceof AbstractEngineerEntity) {
            return ENGINEER;
        }
        if (merc instanceof AbstractMedicEntity) {
            return MEDIC;
        }
        if (merc instanceof AbstractSniperEntity) {
            return SNIPER;
        }
        if (merc instanceof AbstractSpyEntity) {
            return SPY;
        }
        return UNKNOWN;
    }

    /**
     * Any index out of range, negative or too large, gives UNKNOWN instead of throwing. Indexes
     * follow declaration order, so reordering or inserting constants changes what stored ordinals
     * mean.
     */
    public static ReanimatorMercClass fromOrdinal(int ordinal) {
        ReanimatorMercClass[] values = values();
        if (ordinal < 0 || ordinal >= values.length) {
            return UNKNOWN;
        }
        return values[ordinal];
    }
}
