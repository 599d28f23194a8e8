/*
 * Renders the Eyelander through GeckoLib with its item model, limited to sword items that are also
 * GeckoLib animatables.
 */
package com.pelmerio.tf2_mobs.client.render.item;

import com.pelmerio.tf2_mobs.client.model.item.EyelanderItemModel;

import net.minecraft.world.item.SwordItem;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoItemRenderer;

public class EyelanderItemRenderer<T extends SwordItem & GeoAnimatable> extends GeoItemRenderer<T> {
	public EyelanderItemRenderer() {
		super(new EyelanderItemModel<>());
	}
}
