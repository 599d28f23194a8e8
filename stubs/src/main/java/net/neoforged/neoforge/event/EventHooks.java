// Stand-in for the host API net.neoforged.neoforge.event.EventHooks, written from the mod's calls.
package net.neoforged.neoforge.event;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

public class EventHooks {
    /** Whether the entity may change blocks: the mobGriefing game rule. */
    public static boolean canEntityGrief(Level level, Entity entity) {
        // Ignores the entity and posts no event, unlike NeoForge, where EntityMobGriefingEvent can
        // override the rule.
        return level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING);
    }

    /**
     * Posts {@link FinalizeSpawnEvent}; unless it is cancelled, runs the mob's finalizeSpawn with the
     * event's values. A spawn cancelled with setSpawnCancelled removes the mob.
     */
    public static SpawnGroupData finalizeMobSpawn(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, SpawnGroupData spawnData) {
        FinalizeSpawnEvent event = new FinalizeSpawnEvent(mob, level, mob.getX(), mob.getY(), mob.getZ(), difficulty, spawnType, spawnData);
        NeoForge.EVENT_BUS.post(event);
        if (event.isSpawnCancelled()) mob.discard();
        if (event.isCanceled()) return event.getSpawnData();
        return mob.finalizeSpawn(level, event.getDifficulty(), event.getSpawnType(), event.getSpawnData());
    }
}
