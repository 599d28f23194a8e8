/*
 * Renders the invis watch item through GeckoLib with its item model; texture and animation come
 * from that model and the base renderer.
 */
package com.pelmerio.tf2_mobs.client.render.item;

import com.pelmerio.tf2_mobs.client.model.item.InvisWatchItemModel;

import net.minecraft.world.item.Item;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoItemRenderer;

/**
 * 隐蔽手表物品渲染器
 */
public class InvisWatchItemRenderer<T extends Item & GeoAnimatable> extends GeoItemRenderer<T> {

	public InvisWatchItemRenderer() {
		super(new InvisWatchItemModel<>());
	}

}
