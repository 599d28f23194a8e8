/*
 * Static checks that classify a block state as a team checkpoint by its block type, match it to a
 * team by reference equality, or read its index from the state.
 */
package com.pelmerio.tf2_mobs.common.block;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;

import net.minecraft.world.level.block.state.BlockState;

public final class TeamCheckpointHelper {
    private TeamCheckpointHelper() {
    }

    public static boolean isCheckpoint(BlockState state) {
        return state.getBlock() instanceof TeamCheckpointBlock;
    }

    public static boolean isCheckpointForTeam(BlockState state, Tf2Team team) {
        if (state.getBlock() instanceof TeamCheckpointBlock checkpoint) {
            return checkpoint.getTeam() == team;
        }
        return false;
    }

    public static int getCheckpointIndex(BlockState state) {
        if (state.getBlock() instanceof TeamCheckpointBlock checkpoint) {
            return checkpoint.getIndex(state);
        }
        // Blocks that are not checkpoints yield -1.
        return -1;
    }
}
