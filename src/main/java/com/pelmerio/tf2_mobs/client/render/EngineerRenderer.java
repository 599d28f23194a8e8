/*
 * Draws an engineer-like merc with GeckoLib, picking the RED or BLU texture from the entity's team
 * and adjusting per-bone vertex colour as the model is walked. renderRecursively unpacks the
 * incoming ARGB colour. At root bones it applies the client fade alpha and an uber tint, on the
 * Pistol bone it darkens two channels during crit visuals, and it repacks the result for the base
 * walk. Three layers run over the baked model: a full-bright shot flash, armor fitted to named
 * Armor bones from the equipment slots, and a banner pulse handed to BuffBannerPulseRenderer.
 * getRenderType and renderRecursively both read getRenderAlphaClient, so a fade only shows because
 * the render type turns translucent as the vertex alpha drops.
 */
package com.pelmerio.tf2_mobs.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelmerio.tf2_mobs.client.BuffBannerPulseRenderer;
import com.pelmerio.tf2_mobs.client.model.EngineerModel;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.api.EngineerLike;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.renderer.layer.ItemArmorGeoLayer;

public class EngineerRenderer<T extends MercEntity & GeoAnimatable & EngineerLike> extends GeoEntityRenderer<T> {
    private static final ResourceLocation TEXTURE_RED =
            ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/red_engineer.png");
    private static final ResourceLocation TEXTURE_BLU =
            ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/blu_engineer.png");
    private static final ResourceLocation FLASH_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/flash_medium_small.png");
    /**
     * Weight of the team colour in the uber blend, so the body keeps 0.55 of its own colour. For a
     * white RED bone, red stays 1.0 while green and blue become 0.55 + 0.15 * 0.45 = 0.6175.
     */
    private static final float UBER_TINT_ALPHA = 0.45f;

