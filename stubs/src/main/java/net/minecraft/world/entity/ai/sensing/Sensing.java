// Stand-in for the host API net.minecraft.world.entity.ai.sensing.Sensing, written from the mod's calls.
package net.minecraft.world.entity.ai.sensing;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Line-of-sight checks cached for one tick. */
public class Sensing {
    private final Mob mob;
    private final Map<Integer, Boolean> seen = new HashMap<>();

    public Sensing(Mob mob) { this.mob = mob; }

    public void tick() { seen.clear(); }

    public boolean hasLineOfSight(Entity e) { return seen.computeIfAbsent(e.getId(), id -> mob.hasLineOfSight(e)); }
}
