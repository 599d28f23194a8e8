package com.pelmerio.tf2_mobs.common.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

/**
 * Tag keys only name tags; their members come from data pack tag files under the tf2_mobs
 * namespace.
 */
public final class ModTags {
    public static final class Items {
        /** Items that can substitute for fermented spider eye in brewing. */
        public static final TagKey<Item> FERMENTED_SPIDER_EYE_BREWING_ALTERNATIVES =
                TagKey.create(
                        Registries.ITEM,
                        ResourceLocation.fromNamespaceAndPath("tf2_mobs", "fermented_spider_eye_alternatives"));

        /** Items that count as wrenches for buildings. */
        public static final TagKey<Item> BUILDING_WRENCHES =
                ItemTags.create(ResourceLocation.fromNamespaceAndPath("tf2_mobs", "building_wrenches"));
    }
}
