/*
 * Checks the rules the merc menu enforces and what a hired merc then does in the world. The rules
 * cover who may hire, give orders or level up a merc, and how much payment that takes. They also
 * cover which items each slot accepts and who may change the merc's armour. The behaviour tests
 * cover regeneration, defending the owner, the heavy's sandvich refusals, the engineer's metal
 * check and the return to a patrol after a fight. Each test builds its own TestHost and spawns
 * mercs beside the player. It opens or hires them through MercPlay's helpers, then drives the menu
 * with clickMenuButton and quickMoveStack and advances the world with ticks. The common config is
 * shared static state, so a test that changes it puts it back in a finally block.
 */
package com.pelmerio.tf2_mobs.menu;

import static com.pelmerio.tf2_mobs.menu.MercPlay.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.menu.MercBaseMenu;
import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.registry.ModItems;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractEngineerEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractHeavyEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSentryEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class MercMenuRulesTest {
    /**
     * Joins an extra player and puts them on RED, so the RED mercs spawned in these tests belong
     * to their team; a BLU merc would open no menu for them.
     */
    private static ServerPlayer red(TestHost h, String name) {
        ServerPlayer p = Bootstrap.joinPlayer(h.server, name);
        Tf2Teams.setTeam(p, Tf2Team.RED);
        return p;
    }

    @Test
    void hireNeedsTheWholeRolledCostAndOnlyTheOwnerDismissesOrGivesOrders() {
        TestHost h = new TestHost();
        ServerPlayer p = red(h, "Buyer");
        MercEntity merc = spawn(h, ModEntities.RED_SOLDIER.get(), 2, 0);
        MercBaseMenu menu = open(p, merc);
        // One tick passes before the cost is read; the assertion expects the rolled hire cost to
        // fall between 9 and 12 emerald blocks.
        h.ticks(1);
        int cost = merc.getHireCost();
        assertTrue(cost >= 9 && cost <= 12, "cost " + cost);
        // Inventory index 9 is the first main-inventory slot, which is menu slot FIRST_INV_SLOT
        // (6), so the shift-click moves these cost - 1 blocks into the payment tray.
        p.getInventory().setItem(9, new ItemStack(Items.EMERALD_BLOCK, cost - 1));
        menu.quickMoveStack(p, FIRST_INV_SLOT);
        // One block short of the cost, Hire is refused, the merc stays unowned and the tray keeps
        // every block it was given.
        assertFalse(menu.clickMenuButton(p, HIRE));
        assertNull(merc.getOwnerUUID());
        assertEquals(cost - 1, menu.getSlot(PAYMENT_SLOT).getItem().getCount());

        // The rival hires the merc with their own menu and their own 64 blocks. After that,
        // Buyer's tray is topped up to exactly the cost, yet Buyer still cannot hire, cycle orders
        // or level up.
        ServerPlayer rival = red(h, "Rival");
        hire(rival, merc);
        menu.getSlot(PAYMENT_SLOT).getItem().grow(1);
        assertFalse(menu.clickMenuButton(p, HIRE));
        assertFalse(menu.clickMenuButton(p, MercBaseMenu.BTN_ORDER_CYCLE));
        assertFalse(menu.clickMenuButton(p, MercBaseMenu.BTN_UPGRADE_LEVEL));
        assertEquals(rival.getUUID(), merc.getOwnerUUID());
        // The merc stays in FOLLOW, the mode a fresh hire starts in, which shows that Buyer's
        // order press changed nothing.
        assertEquals(MercEntity.OrderMode.FOLLOW, merc.getOrderMode());
        assertEquals(cost, menu.getSlot(PAYMENT_SLOT).getItem().getCount());
    }

    @Test
    void hiringOneMercOfEachClassFiresOwnAllClasses() {
        TestHost h = new TestHost();
        ServerPlayer p = red(h, "Collector");
        // These are the nine RED classes; dx = 2 * i - 8 places them two blocks apart from x -8 (i
        // = 0) to x +8 (i = 8) at z 3, so no two share a block.
        List<EntityType<? extends MercEntity>> classes = List.of(ModEntities.RED_SCOUT.get(), ModEntities.RED_SOLDIER.get(),
                ModEntities.RED_PYRO.get(), ModEntities.RED_DEMOMAN.get(), ModEntities.RED_HEAVY.get(), ModEntities.RED_ENGINEER.get(),
                ModEntities.RED_MEDIC.get(), ModEntities.RED_SNIPER.get(), ModEntities.RED_SPY.get());
        for (int i = 0; i < classes.size(); i++) {
            // Checked before every hire, so the advancement must not fire until the ninth distinct
            // class is owned.
            assertFalse(TestHost.advancementDone(p, "own_all_classes"));
            hire(p, spawn(h, classes.get(i), 2 * i - 8, 3));
        }
        assertTrue(TestHost.advancementDone(p, "own_all_classes"));
    }

    @Test
    void levelUpStopsAtTheMaxLevelAndWhenLevelingIsOff() {
        TestHost h = new TestHost();
        Tf2Teams.setTeam(h.player, Tf2Team.RED);
        MercEntity merc = spawn(h, ModEntities.RED_HEAVY.get(), 2, 0);
        MercBaseMenu menu = hire(h.player, merc);
        float baseMax = merc.getMaxHealth();
        // From level 7 with 3000 XP, a single press must reach MAX_MERC_LEVEL, spend 2156 XP
        // (leaving 844) and give base max health times 1.096 raised to the eighth power.
        merc.setMercLevel(7);
        MercEntity.setPlayerTotalXp(h.player, 3000);
        assertTrue(menu.clickMenuButton(h.player, MercBaseMenu.BTN_UPGRADE_LEVEL));
        assertEquals(MercEntity.MAX_MERC_LEVEL, merc.getMercLevel());
        assertEquals(3000 - 2156, MercEntity.getPlayerTotalXp(h.player));
        assertEquals(baseMax * Math.pow(1.096, 8), merc.getMaxHealth(), 0.01);
        // A press at the max level still returns true, but it spends nothing, and the XP stays at
        // 844.
        assertTrue(menu.clickMenuButton(h.player, MercBaseMenu.BTN_UPGRADE_LEVEL));
        assertEquals(3000 - 2156, MercEntity.getPlayerTotalXp(h.player));
        // Back at level 0 with leveling turned off in the common config, the press is refused; the
        // finally block turns leveling back on for later tests.
        merc.setMercLevel(0);
        ModCommonConfig.COMMON.general.mercLevelingEnabled.set(false);
        try {
            assertFalse(menu.clickMenuButton(h.player, MercBaseMenu.BTN_UPGRADE_LEVEL));
            assertEquals(0, merc.getMercLevel());
        } finally {
            ModCommonConfig.COMMON.general.mercLevelingEnabled.set(true);
        }
    }

    @Test
    void slotsTakeOnlyTheirItemAndArmourOnlyFromTheOwner() {
        TestHost h = new TestHost();
        ServerPlayer p = red(h, "Outfitter");
        MercEntity merc = spawn(h, ModEntities.RED_HEAVY.get(), 2, 0);
        MercBaseMenu menu = open(p, merc);
        // Slot 0 is the supply slot, which takes the ammo box but not a diamond, and the payment
        // tray at slot 5 also rejects a diamond.
        assertFalse(menu.getSlot(0).mayPlace(new ItemStack(Items.DIAMOND)));
        assertTrue(menu.getSlot(0).mayPlace(new ItemStack(ModItems.AMMO_BOX.get())));
        assertFalse(menu.getSlot(PAYMENT_SLOT).mayPlace(new ItemStack(Items.DIAMOND)));
        // Inventory index 10 is menu slot 7; before the hire, Outfitter is a stranger to the merc,
        // so shift-clicking the helmet must not put it on the merc.
        p.getInventory().setItem(10, new ItemStack(Items.IRON_HELMET));
        menu.quickMoveStack(p, FIRST_INV_SLOT + 1);
        assertTrue(merc.getItemBySlot(EquipmentSlot.HEAD).isEmpty(), "a stranger cannot dress the merc");
        menu = hire(p, merc);
        // The refused shift-click may have moved the helmet within the inventory, so the loop
        // finds its index first. Hotbar indices 0 to 8 map to menu slots 33 to 41, and indices 9
        // to 35 map to 6 to 32. For example, index 10 goes to 7 and index 2 goes to 35.
        int helmetAt = 0;
        while (!p.getInventory().getItem(helmetAt).is(Items.IRON_HELMET)) helmetAt++;
        menu.quickMoveStack(p, helmetAt < 9 ? 33 + helmetAt : helmetAt - 3);
        assertTrue(merc.getItemBySlot(EquipmentSlot.HEAD).is(Items.IRON_HELMET));
        ServerPlayer other = red(h, "Stranger");
        // A second RED player can open the hired merc's menu, but can neither pick up slot 1 nor
        // shift-click out of it, and the helmet stays on the merc's head.
        MercBaseMenu theirs = open(other, merc);
        assertFalse(theirs.getSlot(1).mayPickup(other));
        assertTrue(theirs.quickMoveStack(other, 1).isEmpty());
        assertTrue(merc.getItemBySlot(EquipmentSlot.HEAD).is(Items.IRON_HELMET));
    }

    @Test
    void hiredMercDefendsItsOwnerAndRegenerates() {
        TestHost h = new TestHost();
        Tf2Teams.setTeam(h.player, Tf2Team.RED);
        MercEntity merc = spawn(h, ModEntities.RED_HEAVY.get(), 2, 0);
        hire(h.player, merc);
        h.player.closeContainer();
        // The merc is set 5 below its max health; after 200 ticks it must be exactly 4 below, so
        // one point is regenerated in that span.
        merc.setHealth(merc.getMaxHealth() - 5);
        h.ticks(200);
        assertEquals(merc.getMaxHealth() - 4, merc.getHealth(), 0.01);
        // A second player hits the owner, and within two ticks the hired merc must target that
        // attacker.
        ServerPlayer griefer = Bootstrap.joinPlayer(h.server, "Griefer");
        griefer.attack(h.player);
        h.ticks(2);
        assertSame(griefer, merc.getTarget());
    }

    @Test
    void heavyRefusesToShareAtFullHealthOrOnCooldown() {
        TestHost h = new TestHost();
        Tf2Teams.setTeam(h.player, Tf2Team.RED);
        AbstractHeavyEntity heavy = spawn(h, ModEntities.RED_HEAVY.get(), 5, 0);
        // The sandvich secondary gives the heavy something to share. The first press is made while
        // the player is at full health, so no request is made. Lowering health to 8 after the
        // press must not bring a heal.
        heavy.setSecondaryWeapon(AbstractHeavyEntity.HeavySecondaryWeapon.SANDVICH);
        MercBaseMenu menu = hire(h.player, heavy);
        assertTrue(menu.clickMenuButton(h.player, MercBaseMenu.BTN_HEAVY_SHARE_SANDVICH));
        h.player.setHealth(8);
        h.ticks(40);
        assertEquals(8, h.player.getHealth(), 0.01, "no request made at full health");
        // With a 600-tick cooldown set, a press made while the player is hurt is still accepted
        // but heals nothing in 40 ticks.
        heavy.setSandvichCooldown(600);
        assertTrue(menu.clickMenuButton(h.player, MercBaseMenu.BTN_HEAVY_SHARE_SANDVICH));
        h.ticks(40);
        assertEquals(8, h.player.getHealth(), 0.01, "no share while on cooldown");
    }

    @Test
    void engineerWithoutMetalRefusesToBuild() {
        TestHost h = new TestHost();
        Tf2Teams.setTeam(h.player, Tf2Team.RED);
        AbstractEngineerEntity eng = spawn(h, ModEntities.RED_ENGINEER.get(), 2, 0);
        MercBaseMenu menu = hire(h.player, eng);
        // One metal short of the sentry cost, the build press is accepted, but no sentry appears
        // in the box within 5 ticks. The last action-bar message must be the no-metal text
        // carrying the required amount.
        eng.setMetal(AbstractEngineerEntity.BUILD_COST_SENTRY - 1);
        assertTrue(menu.clickMenuButton(h.player, MercBaseMenu.BTN_ENG_BUILD_SENTRY));
        h.ticks(5);
        assertTrue(h.level.getEntitiesOfClass(AbstractSentryEntity.class, new AABB(-64, 0, -64, 64, 128, 64)).isEmpty());
        assertEquals(Component.translatable("message.tf2_mobs.no_metal", AbstractEngineerEntity.BUILD_COST_SENTRY),
                h.player.getActionBarMessages().getLast());
    }

    /** A patrolling merc that breaks off its patrol for a fight patrols again once the fight is over. */
    @Test
    void patrolResumesAfterAFight() {
        TestHost h = new TestHost();
        h.level.setDayTime(18000); // night: no natural merc squad walks in
        Tf2Teams.setTeam(h.player, Tf2Team.RED);
        MercEntity merc = spawn(h, ModEntities.RED_SOLDIER.get(), 3, 0);
        MercBaseMenu menu = hire(h.player, merc);
        // From FOLLOW, the order cycle goes to HOLD and then to PATROL, so two presses give
        // PATROL.
        menu.clickMenuButton(h.player, MercBaseMenu.BTN_ORDER_CYCLE);
        menu.clickMenuButton(h.player, MercBaseMenu.BTN_ORDER_CYCLE);
        h.player.closeContainer();
        assertEquals(MercEntity.OrderMode.PATROL, merc.getOrderMode());
        h.ticks(20); // a first wander step starts the wait before the next
        // A frozen BLU heavy 10 blocks off on z is forced as the target. Removing it after 5 ticks
        // ends the fight.
        MercEntity enemy = spawn(h, ModEntities.BLU_HEAVY.get(), 3, 10);
        enemy.setNoAi(true);
        merc.setTarget(enemy);
        h.ticks(5);
        enemy.discard();
        h.ticks(20);
        // Over 400 ticks the test keeps the farthest distance from where the merc stood after the
        // fight; more than 2 blocks counts as patrolling again.
        double moved = 0;
        var at = merc.position();
        for (int t = 0; t < 400; t++) {
            h.ticks(1);
            moved = Math.max(moved, merc.position().distanceTo(at));
        }
        assertTrue(moved > 2, "patrols again: moved " + moved);
    }
}
