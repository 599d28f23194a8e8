/*
 * Walks through the merc menu's main jobs on a live TestHost. Only a merc of the player's team
 * opens it. Hiring takes the payment and dismissing refunds half. The tests also cover the order
 * and aggro modes, levelling with player XP, the scout's pickup toggle, refilling ammo from the
 * supply slot, the heavy's sandvich and engineer build or destroy requests, and moving between the
 * scout storage menu and the merc menu. Each test spawns beside the player and opens or hires
 * through MercPlay's open and hire. It then presses buttons with clickMenuButton, moves stacks
 * with quickMoveStack and lets ticks pass to see the merc act.
 */
package com.pelmerio.tf2_mobs.menu;

import static com.pelmerio.tf2_mobs.menu.MercPlay.*;
import static org.junit.jupiter.api.Assertions.*;


import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.menu.MercBaseMenu;
import com.pelmerio.tf2_mobs.common.menu.ScoutStorageMenu;
import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.registry.ModItems;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractEngineerEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractHeavyEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractScoutEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSentryEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class MercMenuTest {
    /**
     * A box reaching 64 blocks either way from the world origin on x and z, and from 0 to 128 on
     * y, used to count sentries near the spawn area.
     */
    private static final AABB NEAR = new AABB(-64, 0, -64, 64, 128, 64);

    // Job 23
    @Test
    void rightClickOpensTheMenuOfAMercOfYourTeamOnly() {
        TestHost h = new TestHost();
        Tf2Teams.setTeam(h.player, Tf2Team.RED);
        // A RED player right-clicking a BLU merc gets no MercBaseMenu, so open returns null.
        assertNull(open(h.player, spawn(h, ModEntities.BLU_HEAVY.get(), 2, 0)));
        MercEntity red = spawn(h, ModEntities.RED_HEAVY.get(), -2, 0);
        MercBaseMenu menu = open(h.player, red);
        assertEquals(red.getId(), menu.getMercId());
        // Six merc slots (0 is the ammo supply slot and 5 is the payment tray) come before the
        // player's 36 inventory slots. The client-side menu must also point at the same merc id.
        assertEquals(6 + 36, menu.slots.size());
        assertEquals(red.getId(), ((MercBaseMenu) h.player.clientMenu).getMercId());
    }

    // Job 24
    @Test
    void hireTakesThePaymentAndDismissRefundsHalf() {
        TestHost h = new TestHost();
        ServerPlayer p = Bootstrap.joinPlayer(h.server, "FirstHirer");
        Tf2Teams.setTeam(p, Tf2Team.RED);
        MercEntity merc = spawn(h, ModEntities.RED_SOLDIER.get(), 2, 0);
        // hire fills the tray with 64 blocks, so 64 - cost remain after payment. Pressing Hire
        // again dismisses the merc. Once the menu is closed, the inventory must hold those blocks
        // plus half the cost, rounded down: a cost of 11 gives 53 + 5 = 58.
        MercBaseMenu menu = hire(p, merc);
        int cost = merc.getHireCost();
        assertEquals(p.getUUID(), merc.getOwnerUUID());
        assertEquals(64 - cost, menu.getSlot(PAYMENT_SLOT).getItem().getCount());
        assertTrue(TestHost.advancementDone(p, "first_hire"));
        assertTrue(menu.clickMenuButton(p, HIRE));
        assertNull(merc.getOwnerUUID());
        p.closeContainer();
        assertEquals(64 - cost + cost / 2, count(p, Items.EMERALD_BLOCK));
    }

    // Job 25
    @Test
    void orderModesHoldAndFollowAndPassiveIgnoresEnemies() {
        TestHost h = new TestHost();
        Tf2Teams.setTeam(h.player, Tf2Team.RED);
        MercEntity merc = spawn(h, ModEntities.RED_SOLDIER.get(), 3, 0);
        MercBaseMenu menu = hire(h.player, merc);
        // One press turns FOLLOW into HOLD. With the owner moved 16 blocks away, after 60 ticks
        // the merc must be within 3 blocks of its anchor (squared distance under 9).
        assertTrue(menu.clickMenuButton(h.player, MercBaseMenu.BTN_ORDER_CYCLE));
        assertEquals(MercEntity.OrderMode.HOLD, merc.getOrderMode());
        h.player.teleportTo(h.player.getX() + 16, h.player.getY(), h.player.getZ());
        h.ticks(60);
        assertTrue(merc.distanceToSqr(merc.getOrderAnchorPos().getCenter()) < 9, "holds its post"); // a stroll stays near it
        // Two more presses go HOLD, then PATROL, then FOLLOW. After 100 ticks the merc must be
        // within 6 blocks of the player.
        menu.clickMenuButton(h.player, MercBaseMenu.BTN_ORDER_CYCLE);
        menu.clickMenuButton(h.player, MercBaseMenu.BTN_ORDER_CYCLE);
        assertEquals(MercEntity.OrderMode.FOLLOW, merc.getOrderMode());
        h.ticks(100);
        assertTrue(merc.distanceTo(h.player) < 6, "follows: " + merc.distanceTo(h.player));
        // One aggro press gives PASSIVE, so a frozen BLU heavy 6 blocks away is still untargeted
        // after 40 ticks.
        menu.clickMenuButton(h.player, MercBaseMenu.BTN_AGGRO_CYCLE);
        h.player.closeContainer();
        assertEquals(MercEntity.AggroMode.PASSIVE, merc.getAggroMode());
        MercEntity enemy = spawn(h, ModEntities.BLU_HEAVY.get(), 0, 6);
        enemy.setNoAi(true);
        h.ticks(40);
        assertNull(merc.getTarget());
    }

    // Job 26
    @Test
    void levelUpSpendsXpAndRaisesHealthOrSaysNotEnoughXp() {
        TestHost h = new TestHost();
        Tf2Teams.setTeam(h.player, Tf2Team.RED);
        MercEntity merc = spawn(h, ModEntities.RED_HEAVY.get(), 2, 0);
        MercBaseMenu menu = hire(h.player, merc);
        float baseMax = merc.getMaxHealth();
        // With 200 XP, level 1 costs 160 and leaves 40; max health is multiplied by 1.096 and
        // health is refilled to that max. The next level needs 232, so the second press keeps
        // level 1 and sends a message carrying 232 and 40.
        h.player.giveExperiencePoints(200);
        assertTrue(menu.clickMenuButton(h.player, MercBaseMenu.BTN_UPGRADE_LEVEL));
        assertEquals(1, merc.getMercLevel());
        assertEquals(baseMax * 1.096, merc.getMaxHealth(), 0.01);
        assertEquals(merc.getMaxHealth(), merc.getHealth(), 0.01);
        assertEquals(40, MercEntity.getPlayerTotalXp(h.player));
        assertTrue(menu.clickMenuButton(h.player, MercBaseMenu.BTN_UPGRADE_LEVEL));
        assertEquals(1, merc.getMercLevel());
        assertEquals(Component.translatable("gui.tf2_mobs.level.not_enough_xp", 232, 40), h.player.getSystemMessages().getLast());
    }

    // Job 27
    @Test
    void specialToggleStopsAHiredScoutPickingUpItems() {
        TestHost h = new TestHost();
        Tf2Teams.setTeam(h.player, Tf2Team.RED);
        AbstractScoutEntity scout = spawn(h, ModEntities.RED_SCOUT.get(), 6, 0);
        MercBaseMenu menu = hire(h.player, scout);
        // With the toggle on, a diamond dropped at the scout's feet is still there after 20 ticks.
        // Toggled off, the scout picks it up within 20 ticks into storage slot 0.
        assertTrue(menu.clickMenuButton(h.player, MercBaseMenu.BTN_SPECIAL_TOGGLE));
        assertTrue(scout.isSpecialToggleOn());
        ItemEntity apple = new ItemEntity(h.level, scout.getX(), scout.getY(), scout.getZ(), new ItemStack(Items.DIAMOND));
        h.level.addFreshEntity(apple);
        h.ticks(20);
        assertTrue(apple.isAlive());
        menu.clickMenuButton(h.player, MercBaseMenu.BTN_SPECIAL_TOGGLE);
        h.ticks(20);
        assertFalse(apple.isAlive());
        assertEquals(Items.DIAMOND, scout.getScoutStorage().getItem(0).getItem());
    }

    // Job 28
    @Test
    void ammoBoxInTheSupplySlotRefillsAnEmptyWeapon() {
        TestHost h = new TestHost();
        Tf2Teams.setTeam(h.player, Tf2Team.RED);
        MercEntity merc = spawn(h, ModEntities.RED_SOLDIER.get(), 2, 0);
        MercBaseMenu menu = hire(h.player, merc);
        // Two ammo boxes at inventory index 10 (menu slot 7) are shift-clicked into supply slot 0.
        // Emptying the primary ammo must refill it to max within 12 ticks and use up exactly one
        // box.
        h.player.getInventory().setItem(10, new ItemStack(ModItems.AMMO_BOX.get(), 2));
        menu.quickMoveStack(h.player, FIRST_INV_SLOT + 1);
        assertEquals(2, menu.getSlot(0).getItem().getCount());
        merc.setAmmo(MercEntity.WeaponSlot.PRIMARY, 0);
        h.ticks(12);
        assertEquals(merc.maxAmmo(MercEntity.WeaponSlot.PRIMARY), merc.getAmmo(MercEntity.WeaponSlot.PRIMARY));
        assertEquals(1, merc.getAmmoSupplyInv().getItem(0).getCount());
    }

    // Job 29
    @Test
    void heavySharesASandvichAndEngineerBuildsAndDestroysOnRequest() {
        TestHost h = new TestHost();
        Tf2Teams.setTeam(h.player, Tf2Team.RED);
        AbstractHeavyEntity heavy = spawn(h, ModEntities.RED_HEAVY.get(), 5, 0);
        heavy.setSecondaryWeapon(AbstractHeavyEntity.HeavySecondaryWeapon.SANDVICH);
        MercBaseMenu menu = hire(h.player, heavy);
        // With the player at 8 health, the share press leads within 40 ticks to 18 health, a gain
        // of 10, and puts the heavy's sandvich on cooldown.
        h.player.setHealth(8);
        assertTrue(menu.clickMenuButton(h.player, MercBaseMenu.BTN_HEAVY_SHARE_SANDVICH));
        h.ticks(40);
        assertTrue(heavy.isSandvichOnCooldown());
        assertEquals(18, h.player.getHealth(), 0.01);

        AbstractEngineerEntity eng = spawn(h, ModEntities.RED_ENGINEER.get(), -3, 0);
        menu = hire(h.player, eng);
        // The build press must put exactly one sentry in NEAR within 5 ticks. The destroy press
        // must leave no live sentry there five ticks later.
        assertTrue(menu.clickMenuButton(h.player, MercBaseMenu.BTN_ENG_BUILD_SENTRY));
        h.ticks(5);
        assertEquals(1, h.level.getEntitiesOfClass(AbstractSentryEntity.class, NEAR).size());
        assertTrue(menu.clickMenuButton(h.player, MercBaseMenu.BTN_ENG_DESTROY_OWN));
        h.ticks(5);
        assertTrue(h.level.getEntitiesOfClass(AbstractSentryEntity.class, NEAR, AbstractSentryEntity::isAlive).isEmpty());
    }

    // Job 30
    @Test
    void scoutStorageOpensHoldsItemsAndBackReturnsToTheMercMenu() {
        TestHost h = new TestHost();
        Tf2Teams.setTeam(h.player, Tf2Team.RED);
        AbstractScoutEntity scout = spawn(h, ModEntities.RED_SCOUT.get(), 2, 0);
        MercBaseMenu menu = hire(h.player, scout);
        // The storage button swaps the player's open menu for a ScoutStorageMenu. In it, menu slot
        // 27 holds inventory index 9, so shift-clicking it moves the 5 diamonds into storage slot
        // 0.
        assertTrue(menu.clickMenuButton(h.player, MercBaseMenu.BTN_SCOUT_OPEN_STORAGE));
        ScoutStorageMenu storage = assertInstanceOf(ScoutStorageMenu.class, h.player.containerMenu);
        h.player.getInventory().setItem(9, new ItemStack(Items.DIAMOND, 5));
        storage.quickMoveStack(h.player, 27);
        assertEquals(5, scout.getScoutStorage().getItem(0).getCount());
        // The back button must reopen a MercBaseMenu for the same scout.
        assertTrue(storage.clickMenuButton(h.player, ScoutStorageMenu.BTN_BACK_TO_BASE));
        assertEquals(scout.getId(), assertInstanceOf(MercBaseMenu.class, h.player.containerMenu).getMercId());
    }
}
