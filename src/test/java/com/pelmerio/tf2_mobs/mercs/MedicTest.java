/*
 * Checks that a Medic heals the hurt ally rather than the nearest one, overheals it, and ubers
 * both of them when the ally drops low. The loop waits up to 600 ticks for overheal to appear on
 * the patient. The test then grants uber charge directly, wounds the patient, and expects the uber
 * effect on both mercs within 5 ticks.
 */
package com.pelmerio.tf2_mobs.mercs;

import static org.junit.jupiter.api.Assertions.*;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.overheal.OverhealCapability;
import com.pelmerio.tf2_mobs.common.registry.ModEffects;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractMedicEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractMedicEntity.MedicPrimaryWeapon;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractMedicEntity.MedicSecondaryWeapon;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import org.junit.jupiter.api.Test;

class MedicTest {
    /** Job 16: the Medic picks the hurt ally, heals and overheals it, ubers it when low. */
    @Test
    void medicHealsOverhealsAndUbers() {
        TestHost h = Mercs.night();
        AbstractMedicEntity medic = Mercs.spawn(h, "red_medic", 20, 0);
        // Held at x 36, the patient stays 16 blocks from the Medic.
        MercEntity patient = Mercs.held(h, Mercs.spawn(h, "red_heavy", 36, 0));
        // The soldier at (18, 2) is nearer than the patient, so choosing the patient shows the
        // Medic picks by wounds and not by distance.
        Mercs.spawn(h, "red_soldier", 18, 2); // an unhurt ally closer by
        medic.setPrimaryWeapon(MedicPrimaryWeapon.MEDIGUN);
        medic.setSecondaryWeapon(MedicSecondaryWeapon.CRUSADERS_CROSSBOW);
        patient.setHealth(patient.getMaxHealth() * 0.5F);
        // The loop stops on the first tick the patient has any overheal.
        for (int t = 0; t < 600 && OverhealCapability.get(patient).get() <= 0; t++) {
            h.ticks(1);
        }
        assertSame(patient, medic.getHealTargetServerEntity());
        assertTrue(OverhealCapability.get(patient).get() > 0);
        // Setting the charge directly makes the uber ready without having to build it through
        // healing.
        medic.setUberChargeTicks(400);
        // Damage equal to 80% of the current health leaves the patient with a fifth of it.
        patient.hurt(h.level.damageSources().generic(), patient.getHealth() * 0.8F);
        h.ticks(5);
        assertTrue(medic.hasEffect(ModEffects.UBER) && patient.hasEffect(ModEffects.UBER));
        // The patient must also show as ubered through its client-side accessor.
        assertTrue(patient.isUberActiveClient());
    }
}
