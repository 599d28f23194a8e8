package com.pelmerio.tf2_mobs.common.item;

import net.minecraft.world.item.Item;

/**
 * Bread that has been through a teleporter; sent through again it comes out as Living Bread. Also
 * a brewing ingredient.
 */
public class SuspiciousBreadItem extends Item {
    /**
     * Plain item; its uses come from the teleporter and brewing, not from this class.
     */
    public SuspiciousBreadItem(Properties properties) {
        super(properties);
    }
}
