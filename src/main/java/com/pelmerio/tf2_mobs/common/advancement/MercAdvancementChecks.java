/*
 * Awards the own-all-classes criterion once a player has hired living mercs of all nine classes,
 * across every level of the server. Each class maps to one bit, and each qualifying merc ORs its
 * bit into a mask. The scan triggers and stops as soon as the mask equals the full nine-bit mask.
 * If the mask never fills, nothing fires.
 */
package com.pelmerio.tf2_mobs.common.advancement;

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

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class MercAdvancementChecks {
    /**
     * Bits 0 to 8 set, value 511, one bit per class returned by classBit.
     */
    private static final int ALL_MASK =
            (1 << 0) | (1 << 1) | (1 << 2) | (1 << 3) | (1 << 4) |
                    (1 << 5) | (1 << 6) | (1 << 7) | (1 << 8);

    private MercAdvancementChecks() {
    }

    public static void checkOwnAllClassesAndTrigger(ServerPlayer player) {
        // A null player is ignored and nothing fires.
        if (player == null) return;

        int mask = 0;

        // Only entities that are currently loaded are visited, and the cost grows with the total
        // entity count of all levels.
        for (ServerLevel world : player.getServer().getAllLevels()) {
            for (Entity entity : world.getAllEntities()) {
                if (!(entity instanceof MercEntity mercEntity)) continue;
                if (!mercEntity.isAlive()) continue;
                if (!mercEntity.canBeHired()) continue;
                if (!mercEntity.isHiredBy(player)) continue;

                // A repeat of a class sets the same bit again, so ten Scouts still count as one
                // class.
                int bit = classBit(mercEntity);
                if (bit == 0) continue;

                mask |= bit;
                // Example: a Scout (1) and a Medic (64) give mask 65. Only when all nine bits are
                // present does the mask reach 511.
                if (mask == ALL_MASK) {
                    ModCriteriaTriggers.OWN_ALL_CLASSES.get().trigger(player);
                    return;
                }
            }
        }
    }

    /**
     * Tests run in a fixed order, so a merc that is an instance of more than one listed type gets
     * the first match. A merc of none gets 0 and is skipped by the caller.
     */
    private static int classBit(MercEntity merc) {
        if (merc instanceof AbstractScoutEntity) return 1 << 0;
        if (merc instanceof AbstractSoldierEntity) return 1 << 1;
        if (merc instanceof AbstractPyroEntity) return 1 << 2;
        if (merc instanceof AbstractDemomanEntity) return 1 << 3;
        if (merc instanceof AbstractHeavyEntity) return 1 << 4;
        if (merc instanceof AbstractEngineerEntity) return 1 << 5;
        if (merc instanceof AbstractMedicEntity) return 1 << 6;
        if (merc instanceof AbstractSniperEntity) return 1 << 7;
        if (merc instanceof AbstractSpyEntity) return 1 << 8;
        return 0;
    }
}
