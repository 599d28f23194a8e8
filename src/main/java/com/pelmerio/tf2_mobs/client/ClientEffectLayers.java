package com.pelmerio.tf2_mobs.client;

import com.pelmerio.tf2_mobs.client.render.layer.UberTeamOverlayLayer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Adds {@link BuffBannerPulseLayer} and {@link UberTeamOverlayLayer} to all player renderers and
 * all living entity renderers. Called from {@link ClientEvents} when AddLayers fires.
 */
public final class ClientEffectLayers {

    private ClientEffectLayers() {}

    /**
     * Every call appends a new pair of layers. Calling it twice on the same renderers would draw
     * each effect twice.
     */
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // Player skins (normal + slim)
        for (PlayerSkin.Model skin : event.getSkins()) {
            // Any skin whose renderer comes back null or is not a living renderer is skipped.
            if (event.getSkin(skin) instanceof LivingEntityRenderer<?, ?> playerRenderer) {
                attach(playerRenderer);
            }
        }

        // Other living entities. Non-living renderers, and GeckoLib renderers (which are not
        // LivingEntityRenderers and carry their own layers), are skipped.
        for (EntityType<?> type : event.getEntityTypes()) {
            if (event.getRenderer(type) instanceof LivingEntityRenderer<?, ?> livingRenderer) {
                attach(livingRenderer);
            }
        }
    }

    /**
     * The cast is unchecked. Both layers have to work for any living entity type, whatever the
     * generic bound says.
     */
    @SuppressWarnings("unchecked")
    private static void attach(LivingEntityRenderer<?, ?> renderer) {
        LivingEntityRenderer<LivingEntity, EntityModel<LivingEntity>> typed =
                (LivingEntityRenderer<LivingEntity, EntityModel<LivingEntity>>) renderer;
        // addLayer appends, so both effects draw after the renderer's existing layers, in this
        // order.
        typed.addLayer(new BuffBannerPulseLayer<>(typed));
        typed.addLayer(new UberTeamOverlayLayer<>(typed));
    }
}
