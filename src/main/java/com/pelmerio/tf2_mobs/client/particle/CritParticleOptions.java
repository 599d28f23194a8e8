/*
 * Carries the per-spawn settings of the crit particle: RGB colour, size, a glow flag and two
 * velocity multipliers. It serialises them two ways. The map codec is keyed by field name and lets
 * the two multipliers be omitted, in which case they default to 1. The stream codec writes all
 * seven values in a fixed order. getType links these options to the registered crit particle type.
 */
package com.pelmerio.tf2_mobs.client.particle;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelmerio.tf2_mobs.common.registry.ModParticles;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record CritParticleOptions(float r, float g, float b, float size, boolean glow,
                                   float speedMult, float yMult) implements ParticleOptions {

    /**
     * Because speedMult and yMult are optional with a default of 1, data that gives only the first
     * five fields still decodes, with unscaled velocity.
     */
    public static final MapCodec<CritParticleOptions> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        Codec.FLOAT.fieldOf("r").forGetter(CritParticleOptions::r),
        Codec.FLOAT.fieldOf("g").forGetter(CritParticleOptions::g),
        Codec.FLOAT.fieldOf("b").forGetter(CritParticleOptions::b),
        Codec.FLOAT.fieldOf("size").forGetter(CritParticleOptions::size),
        Codec.BOOL.fieldOf("glow").forGetter(CritParticleOptions::glow),
        Codec.FLOAT.optionalFieldOf("speedMult", 1.0f).forGetter(CritParticleOptions::speedMult),
        Codec.FLOAT.optionalFieldOf("yMult", 1.0f).forGetter(CritParticleOptions::yMult)
    ).apply(i, CritParticleOptions::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, CritParticleOptions> STREAM_CODEC =
        new StreamCodec<>() {
            @Override
            public CritParticleOptions decode(RegistryFriendlyByteBuf buf) {
                // Java evaluates constructor arguments left to right, so these reads follow the
                // same order in which encode writes. Reordering either side would shift every
                // later value.
                return new CritParticleOptions(
                    buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readBoolean(),
                    buf.readFloat(), buf.readFloat()
                );
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, CritParticleOptions o) {
                buf.writeFloat(o.r());
                buf.writeFloat(o.g());
                buf.writeFloat(o.b());
                buf.writeFloat(o.size());
                buf.writeBoolean(o.glow());
                buf.writeFloat(o.speedMult());
                buf.writeFloat(o.yMult());
            }
        };

    /**
     * Form for callers that want no velocity scaling; multipliers of 1 leave dx, dy and dz as
     * passed in.
     */
    public CritParticleOptions(float r, float g, float b, float size, boolean glow) {
        this(r, g, b, size, glow, 1.0f, 1.0f);
    }

    @Override
    public ParticleType<?> getType() {
        return ModParticles.CRIT.get();
    }
}
