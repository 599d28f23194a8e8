package com.pelmerio.tf2_mobs.banners;

import static com.pelmerio.tf2_mobs.buildings.Acts.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.registry.ModItems;
import com.pelmerio.tf2_mobs.common.team_banner_path.TeamBannerPathAccess;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractScoutEntity;
import com.pelmerio.tf2_mobs.common.world.entity.LivingBreadEntity;
import com.pelmerio.tf2_mobs.common.world.entity.BLU.BluTeamBannerEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class BannerWarTest {
    /** Job 48: a merc and a team mob of RED march via RED checkpoints 1, 2, 3 to the BLU banner. */
    @Test
    void mercAndTeamMobMarchThroughCheckpointsToEnemyBanner() {
        TestHost h = new TestHost();
        h.level.setDayTime(18000); // night: no natural merc squad walks into the march
        BlockPos ground = h.player.blockPosition().below();
        useOnTop(h.player, new ItemStack(ModItems.RED_BANNER.get()), ground);
        useOnTop(h.player, new ItemStack(ModItems.BLU_BANNER.get()), ground.offset(48, 0, 0));
        for (int i = 1; i <= 3; i++) checkpoint(h.player, new ItemStack(ModItems.RED_CHECKPOINT.get()), ground.offset(12 * i, 1, i % 2 == 1 ? 8 : -8), i);
        h.player.moveTo(-30, h.player.getY(), 0);
        useOnTop(h.player, new ItemStack(ModItems.RED_SCOUT_SPAWN_EGG.get()), ground.offset(2, 0, 0));
        useOnTop(h.player, new ItemStack(ModItems.LIVING_BREAD_BUCKET.get()), ground.offset(-2, 0, 0));
        AbstractScoutEntity scout = all(h, AbstractScoutEntity.class).get(0);
        LivingBreadEntity bread = all(h, LivingBreadEntity.class).get(0);
        ItemStack wand = new ItemStack(ModItems.TF2_TEAM_WAND.get());
        wand.getItem().onLeftClickEntity(wand, h.player, bread);

        BluTeamBannerEntity enemy = all(h, BluTeamBannerEntity.class).get(0);
        List<Integer> scoutStages = new ArrayList<>(), breadStages = new ArrayList<>();
        // The banner is spared until the march is over: once it falls with no other enemy banner, the route ends.
        setBannerAttacks(false);
        try {
            for (int t = 0; t < 6000 && !(breadStages.contains(10) && scoutStages.contains(10)); t++) {
                h.ticks(1);
                note(scoutStages, scout.getBannerPathStage());
                note(breadStages, TeamBannerPathAccess.getBannerPathStage(bread));
            }
        } finally {
            setBannerAttacks(true);
        }
        // A stuck mob may be sent back to its first checkpoint; the route itself must run 1, 2, 3, banner.
        assertTrue(Collections.indexOfSubList(scoutStages, List.of(1, 2, 3, 10)) >= 0, "scout " + scoutStages);
        assertTrue(Collections.indexOfSubList(breadStages, List.of(1, 2, 3, 10)) >= 0, "bread " + breadStages);
        h.ticks(300); // there the march turns into an assault on the banner
        assertTrue(enemy.getHealth() < enemy.getMaxHealth(), "scout at " + scout.position());
    }

    static void setBannerAttacks(boolean allowed) {
        ModCommonConfig.COMMON.mobs.teamBanner.mercsAttackBanner.set(allowed);
        ModCommonConfig.COMMON.mobs.teamBanner.otherMobsAttackBanner.set(allowed);
    }

    private static void note(List<Integer> stages, int stage) {
        if (stage != 0 && (stages.isEmpty() || stages.get(stages.size() - 1) != stage)) stages.add(stage);
    }
}
