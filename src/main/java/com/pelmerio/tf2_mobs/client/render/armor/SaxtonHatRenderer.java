/*
 * Renders the Saxton hat when worn as armour, using the same GeckoLib model as the Saxton hat item
 * renderer.
 */
package com.pelmerio.tf2_mobs.client.render.armor;

import com.pelmerio.tf2_mobs.client.model.armor.SaxtonHatModel;
import com.pelmerio.tf2_mobs.common.item.SaxtonHatItem;

import software.bernie.geckolib.renderer.GeoArmorRenderer;

/**
 * 萨克斯顿帽盔甲装备渲染
 */
public class SaxtonHatRenderer extends GeoArmorRenderer<SaxtonHatItem> {
	public SaxtonHatRenderer() {
		super(new SaxtonHatModel());
	}
}
