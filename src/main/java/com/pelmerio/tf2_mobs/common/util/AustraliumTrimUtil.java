/*
 * Detects armor whose trim uses this mod's australium trim material, and counts such pieces on an
 * entity. The per-stack check rules out empty stacks, non-armor items and untrimmed stacks before
 * it compares the trim material's registry key. The counter runs that check on each armor slot.
 */
package com.pelmerio.tf2_mobs.common.util;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.armortrim.ArmorTrim;
import net.minecraft.world.item.armortrim.TrimMaterial;

public final class AustraliumTrimUtil {
    public static final ResourceKey<TrimMaterial> AUSTRALIUM_TRIM_MATERIAL =
            ResourceKey.create(Registries.TRIM_MATERIAL, ResourceLocation.fromNamespaceAndPath("tf2_mobs", "australium"));

    private AustraliumTrimUtil() {}

    public static boolean hasAustraliumTrim(ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (!(stack.getItem() instanceof ArmorItem)) return false;

        ArmorTrim trim = stack.get(DataComponents.TRIM);
        if (trim == null) return false;

        // A trim material held as a direct value with no registry key gives an empty key, so it
        // counts as no match.
        return trim.material()
                .unwrapKey()
                .filter(AUSTRALIUM_TRIM_MATERIAL::equals)
                .isPresent();
    }

    /**
     * Returns a value from 0 up to the number of armor slots the entity reports; e.g.
     * australium-trimmed boots plus chestplate give 2.
     */
    public static int countAustraliumTrimPieces(LivingEntity entity) {
        int count = 0;
        for (ItemStack stack : entity.getArmorSlots()) {
            if (hasAustraliumTrim(stack)) {
                count++;
            }
        }
        return count;
    }
}
