/*
 * Tests the invisibility watch. A right-click toggles a cloak whose charge, counted in ticks,
 * lives in the player's PlayerCloakData. Each server tick then drains that charge while cloaked or
 * refills it otherwise. The charge test traces exact counts: entering needs 30, active cloaking
 * drains 1 per tick, leaving costs 20, and refilling adds 1 per 4 ticks. Cloaking also drops mob
 * targets, blocks the player's own attacks and wears the watch.
 */
package com.pelmerio.tf2_mobs.equipment;

import static org.junit.jupiter.api.Assertions.*;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.player.cloak.CloakUtil;
import com.pelmerio.tf2_mobs.common.player.cloak.PlayerCloakData;
import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.registry.ModItems;
import com.pelmerio.tf2_mobs.common.world.entity.LivingBreadEntity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class CloakTest {
    /**
     * Uses the watch through the player's game mode, so the return value is the real
     * InteractionResult of the use.
     */
    private static InteractionResult rightClick(TestHost h) {
        return h.player.gameMode.useItem(h.player, h.level, h.player.getMainHandItem(), InteractionHand.MAIN_HAND);
    }

    @Test
    void watchCloaksThePlayerSoMobsLoseHimAndHisAttacksAreBlocked() {
        TestHost h = new TestHost();
        h.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.INVISIBILITY_WATCH.get()));
        // A living bread 10 blocks away is given the player as target, so losing that target after
        // cloaking can be observed.
        LivingBreadEntity bread = ModEntities.LIVING_BREAD.get().create(h.level);
        bread.moveTo(h.player.getX() + 10, h.player.getY(), h.player.getZ());
        h.level.addFreshEntity(bread);
        bread.setTarget(h.player);

        assertEquals(InteractionResult.CONSUME, rightClick(h));
        h.ticks(20);

        assertTrue(CloakUtil.isFullyInvisible(h.player));
        assertNull(bread.getTarget());
        float health = bread.getHealth();
        h.player.attack(bread);
        // An attack while fully invisible leaves the bread's health unchanged.
        assertEquals(health, bread.getHealth());
        // Charge starts full and 20 cloaked ticks drain exactly 20.
        assertEquals(PlayerCloakData.MAX_CHARGE_TICKS - 20, CloakUtil.get(h.player).getChargeTicks());
        // Cloaking also wears the watch, which shows as a nonzero damage value.
        assertTrue(h.player.getMainHandItem().getDamageValue() > 0);
    }

    @Test
    void cloakNeedsThirtyChargeDrainsPerTickCostsTwentyToLeaveAndRefillsOnePerFourTicks() {
        TestHost h = new TestHost();
        h.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.INVISIBILITY_WATCH.get()));
        PlayerCloakData cloak = CloakUtil.get(h.player);
        cloak.setChargeTicks(29);
        // At 29 the charge is one short of the 30 needed to cloak, so the use fails.
        assertEquals(InteractionResult.FAIL, rightClick(h));
        cloak.setChargeTicks(60);
        assertEquals(InteractionResult.CONSUME, rightClick(h));
        h.ticks(20);
        // 60 minus 20 ticks of draining leaves 40.
        assertEquals(40, cloak.getChargeTicks());
        rightClick(h);
        // Uncloaking costs 20: 40 becomes 20.
        assertEquals(20, cloak.getChargeTicks());
        // At 20, below 30, cloaking again fails.
        assertEquals(InteractionResult.FAIL, rightClick(h));
        h.ticks(40);
        // 40 idle ticks refill 10, one per 4 ticks, so the charge is back at exactly 30.
        assertEquals(30, cloak.getChargeTicks());
        rightClick(h);
        h.ticks(30);
        assertFalse(cloak.isActive());
        // At exactly 30 the cloak starts, and 30 ticks drain it to 0. At 0 the cloak ends by
        // itself, with nothing left to pay an exit cost.
        assertEquals(0, cloak.getChargeTicks());
    }

    @Test
    void cloakEndsWhenTheWatchLeavesTheHotbar() {
        TestHost h = new TestHost();
        h.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.INVISIBILITY_WATCH.get()));
        rightClick(h);
        // Slot 20 lies outside the hotbar (slots 0 to 8), so after this move the watch is in the
        // inventory but not on the hotbar.
        h.player.getInventory().setItem(20, h.player.getMainHandItem());
        h.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        h.server.tick();
        assertFalse(CloakUtil.get(h.player).isActive());
        // The cloak ended on the very next tick and the charge is still full. Ending this way
        // therefore cost neither a tick of drain nor the 20-point exit fee.
        assertEquals(PlayerCloakData.MAX_CHARGE_TICKS, CloakUtil.get(h.player).getChargeTicks());
    }
}
