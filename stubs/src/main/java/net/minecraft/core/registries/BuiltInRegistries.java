// Stand-in for the host API net.minecraft.core.registries.BuiltInRegistries, written from the mod's calls.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    public static final Registry<Registry<?>> REGISTRY = new MappedRegistry<>(ResourceKey.createRegistryKey(net.minecraft.resources.ResourceLocation.withDefaultNamespace("root")));

    public static final Registry<net.minecraft.sounds.SoundEvent> SOUND_EVENT = make(Registries.SOUND_EVENT);
    public static final Registry<net.minecraft.world.level.material.Fluid> FLUID = make(Registries.FLUID);
    public static final Registry<net.minecraft.world.effect.MobEffect> MOB_EFFECT = make(Registries.MOB_EFFECT);
    public static final Registry<net.minecraft.world.item.alchemy.Potion> POTION = make(Registries.POTION);
    public static final Registry<net.minecraft.world.level.block.Block> BLOCK = make(Registries.BLOCK);
    public static final Registry<net.minecraft.world.entity.EntityType<?>> ENTITY_TYPE = make(Registries.ENTITY_TYPE);
    public static final Registry<net.minecraft.world.item.ArmorMaterial> ARMOR_MATERIAL = make(Registries.ARMOR_MATERIAL);
    public static final Registry<net.minecraft.world.item.Item> ITEM = make(Registries.ITEM);
    public static final Registry<net.minecraft.core.particles.ParticleType<?>> PARTICLE_TYPE = make(Registries.PARTICLE_TYPE);
    public static final Registry<net.minecraft.world.inventory.MenuType<?>> MENU = make(Registries.MENU);
    public static final Registry<net.minecraft.advancements.CriterionTrigger<?>> TRIGGER_TYPES = make(Registries.TRIGGER_TYPE);
    public static final Registry<net.minecraft.world.item.CreativeModeTab> CREATIVE_MODE_TAB = make(Registries.CREATIVE_MODE_TAB);

    static {
        java.util.Objects.requireNonNull(net.minecraft.world.level.material.Fluids.EMPTY);
        java.util.Objects.requireNonNull(net.minecraft.world.level.block.Blocks.AIR);
        java.util.Objects.requireNonNull(net.minecraft.world.item.Items.AIR);
        java.util.Objects.requireNonNull(net.minecraft.core.particles.ParticleTypes.FLAME);
    }

    /**
     * Every registry here is a plain MappedRegistry, so unknown ids give null even for blocks,
     * items, fluids and entity types, where the game's defaulted registries return a default entry
     * such as air; none is ever frozen.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> Registry<T> make(ResourceKey<Registry<T>> key) {
        MappedRegistry<T> r = new MappedRegistry<>(key);
        ((Registry) REGISTRY).register(ResourceKey.create((ResourceKey) REGISTRY.key(), key.location()), r);
        return r;
    }
}
