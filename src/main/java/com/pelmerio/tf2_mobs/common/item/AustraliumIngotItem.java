package com.pelmerio.tf2_mobs.common.item;

import net.minecraft.world.item.Item;

/**
 * Anvil material that upgrades a team tablet to the Australium team tablet (ModAnvilRecipes).
 */
public class AustraliumIngotItem extends Item {
    /**
     * Plain item with no behaviour of its own; its only use is as the anvil material.
     */
    public AustraliumIngotItem(Properties properties) {
        super(properties);
    }
}
