/*
 * Provider creates the particle at the spawn position and ignores the velocity it is given. The
 * constructor pins the flash in place with no motion, gravity or collision. Each tick then fades
 * alpha linearly and enlarges the quad until the base tick removes the particle at the end of its
 * lifetime.
 */
package com.pelmerio.tf2_mobs.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * Short full-bright flash at the muzzle of an airblast that stays in place and fades out over its
 * 6-tick lifetime.
 */
public class AirblastFlashParticle extends TextureSheetParticle {
    private static final float SIZE = 0.6f;

    protected AirblastFlashParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites) {
        // Zero speeds go in here and are set again below, because the base constructor adds random
        // jitter to the starting velocity.
        super(level, x, y, z, 0.0, 0.0, 0.0);

        this.pickSprite(sprites);

        this.lifetime = 6;
        this.gravity = 0.0f;
        this.hasPhysics = false;
        this.xd = 0.0;
        this.yd = 0.0;
        this.zd = 0.0;

        this.quadSize = SIZE;
        this.alpha = 1.0f;
    }

    @Override
    public void tick() {
        super.tick();
        // Once the age reaches the lifetime, the base tick has already removed the particle, so
        // the last fade step is skipped.
        if (this.age >= this.lifetime) return;

        // t is the share of life that has passed. At age 3 it is 0.5, which gives alpha 0.5 and a
        // quad size of 0.6 × 1.25 = 0.75.
        float t = (float) this.age / (float) this.lifetime;
        this.alpha = 1.0f - t;
        this.quadSize = SIZE * (1.0f + 0.5f * t);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    @Override
    public int getLightColor(float partialTick) {
        // Full-bright lighting keeps the flash equally bright in dark caves and at night.
        return LightTexture.FULL_BRIGHT;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z,
                                       double dx, double dy, double dz) {
            // The dx, dy and dz values are dropped because the flash never moves.
            return new AirblastFlashParticle(level, x, y, z, this.sprites);
        }
    }
}
