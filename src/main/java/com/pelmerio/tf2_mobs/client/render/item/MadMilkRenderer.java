/*
 * Renders the Mad Milk item through GeckoLib with its model; texture and animation come from that
 * model and the base renderer.
 */
package com.pelmerio.tf2_mobs.client.render.item;

import com.pelmerio.tf2_mobs.client.model.item.MadMilkModel;

import net.minecraft.world.item.Item;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoItemRenderer;

/**
 * 疯狂牛奶物品渲染器
 */
public class MadMilkRenderer<T extends Item & GeoAnimatable> extends GeoItemRenderer<T> {
	public MadMilkRenderer() {
		super(new MadMilkModel<>());
	}
}
