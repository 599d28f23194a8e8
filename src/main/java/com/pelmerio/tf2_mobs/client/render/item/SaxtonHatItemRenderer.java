/*
 * Renders the Saxton hat as an item, sharing the armour renderer's GeckoLib model so both views
 * match.
 */
package com.pelmerio.tf2_mobs.client.render.item;

import com.pelmerio.tf2_mobs.client.model.armor.SaxtonHatModel;
import com.pelmerio.tf2_mobs.common.item.SaxtonHatItem;

import software.bernie.geckolib.renderer.GeoItemRenderer;

/**
 * 萨克斯顿帽物品渲染器
 */
public class SaxtonHatItemRenderer extends GeoItemRenderer<SaxtonHatItem> {
	public SaxtonHatItemRenderer() {
		super(new SaxtonHatModel());
	}
}
