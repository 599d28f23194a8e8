/*
 * Drives the Chargin' Targe through real server ticks: equip it, right-click, advance time, then
 * check charge state, cooldown, the target's health and the holder's damage resistance. holdTarge
 * ticks once after equipping, so held-item handling has seen the shield before the click.
 * dummyAhead joins a second player dz blocks along +z as the impact target. Health figures start
 * from 20, so damage shows as plain subtraction.
 */
package com.pelmerio.tf2_mobs.equipment;

import static org.junit.jupiter.api.Assertions.*;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.item.chargin_targe.CharginTargeEvents;
import com.pelmerio.tf2_mobs.common.item.chargin_targe.CharginTargeItem;
import com.pelmerio.tf2_mobs.common.registry.ModItems;

import net.minecraft.server.Bootstrap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class CharginTargeTest {
    /**
     * Returns the same stack that was put in the hand, so cooldown checks read the stack the
     * player is actually holding.
     */
    private static ItemStack holdTarge(TestHost h) {
        ItemStack targe = new ItemStack(ModItems.CHARGIN_TARGE.get());
        h.player.setItemInHand(InteractionHand.MAIN_HAND, targe);
        h.server.tick();
        return targe;
    }

    private static InteractionResult rightClick(TestHost h) {
        return h.player.gameMode.useItem(h.player, h.level, h.player.getMainHandItem(), InteractionHand.MAIN_HAND);
    }

    /**
     * Moves the dummy to dz blocks along +z from the host player, at the same x and y.
     */
    private static ServerPlayer dummyAhead(TestHost h, double dz) {
        ServerPlayer dummy = Bootstrap.joinPlayer(h.server, "Dummy");
        dummy.moveTo(h.player.getX(), h.player.getY(), h.player.getZ() + dz);
        return dummy;
    }

    @Test
    void heldTargeChargesIntoAnEnemyHurtsItAndTheNextMeleeHitCrits() {
        TestHost h = new TestHost();
        ServerPlayer dummy = dummyAhead(h, 20);
        ItemStack targe = holdTarge(h);

        // CONSUME only means the use began. The charge itself starts after the wind-up that the
        // second test times.
        assertEquals(InteractionResult.CONSUME, rightClick(h));
        // After 11 ticks the 10-tick wind-up has passed, so the charge is running and the cooldown
        // is already set.
        h.ticks(11);
        assertTrue(CharginTargeEvents.isCharging(h.player));
        assertTrue(CharginTargeItem.isOnCooldown(targe, h.level));
        h.ticks(20);

        // Only 31 ticks have passed, short of the 40-tick charge, so the impact with the dummy
        // ended it. The dummy went from 20 to 16, so the impact dealt 4.
        assertFalse(CharginTargeEvents.isCharging(h.player));
        assertEquals(16.0F, dummy.getHealth());
        h.player.attack(dummy);
        // The crit hit takes 3. The same bare-hand hit after an early impact takes only 1 (see
        // anImpactInTheFirstFourteenChargeTicksGivesNoCrit).
        assertEquals(13.0F, dummy.getHealth());
    }

    @Test
    void chargeStartsAfterTenHeldTicksLastsFortyAndTheTargeCoolsDownFor240() {
        TestHost h = new TestHost();
        holdTarge(h);
        rightClick(h);
        // The charge is still off after 10 ticks and on after the 11th.
        h.ticks(10);
        assertFalse(CharginTargeEvents.isCharging(h.player));
        h.server.tick();
        assertTrue(CharginTargeEvents.isCharging(h.player));
        // It stays on through tick 49 (11 + 38) and ends on tick 50, which gives 40 charge ticks.
        h.ticks(38);
        assertTrue(CharginTargeEvents.isCharging(h.player));
        h.server.tick();
        assertFalse(CharginTargeEvents.isCharging(h.player));
        // Right after the charge the targe is still cooling down, so a click does not return
        // CONSUME.
        assertNotEquals(InteractionResult.CONSUME, rightClick(h));
        // Ready again by tick 251, which is 240 ticks after the charge began on tick 11.
        h.ticks(201);
        assertEquals(InteractionResult.CONSUME, rightClick(h));
    }

    @Test
    void anImpactInTheFirstFourteenChargeTicksGivesNoCrit() {
        TestHost h = new TestHost();
        // The dummy stands 6 blocks ahead instead of 20, so the impact lands early in the charge.
        ServerPlayer dummy = dummyAhead(h, 6);
        holdTarge(h);
        rightClick(h);
        h.ticks(20);
        assertEquals(16.0F, dummy.getHealth());
        h.player.attack(dummy);
        // The hit takes 1 (16 to 15) instead of 3, so an early impact grants no crit.
        assertEquals(15.0F, dummy.getHealth());
    }

    @Test
    void heldTargeHalvesFireDamageAndCutsExplosionDamageByAThird() {
        TestHost h = new TestHost();
        holdTarge(h);
        // The fire damage of 4 is halved to 2, taking health from 20 to 18.
        h.player.hurt(h.player.damageSources().inFire(), 4.0F);
        assertEquals(18.0F, h.player.getHealth());
        // Clears vanilla's post-hit invulnerability, which would otherwise ignore the second hit.
        h.player.invulnerableTime = 0;
        h.player.hurt(h.player.damageSources().explosion(null, null), 10.0F);
        // The explosion damage of 10 loses 30% and becomes 7, taking health from 18 to 11. The
        // tolerance absorbs float rounding.
        assertEquals(11.0F, h.player.getHealth(), 1.0E-5F);
    }
}
