/*
 * Renders the Jarate item through GeckoLib with its item model; this class adds nothing beyond
 * choosing that model.
 */
package com.pelmerio.tf2_mobs.client.render.item;

import com.pelmerio.tf2_mobs.client.model.item.JarateItemModel;

import net.minecraft.world.item.Item;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoItemRenderer;

public class JarateRenderer<T extends Item & GeoAnimatable> extends GeoItemRenderer<T> {
	public JarateRenderer() {
		super(new JarateItemModel<>());
	}
}
