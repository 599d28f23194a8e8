// Stand-in for the host API net.minecraft.client.Camera, written from the mod's calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = new Vec3(0, 0, 0);
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private Entity entity;
    private float xRot, yRot;

    public Vec3 getPosition() { return position; }
    public void setPosition(Vec3 position) { this.position = position; }
    public Vector3f getLookVector() { return forwards; }
    public Entity getEntity() { return entity; }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }

    public void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        double y = Math.toRadians(-yRot), x = Math.toRadians(xRot);
        forwards.set((float) (Math.sin(y) * Math.cos(x)), (float) -Math.sin(x), (float) (Math.cos(y) * Math.cos(x)));
    }
}
