// Stand-in for the host API net.minecraft.client.particle.Particle, written from the mod's calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.util.RandomSource;

/**
 * Advances position and velocity each tick until age passes lifetime.
 */
public abstract class Particle {
    protected final ClientLevel level;
    protected double xo, yo, zo;
    protected double x, y, z;
    protected double xd, yd, zd;
    protected boolean onGround;
    protected boolean hasPhysics = true;
    protected boolean removed;
    protected float bbWidth = 0.6F;
    protected float bbHeight = 1.8F;
    protected final RandomSource random = RandomSource.create();
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float rCol = 1.0F, gCol = 1.0F, bCol = 1.0F;
    protected float alpha = 1.0F;
    protected float roll, oRoll;
    protected float friction = 0.98F;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setSize(0.2F, 0.2F);
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        this.lifetime = (int) (4.0F / (random.nextFloat() * 0.9F + 0.1F));
    }

    public Particle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        this(level, x, y, z);
        this.xd = xSpeed + (Math.random() * 2.0 - 1.0) * 0.4F;
        this.yd = ySpeed + (Math.random() * 2.0 - 1.0) * 0.4F;
        this.zd = zSpeed + (Math.random() * 2.0 - 1.0) * 0.4F;
        double len = Math.sqrt(xd * xd + yd * yd + zd * zd);
        double speed = (Math.random() + Math.random() + 1.0) * 0.15F;
        if (len > 0) {
            this.xd = xd / len * speed * 0.4F;
            this.yd = yd / len * speed * 0.4F + 0.1F;
            this.zd = zd / len * speed * 0.4F;
        }
    }

    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04 * gravity;
        // Moves with no collision here, so onGround never changes, whereas Minecraft's Particle
        // collides with blocks when hasPhysics is set.
        move(xd, yd, zd);
        xd *= friction;
        yd *= friction;
        zd *= friction;
    }

    public void move(double dx, double dy, double dz) { setPos(x + dx, y + dy, z + dz); }

    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    protected void setSize(float width, float height) { bbWidth = width; bbHeight = height; }

    public void setColor(float r, float g, float b) { rCol = r; gCol = g; bCol = b; }
    protected void setAlpha(float alpha) { this.alpha = alpha; }
    public void setLifetime(int lifetime) { this.lifetime = lifetime; }
    public int getLifetime() { return lifetime; }

    public Particle scale(float scale) { setSize(0.2F * scale, 0.2F * scale); return this; }

    /**
     * A fixed light value here, whereas Minecraft reads the light at the particle's position.
     */
    protected int getLightColor(float partialTick) { return LightTexture.pack(0, 15); }

    public abstract ParticleRenderType getRenderType();

    public void remove() { removed = true; }
    public boolean isAlive() { return !removed; }
}
