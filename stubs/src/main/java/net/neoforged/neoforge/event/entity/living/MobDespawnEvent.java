// Stand-in for the host API net.neoforged.neoforge.event.entity.living.MobDespawnEvent, written from the mod's calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ServerLevelAccessor;

/** Fired when the game checks whether a mob should despawn; DEFAULT leaves the mob's own rules. */
public class MobDespawnEvent extends MobSpawnEvent {
    public enum Result { ALLOW, DEFAULT, DENY }

    private Result result = Result.DEFAULT;

    public MobDespawnEvent(Mob mob, ServerLevelAccessor level) { super(mob, level, mob.getX(), mob.getY(), mob.getZ()); }

    public Result getResult() { return result; }
    public void setResult(Result result) { this.result = result; }
}
