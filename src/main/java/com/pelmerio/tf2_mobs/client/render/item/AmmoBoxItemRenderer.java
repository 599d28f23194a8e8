/*
 * Renders ammo box items through GeckoLib with the ammo box item model; this class adds no texture
 * or animation logic.
 */
package com.pelmerio.tf2_mobs.client.render.item;

import com.pelmerio.tf2_mobs.client.model.item.AmmoBoxItemModel;

import net.minecraft.world.item.Item;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoItemRenderer;

public class AmmoBoxItemRenderer<T extends Item & GeoAnimatable>
		extends GeoItemRenderer<T> {
	public AmmoBoxItemRenderer() {
		super(new AmmoBoxItemModel<>());
	}
}
