// Stand-in for the host API net.minecraft.world.entity.SpawnPlacements, written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;

public final class SpawnPlacements {
    private SpawnPlacements() {}

    /** No spawn placement rules are registered here; a type without a rule may spawn anywhere, as in the game. */
    public static <T extends Entity> boolean checkSpawnRules(EntityType<T> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random) {
        return true;
    }
}
