/*
 * Renders heavy mercs through GeckoLib with the colour handling of EngineerRenderer: team texture,
 * fade alpha, and an uber blend on root bones. Crit darkening here applies to any of the weapon
 * bones named in isWeaponBone. The muzzle-flash layer re-renders the model full-bright, with one
 * texture while the primary weapon is firing and a smaller flash after a secondary shotgun shot.
 * Armor is fitted to named Armor bones from the four equipment slots, and a banner pulse is drawn
 * by BuffBannerPulseRenderer. The translucent render type and the per-vertex alpha both come from
 * getRenderAlphaClient, so the two must agree for a fade to show.
 */
package com.pelmerio.tf2_mobs.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelmerio.tf2_mobs.client.BuffBannerPulseRenderer;
import com.pelmerio.tf2_mobs.client.model.HeavyModel;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractHeavyEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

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

public class HeavyRenderer<T extends AbstractHeavyEntity & GeoAnimatable> extends GeoEntityRenderer<T> {
    private static final ResourceLocation TEX_RED = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/red_heavy.png");
    private static final ResourceLocation TEX_BLU = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/blu_heavy.png");
    /**
     * MUZZLE_TEX serves the primary weapon, and SHOTGUN_MUZZLE_TEX points at the same file
     * EngineerRenderer uses for its shot flash.
     */
    private static final ResourceLocation MUZZLE_TEX = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/muzzle_flash.png");
    private static final ResourceLocation SHOTGUN_MUZZLE_TEX =
            ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/flash_medium_small.png");
    private static final float UBER_TINT_ALPHA = 0.45f;

