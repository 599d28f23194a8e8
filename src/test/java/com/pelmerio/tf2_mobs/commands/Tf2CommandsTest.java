/*
 * Runs the /tf2 command tree through the server's real dispatcher and compares the collected text
 * feedback with exact strings. Each test then checks the world state the command changed. The run
 * helpers build a new command source at the host player's position for every call and join only
 * that source's feedback. As a result, each assertion sees one command's reply. The TestHost lives
 * in an instance field, so with JUnit's default per-method lifecycle every test starts on its own
 * host.
 */
package com.pelmerio.tf2_mobs.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.raid.Tf2RaidInstance;
import com.pelmerio.tf2_mobs.common.raid.Tf2RaidState;
import com.pelmerio.tf2_mobs.common.raid.Tf2RaidsSavedData;
import com.pelmerio.tf2_mobs.common.registry.ModBlocks;
import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.SaxtonAirplaneEntity;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class Tf2CommandsTest {
    private final TestHost host = new TestHost();

    /**
     * Uses op level 4, the highest vanilla permission level, so every subcommand's requirement
     * passes.
     */
    private String run(String command) {
        return run(command, 4);
    }

    /**
     * Takes the op level as a parameter so a test can act as a lower-permission source. The
     * messages are joined with newlines, so a reply of several lines still compares as one string.
     */
    private String run(String command, int opLevel) {
        CommandSourceStack source = new CommandSourceStack(host.server, host.level, host.player.position(), host.player, opLevel);
        host.server.getCommands().performPrefixedCommand(source, command);
        return String.join("\n", source.getFeedback().stream().map(f -> f.message().getString()).toList());
    }

    /**
     * Entities are placed at y 64 and z 3, with only x varying, so a test can put two mobs apart
     * (x 3 and x 6 below).
     */
    private <T extends Entity> T spawn(EntityType<T> type, int x) {
        return type.spawn(host.level, new BlockPos(x, 64, 3), MobSpawnType.COMMAND);
    }

    @Test
    void teamCommandsShowSetAndLeaveTheTeam() {
        // A bare /tf2 answers with the usage hint and changes nothing.
        assertEquals("TF2 Mobs: use /tf2 team ...", run("tf2"));
        // A fresh player has team NONE, and a plain "team" gives the same status reply as "team
        // status".
        assertEquals("Your TF2 team: NONE", run("tf2 team"));
        assertEquals("Set TF2 team of Player to RED", run("tf2 team join red"));
        assertEquals("Your TF2 team: RED", run("tf2 team status"));
        // The team is stored in the player's attached TEAM_DATA, which this reads back directly.
        assertEquals(Tf2Team.RED, host.player.getData(Tf2Teams.TEAM_DATA).getTeam());
        MercEntity merc = spawn(ModEntities.RED_SCOUT.get(), 3);
        // A target can be named by its UUID string, and a RED merc can be moved to BLU. For mercs
        // the team is kept as a faction id, so the check compares with Tf2Team.BLU.id rather than
        // the enum.
        assertEquals("Set TF2 team of " + merc.getName().getString() + " to BLU", run("tf2 team join blu " + merc.getUUID()));
        assertEquals(Tf2Team.BLU.id, merc.getFactionId());
        // "leave" accepts a selector and resets the target to NONE, which Tf2Teams.getTeam then
        // reports.
        assertEquals("Set TF2 team of Player to NONE", run("tf2 team leave @s"));
        assertEquals(Tf2Team.NONE, Tf2Teams.getTeam(host.player));
    }

    @Test
    void nonOperatorsCannotUseTheCommand() {
        // At op level 1 the dispatcher answers "Unknown or incomplete command" instead of a
        // permission error. This shows the node's requirement hides it from low-level sources, and
        // the team stays NONE.
        assertTrue(run("tf2 team join red", 1).startsWith("Unknown or incomplete command"));
        assertEquals(Tf2Team.NONE, Tf2Teams.getTeam(host.player));
    }

    @Test
    void teamJoinRefusesANonLivingTarget() {
        // An item entity is a real entity in the level but not living, so "team join" rejects it
        // with its own message.
        ItemEntity item = new ItemEntity(host.level, 3, 64, 3, new ItemStack(Items.IRON_INGOT));
        host.level.addFreshEntity(item);
        assertEquals("Target must be a living entity.", run("tf2 team join red " + item.getUUID()));
    }

    @Test
    void hireAndFireSetAndClearTheOwner() {
        // Hiring checks that the player shares the merc's team, so the player joins RED before
        // hiring a RED heavy.
        run("tf2 team join red");
        MercEntity merc = spawn(ModEntities.RED_HEAVY.get(), 3);
        assertEquals("Hired " + merc.getName().getString(), run("tf2 hire " + merc.getUUID()));
        assertTrue(merc.isHiredBy(host.player));
        assertEquals("Fired " + merc.getName().getString(), run("tf2 fire " + merc.getUUID()));
        // Firing leaves the merc with no owner UUID, not merely a different owner.
        assertNull(merc.getOwnerUUID());
    }

    @Test
    void hireRefusesBannersOtherTeamsAndNonMercs() {
        MercEntity red = spawn(ModEntities.RED_SOLDIER.get(), 3);
        // With team NONE the hire is refused with the same message as with the wrong team (checked
        // two lines below).
        assertEquals("You can hire only mercs of your TF2 team.", run("tf2 hire " + red.getUUID()));
        run("tf2 team join blu");
        assertEquals("You can hire only mercs of your TF2 team.", run("tf2 hire " + red.getUUID()));
        MercEntity banner = spawn(ModEntities.BLU_BANNER.get(), 6);
        // Banners are MercEntity instances but get their own refusal. The banner is spawned at x 6
        // so it does not overlap the soldier at x 3.
        assertEquals("Banners cannot be hired.", run("tf2 hire " + banner.getUUID()));
        // @s resolves to the player. Hire and fire word their non-merc refusals differently, so
        // both strings are pinned.
        assertEquals("Target must be a MercEntity.", run("tf2 hire @s"));
        assertEquals("Target must be a mercenary.", run("tf2 fire @s"));
        // None of the refused hires set an owner on the soldier.
        assertNull(red.getOwnerUUID());
    }

    @Test
    void raidStartsAndIsSaved() {
        // A raid needs its target player to have a team, so the first attempt fails while the
        // player is still NONE.
        assertEquals("Target player has no TF2 team.", run("tf2 raid blu"));
        run("tf2 team join red");
        // The feedback reports the raid origin, the attacking team and the hostile flag.
        assertEquals("Started TF2 raid BLU at 0, 64, 0 (hostile=true)", run("tf2 raid blu"));
        // The raid list is read only after the data storage reloads, so the assertions cover the
        // state that survives that reload.
        host.level.getDataStorage().reload();
        // all() is copied into a List so get(0) can be used on whatever collection it returns.
        List<Tf2RaidInstance> raids = List.copyOf(Tf2RaidsSavedData.get(host.level).all());
        assertEquals(1, raids.size());
        assertEquals(Tf2Team.BLU, raids.get(0).attackersTeam);
        assertEquals(Tf2RaidState.CHARGING, raids.get(0).state);
        // The raid targets the player who ran the command, and it starts in CHARGING rather than
        // an active state.
        assertEquals(host.player.getUUID(), raids.get(0).targetPlayerId);
    }

    @Test
    void summonSaxtonSpawnsTheAirplaneAboveThePosition() {
        // The feedback echoes the block coordinates given after the player name.
        assertEquals("Spawned Saxton airplane at 40, 70, -8", run("tf2 summon_saxton Player 40 70 -8"));
        // The search box spans x 0..80, z -50..50 and the full height up to 320, so a plane
        // spawned at or above 40, 70, -8 falls inside it.
        List<SaxtonAirplaneEntity> planes = host.level.getEntitiesOfClass(SaxtonAirplaneEntity.class, new AABB(0, 0, -50, 80, 320, 50));
        assertEquals(1, planes.size());
        // The x is 40.5, the centre of block column 40. The y check only requires the plane to sit
        // above the requested height of 70.
        assertEquals(40.5, planes.get(0).getX());
        assertTrue(planes.get(0).getY() > 70);
    }

    @Test
    void clearCheckpointsRemovesAndCountsTheBlocks() {
        host.level.setBlockAndUpdate(new BlockPos(2, 64, 2), ModBlocks.RED_CHECKPOINT.get().defaultBlockState());
        // The second checkpoint is far from the first and at another height. It still counts, so
        // the sweep covers the loaded area around the player, not just nearby blocks.
        host.level.setBlockAndUpdate(new BlockPos(-30, 80, 40), ModBlocks.BLU_CHECKPOINT.get().defaultBlockState());
        assertEquals("Removed 2 checkpoint blocks in loaded area around Player", run("tf2 clear_checkpoints"));
        assertEquals(Blocks.AIR, host.level.getBlockState(new BlockPos(2, 64, 2)).getBlock());
        assertEquals(Blocks.AIR, host.level.getBlockState(new BlockPos(-30, 80, 40)).getBlock());
    }
}
