/*
 * End-to-end tests of the engineer buildings, each run in its own TestHost server. A test usually
 * joins the player to RED with a command and places a building by using its box item. It then
 * advances enough ticks for the build and checks the results through entity getters. Menu buttons
 * are pressed in two steps: first the building is clicked with an empty hand, then clickMenuButton
 * is called on the player's containerMenu with one of the BuildingBaseMenu ids. Each assertTrue on
 * clickMenuButton also checks that the menu accepted that id.
 */
package com.pelmerio.tf2_mobs.buildings;

import static com.pelmerio.tf2_mobs.buildings.Acts.*;
import static org.junit.jupiter.api.Assertions.*;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.menu.BuildingBaseMenu;
import com.pelmerio.tf2_mobs.common.registry.ModItems;
import com.pelmerio.tf2_mobs.common.sapper.SapperHelper;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractDispenserEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractEngineerEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSentryEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSpyEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractTeleporterEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.RED.RedSentryEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class BuildingJobsTest {
    /** Job 40: a box used on a block builds the player's team's building; picked up, the box keeps it. */
    @Test
    void boxBuildsTeamBuildingAndPackedBoxRestoresIt() {
        TestHost h = new TestHost();
        // The player's team chooses which building the box makes, and the assertion below expects
        // the RED sentry class.
        cmd(h, h.player, "tf2 team join red");
        BlockPos ground = h.player.blockPosition().below().offset(3, 0, 0);
        useOnTop(h.player, new ItemStack(ModItems.SENTRY_BOX.get()), ground);
        // 200 ticks give the build time to finish before the level and ammo are read.
        h.ticks(200);
        AbstractSentryEntity sentry = all(h, AbstractSentryEntity.class).get(0);
        assertInstanceOf(RedSentryEntity.class, sentry);
        assertEquals(1, sentry.getBuildLevel());
        assertEquals(h.player.getUUID(), sentry.getOwnerUuid());
        // This ammo count is unusual enough that the rebuilt sentry can show it only if the packed
        // box carried the sentry's state.
        sentry.setBulletAmmo(37);

        click(h.player, sentry, ItemStack.EMPTY);
        assertTrue(h.player.containerMenu.clickMenuButton(h.player, BuildingBaseMenu.BTN_PICKUP));
        h.ticks(1);
        assertTrue(all(h, AbstractSentryEntity.class).isEmpty());
        // The packed box is found by item type in the main inventory. orElseThrow fails the test
        // if pickup gave no box.
        ItemStack box = h.player.getInventory().items.stream().filter(s -> s.is(ModItems.SENTRY_BOX.get())).findFirst().orElseThrow();

        // The box is used 6 blocks away from the first spot, so the new sentry is a fresh
        // placement.
        useOnTop(h.player, box, ground.offset(-6, 0, 0));
        h.ticks(200);
        assertEquals(37, all(h, AbstractSentryEntity.class).get(0).getBulletAmmo());
    }

    /** Job 41: a sentry turns to an enemy in front, fires, the enemy's health falls; at level 3 it fires rockets. */
    @Test
    void sentryShootsEnemyAndAtLevelThreeFiresRockets() {
        TestHost h = new TestHost();
        cmd(h, h.player, "tf2 team join red");
        useOnTop(h.player, new ItemStack(ModItems.SENTRY_BOX.get()), h.player.blockPosition().below());
        h.player.moveTo(h.player.getX() + 5, h.player.getY(), h.player.getZ());
        h.ticks(170);
        AbstractSentryEntity sentry = all(h, AbstractSentryEntity.class).get(0);
        // Each ingot click is followed by 17 ticks, and 16 rounds of this must bring the sentry to
        // level 3.
        for (int i = 0; i < 16; i++) { click(h.player, sentry, new ItemStack(Items.IRON_INGOT)); h.ticks(17); }
        assertEquals(3, sentry.getBuildLevel());

        ServerPlayer enemy = Bootstrap.joinPlayer(h.server, "Blu");
        // The second player is put on BLU by name with the command, which makes it the RED
        // sentry's enemy.
        cmd(h, h.player, "tf2 team join blu Blu");
        // The enemy is placed 3 blocks west and 8 south of the sentry, so the sentry has to turn,
        // and the yaw check below expects more than 5 degrees.
        enemy.moveTo(sentry.getX() - 3, sentry.getY(), sentry.getZ() + 8);
        h.ticks(40);
        // A hurt enemy and a dead one both pass, because a level 3 sentry can finish the enemy
        // within the 40 ticks.
        assertTrue(enemy.getHealth() < enemy.getMaxHealth() || enemy.isDeadOrDying(), "hp " + enemy.getHealth());
        assertTrue(sentry.getYRot() > 5, "turned " + sentry.getYRot());
        // A rocket count below the level 3 stock shows that at least one rocket was fired.
        assertTrue(sentry.getRocketAmmo() < AbstractSentryEntity.L3_ROCKETS, "rockets fired");
    }

    /** Job 42: a dispenser heals and feeds the player, refills an allied engineer's ammo and metal, and tells clients whom it serves. */
    @Test
    void dispenserHealsFeedsRefillsAndSendsRecipients() {
        TestHost h = new TestHost();
        cmd(h, h.player, "tf2 team join red");
        BlockPos ground = h.player.blockPosition().below();
        useOnTop(h.player, new ItemStack(ModItems.DISPENSER_BOX.get()), ground.offset(2, 0, 0));
        useOnTop(h.player, new ItemStack(ModItems.RED_ENGINEER_SPAWN_EGG.get()), ground.offset(0, 0, 2));
        AbstractDispenserEntity<?> disp = all(h, AbstractDispenserEntity.class).get(0);
        AbstractEngineerEntity<?, ?> eng = all(h, AbstractEngineerEntity.class).get(0);
        // The ticks let the dispenser finish building before the needs below are lowered.
        h.ticks(205);
        // Health, food, metal and primary ammo are lowered so that a rise over the next 130 ticks
        // shows the dispenser at work.
        h.player.setHealth(8);
        h.player.getFoodData().setFoodLevel(10);
        eng.setMetal(0);
        eng.setAmmo(MercEntity.WeaponSlot.PRIMARY, 0);
        eng.moveTo(disp.getX(), disp.getY(), disp.getZ() + 1.5);
        h.ticks(130);
        assertTrue(h.player.getHealth() > 8);
        assertTrue(h.player.getFoodData().getFoodLevel() > 10);
        assertTrue(eng.getMetal() > 0);
        // Ammo must be back to full, not just above zero.
        assertEquals(eng.maxAmmo(MercEntity.WeaponSlot.PRIMARY), eng.getAmmo(MercEntity.WeaponSlot.PRIMARY));
        // These getters read the client-side copy, so the dispenser's synced recipient list must
        // already hold the player's entity id.
        assertTrue(disp.isBeamActiveClient());
        assertTrue(disp.getBeamRecipientIdsClient().contains(h.player.getId()));
    }

    /** Job 43: a player on an entrance arrives at the owner's far exit, whose chunk the entrance keeps loaded; bread sent becomes Suspicious Bread. */
    @Test
    void teleporterSendsPlayerToFarExitAndTurnsBreadSuspicious() {
        TestHost h = new TestHost();
        cmd(h, h.player, "tf2 team join red");
        BlockPos ground = h.player.blockPosition().below();
        useOnTop(h.player, new ItemStack(ModItems.TELEPORTER_BOX.get()), ground.offset(0, 0, 3));
        // The player goes 400 blocks out first, so the second box is used there.
        h.player.moveTo(400, h.player.getY(), 0);
        useOnTop(h.player, new ItemStack(ModItems.TELEPORTER_BOX.get()), ground.offset(400, 0, 3));
        h.ticks(165);
        // The far teleporter is picked by its x position, above 300, rather than by list order.
        AbstractTeleporterEntity exit = all(h, AbstractTeleporterEntity.class).stream().filter(t -> t.getX() > 300).findFirst().orElseThrow();
        click(h.player, exit, ItemStack.EMPTY);
        // The toggle turns the far teleporter into the exit, and the one at the origin stays the
        // entrance.
        assertTrue(h.player.containerMenu.clickMenuButton(h.player, BuildingBaseMenu.BTN_TELE_MODE_TOGGLE));

        h.player.moveTo(0.5, h.player.getY(), 0.5);
        h.ticks(5);
        AbstractTeleporterEntity entrance = all(h, AbstractTeleporterEntity.class).get(0);
        // 0.1 above the pad puts the player on top of it.
        h.player.moveTo(entrance.getX(), entrance.getY() + 0.1, entrance.getZ());
        h.ticks(30);
        // Matching x and z show that the player arrived on the 400-block-distant exit.
        assertEquals(exit.getX(), h.player.getX(), 0.01);
        assertEquals(exit.getZ(), h.player.getZ(), 0.01);

        // The player steps 5 blocks off the pad so that only the bread stands on the entrance.
        h.player.moveTo(entrance.getX() + 5, entrance.getY(), entrance.getZ());
        ItemEntity bread = new ItemEntity(h.level, entrance.getX(), entrance.getY() + 0.1, entrance.getZ(), new ItemStack(Items.BREAD, 3));
        h.level.addFreshEntity(bread);
        h.ticks(240);
        assertTrue(bread.getItem().is(ModItems.SUSPICIOUS_BREAD.get()));
        // The stack changes item but keeps its count of 3, and it arrives at the exit's x.
        assertEquals(3, bread.getItem().getCount());
        assertEquals(exit.getX(), bread.getX(), 0.01);
    }

    /** Job 45: a spy saps a dispenser: it loses health and stops serving; an iron-ingot hit takes the sapper off. */
    @Test
    void sappedDispenserDrainsAndStopsUntilRepaired() {
        TestHost h = new TestHost();
        cmd(h, h.player, "tf2 team join red");
        BlockPos ground = h.player.blockPosition().below();
        useOnTop(h.player, new ItemStack(ModItems.DISPENSER_BOX.get()), ground.offset(2, 0, 0));
        h.ticks(205);
        AbstractDispenserEntity<?> disp = all(h, AbstractDispenserEntity.class).get(0);
        h.player.moveTo(60, h.player.getY(), 0);
        useOnTop(h.player, new ItemStack(ModItems.BLU_SPY_SPAWN_EGG.get()), ground.offset(6, 0, 0));
        AbstractSpyEntity spy = all(h, AbstractSpyEntity.class).get(0);
        // Up to 600 ticks are allowed for the spy to sap the dispenser. The loop stops on the
        // first tick it is sapped.
        for (int i = 0; i < 600 && !SapperHelper.isSapped(disp); i++) h.ticks(1);
        assertTrue(SapperHelper.isSapped(disp));
        // The spy is removed so that the checks below see the sapper alone.
        spy.discard();
        float hp = disp.getHealth();
        h.player.moveTo(disp.getX() - 1.5, disp.getY(), disp.getZ());
        h.player.setHealth(10);
        h.ticks(40);
        assertTrue(disp.getHealth() < hp);
        // After 40 ticks beside the dispenser, health is still exactly 10, which shows a sapped
        // dispenser gives no healing.
        assertEquals(10, h.player.getHealth());

        click(h.player, disp, new ItemStack(Items.IRON_INGOT));
        // The ingot click takes the sapper off within the same call, with no tick needed.
        assertFalse(SapperHelper.isSapped(disp));
        h.ticks(20);
        // Healing resumes within 20 ticks after the sapper is removed.
        assertTrue(h.player.getHealth() > 10);
    }

    /** Job 44: an iron-ingot hit repairs; the building menu's buttons set sentry aggro, dispenser feeding and teleporter link id. */
    @Test
    void ingotRepairsAndMenuButtonsChangeBuildings() {
        TestHost h = new TestHost();
        cmd(h, h.player, "tf2 team join red");
        BlockPos ground = h.player.blockPosition().below();
        useOnTop(h.player, new ItemStack(ModItems.SENTRY_BOX.get()), ground.offset(2, 0, 0));
        useOnTop(h.player, new ItemStack(ModItems.DISPENSER_BOX.get()), ground.offset(-2, 0, 0));
        useOnTop(h.player, new ItemStack(ModItems.TELEPORTER_BOX.get()), ground.offset(0, 0, -2));
        h.ticks(205);
        AbstractSentryEntity sentry = all(h, AbstractSentryEntity.class).get(0);
        sentry.setHealth(2);
        ItemStack ingots = new ItemStack(Items.IRON_INGOT, 2);
        click(h.player, sentry, ingots);
        // From 2 health, one ingot brings the sentry to 14, a repair of 12. Only one of the two
        // ingots is used.
        assertEquals(14, sentry.getHealth(), 0.01);
        assertEquals(1, ingots.getCount());

        // The starting mode is saved, so the test checks for any change rather than for a
        // particular next mode.
        MercEntity.AggroMode before = sentry.getAggroMode();
        click(h.player, sentry, ItemStack.EMPTY);
        assertTrue(h.player.containerMenu.clickMenuButton(h.player, BuildingBaseMenu.BTN_SENTRY_AGGRO_CYCLE));
        assertNotEquals(before, sentry.getAggroMode());

        AbstractDispenserEntity<?> disp = all(h, AbstractDispenserEntity.class).get(0);
        click(h.player, disp, ItemStack.EMPTY);
        assertTrue(h.player.containerMenu.clickMenuButton(h.player, BuildingBaseMenu.BTN_FEED_MODE_TOGGLE));
        assertTrue(disp.isFeedAnyone());

        AbstractTeleporterEntity tele = all(h, AbstractTeleporterEntity.class).get(0);
        click(h.player, tele, ItemStack.EMPTY);
        assertTrue(h.player.containerMenu.clickMenuButton(h.player, BuildingBaseMenu.BTN_TELE_ID_INC));
        // The link id starts at 0 here, so one press of the increment button gives 1.
        assertEquals(1, tele.getLinkId());
    }
}
