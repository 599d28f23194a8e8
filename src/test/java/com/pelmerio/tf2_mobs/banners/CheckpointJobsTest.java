/*
 * Places RED checkpoints numbered 1 to 3 and one BLU checkpoint numbered 2. It checks that each
 * block's INDEX state and the navigator lookup by team and index agree. It then runs /tf2
 * clear_checkpoints and checks that no checkpoint of either team remains.
 */
package com.pelmerio.tf2_mobs.banners;

import static com.pelmerio.tf2_mobs.buildings.Acts.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.ai.TeamCheckpointNavigator;
import com.pelmerio.tf2_mobs.common.block.TeamCheckpointBlock;
import com.pelmerio.tf2_mobs.common.registry.ModItems;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class CheckpointJobsTest {
    /** Job 49 (and 5): checkpoints placed and numbered by right-clicks are found per team and index; /tf2 clear_checkpoints removes them. */
    @Test
    void checkpointsAreNumberedFoundAndCleared() {
        TestHost h = new TestHost();
        BlockPos base = h.player.blockPosition().offset(4, 0, 0);
        // The RED checkpoints sit 3, 6 and 9 blocks along z from base, and checkpoint i gets index
        // i.
        for (int i = 1; i <= 3; i++) checkpoint(h.player, new ItemStack(ModItems.RED_CHECKPOINT.get()), base.offset(0, 0, 3 * i), i);
        // This BLU checkpoint shares index 2 with a RED one, so the lookups must separate by team
        // as well as index.
        checkpoint(h.player, new ItemStack(ModItems.BLU_CHECKPOINT.get()), base.offset(3, 0, 6), 2);
        for (int i = 1; i <= 3; i++) {
            assertEquals(i, h.level.getBlockState(base.offset(0, 0, 3 * i)).getValue(TeamCheckpointBlock.INDEX));
            // Each team and index must yield exactly one position.
            assertEquals(List.of(base.offset(0, 0, 3 * i)), TeamCheckpointNavigator.findAllOfIndex(h.level, Tf2Team.RED, i));
        }
        assertEquals(List.of(base.offset(3, 0, 6)), TeamCheckpointNavigator.findAllOfIndex(h.level, Tf2Team.BLU, 2));

        // The count of 4 is the three RED checkpoints plus the one BLU.
        assertEquals(List.of("Removed 4 checkpoint blocks in loaded area around Player"), cmd(h, h.player, "tf2 clear_checkpoints"));
        // The first RED position must now be air.
        assertTrue(h.level.getBlockState(base.offset(0, 0, 3)).isAir());
        assertFalse(TeamCheckpointNavigator.hasAnyCheckpoint(h.level, Tf2Team.RED));
        assertFalse(TeamCheckpointNavigator.hasAnyCheckpoint(h.level, Tf2Team.BLU));
    }
}
