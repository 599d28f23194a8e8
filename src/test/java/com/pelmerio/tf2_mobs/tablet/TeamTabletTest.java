/*
 * Walks the team tablet through its main uses: picking a team, selecting mercs by right-click or
 * look, attack, move and remote-open orders, the main menu's cycles and entry actions, dismiss and
 * summon, and the anvil upgrade. The static helpers build the shared starting state: a RED player,
 * a hired RED soldier 4 blocks south and the tablet in the selected hotbar slot. openTabletMenu
 * must run with that tablet in hand. TabletRulesTest reuses hiredInFront and openTabletMenu.
 */
package com.pelmerio.tf2_mobs.tablet;

import static com.pelmerio.tf2_mobs.menu.MercPlay.*;
import static org.junit.jupiter.api.Assertions.*;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.item.team_tablet.TabletAggroC2SPacket;
import com.pelmerio.tf2_mobs.common.item.team_tablet.TabletMoveToBlockC2SPacket;
import com.pelmerio.tf2_mobs.common.item.team_tablet.TabletOpenMercMenuC2SPacket;
import com.pelmerio.tf2_mobs.common.item.team_tablet.TeamTabletItem;
import com.pelmerio.tf2_mobs.common.item.team_tablet.TeamTabletSelectedMercActionPacket;
import com.pelmerio.tf2_mobs.common.item.team_tablet.TeamTabletSelectionData;
import com.pelmerio.tf2_mobs.common.menu.MercBaseMenu;
import com.pelmerio.tf2_mobs.common.menu.TeamSelectMenu;
import com.pelmerio.tf2_mobs.common.menu.TeamTabletMainMenu;
import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.registry.ModItems;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class TeamTabletTest {
    /** A RED player with a hired RED soldier 4 blocks in front (south) and a team tablet in hand. */
    static MercEntity hiredInFront(TestHost h) {
        // The team is set before the soldier is spawned and hired.
        Tf2Teams.setTeam(h.player, Tf2Team.RED);
        MercEntity merc = spawn(h, ModEntities.RED_SOLDIER.get(), 0, 4);
        hire(h.player, merc);
        // Closes any menu left open by hiring, so later checks of containerMenu start from none.
        h.player.closeContainer();
        // Slot 0 is the selected hotbar slot by default, so the tablet becomes the main-hand item.
        h.player.getInventory().setItem(0, new ItemStack(ModItems.TEAM_TABLET.get()));
        return merc;
    }

    private static ItemStack tablet(Player p) { return p.getMainHandItem(); }

    private static void use(Player p) { tablet(p).getItem().use(p.level(), p, InteractionHand.MAIN_HAND); }

    /**
     * Sneak-uses the tablet while facing north (yaw 180), away from the merc to the south, so the
     * look-select does not catch it. Sneak is released afterward; the cast fails if another menu
     * opened.
     */
    static TeamTabletMainMenu openTabletMenu(Player p) {
        p.setShiftKeyDown(true);
        p.setYRot(180);
        use(p);
        p.setShiftKeyDown(false);
        return (TeamTabletMainMenu) p.containerMenu;
    }

    /**
     * Sets up hiredInFront and also right-clicks the merc, so it starts selected on the tablet.
     */
    private static MercEntity selected(TestHost h) {
        MercEntity merc = hiredInFront(h);
        merc.interact(h.player, InteractionHand.MAIN_HAND);
        return merc;
    }

    // Job 31
    @Test
    void tabletWithoutATeamOpensTeamSelectAndTheChoiceSetsTheTeam() {
        TestHost h = new TestHost();
        // The player has no team yet, so using the tablet opens team select.
        h.player.getInventory().setItem(0, new ItemStack(ModItems.TEAM_TABLET.get()));
        use(h.player);
        TeamSelectMenu menu = assertInstanceOf(TeamSelectMenu.class, h.player.containerMenu);
        assertTrue(menu.clickMenuButton(h.player, TeamSelectMenu.BTN_BLU));
        assertEquals(Tf2Team.BLU, Tf2Teams.getTeam(h.player));
        // Choosing BLU sets the team and closes the menu.
        assertNull(h.player.containerMenu);
        // The flag is turned on only for the newcomer's join and turned back off in finally, so
        // the shared config stays unchanged even if the assertion fails.
        ModCommonConfig.COMMON.general.giveTeamTabletOnFirstJoin.set(true);
        try {
            ServerPlayer newcomer = Bootstrap.joinPlayer(h.server, "Newcomer");
            assertTrue(newcomer.getInventory().getItem(0).is(ModItems.TEAM_TABLET.get()));
        } finally {
            ModCommonConfig.COMMON.general.giveTeamTabletOnFirstJoin.set(false);
        }
    }

    // Job 32
    @Test
    void rightClickOrLookSelectsAndDeselectsAndADeadMercLeavesTheTablet() {
        TestHost h = new TestHost();
        MercEntity merc = hiredInFront(h);
        merc.interact(h.player, InteractionHand.MAIN_HAND);
        assertTrue(TeamTabletSelectionData.contains(tablet(h.player), merc.getUUID()));
        // A plain use at the default yaw looks south at the merc and removes it from the
        // selection; the next use selects it again before the kill.
        use(h.player);
        assertFalse(TeamTabletSelectionData.contains(tablet(h.player), merc.getUUID()));
        use(h.player);
        merc.hurt(merc.damageSources().genericKill(), Float.MAX_VALUE);
        // The merc's death clears it from the tablet's selection.
        assertTrue(TeamTabletSelectionData.getSelectedUuids(tablet(h.player)).isEmpty());
    }

    // Job 33
    @Test
    void attackOrderHoldsTheSelectedMercsOnTheEntityOverANearerEnemy() {
        TestHost h = new TestHost();
        Tf2Teams.setTeam(h.player, Tf2Team.RED);
        MercEntity first = spawn(h, ModEntities.RED_SOLDIER.get(), 0, 4);
        MercEntity second = spawn(h, ModEntities.RED_SOLDIER.get(), 2, 4);
        MercEntity unselected = spawn(h, ModEntities.RED_SOLDIER.get(), -2, 4);
        for (MercEntity merc : new MercEntity[] {first, second, unselected}) {
            hire(h.player, merc);
            h.player.closeContainer();
            merc.setYHeadRot(0); // facing south, toward the Heavy; the Sniper stands behind them
        }
        h.player.getInventory().setItem(0, new ItemStack(ModItems.TEAM_TABLET.get()));
        first.interact(h.player, InteractionHand.MAIN_HAND);
        second.interact(h.player, InteractionHand.MAIN_HAND);
        // The Heavy stands 18 south of the soldiers; the Sniper is 19 north, behind them and
        // farther away.
        MercEntity heavy = spawn(h, ModEntities.BLU_HEAVY.get(), 4, 18);
        MercEntity sniper = spawn(h, ModEntities.BLU_SNIPER.get(), -4, -19);
        for (MercEntity enemy : new MercEntity[] {heavy, sniper}) {
            enemy.setNoAi(true); // both stand by and outlast the fire
            enemy.setInvulnerable(true);
        }
        // The order comes before the target goals start, so their first scan sees the Sniper behind.
        PacketDistributor.sendToServer(new TabletAggroC2SPacket(sniper.getId()));
        // The selected soldier takes the Sniper as its target at once, with no tick run.
        assertSame(sniper, first.getTarget());
        h.ticks(5);
        // After 5 ticks the unselected soldier has picked the nearer Heavy through its own goals.
        assertSame(heavy, unselected.getTarget());
        h.ticks(60);
        // 60 ticks later both selected soldiers still hold the Sniper, although the Heavy is
        // nearer.
        assertSame(sniper, first.getTarget());
        assertSame(sniper, second.getTarget());
        assertSame(heavy, unselected.getTarget());
    }

    // Job 34
    @Test
    void moveOrderWalksTheSelectedMercsToTheBlock() {
        TestHost h = new TestHost();
        MercEntity merc = selected(h);
        // 12 blocks east and 4 south of the player's ground block.
        BlockPos dest = h.player.blockPosition().below().offset(12, 0, 4);
        PacketDistributor.sendToServer(new TabletMoveToBlockC2SPacket(dest));
        int ticks = 0;
        while (merc.position().distanceToSqr(net.minecraft.world.phys.Vec3.atBottomCenterOf(dest.above())) > 1 && ticks++ < 100) h.server.tick();
        assertTrue(ticks < 100, "never reached the block");
    }

    // Job 35
    @Test
    void remoteOpenShowsTheMenuOfAFarHiredMerc() {
        TestHost h = new TestHost();
        MercEntity merc = hiredInFront(h);
        // Moves the merc 30 blocks away before the remote open.
        merc.teleportTo(merc.getX() + 30, merc.getY(), merc.getZ());
        PacketDistributor.sendToServer(new TabletOpenMercMenuC2SPacket(merc.getId()));
        assertEquals(merc.getId(), assertInstanceOf(MercBaseMenu.class, h.player.containerMenu).getMercId());
    }

    // Job 36
    @Test
    void tabletMenuCyclesTheSelectionsModesAndOpensOrRemovesAnEntry() {
        TestHost h = new TestHost();
        MercEntity merc = selected(h);
        TeamTabletMainMenu menu = openTabletMenu(h.player);
        // One group order cycle puts the selected merc in HOLD, and one aggro cycle puts it in
        // PASSIVE.
        assertTrue(menu.clickMenuButton(h.player, TeamTabletMainMenu.BTN_GROUP_ORDER_CYCLE));
        assertEquals(MercEntity.OrderMode.HOLD, merc.getOrderMode());
        assertTrue(menu.clickMenuButton(h.player, TeamTabletMainMenu.BTN_GROUP_AGGRO_CYCLE));
        assertEquals(MercEntity.AggroMode.PASSIVE, merc.getAggroMode());
        // Entry actions name the tablet by its id and the merc by its UUID.
        PacketDistributor.sendToServer(new TeamTabletSelectedMercActionPacket(menu.getTabletId(), merc.getUUID(), TeamTabletSelectedMercActionPacket.Action.REMOVE));
        assertFalse(TeamTabletSelectionData.contains(tablet(h.player), merc.getUUID()));
        // OPEN still reaches the merc after REMOVE has taken it off the selection.
        PacketDistributor.sendToServer(new TeamTabletSelectedMercActionPacket(menu.getTabletId(), merc.getUUID(), TeamTabletSelectedMercActionPacket.Action.OPEN));
        assertEquals(merc.getId(), assertInstanceOf(MercBaseMenu.class, h.player.containerMenu).getMercId());
    }

    // Job 37
    @Test
    void dismissStoresTheSquadAfterTheCountdownAndSummonBringsItBack() {
        TestHost h = new TestHost();
        MercEntity merc = selected(h);
        TeamTabletMainMenu menu = openTabletMenu(h.player);
        assertTrue(menu.clickMenuButton(h.player, TeamTabletMainMenu.BTN_DISMISS_SUMMON));
        // 202 ticks cover the dismiss countdown, after which the merc is removed from the world.
        h.ticks(202);
        assertTrue(merc.isRemoved());
        assertEquals(Component.translatable("gui.tf2_mobs.tablet.dismiss_done", 1), h.player.getActionBarMessages().getLast());
        // The client menu now shows recall mode 1, so the same button summons.
        assertEquals(1, ((TeamTabletMainMenu) h.player.clientMenu).getRecallModeClient());
        assertTrue(menu.clickMenuButton(h.player, TeamTabletMainMenu.BTN_DISMISS_SUMMON));
        // The summoned merc keeps its UUID and its hire by the player.
        MercEntity back = (MercEntity) h.level.getEntity(merc.getUUID());
        assertTrue(back.isHiredBy(h.player));
        assertEquals(Component.translatable("gui.tf2_mobs.tablet.summon_done", 1), h.player.getActionBarMessages().getLast());
    }

    @Test
    void dismissTakesAMercThatRidesAlongAndSummonBringsItBack() {
        TestHost h = new TestHost();
        MercEntity merc = selected(h);
        // The selected merc rides a second RED soldier spawned 6 blocks south; dismiss must still
        // take the rider.
        merc.startRiding(spawn(h, ModEntities.RED_SOLDIER.get(), 0, 6));
        TeamTabletMainMenu menu = openTabletMenu(h.player);
        assertTrue(menu.clickMenuButton(h.player, TeamTabletMainMenu.BTN_DISMISS_SUMMON));
        h.ticks(202);
        assertTrue(merc.isRemoved());
        assertTrue(menu.clickMenuButton(h.player, TeamTabletMainMenu.BTN_DISMISS_SUMMON));
        assertTrue(((MercEntity) h.level.getEntity(merc.getUUID())).isHiredBy(h.player));
    }

    // Job 38
    @Test
    void anvilMakesAnAustraliumTabletThatCallsEveryoneToTheOwner() {
        TestHost h = new TestHost();
        MercEntity merc = selected(h);
        // Moves the merc 40 blocks away so the call has a distance to close.
        merc.teleportTo(merc.getX() + 40, merc.getY(), merc.getZ());
        // One experience level pays the anvil cost.
        h.player.giveExperienceLevels(1);
        AnvilMenu anvil = new AnvilMenu(1, h.player.getInventory());
        // The tablet leaves slot 0 for the anvil's left slot, and an australium ingot fills the
        // right slot.
        anvil.getSlot(0).set(h.player.getInventory().removeItemNoUpdate(0));
        anvil.getSlot(1).set(new ItemStack(ModItems.AUSTRALIUM_INGOT.get()));
        // Shift-clicking output slot 2 moves the upgraded tablet into the inventory.
        anvil.quickMoveStack(h.player, 2);
        int slot = 0;
        while (!h.player.getInventory().getItem(slot).is(ModItems.AUSTRALIUM_TEAM_TABLET.get())) slot++;
        h.player.getInventory().selected = slot;
        // The selection carries over from the plain tablet to the upgraded one.
        assertTrue(TeamTabletSelectionData.contains(tablet(h.player), merc.getUUID()));
        TeamTabletMainMenu menu = openTabletMenu(h.player);
        assertTrue(menu.clickMenuButton(h.player, TeamTabletMainMenu.BTN_CALL_EVERYONE));
        // After the call, the merc that was 40 blocks away is within 2 blocks of the player.
        assertTrue(merc.distanceTo(h.player) < 2);
    }
}
