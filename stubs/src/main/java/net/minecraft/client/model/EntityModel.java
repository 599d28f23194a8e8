// Stand-in for the host API net.minecraft.client.model.EntityModel, written from the mod's calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.world.entity.Entity;

/**
 * Holds animation state fields and the setupAnim and render hooks that models override.
 */
public abstract class EntityModel<T extends Entity> {
    public float attackTime;
    public boolean riding;
    public boolean young = true;

    public abstract void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch);

    public void prepareMobModel(T entity, float limbSwing, float limbSwingAmount, float partialTick) {}

    public abstract void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color);
}
