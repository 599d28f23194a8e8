// Stand-in for the host API net.minecraft.world.item.crafting.Ingredient, written from the mod's calls.
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import java.util.function.Predicate;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(new Item[0], null);
    private final Item[] items;
    private final TagKey<Item> tag;

    private Ingredient(Item[] items, TagKey<Item> tag) { this.items = items; this.tag = tag; }

    public static Ingredient of(ItemLike... items) { return new Ingredient(Arrays.stream(items).map(ItemLike::asItem).toArray(Item[]::new), null); }
    public static Ingredient of(ItemStack... stacks) { return new Ingredient(Arrays.stream(stacks).filter(s -> !s.isEmpty()).map(ItemStack::getItem).toArray(Item[]::new), null); }
    public static Ingredient of(TagKey<Item> tag) { return new Ingredient(new Item[0], tag); }

    /**
     * Never matches an empty stack; the real test does when the ingredient itself is empty.
     */
    @Override public boolean test(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        if (tag != null && stack.is(tag)) return true;
        for (Item i : items) if (stack.is(i)) return true;
        return false;
    }

    /**
     * Skips the tag; the real one also lists each tagged item.
     */
    public ItemStack[] getItems() { return Arrays.stream(items).map(ItemStack::new).toArray(ItemStack[]::new); }
    public boolean isEmpty() { return items.length == 0 && tag == null; }
}
