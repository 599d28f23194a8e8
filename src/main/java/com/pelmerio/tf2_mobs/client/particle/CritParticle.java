/*
 * Renders a textured crit particle whose colour, size, glow and velocity scaling come from a
 * CritParticleOptions value; the nested provider builds one per spawn and shares its sprite set.
 * The constructor fixes a 20-tick life with no gravity or collision. Each tick then fades alpha
 * linearly from 1 toward 0 and shrinks the quad toward 70% of its starting size.
 */
package com.pelmerio.tf2_mobs.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.LightTexture;

public class CritParticle extends TextureSheetParticle {
    /**
     * Kept separately because quadSize is overwritten every tick, so the shrink must always be
     * computed from the original size.
     */
    private final float baseSize;
    private final boolean glow;

    protected CritParticle(ClientLevel level, double x, double y, double z,
                           double dx, double dy, double dz,
                           SpriteSet sprites, CritParticleOptions opts) {
        super(level, x, y, z, dx, dy, dz);

        this.baseSize = opts.size();
        this.glow = opts.glow();

        this.pickSprite(sprites);

        this.lifetime = 20;
        this.gravity = 0.0f;
        this.hasPhysics = false;

        this.setColor(opts.r(), opts.g(), opts.b());
        this.quadSize = opts.size();
        this.setSize(opts.size(), opts.size());
        this.alpha = 1.0f;
        this.roll = 0.0f;

        // yMult is applied before the uniform speedMult, so vertical velocity is scaled by both;
        // with yMult 2 and speedMult 0.5, an initial dy of 0.1 ends at 0.1.
        this.yd *= opts.yMult();
        this.xd *= opts.speedMult();
        this.yd *= opts.speedMult();
        this.zd *= opts.speedMult();
    }

    @Override
    public void tick() {
        super.tick();
        // super.tick() advances age and ends the particle at its lifetime, so returning here keeps
        // t below 1.
        if (this.age >= this.lifetime) return;

        // At age 10 of 20, t is 0.5, giving alpha 0.5 and a size of 85% of baseSize.
        float t = (float)this.age / (float)this.lifetime;
        this.alpha = 1.0f - t;

        float scale = baseSize * (1.0f - 0.3f * t);
        this.quadSize = scale;
        this.setSize(scale, scale);
    }

    @Override
    public ParticleRenderType getRenderType() {
        // The translucent sheet is needed for the per-tick alpha fade to blend.
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    @Override
    public int getLightColor(float partialTick) {
        // FULL_BRIGHT packs the maximum block and sky light, so glowing crits ignore the light level
        // around them.
        if (glow) return LightTexture.FULL_BRIGHT;
        return super.getLightColor(partialTick);
    }

    public static class Provider implements ParticleProvider<CritParticleOptions> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(CritParticleOptions opts, ClientLevel level,
                                        double x, double y, double z,
                                        double dx, double dy, double dz) {
            return new CritParticle(level, x, y, z, dx, dy, dz, this.sprites, opts);
        }
    }
}
