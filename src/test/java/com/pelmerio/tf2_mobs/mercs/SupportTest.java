package com.pelmerio.tf2_mobs.mercs;

import static org.junit.jupiter.api.Assertions.*;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractHeavyEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractHeavyEntity.HeavyPrimaryWeapon;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractHeavyEntity.HeavySecondaryWeapon;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity.WeaponSlot;

import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

class SupportTest {
    /** Job 20: a hurt merc's medic call brings a Sandvich, an empty merc refills at a dispenser, allies rally to a focused merc. */
    @Test
    void medicCallResupplyAndRally() {
        TestHost h = Mercs.night();
        // The caller is held 10 blocks from the Sandvich Heavy. The empty Scout stands 12 blocks
        // from the dispenser at x -40.
        MercEntity caller = Mercs.held(h, Mercs.spawn(h, "red_soldier", 20, 0)), empty = Mercs.spawn(h, "red_scout", -52, 0);
        AbstractHeavyEntity heavy = Mercs.spawn(h, "red_heavy", 30, 0);
        heavy.setSecondaryWeapon(HeavySecondaryWeapon.SANDVICH);
        // At 30% health the caller counts as hurt and calls for a medic.
        caller.setHealth(caller.getMaxHealth() * 0.3F);
        Mercs.spawn(h, "red_dispenser", -40, 0);
        for (WeaponSlot s : new WeaponSlot[] {WeaponSlot.PRIMARY, WeaponSlot.SECONDARY}) {
            empty.setClipAmmo(s, 0);
            empty.setReserveAmmo(s, 0);
        }
        // The rally trio stands about 200 blocks from the other groups. The attacker is 12 blocks
        // from the merc it focuses.
        AbstractHeavyEntity focused = Mercs.spawn(h, "red_heavy", -200, 0), ally = Mercs.spawn(h, "red_heavy", -206, 2),
                attacker = Mercs.spawn(h, "blu_heavy", -188, 0);
        for (AbstractHeavyEntity m : new AbstractHeavyEntity[] {focused, ally, attacker}) {
            m.setPrimaryWeapon(HeavyPrimaryWeapon.MINIGUN);
            m.setOrderMode(MercEntity.OrderMode.HOLD);
            m.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200); // a strong attacker; a focus that lasts
            m.setHealth(200);
            m.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1); // the fight stays in help range
        }
        Mercs.held(h, ally).setAggroMode(MercEntity.AggroMode.PASSIVE); // it joins only when called
        boolean fed = false, supplied = false, rallied = false;
        // Runs until all three effects are seen, or for at most 1200 ticks.
        for (int t = 0; t < 1200 && !(fed && supplied && rallied); t++) {
            if (!fed) caller.setHealth(Math.min(caller.getHealth(), caller.getMaxHealth() * 0.3F)); // wounded until fed, so it keeps calling
            // The clamp above runs before this reading, so only healing during the tick counts
            // toward `fed`.
            float before = caller.getHealth();
            h.ticks(1);
            // A gain of 5 or more in one tick rules out slow regeneration.
            fed |= caller.getHealth() - before >= 5; // a Sandvich heals at once
            // Ammo in either the clip or the reserve shows a refill, because both were zeroed.
            supplied |= empty.getReserveAmmo(WeaponSlot.PRIMARY) + empty.getClipAmmo(WeaponSlot.PRIMARY) > 0;
            rallied |= ally.getTarget() == attacker;
        }
        assertTrue(fed);
        assertTrue(supplied);
        assertTrue(rallied);
    }
}
