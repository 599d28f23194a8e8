/*
 * Draws the sandvich projectile with its GeckoLib model and a 0.15 shadow, using the inherited
 * rotation and texture handling unchanged.
 */
package com.pelmerio.tf2_mobs.client.render.projectiles;

import com.pelmerio.tf2_mobs.client.model.projectiles.SandvichModel;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.SandvichEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class SandvichRenderer extends GeoEntityRenderer<SandvichEntity> {

    public SandvichRenderer(EntityRendererProvider.Context context) {
        super(context, new SandvichModel());
        this.shadowRadius = 0.15f;
    }
}
