/*
 * A tablet variant that keeps all of TeamTabletItem's behaviour and overrides nothing.
 */
package com.pelmerio.tf2_mobs.common.item.team_tablet;

import net.minecraft.world.item.Item;

public class AustraliumTeamTabletItem extends TeamTabletItem {
    public AustraliumTeamTabletItem(Item.Properties properties) {
        super(properties);
    }
}
