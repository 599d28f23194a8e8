// Stand-in for the host API net.minecraft.world.item.enchantment.Enchantments, written from the mod's calls.
package net.minecraft.world.item.enchantment;

import java.util.function.BiConsumer;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.Unit;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Enchantments {
    private Enchantments() {}

    private static ResourceKey<Enchantment> key(String name) {
        return ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(name));
    }

    public static final ResourceKey<Enchantment> PROTECTION = key("protection");
    public static final ResourceKey<Enchantment> FIRE_PROTECTION = key("fire_protection");
    public static final ResourceKey<Enchantment> PROJECTILE_PROTECTION = key("projectile_protection");
    public static final ResourceKey<Enchantment> BLAST_PROTECTION = key("blast_protection");
    public static final ResourceKey<Enchantment> UNBREAKING = key("unbreaking");
    public static final ResourceKey<Enchantment> BINDING_CURSE = key("binding_curse");
    public static final ResourceKey<Enchantment> VANISHING_CURSE = key("vanishing_curse");

    // The vanilla entries above, for the registry that holds the built-in enchantments.
    public static void bootstrap(BiConsumer<ResourceKey<Enchantment>, Enchantment> register) {
        // These five carry no effect components here; the real definitions give them
        // damage-protection or item-damage effects, plus costs, weights and supported items.
        register.accept(PROTECTION, new Enchantment(4, DataComponentMap.EMPTY));
        register.accept(FIRE_PROTECTION, new Enchantment(4, DataComponentMap.EMPTY));
        register.accept(PROJECTILE_PROTECTION, new Enchantment(4, DataComponentMap.EMPTY));
        register.accept(BLAST_PROTECTION, new Enchantment(4, DataComponentMap.EMPTY));
        register.accept(UNBREAKING, new Enchantment(3, DataComponentMap.EMPTY));
        register.accept(BINDING_CURSE, new Enchantment(1, DataComponentMap.builder().set(EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE, Unit.INSTANCE).build()));
        register.accept(VANISHING_CURSE, new Enchantment(1, DataComponentMap.builder().set(EnchantmentEffectComponents.PREVENT_EQUIPMENT_DROP, Unit.INSTANCE).build()));
    }
}
