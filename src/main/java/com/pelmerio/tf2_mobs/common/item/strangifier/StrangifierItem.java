package com.pelmerio.tf2_mobs.common.item.strangifier;

import net.minecraft.world.item.Item;

/**
 * Anvil material that turns the item on the left into a strange item (ModAnvilRecipes, StrangeData).
 */
public class StrangifierItem extends Item {
    public StrangifierItem(Properties properties) {
        super(properties);
    }
}
