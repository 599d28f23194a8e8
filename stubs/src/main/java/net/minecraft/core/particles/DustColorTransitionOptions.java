// Stand-in for the host API net.minecraft.core.particles.DustColorTransitionOptions, written from the mod's calls.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustColorTransitionOptions implements ParticleOptions {
    private final Vector3f fromColor, toColor;
    private final float scale;

    /**
     * Scale is kept as given; the game clamps it to 0.01–4.0.
     */
    public DustColorTransitionOptions(Vector3f fromColor, Vector3f toColor, float scale) {
        this.fromColor = fromColor; this.toColor = toColor; this.scale = scale;
    }

    public Vector3f getFromColor() { return fromColor; }
    public Vector3f getToColor() { return toColor; }
    public float getScale() { return scale; }
    @Override public ParticleType<?> getType() { return ParticleTypes.DUST_COLOR_TRANSITION; }
}
