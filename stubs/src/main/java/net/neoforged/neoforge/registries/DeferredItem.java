// Stand-in for the host API net.neoforged.neoforge.registries.DeferredItem, written from the mod's calls.
package net.neoforged.neoforge.registries;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class DeferredItem<T extends Item> extends DeferredHolder<Item, T> implements ItemLike {
    public static <T extends Item> DeferredItem<T> createItem(ResourceLocation id) { return new DeferredItem<>(ResourceKey.create(Registries.ITEM, id)); }

    protected DeferredItem(ResourceKey<Item> key) { super(key); }

    @Override public Item asItem() { return get(); }
    public ItemStack toStack() { return new ItemStack(get()); }
    public ItemStack toStack(int count) { return new ItemStack(get(), count); }
}
