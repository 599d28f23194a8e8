// Stand-in for the host API net.minecraft.world.entity.ai.control.LookControl, written from the mod's calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Turns the mob's head (and pitch) toward the point it was told to look at for the next ticks. */
public class LookControl implements Control {
    protected final Mob mob;
    protected float yMaxRotSpeed, xMaxRotAngle;
    protected int lookAtCooldown;
    protected double wantedX, wantedY, wantedZ;

    public LookControl(Mob mob) { this.mob = mob; }

    public void setLookAt(Vec3 v) { setLookAt(v.x, v.y, v.z); }
    public void setLookAt(Entity e) { setLookAt(e.getX(), e.getEyeY(), e.getZ()); }
    public void setLookAt(Entity e, float yMax, float xMax) { setLookAt(e.getX(), e.getEyeY(), e.getZ(), yMax, xMax); }
    public void setLookAt(double x, double y, double z) { setLookAt(x, y, z, mob.getHeadRotSpeed(), mob.getMaxHeadXRot()); }
    public void setLookAt(double x, double y, double z, float yMax, float xMax) {
        wantedX = x; wantedY = y; wantedZ = z; yMaxRotSpeed = yMax; xMaxRotAngle = xMax; lookAtCooldown = 2;
    }


    /**
     * Unlike the game, pitch is never reset to zero at the start of a tick, and head yaw is not
     * clamped to the body's turn limit afterwards.
     */
    public void tick() {
        if (lookAtCooldown > 0) {
            lookAtCooldown--;
            double dx = wantedX - mob.getX(), dy = wantedY - mob.getEyeY(), dz = wantedZ - mob.getZ();
            double h = Math.sqrt(dx * dx + dz * dz);
            if (h > 1.0E-5 || Math.abs(dy) > 1.0E-5) {
                float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
                float pitch = (float) -(Math.atan2(dy, h) * 180.0 / Math.PI);
                mob.setYHeadRot(rotateTowards(mob.getYHeadRot(), yaw, yMaxRotSpeed));
                mob.setXRot(rotateTowards(mob.getXRot(), pitch, xMaxRotAngle));
            }
        } else {
            mob.setYHeadRot(rotateTowards(mob.getYHeadRot(), mob.yBodyRot, 10.0F));
        }
    }
}
