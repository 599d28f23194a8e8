/*
 * Registers one armor material under the tf2_mobs namespace through a deferred register. The
 * register has to be attached to the mod event bus before SCOUT_SHOES can be resolved.
 */
package com.pelmerio.tf2_mobs.common.item.scout_shoes;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ScoutShoesArmorMaterial {
    private ScoutShoesArmorMaterial() {}

    public static final DeferredRegister<ArmorMaterial> ARMOR_MATERIALS =
            DeferredRegister.create(Registries.ARMOR_MATERIAL, "tf2_mobs");

    /**
     * The supplier runs at registration time, so reading the holder's value before registration
     * has happened fails.
     */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> SCOUT_SHOES =
            ARMOR_MATERIALS.register("scout_shoes", () -> new ArmorMaterial(
                    Util.make(new EnumMap<>(ArmorItem.Type.class), map -> {
                        // Every armor type, body included, maps to zero defense points. Together
                        // with the zero enchantability, empty repair ingredient and zero toughness
                        // and knockback resistance below, the material only supplies a leather
                        // equip sound and a texture layer named scout_shoes.
                        map.put(ArmorItem.Type.BOOTS, 0);
                        map.put(ArmorItem.Type.LEGGINGS, 0);
                        map.put(ArmorItem.Type.CHESTPLATE, 0);
                        map.put(ArmorItem.Type.HELMET, 0);
                        map.put(ArmorItem.Type.BODY, 0);
                    }),
                    0,
                    SoundEvents.ARMOR_EQUIP_LEATHER,
                    () -> Ingredient.EMPTY,
                    List.of(new ArmorMaterial.Layer(ResourceLocation.fromNamespaceAndPath("tf2_mobs", "scout_shoes"))),
                    0.0F,
                    0.0F
            ));
}
