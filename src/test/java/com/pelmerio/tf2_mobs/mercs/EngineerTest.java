/*
 * Checks that a RED Engineer facing a BLU Heavy spends metal to build a sentry and a dispenser,
 * and then repairs the sentry after it is damaged. The world advances one tick at a time. On each
 * tick the test keeps the lowest metal value seen so far and the first sentry and dispenser found
 * within 16 blocks of the Engineer. The loop ends once a sentry stands at full health. The test
 * then deals 5 damage to that sentry and expects full health again 100 ticks later.
 */
package com.pelmerio.tf2_mobs.mercs;

import static org.junit.jupiter.api.Assertions.*;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractDispenserEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractEngineerEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSentryEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

class EngineerTest {
    /** Job 18: facing an enemy, the Engineer spends metal on a sentry and a dispenser, then repairs the damaged sentry. */
    @Test
    void engineerBuildsAndRepairs() {
        TestHost h = Mercs.night();
        AbstractEngineerEntity<?, ?> eng = Mercs.spawn(h, "red_engineer", 20, 0);
        eng.setYHeadRot(-90); // facing the enemy (+X)
        // Held, passive and given 1000 health, the enemy stays where it is, never fights back and
        // never dies, so the Engineer has a target the whole time it builds.
        MercEntity enemy = Mercs.held(h, Mercs.spawn(h, "blu_heavy", 34, 0));
        enemy.setAggroMode(MercEntity.AggroMode.PASSIVE);
        enemy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        enemy.setHealth(1000);
        // This is the starting metal; taking the minimum each tick records spending even if the
        // metal refills later.
        int metal = eng.getMetal();
        AbstractSentryEntity sentry = null;
        AbstractDispenserEntity dispenser = null;
        // The loop runs for at most 300 ticks. It keeps going while no sentry has been found or
        // while the sentry it found is below its max health.
        for (int t = 0; t < 300 && (sentry == null || sentry.getHealth() < sentry.getMaxHealth()); t++) {
            h.ticks(1);
            metal = Math.min(metal, eng.getMetal());
            var s = h.level.getEntitiesOfClass(AbstractSentryEntity.class, eng.getBoundingBox().inflate(16));
            var d = h.level.getEntitiesOfClass(AbstractDispenserEntity.class, eng.getBoundingBox().inflate(16));
            if (!s.isEmpty()) sentry = s.get(0);
            if (!d.isEmpty()) dispenser = d.get(0);
        }
        // The lowest metal seen must drop under 100.
        assertTrue(sentry != null && dispenser != null && metal < 100);
        assertEquals(sentry.getMaxHealth(), sentry.getHealth());
        // This is generic damage of 5, so the next 100 ticks must include a repair back to max.
        sentry.hurt(h.level.damageSources().generic(), 5);
        h.ticks(100);
        assertEquals(sentry.getMaxHealth(), sentry.getHealth());
    }
}