    public HeavyRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new HeavyModel<>());
        addRenderLayer(new MuzzleFlashLayer<>(this));
        addRenderLayer(new HeavyArmorLayer<>(this));
        addRenderLayer(new BuffBannerPulseGeoLayer<>(this));
        this.shadowRadius = 0.6f;
    }

    @Override
    public ResourceLocation getTextureLocation(T animatable) {
        return Tf2Teams.getTeam(animatable) == Tf2Team.BLU ? TEX_BLU : TEX_RED;
    }

    @Override
    public RenderType getRenderType(T animatable, ResourceLocation texture, @Nullable MultiBufferSource bufferSource, float partialTick) {
        // Below 0.999 the model must use the translucent type or the faded vertex alpha written in
        // renderRecursively would not blend.
        if (animatable.getRenderAlphaClient(partialTick) < 0.999f) {
            return RenderType.entityTranslucent(texture);
        }
        return super.getRenderType(animatable, texture, bufferSource, partialTick);
    }

    @Override
    public void renderRecursively(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType,
                                  MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                                  float partialTick, int packedLight, int packedOverlay, int colour) {
        // Unpacks ARGB into 0..1 floats; an input of -1 gives 1.0 for every channel.
        float a = ((colour >>> 24) & 0xFF) / 255.0f;
        float r = ((colour >>> 16) & 0xFF) / 255.0f;
        float g = ((colour >>> 8) & 0xFF) / 255.0f;
        float b = (colour & 0xFF) / 255.0f;
        // Fade alpha and uber blend apply on top-level bones only; child bones inherit the colour.
        boolean topLevel = bone.getParent() == null;
        if (topLevel) {
            // The fade is multiplied in once at the root, e.g. an incoming alpha of 1.0 with a
            // render alpha of 0.3 gives 0.3 for the whole model.
            a = Mth.clamp(a * animatable.getRenderAlphaClient(partialTick), 0.0f, 1.0f);
        }

        Tf2Team team = Tf2Teams.getTeam(animatable);
        // Blends 45 percent toward the team colour. A white RED bone ends at red 1.0, green 0.6175
        // and blue 0.6175, and a white BLU bone at 0.6625, 0.7525 and 1.0.
        if (topLevel && animatable.isUberActiveClient()) {
            float tr = team == Tf2Team.BLU ? 0.25f : 1.0f;
            float tg = team == Tf2Team.BLU ? 0.45f : 0.15f;
            float tb = team == Tf2Team.BLU ? 1.0f : 0.15f;
            r = Mth.clamp(r * (1.0f - UBER_TINT_ALPHA) + tr * UBER_TINT_ALPHA, 0.0f, 1.0f);
            g = Mth.clamp(g * (1.0f - UBER_TINT_ALPHA) + tg * UBER_TINT_ALPHA, 0.0f, 1.0f);
            b = Mth.clamp(b * (1.0f - UBER_TINT_ALPHA) + tb * UBER_TINT_ALPHA, 0.0f, 1.0f);
        }

        // Unlike the uber blend, crit darkening is checked on every bone by name, not just at the
        // root. RED cuts green and blue to 40 percent, and BLU cuts red and green.
        if (animatable.isCritVisualActiveClient() && isWeaponBone(bone)) {
            float critMult = 0.4f;
            if (team == Tf2Team.BLU) {
                r = Mth.clamp(r * critMult, 0.0f, 1.0f);
                g = Mth.clamp(g * critMult, 0.0f, 1.0f);
            } else {
                g = Mth.clamp(g * critMult, 0.0f, 1.0f);
                b = Mth.clamp(b * critMult, 0.0f, 1.0f);
            }
        }

        // Rounds and packs the channels the same way as EngineerRenderer.packColour; an alpha of
        // 0.3 becomes round(76.5) = 77.
        int aa = Mth.clamp(Math.round(a * 255.0f), 0, 255);
        int rr = Mth.clamp(Math.round(r * 255.0f), 0, 255);
        int gg = Mth.clamp(Math.round(g * 255.0f), 0, 255);
        int bb = Mth.clamp(Math.round(b * 255.0f), 0, 255);
        int finalColour = (aa << 24) | (rr << 16) | (gg << 8) | bb;
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer,
                isReRender, partialTick, packedLight, packedOverlay, finalColour);
    }

    /**
     * Names must match the model's bone names exactly, including case, hyphen and underscores. Any
     * other bone is not tinted on its own, but children of a listed bone receive its darkened
     * colour through the recursion.
     */
    private static boolean isWeaponBone(GeoBone bone) {
        return switch (bone.getName()) {
            case "Minigun",
                 "Huo-long",
                 "Tomislav",
                 "Natascha",
                 "Default_shotgun",
                 "Panic_attack" -> true;
            default -> false;
        };
    }

    /**
     * Fits vanilla armor onto the heavy's named Armor bones, using the same bone-to-slot and
     * bone-to-part mapping as the engineer.
     */
    private static final class HeavyArmorLayer<E extends AbstractHeavyEntity & GeoAnimatable> extends ItemArmorGeoLayer<E> {
        private HeavyArmorLayer(GeoRenderer<E> renderer) {
            super(renderer);
        }

        /**
         * Null means no armor on this bone. That covers both non-armor bones and slots holding an
         * empty stack.
         */
        @Override
        protected ItemStack getArmorItemForBone(GeoBone bone, E animatable) {
            String name = bone.getName();
            if ("ArmorHead".equals(name)) {
                ItemStack stack = animatable.getItemBySlot(EquipmentSlot.HEAD);
                return stack.isEmpty() ? null : stack;
            }
            if ("ArmorUpperTorso".equals(name)
                    || "ArmorRightShoulder".equals(name)
                    || "ArmorLeftShoulder".equals(name)) {
                ItemStack stack = animatable.getItemBySlot(EquipmentSlot.CHEST);
                return stack.isEmpty() ? null : stack;
            }
            if ("ArmorLowerTorso".equals(name)
                    || "ArmorRightThigh".equals(name)
                    || "ArmorLeftThigh".equals(name)) {
                ItemStack stack = animatable.getItemBySlot(EquipmentSlot.LEGS);
                return stack.isEmpty() ? null : stack;
            }
            if ("ArmorRightShin".equals(name) || "ArmorLeftShin".equals(name)) {
                ItemStack stack = animatable.getItemBySlot(EquipmentSlot.FEET);
                return stack.isEmpty() ? null : stack;
            }
            return null;
        }

        @Override
        protected EquipmentSlot getEquipmentSlotForBone(GeoBone bone, ItemStack stack, E animatable) {
            String name = bone.getName();
            if ("ArmorHead".equals(name)) return EquipmentSlot.HEAD;
            if ("ArmorUpperTorso".equals(name)
                    || "ArmorRightShoulder".equals(name)
                    || "ArmorLeftShoulder".equals(name)) return EquipmentSlot.CHEST;
            if ("ArmorLowerTorso".equals(name)
                    || "ArmorRightThigh".equals(name)
                    || "ArmorLeftThigh".equals(name)) return EquipmentSlot.LEGS;
            if ("ArmorRightShin".equals(name) || "ArmorLeftShin".equals(name)) return EquipmentSlot.FEET;
            // Any other name falls back to CHEST, so these checks must list the same names as
            // getArmorItemForBone.
            return EquipmentSlot.CHEST;
        }

        /**
         * Upper and lower torso share the vanilla body part, and each thigh and shin pair shares
         * one leg part.
         */
        @Override
        protected ModelPart getModelPartForBone(GeoBone bone, EquipmentSlot slot, ItemStack stack,
                                                E animatable, HumanoidModel<?> baseModel) {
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

    /**
     * Draws the muzzle flash as a second full-bright pass of the whole model, textured according
     * to which weapon slot is active.
     */
    private static final class MuzzleFlashLayer<E extends AbstractHeavyEntity & GeoAnimatable> extends GeoRenderLayer<E> {
        private MuzzleFlashLayer(GeoRenderer<E> renderer) {
            super(renderer);
        }

        @Override
        public void render(PoseStack poseStack, E animatable, BakedGeoModel bakedModel, RenderType baseRenderType,
                           MultiBufferSource bufferSource, VertexConsumer originalBuffer, float partialTick,
                           int packedLight, int packedOverlay) {
            // The primary flash follows the firing flag rather than a tick counter, so it lasts
            // for as long as the entity reports firing.
            boolean primaryFlash = animatable.getActiveSlot() == MercEntity.WeaponSlot.PRIMARY
                    && animatable.isFiringActiveClient();
            // The shotgun flash needs the secondary slot, a shotgun secondary and a positive flash
            // counter. Because the two flags require different slots, at most one can be true.
            boolean shotgunFlash = animatable.getActiveSlot() == MercEntity.WeaponSlot.SECONDARY
                    && animatable.getSecondaryWeaponClient().isShotgun()
                    && animatable.getShotFlashTicksClient() > 0;
            if (!primaryFlash && !shotgunFlash) {
                return;
            }
            // With the flags exclusive, this picks the shotgun texture only for a secondary shot
            // and MUZZLE_TEX otherwise.
            ResourceLocation texture = shotgunFlash ? SHOTGUN_MUZZLE_TEX : MUZZLE_TEX;
            RenderType flashType = RenderType.eyes(texture);
            // This re-renders the whole model under a full-bright eyes type; FULL_BRIGHT is maximum
            // packed light and -1 is opaque white.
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
            // Passes no overlay and the constants 0.04f and 1.0f to BuffBannerPulseRenderer; the
            // layer's own buffer and baked model go unused.
            BuffBannerPulseRenderer.render(animatable, poseStack, bufferSource, partialTick,
                    OverlayTexture.NO_OVERLAY, 0.04f, 1.0f);
        }
    }
}
