/*
 * Registers the saxton_hat armor material in the armor-material registry under the tf2_mobs
 * namespace. It gives 2 defense on the helmet and 0 on every other slot, enchantability 12, and
 * the leather equip sound. It is repaired with leather and uses one texture layer, with no
 * toughness or knockback resistance. Entries become available only after ARMOR_MATERIALS is
 * attached to the mod event bus.
 */
package com.pelmerio.tf2_mobs.common.item;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class SaxtonHatArmorMaterial {

    public static final DeferredRegister<ArmorMaterial> ARMOR_MATERIALS =
            DeferredRegister.create(Registries.ARMOR_MATERIAL, "tf2_mobs");

    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> SAXTON_HAT =
            ARMOR_MATERIALS.register("saxton_hat",
                    () -> new ArmorMaterial(
                            Util.make(new EnumMap<>(ArmorItem.Type.class), map -> {
                                // Only the helmet slot gets defense; the BODY slot is filled too,
                                // so every armor type has an entry.
                                map.put(ArmorItem.Type.BOOTS, 0);
                                map.put(ArmorItem.Type.LEGGINGS, 0);
                                map.put(ArmorItem.Type.CHESTPLATE, 0);
                                map.put(ArmorItem.Type.HELMET, 2);
                                map.put(ArmorItem.Type.BODY, 0);
                            }),
                            12,
                            SoundEvents.ARMOR_EQUIP_LEATHER,
                            () -> Ingredient.of(Items.LEATHER),
                            List.of(new ArmorMaterial.Layer(
                                    ResourceLocation.fromNamespaceAndPath("tf2_mobs", "saxton_hat"))),
                            0.0F,
                            0.0F
                    )
            );

    /**
     * The private constructor stops instances; the class only holds the static register and its
     * holder.
     */
    private SaxtonHatArmorMaterial() {
    }
}
