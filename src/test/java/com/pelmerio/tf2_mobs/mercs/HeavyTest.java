/*
 * Checks three Heavy behaviours in one shared world near a BLU Soldier. A minigun Heavy must drop
 * below half its walking speed while winding up. A Heavy at a quarter health must eat its
 * Sandvich. A Sandvich Heavy must heal a Medic at 30% health who stands 4 blocks away. Every flag
 * is sampled on each of 200 ticks and ORed, so one matching tick is enough.
 */
package com.pelmerio.tf2_mobs.mercs;

import static org.junit.jupiter.api.Assertions.*;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractHeavyEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractHeavyEntity.HeavyPrimaryWeapon;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractHeavyEntity.HeavySecondaryWeapon;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

class HeavyTest {
    /** Job 11: the minigun spin-up slows the Heavy; a low Heavy eats its Sandvich; a Sandvich goes to a hurt medic. */
    @Test
    void heavySpinsUpEatsAndSharesSandvich() {
        TestHost h = Mercs.night();
        AbstractHeavyEntity gunner = Mercs.spawn(h, "red_heavy", 20, 0), eater = Mercs.spawn(h, "blu_heavy", -60, 0),
                sharer = Mercs.spawn(h, "red_heavy", 100, 0);
        MercEntity medic = Mercs.spawn(h, "red_medic", 104, 0);
        Mercs.spawn(h, "blu_soldier", 34, 0);
        gunner.setPrimaryWeapon(HeavyPrimaryWeapon.MINIGUN);
        eater.setSecondaryWeapon(HeavySecondaryWeapon.SANDVICH);
        sharer.setSecondaryWeapon(HeavySecondaryWeapon.SANDVICH);
        // The base speed is read before any tick, so the later check compares it with the slowed
        // speed under the minigun.
        double walk = gunner.getAttributeValue(Attributes.MOVEMENT_SPEED);
        boolean slowed = false, ate = false;
        // At 25% and 30% of max health, both the eater and the medic start clearly hurt.
        eater.setHealth(eater.getMaxHealth() * 0.25F);
        medic.setHealth(medic.getMaxHealth() * 0.3F);
        float eaterLow = eater.getHealth(), medicLow = medic.getHealth();
        for (int t = 0; t < 200; t++) {
            h.ticks(1);
            // Slowing only counts on a tick when the Heavy is warming up and its speed is below
            // half of the starting value.
            slowed |= gunner.isWarmingUp() && gunner.getAttributeValue(Attributes.MOVEMENT_SPEED) < walk * 0.5;
            ate |= eater.isEatingSandvich();
        }
        assertTrue(slowed && ate);
        // After 200 ticks the eater must have gained more than 10 health and the medic more than 6
        // over their lowered values.
        assertTrue(eater.getHealth() > eaterLow + 10);
        assertTrue(medic.getHealth() > medicLow + 6);
    }
}