    public EngineerRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new EngineerModel<>());
        addRenderLayer(new FlashLayer<>(this));
        addRenderLayer(new EngineerArmorLayer<>(this));
        addRenderLayer(new BuffBannerPulseGeoLayer<>(this));
        this.shadowRadius = 0.45f;
    }

    @Override
    public ResourceLocation getTextureLocation(T animatable) {
        return Tf2Teams.getTeam(animatable) == Tf2Team.BLU ? TEXTURE_BLU : TEXTURE_RED;
    }

    @Override
    public RenderType getRenderType(T animatable, ResourceLocation texture, @Nullable MultiBufferSource bufferSource, float partialTick) {
        // Any fade below 0.999 switches to the translucent type so the alpha written into vertices
        // by renderRecursively actually blends. The small margin keeps an alpha that lands just
        // under 1.0 on the default type.
        if (animatable.getRenderAlphaClient(partialTick) < 0.999f) {
            return RenderType.entityTranslucent(texture);
        }
        return super.getRenderType(animatable, texture, bufferSource, partialTick);
    }

    @Override
    public void renderRecursively(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // Splits ARGB into 0..1 floats; the common -1 input (0xFFFFFFFF) yields 1.0 for all four
        // channels.
        float a = ((colour >>> 24) & 0xFF) / 255.0f;
        float r = ((colour >>> 16) & 0xFF) / 255.0f;
        float g = ((colour >>> 8) & 0xFF) / 255.0f;
        float b = (colour & 0xFF) / 255.0f;

        // Only the root bone multiplies in the fade. A second multiply lower down would compound
        // it, so a 0.5 fade would reach 0.25 one level deeper.
        if (bone.getParent() == null) {
            a *= animatable.getRenderAlphaClient(partialTick);
        }
        a = Mth.clamp(a, 0.0f, 1.0f);

        Tf2Team team = Tf2Teams.getTeam(animatable);

        // Blends toward the team colour at 45 percent. For a white BLU bone this gives red 0.55 +
        // 0.25 * 0.45 = 0.6625, green 0.7525 and blue 1.0.
        if (bone.getParent() == null && animatable.isUberActiveClient()) {
            float tr;
            float tg;
            float tb;
            if (team == Tf2Team.BLU) {
                tr = 0.25f;
                tg = 0.45f;
                tb = 1.0f;
            } else {
                tr = 1.0f;
                tg = 0.15f;
                tb = 0.15f;
            }
            r = Mth.clamp((r * (1.0f - UBER_TINT_ALPHA)) + (tr * UBER_TINT_ALPHA), 0.0f, 1.0f);
            g = Mth.clamp((g * (1.0f - UBER_TINT_ALPHA)) + (tg * UBER_TINT_ALPHA), 0.0f, 1.0f);
            b = Mth.clamp((b * (1.0f - UBER_TINT_ALPHA)) + (tb * UBER_TINT_ALPHA), 0.0f, 1.0f);
        }

        // Crit darkening keeps the team's own channel. RED keeps red and cuts green and blue to 40
        // percent, and BLU keeps blue and cuts red and green. The match is on the exact bone name,
        // so children of Pistol get the darkened colour through the recursion, and renaming that
        // bone in the model stops the tint.
        if (animatable.isCritVisualActiveClient() && "Pistol".equals(bone.getName())) {
            float critMult = 0.4f;
            if (team == Tf2Team.BLU) {
                r = Mth.clamp(r * critMult, 0.0f, 1.0f);
                g = Mth.clamp(g * critMult, 0.0f, 1.0f);
            } else {
                g = Mth.clamp(g * critMult, 0.0f, 1.0f);
                b = Mth.clamp(b * critMult, 0.0f, 1.0f);
            }
        }

        // Every bone is repacked and passed down, so child bones inherit the fade and uber tint
        // worked out once at the top-level bone as the model is walked recursively.
        int finalColour = packColour(a, r, g, b);
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, finalColour);
    }

    /**
     * Rounds each 0..1 channel to 0..255 and packs them as ARGB; for example a = 0.5 gives
     * round(127.5) = 128. The clamp keeps a channel from spilling into its neighbour's bits.
     */
    private static int packColour(float a, float r, float g, float b) {
        int aa = Mth.clamp(Math.round(a * 255.0f), 0, 255);
        int rr = Mth.clamp(Math.round(r * 255.0f), 0, 255);
        int gg = Mth.clamp(Math.round(g * 255.0f), 0, 255);
        int bb = Mth.clamp(Math.round(b * 255.0f), 0, 255);
        return (aa << 24) | (rr << 16) | (gg << 8) | bb;
    }

    /**
     * Fits vanilla armor models onto named Armor bones of the GeckoLib model, so worn armor
     * follows the merc's animated pose.
     */
    private static final class EngineerArmorLayer<E extends MercEntity & GeoAnimatable> extends ItemArmorGeoLayer<E> {
        private EngineerArmorLayer(GeoRenderer<E> renderer) {
            super(renderer);
        }

        /**
         * Returns null for non-armor bones and for empty slots, which leaves that bone without
         * armor. Three bones share the chest stack and three share the legs stack.
         */
        @Override
        protected ItemStack getArmorItemForBone(GeoBone bone, E animatable) {
            String name = bone.getName();
            if ("ArmorHead".equals(name)) {
                ItemStack s = animatable.getItemBySlot(EquipmentSlot.HEAD);
                return s.isEmpty() ? null : s;
            }
            if ("ArmorUpperTorso".equals(name) || "ArmorRightShoulder".equals(name) || "ArmorLeftShoulder".equals(name)) {
                ItemStack s = animatable.getItemBySlot(EquipmentSlot.CHEST);
                return s.isEmpty() ? null : s;
            }
            if ("ArmorLowerTorso".equals(name) || "ArmorRightThigh".equals(name) || "ArmorLeftThigh".equals(name)) {
                ItemStack s = animatable.getItemBySlot(EquipmentSlot.LEGS);
                return s.isEmpty() ? null : s;
            }
            if ("ArmorRightShin".equals(name) || "ArmorLeftShin".equals(name)) {
                ItemStack s = animatable.getItemBySlot(EquipmentSlot.FEET);
                return s.isEmpty() ? null : s;
            }
            return null;
        }

        @Override
        protected EquipmentSlot getEquipmentSlotForBone(GeoBone bone, ItemStack stack, E animatable) {
            String name = bone.getName();
            if ("ArmorHead".equals(name)) return EquipmentSlot.HEAD;
            if ("ArmorUpperTorso".equals(name) || "ArmorRightShoulder".equals(name) || "ArmorLeftShoulder".equals(name)) {
                return EquipmentSlot.CHEST;
            }
            if ("ArmorLowerTorso".equals(name) || "ArmorRightThigh".equals(name) || "ArmorLeftThigh".equals(name)) {
                return EquipmentSlot.LEGS;
            }
            if ("ArmorRightShin".equals(name) || "ArmorLeftShin".equals(name)) {
                return EquipmentSlot.FEET;
            }
            // Names outside the armor set fall back to CHEST, so the name checks here must stay in
            // step with getArmorItemForBone.
            return EquipmentSlot.CHEST;
        }

        /**
         * Both torso bones take the vanilla body part, and each thigh and shin pair takes the same
         * leg part, so armor pieces of one slot are drawn from a single humanoid part.
         */
        @Override
        protected ModelPart getModelPartForBone(GeoBone bone, EquipmentSlot slot, ItemStack stack, E animatable, HumanoidModel<?> baseModel) {
            String name = bone.getName();
            return switch (name) {
                case "ArmorHead" -> baseModel.head;
                case "ArmorUpperTorso", "ArmorLowerTorso" -> baseModel.body;
                case "ArmorRightShoulder" -> baseModel.rightArm;
                case "ArmorLeftShoulder" -> baseModel.leftArm;
                case "ArmorRightThigh", "ArmorRightShin" -> baseModel.rightLeg;
                case "ArmorLeftThigh", "ArmorLeftShin" -> baseModel.leftLeg;
                default -> baseModel.body;
            };
        }
    }

    private static final class FlashLayer<E extends MercEntity & GeoAnimatable> extends GeoRenderLayer<E> {
        private FlashLayer(GeoRenderer<E> renderer) {
            super(renderer);
        }

        @Override
        public void render(PoseStack poseStack, E animatable, BakedGeoModel bakedModel, RenderType baseRenderType,
                           MultiBufferSource bufferSource, VertexConsumer originalBuffer, float partialTick,
                           int packedLight, int packedOverlay) {
            // No flash while the shot-flash counter is zero or below. Otherwise the whole baked
            // model is drawn again with the flash texture over the base pass.
            if (animatable.getShotFlashTicksClient() <= 0) {
                return;
            }
            // The eyes render type ignores world light, so the flash stays bright in the dark;
            // FULL_BRIGHT is full block and sky light.
            RenderType flashType = RenderType.eyes(FLASH_TEXTURE);
            getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, flashType,
                    bufferSource.getBuffer(flashType), partialTick, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, -1);
        }
    }

    public static class BuffBannerPulseGeoLayer<E extends LivingEntity & GeoAnimatable> extends GeoRenderLayer<E> {
        public BuffBannerPulseGeoLayer(GeoRenderer<E> renderer) {
            super(renderer);
        }

        @Override
        public void render(PoseStack poseStack, E animatable, BakedGeoModel bakedModel, RenderType renderType,
                           MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
                           int packedLight, int packedOverlay) {
            // Hands off to BuffBannerPulseRenderer with no overlay and the constants 0.04f and
            // 1.0f; the baked model and buffer passed to this layer go unused.
            BuffBannerPulseRenderer.render(animatable, poseStack, bufferSource, partialTick,
                    OverlayTexture.NO_OVERLAY, 0.04f, 1.0f);
        }
    }
}
