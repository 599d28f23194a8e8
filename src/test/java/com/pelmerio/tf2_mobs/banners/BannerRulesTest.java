package com.pelmerio.tf2_mobs.banners;

import static com.pelmerio.tf2_mobs.buildings.Acts.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.ai.TeamCheckpointRegistry;
import com.pelmerio.tf2_mobs.common.registry.ModItems;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractDispenserEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractHeavyEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractScoutEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractTeamBannerEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class BannerRulesTest {
    private static AbstractTeamBannerEntity banner(TestHost h, ItemStack item, BlockPos ground) {
        useOnTop(h.player, item, ground);
        return all(h, AbstractTeamBannerEntity.class).stream().filter(b -> b.blockPosition().equals(ground.above())).findFirst().orElseThrow();
    }

    /** A banner over its team's limit kills the nearest banner of its own team, never the other team's. */
    @Test
    void bannerLimitKillsNearestSameTeamBanner() {
        TestHost h = new TestHost();
        BlockPos g = h.player.blockPosition().below();
        AbstractTeamBannerEntity far = banner(h, new ItemStack(ModItems.RED_BANNER.get()), g);
        AbstractTeamBannerEntity near = banner(h, new ItemStack(ModItems.RED_BANNER.get()), g.offset(20, 0, 0));
        AbstractTeamBannerEntity blu = banner(h, new ItemStack(ModItems.BLU_BANNER.get()), g.offset(24, 0, 0));
        banner(h, new ItemStack(ModItems.RED_BANNER.get()), g.offset(25, 0, 0));
        assertTrue(far.isAlive());
        assertFalse(near.isAlive());
        assertTrue(blu.isAlive());
    }

    /** Only same-team non-buildings are tracked; a respawn waits the configured 500 ticks and costs the banner 2 health each time. */
    @Test
    void respawnTracksTeammatesOnlyWaitsDelayAndPaysEachTime() {
        TestHost h = new TestHost();
        cmd(h, h.player, "tf2 team join red");
        BlockPos g = h.player.blockPosition().below();
        AbstractTeamBannerEntity banner = banner(h, new ItemStack(ModItems.RED_BANNER.get()), g.offset(5, 0, 0));
        useOnTop(h.player, new ItemStack(ModItems.DISPENSER_BOX.get()), g.offset(5, 0, 2));
        useOnTop(h.player, new ItemStack(ModItems.RED_HEAVY_SPAWN_EGG.get()), g.offset(5, 0, -2));
        h.player.moveTo(-40, h.player.getY(), 0);
        h.ticks(2);
        assertNull(all(h, AbstractDispenserEntity.class).get(0).getHomeBanner());
        for (int round = 1; round <= 2; round++) {
            AbstractHeavyEntity heavy = all(h, AbstractHeavyEntity.class).get(0);
            heavy.hurt(h.level.damageSources().genericKill(), Float.MAX_VALUE);
            h.ticks(495);
            assertTrue(all(h, AbstractHeavyEntity.class).isEmpty());
            h.ticks(10);
            assertEquals(1, all(h, AbstractHeavyEntity.class).size());
            assertEquals(banner.getMaxHealth() - 2 * round, banner.getHealth(), 0.01);
        }
        // A teammate unloaded with its chunk is not dead: no copy of it is respawned and nothing is paid.
        all(h, AbstractHeavyEntity.class).get(0).remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        h.ticks(505);
        assertTrue(all(h, AbstractHeavyEntity.class).isEmpty());
        assertEquals(banner.getMaxHealth() - 4, banner.getHealth(), 0.01);
    }

    /** A banner that the respawn cost brings to 0 dies as a killed one does: its fall is announced, and the enemy
     *  banner, with no other enemy left, looks again and finds the next one placed. */
    @Test
    void bannerPaidDownToZeroFallsAndTheEnemyFindsTheNext() {
        TestHost h = new TestHost();
        BlockPos g = h.player.blockPosition().below();
        AbstractTeamBannerEntity red = banner(h, new ItemStack(ModItems.RED_BANNER.get()), g);
        AbstractTeamBannerEntity blu = banner(h, new ItemStack(ModItems.BLU_BANNER.get()), g.offset(30, 0, 0));
        useOnTop(h.player, new ItemStack(ModItems.BLU_HEAVY_SPAWN_EGG.get()), g.offset(30, 0, 2));
        h.ticks(45);
        assertEquals(blu.blockPosition(), red.getEnemyBannerPos());
        blu.setHealth(2);
        all(h, AbstractHeavyEntity.class).get(0).hurt(h.level.damageSources().genericKill(), Float.MAX_VALUE);
        h.ticks(505);
        assertEquals(Component.translatable("message.tf2_mobs.banner_destroyed", blu.getName()), h.player.getSystemMessages().getLast());
        assertFalse(red.hasEnemyBannerKnown());
        AbstractTeamBannerEntity next = banner(h, new ItemStack(ModItems.BLU_BANNER.get()), g.offset(-30, 0, 0));
        h.ticks(45);
        assertEquals(next.blockPosition(), red.getEnemyBannerPos());
    }

    /** With no enemy banner known, a merc that strays past 24 blocks walks back to its banner. */
    @Test
    void guardWalksBackToHomeBanner() {
        TestHost h = new TestHost();
        BlockPos g = h.player.blockPosition().below();
        AbstractTeamBannerEntity banner = banner(h, new ItemStack(ModItems.RED_BANNER.get()), g);
        useOnTop(h.player, new ItemStack(ModItems.RED_HEAVY_SPAWN_EGG.get()), g.offset(2, 0, 0));
        AbstractHeavyEntity heavy = all(h, AbstractHeavyEntity.class).get(0);
        h.ticks(2);
        heavy.moveTo(40, heavy.getY(), 0);
        h.ticks(600);
        assertTrue(heavy.distanceTo(banner) < 24, "heavy at " + heavy.position());
    }

    /** The route takes the team's indices in order, skipping missing ones and other teams' checkpoints. */
    @Test
    void routeSkipsMissingIndicesAndOtherTeams() {
        TestHost h = new TestHost();
        h.level.setDayTime(18000); // night: no natural merc squad walks into the march
        BlockPos g = h.player.blockPosition().below();
        banner(h, new ItemStack(ModItems.RED_BANNER.get()), g);
        banner(h, new ItemStack(ModItems.BLU_BANNER.get()), g.offset(60, 0, 0));
        checkpoint(h.player, new ItemStack(ModItems.RED_CHECKPOINT.get()), g.offset(10, 1, 6), 1);
        checkpoint(h.player, new ItemStack(ModItems.BLU_CHECKPOINT.get()), g.offset(15, 1, 6), 2);
        checkpoint(h.player, new ItemStack(ModItems.RED_CHECKPOINT.get()), g.offset(20, 1, -6), 3);
        h.player.moveTo(-40, h.player.getY(), 0);
        useOnTop(h.player, new ItemStack(ModItems.RED_SCOUT_SPAWN_EGG.get()), g.offset(2, 0, 0));
        AbstractScoutEntity scout = all(h, AbstractScoutEntity.class).get(0);
        List<Integer> stages = new ArrayList<>();
        BannerWarTest.setBannerAttacks(false); // the enemy banner stands until the march is over
        try {
            for (int t = 0; t < 2000 && !stages.contains(10); t++) {
                h.ticks(1);
                int s = scout.getBannerPathStage();
                if (s != 0 && (stages.isEmpty() || stages.get(stages.size() - 1) != s)) stages.add(s);
            }
        } finally {
            BannerWarTest.setBannerAttacks(true);
        }
        // A stuck mob may be sent back to its first checkpoint; the route itself must run 1, 3, banner.
        assertTrue(java.util.Collections.indexOfSubList(stages, List.of(1, 3, 10)) >= 0 && !stages.contains(2), stages.toString());
    }

    /** The checkpoint registry drops a chunk's checkpoints when it unloads and finds them again when it loads. */
    @Test
    void checkpointRegistryFollowsChunkLoading() {
        TestHost h = new TestHost();
        BlockPos pos = h.player.blockPosition().offset(3, 0, 0);
        checkpoint(h.player, new ItemStack(ModItems.RED_CHECKPOINT.get()), pos, 1);
        assertEquals(List.of(pos), TeamCheckpointRegistry.getAll(h.level, Tf2Team.RED));
        h.player.moveTo(1000, h.player.getY(), 0);
        h.ticks(1);
        assertEquals(List.of(), TeamCheckpointRegistry.getAll(h.level, Tf2Team.RED));
        h.player.moveTo(0, h.player.getY(), 0);
        h.ticks(1);
        assertEquals(List.of(pos), TeamCheckpointRegistry.getAll(h.level, Tf2Team.RED));
    }
}
