/*
 * Renders the Chargin' Targe item through GeckoLib with its own item model; texture and animation
 * come from that model and the base renderer.
 */
package com.pelmerio.tf2_mobs.client.render.item;

import com.pelmerio.tf2_mobs.client.model.item.CharginTargeItemModel;

import net.minecraft.world.item.Item;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoItemRenderer;

/**
 * 充能盾牌物品渲染器
 */
public class CharginTargeItemRenderer<T extends Item & GeoAnimatable> extends GeoItemRenderer<T> {

	public CharginTargeItemRenderer() {
		super(new CharginTargeItemModel<>());
	}

}
