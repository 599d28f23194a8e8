// Stand-in for the host API net.minecraft.core.particles.ParticleTypes, written from the mod's calls.
package net.minecraft.core.particles;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

public final class ParticleTypes {
    private ParticleTypes() {}

    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = simple("campfire_cosy_smoke");
    public static final SimpleParticleType EXPLOSION = simple("explosion");
    public static final SimpleParticleType EXPLOSION_EMITTER = simple("explosion_emitter");
    public static final SimpleParticleType FIREWORK = simple("firework");
    public static final SimpleParticleType FLAME = simple("flame");
    public static final SimpleParticleType FLASH = simple("flash");
    public static final SimpleParticleType HAPPY_VILLAGER = simple("happy_villager");
    public static final SimpleParticleType LARGE_SMOKE = simple("large_smoke");
    public static final SimpleParticleType LAVA = simple("lava");
    public static final SimpleParticleType SMOKE = simple("smoke");
    public static final ParticleType<ItemParticleOption> ITEM = complex("item");
    public static final ParticleType<DustParticleOptions> DUST = complex("dust");
    public static final ParticleType<DustColorTransitionOptions> DUST_COLOR_TRANSITION = complex("dust_color_transition");

    /**
     * Both factories pass false for overrideLimiter, where the game sets it true for the explosion
     * emitter, and complex types return null codecs instead of the game's working ones.
     */
    private static SimpleParticleType simple(String name) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, ResourceLocation.withDefaultNamespace(name), new SimpleParticleType(false));
    }

    private static <T extends ParticleOptions> ParticleType<T> complex(String name) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, ResourceLocation.withDefaultNamespace(name), new ParticleType<T>(false) {
            @Override public MapCodec<T> codec() { return null; }
            @Override public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() { return null; }
        });
    }
}
