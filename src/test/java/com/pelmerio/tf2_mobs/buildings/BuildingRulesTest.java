/*
 * Drives the mod's buildings through the player's own actions, using the Acts helpers to run
 * commands, right-click boxes onto blocks and click entities, then advancing the TestHost by ticks
 * so each effect can settle. The tests cover four things: the order in which an iron ingot is
 * spent on a sentry, a sapper's drain and its survival through a save and load, how a teleporter
 * entrance picks its exit by owner and link id, and the team a placed box builds for. Most tests
 * first join the player to RED, because a fresh box placed by a teamless player fails.
 */
package com.pelmerio.tf2_mobs.buildings;

import static com.pelmerio.tf2_mobs.buildings.Acts.*;
import static org.junit.jupiter.api.Assertions.*;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.menu.BuildingBaseMenu;
import com.pelmerio.tf2_mobs.common.registry.ModItems;
import com.pelmerio.tf2_mobs.common.sapper.SapperHelper;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSentryEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractTeleporterEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class BuildingRulesTest {
    /**
     * Places a sentry box on the top face of the ground block and returns the first sentry found
     * within 200 blocks of the player, so the caller must not have another sentry in that range.
     */
    private static AbstractSentryEntity sentry(TestHost h, BlockPos ground) {
        useOnTop(h.player, new ItemStack(ModItems.SENTRY_BOX.get()), ground);
        return all(h, AbstractSentryEntity.class).get(0);
    }

    /** Each ingot hit: finish construction, else repair 12 (+ half ammo), else ammo top-up below 60%, else an upgrade point; 8 points a level, 3 at most. */
    @Test
    void sentryUpkeepOrderLevelsAndAmmo() {
        TestHost h = new TestHost();
        cmd(h, h.player, "tf2 team join red");
        AbstractSentryEntity s = sentry(h, h.player.blockPosition().below().offset(2, 0, 0));
        ItemStack ingots = new ItemStack(Items.IRON_INGOT, 64);
        // The first ingot finishes construction, which takes the sentry to level 1.
        click(h.player, s, ingots);
        assertEquals(1, s.getBuildLevel());
        // An immediate second click hits the cooldown and returns FAIL without taking an ingot, so
        // only one of the 64 is gone.
        assertEquals(InteractionResult.FAIL, click(h.player, s, ingots), "cooldown");
        assertEquals(63, ingots.getCount());

        // Low health and ammo force the repair branch. Repair adds 12 (2 to 14), and ammo gains
        // half of the 160 full load (10 + 80 = 90).
        s.setHealth(2); s.setBulletAmmo(10);
        // Each wait of 17 ticks is long enough to clear the click cooldown.
        h.ticks(17); click(h.player, s, ingots);
        assertEquals(14, s.getHealth(), 0.01);
        assertEquals(90, s.getBulletAmmo());
        s.setHealth(s.getMaxHealth());
        // With health full and 90 ammo below 60% of 160 (96), this ingot tops ammo up to 160, so
        // no upgrade point is earned yet.
        h.ticks(17); click(h.player, s, ingots);
        assertEquals(160, s.getBulletAmmo());
        assertEquals(0, s.getUpgradeProgress());

        // Eight more ingots on a full sentry are eight upgrade points, one level. Level 2 raises
        // health to 18 and loads level-2 bullets, but no rockets.
        for (int i = 0; i < 8; i++) { h.ticks(17); click(h.player, s, ingots); }
        assertEquals(2, s.getBuildLevel());
        assertEquals(18, s.getHealth(), 0.01);
        assertEquals(AbstractSentryEntity.L2_BULLETS, s.getBulletAmmo());
        assertEquals(0, s.getRocketAmmo());
        for (int i = 0; i < 8; i++) { h.ticks(17); click(h.player, s, ingots); }
        assertEquals(3, s.getBuildLevel());
        assertEquals(AbstractSentryEntity.L3_ROCKETS, s.getRocketAmmo());
        int left = ingots.getCount();
        h.ticks(17); click(h.player, s, ingots);
        assertEquals(3, s.getBuildLevel());
        // Once the sentry is at level 3 with nothing to repair or refill, every branch is skipped
        // and the ingot stays in the stack.
        assertEquals(left, ingots.getCount(), "a full level-3 sentry takes no ingot");
    }

    /** A sapper takes 12% of max health a second and holds the building's AI; clearing it gives the AI back. */
    @Test
    void sapperDrainsAndHoldsSentryUntilCleared() {
        TestHost h = new TestHost();
        cmd(h, h.player, "tf2 team join red");
        AbstractSentryEntity s = sentry(h, h.player.blockPosition().below());
        // Moves the owner 4 blocks away, clear of the sentry.
        h.player.moveTo(h.player.getX() + 4, h.player.getY(), h.player.getZ());
        // The drain check below starts from 15 health, which the sentry reaches during this wait.
        h.ticks(170);
        ServerPlayer enemy = Bootstrap.joinPlayer(h.server, "Blu");
        // Puts the second player on BLU, making them an enemy the sentry would normally shoot.
        cmd(h, h.player, "tf2 team join blu Blu");
        SapperHelper.applySapper(s, 0.12f, true, enemy.getUUID());
        enemy.moveTo(s.getX(), s.getY(), s.getZ() + 6);
        h.ticks(40);
        // 12% of 15 max health is 1.8 a second, and 40 ticks are two seconds, leaving 11.4. Full
        // enemy health shows the sentry did not fire.
        assertEquals(15 - 2 * 1.8f, s.getHealth(), 0.01);
        assertTrue(s.isNoAi());
        assertEquals(20, enemy.getHealth());
        CompoundTag saved = new CompoundTag(); // the sapped sentry is saved and loaded again
        s.save(saved);
        s.discard();
        // Lets the level drop the discarded sentry before a copy with the same UUID from the tag
        // is added back.
        h.ticks(1);
        s = (AbstractSentryEntity) EntityType.create(saved, h.level).orElseThrow();
        assertTrue(h.level.addFreshEntity(s));
        h.ticks(1);

        // A single ingot on the reloaded copy removes the sapper and gives the AI back.
        click(h.player, s, new ItemStack(Items.IRON_INGOT));
        assertFalse(SapperHelper.isSapped(s));
        assertFalse(s.isNoAi());
        h.ticks(40);
        // With its AI restored, the sentry shoots the enemy within 40 ticks.
        assertTrue(enemy.getHealth() < 20);
    }

    /** An entrance sends to the earliest exit of the same owner and link id; another owner's exit or another id does not link. */
    @Test
    void teleporterLinksByOwnerAndLinkId() {
        TestHost h = new TestHost();
        ServerPlayer mate = Bootstrap.joinPlayer(h.server, "Mate");
        cmd(h, h.player, "tf2 team join red");
        cmd(h, h.player, "tf2 team join red Mate");
        BlockPos ground = h.player.blockPosition().below();
        // Sorted by X, the four teleporters are the entrance (0), the mate's (10), first (20) and
        // second (30). The 2-tick gap makes first the earlier of the player's two.
        useOnTop(h.player, new ItemStack(ModItems.TELEPORTER_BOX.get()), ground.offset(0, 0, 3));
        useOnTop(mate, new ItemStack(ModItems.TELEPORTER_BOX.get()), ground.offset(10, 0, 0));
        useOnTop(h.player, new ItemStack(ModItems.TELEPORTER_BOX.get()), ground.offset(20, 0, 0));
        h.ticks(2);
        useOnTop(h.player, new ItemStack(ModItems.TELEPORTER_BOX.get()), ground.offset(30, 0, 0));
        h.ticks(165);
        var teles = all(h, AbstractTeleporterEntity.class);
        teles.sort((a, b) -> Double.compare(a.getX(), b.getX()));
        AbstractTeleporterEntity entrance = teles.get(0), matesExit = teles.get(1), first = teles.get(2), second = teles.get(3);
        click(mate, matesExit, ItemStack.EMPTY);
        // The mate switches their own teleporter to exit mode. The entrance stays unlinked because
        // that exit has another owner.
        mate.containerMenu.clickMenuButton(mate, BuildingBaseMenu.BTN_TELE_MODE_TOGGLE);
        h.ticks(2);
        assertEquals(AbstractTeleporterEntity.VIS_UNLINKED, entrance.getVisualState());

        for (AbstractTeleporterEntity exit : new AbstractTeleporterEntity[] {first, second}) {
            click(h.player, exit, ItemStack.EMPTY);
            h.player.containerMenu.clickMenuButton(h.player, BuildingBaseMenu.BTN_TELE_MODE_TOGGLE);
            // Both of the player's exits become exits with a raised link id, which no longer
            // matches the entrance's id.
            h.player.containerMenu.clickMenuButton(h.player, BuildingBaseMenu.BTN_TELE_ID_INC);
        }
        h.ticks(2);
        assertEquals(AbstractTeleporterEntity.VIS_UNLINKED, entrance.getVisualState());
        click(h.player, entrance, ItemStack.EMPTY);
        // Raising the entrance's id to match gives it two linked exits, and it shows ready.
        h.player.containerMenu.clickMenuButton(h.player, BuildingBaseMenu.BTN_TELE_ID_INC);
        h.ticks(2);
        assertEquals(AbstractTeleporterEntity.VIS_READY, entrance.getVisualState());

        h.player.moveTo(entrance.getX(), entrance.getY() + 0.1, entrance.getZ());
        h.ticks(30);
        // Standing on the entrance sends the player to first, the earlier exit, not to second.
        assertEquals(first.getX(), h.player.getX(), 0.01);
    }

    /** A fresh box needs a RED or BLU placer; a packed box builds the team it was packed with. */
    @Test
    void boxTeamRules() {
        TestHost h = new TestHost();
        BlockPos ground = h.player.blockPosition().below();
        ItemStack box = new ItemStack(ModItems.SENTRY_BOX.get());
        // A teamless player's fresh box fails and is not used up.
        assertEquals(InteractionResult.FAIL, useOnTop(h.player, box, ground));
        assertEquals(1, box.getCount());
        cmd(h, h.player, "tf2 team join red");
        useOnTop(h.player, box, ground.offset(3, 0, 0));
        AbstractSentryEntity s = all(h, AbstractSentryEntity.class).get(0);
        click(h.player, s, new ItemStack(Items.IRON_INGOT));
        click(h.player, s, ItemStack.EMPTY);
        // With the building menu opened by the empty-hand click, the pickup button packs the
        // sentry back into a box in the inventory.
        h.player.containerMenu.clickMenuButton(h.player, BuildingBaseMenu.BTN_PICKUP);
        h.ticks(1);
        ItemStack packed = h.player.getInventory().items.stream().filter(st -> st.is(ModItems.SENTRY_BOX.get())).findFirst().orElseThrow();
        cmd(h, h.player, "tf2 team leave");
        assertEquals(Tf2Team.NONE, Tf2Teams.getTeam(h.player));
        // Now teamless, the player can still place the packed box, and the only sentry left builds
        // for RED, the team it was packed with.
        useOnTop(h.player, packed, ground.offset(-3, 0, 0));
        assertEquals(Tf2Team.RED, Tf2Teams.getTeam(all(h, AbstractSentryEntity.class).get(0)));
    }
}
