/*
 * Renders toolbox items through GeckoLib. For each draw it publishes the stack through
 * ToolboxItemRenderContext, so code reached from the base render can read it. The stack is removed
 * again when the draw ends.
 */
package com.pelmerio.tf2_mobs.client.render.item;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelmerio.tf2_mobs.client.model.item.ToolboxItemModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoItemRenderer;

/**
 * 科技工具盒物品渲染器
 */
public class ToolboxItemRenderer<T extends Item & GeoAnimatable> extends GeoItemRenderer<T> {

    public ToolboxItemRenderer() {
        super(new ToolboxItemModel<>());
    }

    @Override
    public void renderByItem(
            ItemStack stack,
            ItemDisplayContext displayContext,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            int packedOverlay) {
        // The stack is set before the base render and cleared in finally. If rendering throws, the
        // next draw on this thread then gets the empty stack instead of this one.
        ToolboxItemRenderContext.set(stack);
        try {
            super.renderByItem(stack, displayContext, poseStack, bufferSource, packedLight, packedOverlay);
        } finally {
            ToolboxItemRenderContext.clear();
        }
    }

}
