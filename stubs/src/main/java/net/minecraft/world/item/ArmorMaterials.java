// Stand-in for the host API net.minecraft.world.item.ArmorMaterials, written from the mod's calls.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.crafting.Ingredient;

public final class ArmorMaterials {
    private ArmorMaterials() {}

    // Equip sounds are not played by the stand-in; every vanilla material carries the leather one.
    private static Holder<ArmorMaterial> make(String name, int boots, int legs, int chest, int helmet, int body, int ench,
                                              Supplier<Ingredient> repair, float toughness, float kb, boolean dyeable) {
        EnumMap<ArmorItem.Type, Integer> m = new EnumMap<>(ArmorItem.Type.class);
        m.put(ArmorItem.Type.BOOTS, boots); m.put(ArmorItem.Type.LEGGINGS, legs); m.put(ArmorItem.Type.CHESTPLATE, chest);
        m.put(ArmorItem.Type.HELMET, helmet); m.put(ArmorItem.Type.BODY, body);
        List<ArmorMaterial.Layer> layers = dyeable
                ? List.of(new ArmorMaterial.Layer(ResourceLocation.withDefaultNamespace(name), "", true), new ArmorMaterial.Layer(ResourceLocation.withDefaultNamespace(name), "_overlay", false))
                : List.of(new ArmorMaterial.Layer(ResourceLocation.withDefaultNamespace(name)));
        // The game registers each material in the armor material registry and hands out that
        // entry; here the material is wrapped as a direct holder with no registry entry.
        return Holder.direct(new ArmorMaterial(m, ench, SoundEvents.ARMOR_EQUIP_LEATHER, repair, layers, toughness, kb));
    }

    public static final Holder<ArmorMaterial> LEATHER = make("leather", 1, 2, 3, 1, 3, 15, () -> Ingredient.of(Items.LEATHER), 0, 0, true);
    public static final Holder<ArmorMaterial> CHAIN = make("chainmail", 1, 4, 5, 2, 4, 12, () -> Ingredient.of(Items.IRON_INGOT), 0, 0, false);
    public static final Holder<ArmorMaterial> IRON = make("iron", 2, 5, 6, 2, 5, 9, () -> Ingredient.of(Items.IRON_INGOT), 0, 0, false);
    public static final Holder<ArmorMaterial> GOLD = make("gold", 1, 3, 5, 2, 7, 25, () -> Ingredient.of(Items.GOLD_INGOT), 0, 0, false);
    public static final Holder<ArmorMaterial> DIAMOND = make("diamond", 3, 6, 8, 3, 11, 10, () -> Ingredient.of(Items.DIAMOND), 2, 0, false);
    public static final Holder<ArmorMaterial> NETHERITE = make("netherite", 3, 6, 8, 3, 11, 15, () -> Ingredient.of(Items.NETHERITE_INGOT), 3, 0.1F, false);
}
