// Stand-in for the host API net.minecraft.tags.ItemTags, written from the mod's calls.
package net.minecraft.tags;

import net.minecraft.world.item.Item;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

public final class ItemTags {
    private ItemTags() {}

    private static TagKey<Item> bind(String name) { return TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace(name)); }
    public static TagKey<Item> create(ResourceLocation id) { return TagKey.create(Registries.ITEM, id); }

    public static final TagKey<Item> PLANKS = bind("planks");
}
