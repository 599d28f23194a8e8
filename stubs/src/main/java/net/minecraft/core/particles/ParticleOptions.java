// Stand-in for the host API net.minecraft.core.particles.ParticleOptions, written from the mod's calls.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
