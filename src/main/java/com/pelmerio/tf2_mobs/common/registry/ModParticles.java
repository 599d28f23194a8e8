/*
 * Registers the mod's particle types in a deferred register under tf2_mobs. The three simple types
 * carry no parameters, so spawning one needs only the type itself. CRIT carries
 * CritParticleOptions, and its anonymous ParticleType subclass gives the game that class's map
 * codec for structured data and its stream codec for sending the options from server to client.
 */
package com.pelmerio.tf2_mobs.common.registry;

import com.mojang.serialization.MapCodec;
import com.pelmerio.tf2_mobs.client.particle.CritParticleOptions;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModParticles {
    private ModParticles() {
    }

    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(BuiltInRegistries.PARTICLE_TYPE, "tf2_mobs");

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> AIRBLAST_FLASH =
            PARTICLES.register("airblast_flash", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> RED_ENERGY_ORB =
            PARTICLES.register("red_energy_orb", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BLU_ENERGY_ORB =
            PARTICLES.register("blu_energy_orb", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, ParticleType<CritParticleOptions>> CRIT =
            PARTICLES.register("crit", () -> new ParticleType<CritParticleOptions>(false) {
                // Used when the options are parsed or written as structured data, such as by the
                // particle command.
                @Override
                public MapCodec<CritParticleOptions> codec() {
                    return CritParticleOptions.CODEC;
                }

                // Used to encode the options into the packet that carries spawned particles to
                // clients.
                @Override
                public StreamCodec<? super RegistryFriendlyByteBuf, CritParticleOptions> streamCodec() {
                    return CritParticleOptions.STREAM_CODEC;
                }
            });
}
