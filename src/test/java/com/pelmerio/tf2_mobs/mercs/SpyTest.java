/*
 * Checks a Spy fight, a sap and XP collection in one world over 200 ticks. A RED Spy at x 20 must
 * disguise and kill a held, passive BLU Heavy at x 40 with one stab. A second Spy at x -80 must
 * sap the BLU sentry at x -70. A hired Spy at x -40 must bring a 7-point XP orb to the player.
 */
package com.pelmerio.tf2_mobs.mercs;

import static org.junit.jupiter.api.Assertions.*;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.sapper.SapperHelper;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSentryEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSpyEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.world.entity.ExperienceOrb;
import org.junit.jupiter.api.Test;

class SpyTest {
    /** Job 17: the Spy disguises and backstabs from behind, saps an enemy sentry; a hired Spy sends XP orbs to its owner. */
    @Test
    void spyBackstabsDisguisesSapsAndVacuumsXp() {
        TestHost h = Mercs.night();
        AbstractSpyEntity stabber = Mercs.spawn(h, "red_spy", 20, 0), sapper = Mercs.spawn(h, "red_spy", -80, 0),
                hired = Mercs.spawn(h, "red_spy", -40, 0);
        MercEntity victim = Mercs.held(h, Mercs.spawn(h, "blu_heavy", 40, 0));
        victim.setAggroMode(MercEntity.AggroMode.PASSIVE);
        AbstractSentryEntity sentry = Mercs.spawn(h, "blu_sentry", -70, 0);
        hired.setOwnerUUID(h.player.getUUID());
        // This orb is worth 7 experience and spawns about 4 blocks from the hired Spy.
        ExperienceOrb orb = new ExperienceOrb(h.level, -36, 64, 2, 7);
        h.level.addFreshEntity(orb);
        // This is the player's experience before the orb is collected.
        int xp = h.player.totalExperience;
        boolean disguised = false, sapped = false, wounded = false;
        Object killer = null;
        for (int t = 0; t < 200; t++) {
            h.ticks(1);
            disguised |= stabber.isDisguised();
            sapped |= SapperHelper.isSapped(sentry);
            // Wounded only trips while the victim is alive, so a kill in a single hit leaves it
            // false.
            wounded |= victim.isAlive() && victim.getHealth() < victim.getMaxHealth();
            // The killer is taken from the first tick the victim is found dead.
            if (!victim.isAlive() && killer == null) killer = victim.getLastDamageSource().getEntity();
        }
        assertTrue(disguised && sapped);
        assertTrue(!victim.isAlive() && !wounded); // one stab, no revolver chip damage
        assertSame(stabber, killer);
        // The player must gain exactly the orb's 7 points.
        assertEquals(xp + 7, h.player.totalExperience);
        assertFalse(orb.isAlive());
    }
}
