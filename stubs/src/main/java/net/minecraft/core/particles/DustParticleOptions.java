// Stand-in for the host API net.minecraft.core.particles.DustParticleOptions, written from the mod's calls.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    private final Vector3f color;
    private final float scale;

    /**
     * Scale is kept as given; the game clamps it.
     */
    public DustParticleOptions(Vector3f color, float scale) { this.color = color; this.scale = scale; }

    public Vector3f getColor() { return color; }
    public float getScale() { return scale; }
    @Override public ParticleType<?> getType() { return ParticleTypes.DUST; }
}
