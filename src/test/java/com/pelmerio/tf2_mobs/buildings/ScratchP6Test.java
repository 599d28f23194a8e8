package com.pelmerio.tf2_mobs.buildings;

import static com.pelmerio.tf2_mobs.buildings.Acts.*;
import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.registry.ModItems;
import com.pelmerio.tf2_mobs.common.world.entity.*;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class ScratchP6Test {
    @Test
    void t() {
        TestHost h = new TestHost();
        BlockPos g = h.player.blockPosition().below();
        useOnTop(h.player, new ItemStack(ModItems.RED_BANNER.get()), g);
        useOnTop(h.player, new ItemStack(ModItems.BLU_BANNER.get()), g.offset(60, 0, 0));
        checkpoint(h.player, new ItemStack(ModItems.RED_CHECKPOINT.get()), g.offset(10, 1, 6), 1);
        checkpoint(h.player, new ItemStack(ModItems.BLU_CHECKPOINT.get()), g.offset(15, 1, -6), 2);
        checkpoint(h.player, new ItemStack(ModItems.RED_CHECKPOINT.get()), g.offset(20, 1, 6), 3);
        h.player.moveTo(-40, h.player.getY(), 0);
        useOnTop(h.player, new ItemStack(ModItems.RED_SCOUT_SPAWN_EGG.get()), g.offset(2, 0, 0));
        AbstractScoutEntity scout = all(h, AbstractScoutEntity.class).get(0);
        int last = -1; Object lt = null;
        for (int t = 0; t < 800; t++) {
            h.ticks(1);
            int s = scout.getBannerPathStage();
            if (s != last || scout.getTarget() != lt) { System.out.println("t=" + t + " st=" + s + " pos=" + scout.position() + " tgt=" + scout.getTarget() + " tp=" + scout.getBannerPathTeleportCooldown() + " nav=" + scout.getNavigation().getTargetPos()); last = s; lt = scout.getTarget(); }
        }
    }
}
