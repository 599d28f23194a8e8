package com.pelmerio.tf2_mobs.common.item.scout_shoes;

import net.minecraft.world.item.ArmorItem;

/**
 * The Scout's shoes, worn as boots (or in a Curios slot). Their speed bonus and double jump live in
 * ScoutShoesHandler.
 */
public class ScoutShoesItem extends ArmorItem {
    public ScoutShoesItem(Properties properties) {
        // The boots type puts the shoes in the feet slot.
        super(ScoutShoesArmorMaterial.SCOUT_SHOES, ArmorItem.Type.BOOTS, properties);
    }
}
