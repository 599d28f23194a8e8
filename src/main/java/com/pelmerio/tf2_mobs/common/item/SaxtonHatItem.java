/*
 * Helmet item for Saxton Hale's hat, built on the SAXTON_HAT armor material in the helmet slot and
 * drawn through GeckoLib. The render provider keeps two renderers, each made on its first request:
 * a SaxtonHatItemRenderer for the item shown as an item, and a SaxtonHatRenderer returned as the
 * armor model when the hat is worn. No animation controllers are registered.
 */
package com.pelmerio.tf2_mobs.common.item;

import com.pelmerio.tf2_mobs.client.render.armor.SaxtonHatRenderer;
import com.pelmerio.tf2_mobs.client.render.item.SaxtonHatItemRenderer;

import java.util.function.Consumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Saxton Hale's hat, worn as a helmet. Its speed bonus and fall slam live in SaxtonHatEvents.
 */
public class SaxtonHatItem extends ArmorItem implements GeoItem {
    /**
     * One cache for the single item instance, shared by all its stacks.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public SaxtonHatItem(Properties properties) {
        // The HELMET type ties the hat to the head slot.
        super(SaxtonHatArmorMaterial.SAXTON_HAT, ArmorItem.Type.HELMET, properties);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            // One renderer for the item in hand or inventory, another for the hat when worn.
            private SaxtonHatItemRenderer itemRenderer;
            // Only made once the hat is first drawn on a wearer.
            private SaxtonHatRenderer armorRenderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                if (itemRenderer == null) {
                    itemRenderer = new SaxtonHatItemRenderer();
                }
                return itemRenderer;
            }

            // All four arguments are ignored: every wearer and slot gets the same cached
            // SaxtonHatRenderer, which is used as the humanoid armor model.
            @Override
            public <T extends LivingEntity> HumanoidModel<?> getGeoArmorRenderer(@Nullable T livingEntity, ItemStack itemStack,
                    @Nullable EquipmentSlot equipmentSlot, @Nullable HumanoidModel<T> original) {
                // Created on the first worn render and reused after that.
                if (armorRenderer == null) {
                    armorRenderer = new SaxtonHatRenderer();
                }
                return armorRenderer;
            }
        });
    }
}
