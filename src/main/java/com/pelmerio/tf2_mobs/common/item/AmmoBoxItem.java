package com.pelmerio.tf2_mobs.common.item;

import com.pelmerio.tf2_mobs.client.render.item.AmmoBoxItemRenderer;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Ammo supply for mercs: put in a merc's supply slot, one box is used up to refill an empty ammo
 * slot (MercEntity.tickAmmoSupplyRefill) or for a class's own needs, such as the Engineer's.
 */
public class AmmoBoxItem extends Item implements GeoItem {
    /**
     * There is one cache per item instance, shared by every stack of this item.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public AmmoBoxItem(Properties properties) {
        super(properties);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /**
     * No controllers are registered, so the box model has no animations.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        // The renderer is created on first request and reused afterwards, so it is only built when
        // something asks to draw the item.
        consumer.accept(new GeoRenderProvider() {
            private AmmoBoxItemRenderer<AmmoBoxItem> renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                if (renderer == null) {
                    renderer = new AmmoBoxItemRenderer<>();
                }
                return renderer;
            }
        });
    }
}
