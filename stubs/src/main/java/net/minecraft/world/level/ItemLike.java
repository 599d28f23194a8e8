// Stand-in for the host API net.minecraft.world.level.ItemLike, written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
