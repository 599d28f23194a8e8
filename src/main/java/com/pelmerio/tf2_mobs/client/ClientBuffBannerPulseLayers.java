package com.pelmerio.tf2_mobs.client;

import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Adds {@link BuffBannerPulseLayer} to all player renderers and all living entity renderers.
 */
@Mod.EventBusSubscriber(modid = "tf2_mobs", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientBuffBannerPulseLayers {

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // Player skins (normal + slim etc.)
        for (String skin : event.getSkins()) {
            // Any skin whose renderer comes back null is skipped.
            LivingEntityRenderer<? extends Player, ? extends EntityModel<? extends Player>> playerRenderer =
                    event.getSkin(skin);
            if (playerRenderer != null) {
                @SuppressWarnings("unchecked")
                LivingEntityRenderer<Player, ?> typed =
                        (LivingEntityRenderer<Player, ?>) playerRenderer;
                typed.m_115326_(new BuffBannerPulseLayer<>(typed));
            }
        }

        // Other living entities
        Map<EntityType<?>, EntityRenderer<?>> all = getAllRenderers(event);
        // If the reflective lookup fails, only player skins get the layer. Other entities are
        // skipped without an error.
        if (all == null) return;

        // Every LivingEntityRenderer gets the layer, including ones already handled through the
        // player skins above if the map contains them. Non-living renderers are skipped.
        for (EntityRenderer<?> rendererObj : all.values()) {
            if (!(rendererObj instanceof LivingEntityRenderer<?, ?> livingRenderer)) continue;

            // The cast is unchecked. BuffBannerPulseLayer has to work for any living entity type,
            // whatever the generic bound says.
            @SuppressWarnings("unchecked")
            LivingEntityRenderer<Mob, ?> typed = (LivingEntityRenderer<Mob, ?>) livingRenderer;

            typed.m_115326_(new BuffBannerPulseLayer<>(typed));
        }
    }

    /**
     * AddLayers has no public getter for all renderers. Access the private
     * "renderers" Map via reflection so we can add layers to each registered EntityType renderer.
     */
    @SuppressWarnings("unchecked")
    private static Map<EntityType<?>, EntityRenderer<?>> getAllRenderers(EntityRenderersEvent.AddLayers event) {
        try {
            // The field name "renderers" is looked up as a string. If it is renamed or missing,
            // this returns null instead of throwing.
            Field field = EntityRenderersEvent.AddLayers.class.getDeclaredField("renderers");
            field.setAccessible(true);
            return (Map<EntityType<?>, EntityRenderer<?>>) field.get(event);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
