// Stand-in for the host API net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal, written from the mod's calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class WaterAvoidingRandomStrollGoal extends RandomStrollGoal {
    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speed) { super(mob, speed); }

    @Override @Nullable
    protected Vec3 getPosition() {
        if (mob.isInWater()) return LandRandomPos.getPosAway(mob, 15, 7, mob.position());
        // The game first tries a land-only position with 0.001 probability; this stub never does.
        return super.getPosition();
    }
}
