// Stand-in for the host API net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent, written from the mod's calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.bus.api.ICancellableEvent;

/** Fired before a mob's finalizeSpawn; cancelling skips it, {@link #setSpawnCancelled} drops the mob. */
public class FinalizeSpawnEvent extends MobSpawnEvent implements ICancellableEvent {
    private DifficultyInstance difficulty;
    private MobSpawnType spawnType;
    private SpawnGroupData spawnData;
    private boolean spawnCancelled;

    public FinalizeSpawnEvent(Mob entity, ServerLevelAccessor level, double x, double y, double z, DifficultyInstance difficulty, MobSpawnType spawnType, SpawnGroupData spawnData) {
        super(entity, level, x, y, z);
        this.difficulty = difficulty;
        this.spawnType = spawnType;
        this.spawnData = spawnData;
    }

    public DifficultyInstance getDifficulty() { return difficulty; }
    public void setDifficulty(DifficultyInstance difficulty) { this.difficulty = difficulty; }
    public MobSpawnType getSpawnType() { return spawnType; }
    public SpawnGroupData getSpawnData() { return spawnData; }
    public void setSpawnData(SpawnGroupData data) { this.spawnData = data; }
    public void setSpawnCancelled(boolean cancel) { this.spawnCancelled = cancel; }
    public boolean isSpawnCancelled() { return spawnCancelled; }
}
