/*
 * Puts a RED and a BLU Scout 10 blocks apart at night and ticks, for at most 2000 ticks, until
 * four things have been seen: they target each other, RED has hit BLU with hitscan damage, either
 * Scout has reloaded, and both are below 200 health.
 */
package com.pelmerio.tf2_mobs.mercs;

import static org.junit.jupiter.api.Assertions.*;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.registry.ModDamageTypes;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractScoutEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractScoutEntity.ScoutPrimaryWeapon;

import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

class MercCombatTest {
    /** Job 10: a RED and a BLU Scout target each other, shoot hitscan, reload, and health falls. */
    @Test
    void opposingMercsTargetShootAndReload() {
        TestHost h = Mercs.night();
        AbstractScoutEntity red = Mercs.spawn(h, "red_scout", 20, 0), blu = Mercs.spawn(h, "blu_scout", 30, 0);
        red.setPrimaryWeapon(ScoutPrimaryWeapon.SCATTERGUN);
        blu.setPrimaryWeapon(ScoutPrimaryWeapon.SCATTERGUN);
        for (AbstractScoutEntity s : new AbstractScoutEntity[] {red, blu}) {
            // 200 health keeps both alive long enough for a reload and mutual hits, and it is the
            // mark that "lost health" is measured from.
            s.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200);
            s.setHealth(200);
        }
        boolean targeted = false, reloaded = false, hitscan = false;
        for (int t = 0; t < 2000 && !(targeted && hitscan && reloaded && red.getHealth() < 200 && blu.getHealth() < 200); t++) {
            h.ticks(1);
            // The flags use |=, so a state seen on any single tick counts even if it ends later.
            targeted |= red.getTarget() == blu && blu.getTarget() == red;
            reloaded |= red.isReloading() || blu.isReloading();
            var src = blu.getLastDamageSource();
            // Only RED's hitscan hits on BLU are checked, read from BLU's last damage source.
            hitscan |= src != null && src.is(ModDamageTypes.HITSCAN) && src.getEntity() == red;
        }
        assertTrue(red.getHealth() < 200 && blu.getHealth() < 200);
        assertTrue(targeted && hitscan && reloaded);
    }
}
