/*
 * Draws the medic mob through GeckoLib. The renderer picks a team texture, switches to a
 * translucent render type while the mob is faded, and rewrites the packed ARGB colour of each bone
 * before handing it on to GeckoLib's recursive bone rendering. The constructor registers three
 * extra layers: a flash re-render of the whole model, armour items attached to bones named Armor*,
 * and a banner pulse drawn by a shared helper. Fade, uber, crit, active slot, secondary weapon and
 * shot-flash state are all read from the entity's client getters during each render, so the
 * renderer keeps no per-entity state of its own.
 */
package com.pelmerio.tf2_mobs.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelmerio.tf2_mobs.client.BuffBannerPulseRenderer;
import com.pelmerio.tf2_mobs.client.model.MedicModel;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractMedicEntity;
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

/**
 * Renders medic merc entities (RED and BLU) via GeckoLib's {@link GeoEntityRenderer},
 * driven by {@link MedicModel}.
 * <p>
 * Adds a muzzle-flash layer ({@link FlashLayer}; vanilla {@code eyes} {@link RenderType}),
 * an armour layer and a buff-banner pulse layer.
 * <ul>
 *   <li>{@link #getRenderType} switches to translucent rendering when the entity's render
 *       alpha drops below ~1.0;</li>
 *   <li>{@link #renderRecursively} applies the render alpha, blends in a team tint while
 *       uber is active, and darkens the active secondary weapon's bones while crit visuals
 *       are active (RED keeps red, BLU keeps blue).</li>
 * </ul>
 */
public class MedicRenderer<T extends AbstractMedicEntity & GeoAnimatable> extends GeoEntityRenderer<T> {

    /**
     * getTextureLocation uses the BLU texture only for Tf2Team.BLU, and any other team result
     * falls back to the RED texture.
     */
    private static final ResourceLocation TEX_RED = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/red_medic.png");
    private static final ResourceLocation TEX_BLU = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/blu_medic.png");

    /**
     * Muzzle-flash texture; rendered by {@link FlashLayer}.
     */
    private static final ResourceLocation FLASH_TEX = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/flash_medium_small.png");

    /**
     * This is the weight of the team colour in the uber blend. For example, a white channel of 1.0
     * blended toward RED's green target of 0.15 gives 1.0*0.55 + 0.15*0.45 = 0.6175.
     */
    private static final float UBER_TINT_ALPHA = 0.45F;

    /**
     * Layers are registered in this order: flash, then armour, then pulse. The shadow radius
     * overrides the value set by the superclass.
     */
    public MedicRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new MedicModel<>());
        addRenderLayer(new FlashLayer<>(this));
        addRenderLayer(new MedicArmorLayer<>(this));
        addRenderLayer(new BuffBannerPulseGeoLayer<>(this));
        this.shadowRadius = 0.45F;
    }

    @Override
    public ResourceLocation getTextureLocation(T animatable) {
        return Tf2Teams.getTeam(animatable) == Tf2Team.BLU ? TEX_BLU : TEX_RED;
    }

    @Override
    public RenderType getRenderType(T animatable, ResourceLocation texture,
                                    @Nullable MultiBufferSource bufferSource, float partialTick) {
        // An alpha of 0.999 or above counts as opaque and keeps GeckoLib's default type. Any lower
        // alpha uses entityTranslucent, so the lowered vertex alpha set in renderRecursively is
        // drawn with blending.
        if (animatable.getRenderAlphaClient(partialTick) < 0.999F) {
            return RenderType.entityTranslucent(texture);
        }
        return super.getRenderType(animatable, texture, bufferSource, partialTick);
    }

    @Override
    public void renderRecursively(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType,
                                  MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                                  float partialTick, int packedLight, int packedOverlay, int colour) {
        // This unpacks the incoming ARGB int into four channels in [0,1]. For example, 0xFFFFFFFF
        // gives 1.0 for every channel, and an alpha byte of 0x80 gives about 0.502.
        float a = ((colour >>> 24) & 0xFF) / 255.0F;
        float r = ((colour >>> 16) & 0xFF) / 255.0F;
        float g = ((colour >>> 8) & 0xFF) / 255.0F;
        float b = (colour & 0xFF) / 255.0F;
        // Render alpha scales the incoming alpha and does not replace it. The clamp keeps the
        // product in [0,1] even if the client alpha falls outside that range.
        // Fade and Uber tint apply at top-level bones only; child bones inherit the colour.
        boolean topLevel = bone.getParent() == null;
        if (topLevel) {
            a = Mth.clamp(a * animatable.getRenderAlphaClient(partialTick), 0.0F, 1.0F);
        }
        // The team is looked up once and used by both the uber tint and the crit darkening below.
        Tf2Team team = Tf2Teams.getTeam(animatable);

        // Each channel moves 45% of the way toward the team target: (1.0, 0.15, 0.15) for RED or
        // any non-BLU team, and (0.25, 0.45, 1.0) for BLU. A white bone on RED becomes about (1.0,
        // 0.6175, 0.6175).
        if (topLevel && animatable.isUberActiveClient()) {
            float tr = team == Tf2Team.BLU ? 0.25F : 1.0F;
            float tg = team == Tf2Team.BLU ? 0.45F : 0.15F;
            float tb = team == Tf2Team.BLU ? 1.0F : 0.15F;
            r = Mth.clamp(r * (1.0F - UBER_TINT_ALPHA) + tr * UBER_TINT_ALPHA, 0.0F, 1.0F);
            g = Mth.clamp(g * (1.0F - UBER_TINT_ALPHA) + tg * UBER_TINT_ALPHA, 0.0F, 1.0F);
            b = Mth.clamp(b * (1.0F - UBER_TINT_ALPHA) + tb * UBER_TINT_ALPHA, 0.0F, 1.0F);
        }

        // Unlike the fade and the tint, this step is not limited to top-level bones, and it runs
        // after the tint, so the two effects compound. It scales the two channels that are not the
        // team's colour by 0.4. A RED bone tinted to g = 0.6175 drops to about 0.247.
        if (animatable.isCritVisualActiveClient() && isCritWeaponBone(bone, animatable)) {
            final float multiplier = 0.4F;
            if (team == Tf2Team.BLU) {
                r = Mth.clamp(r * multiplier, 0.0F, 1.0F);
                g = Mth.clamp(g * multiplier, 0.0F, 1.0F);
            } else {
                g = Mth.clamp(g * multiplier, 0.0F, 1.0F);
                b = Mth.clamp(b * multiplier, 0.0F, 1.0F);
            }
        }

        // The channels are repacked into ARGB with rounding and a second clamp to 0..255. For
        // example, a = 0.5 rounds 127.5 up to 128 (0x80).
        int finalColour = (Mth.clamp(Math.round(a * 255.0F), 0, 255) << 24)
                | (Mth.clamp(Math.round(r * 255.0F), 0, 255) << 16)
                | (Mth.clamp(Math.round(g * 255.0F), 0, 255) << 8)
                | Mth.clamp(Math.round(b * 255.0F), 0, 255);
        // The adjusted colour is passed down, and GeckoLib feeds it to this same override for the
        // child bones.
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer,
                isReRender, partialTick, packedLight, packedOverlay, finalColour);
    }

    /** Whether this bone belongs to the active secondary weapon for crit-visual darkening. */
    private static boolean isCritWeaponBone(GeoBone bone, AbstractMedicEntity animatable) {
        // Crit darkening only affects the secondary weapon while the secondary slot is active.
        // With any other slot this returns false, and no bone is darkened.
        if (animatable.getActiveSlot() != MercEntity.WeaponSlot.SECONDARY) {
            return false;
        }
        // The switch covers the two secondary-weapon constants shown with no default. Bone names
        // are matched exactly and are case-sensitive, so a null or renamed bone returns false.
        return switch (animatable.getSecondaryWeaponClient()) {
            case SYRINGE_GUN -> "Default_syringe".equals(bone.getName())
                              || "Syringe_gun".equals(bone.getName());
            case CRUSADERS_CROSSBOW -> "Crossbow".equals(bone.getName());
        };
    }

    /**
     * Renders equipped armour on the Armor* bones, mapped to equipment slots and humanoid
     * model parts.
     */
    private static final class MedicArmorLayer<E extends MercEntity & GeoAnimatable>
            extends ItemArmorGeoLayer<E> {
        private MedicArmorLayer(GeoRenderer<E> renderer) {
            super(renderer);
        }

        /**
         * Bone names are grouped by equipment slot. An empty stack in that slot gives null, so
         * nothing is drawn on that bone, and unknown or null names also give null.
         */
        @Nullable
        @Override
        protected ItemStack getArmorItemForBone(GeoBone bone, E animatable) {
            return switch (bone.getName()) {
                case "ArmorHead" -> {
                    ItemStack stack = animatable.getItemBySlot(EquipmentSlot.HEAD);
                    yield stack.isEmpty() ? null : stack;
                }
                case "ArmorUpperTorso", "ArmorRightShoulder", "ArmorLeftShoulder" -> {
                    ItemStack stack = animatable.getItemBySlot(EquipmentSlot.CHEST);
                    yield stack.isEmpty() ? null : stack;
                }
                case "ArmorLowerTorso", "ArmorRightThigh", "ArmorLeftThigh" -> {
                    ItemStack stack = animatable.getItemBySlot(EquipmentSlot.LEGS);
                    yield stack.isEmpty() ? null : stack;
                }
                case "ArmorRightShin", "ArmorLeftShin" -> {
                    ItemStack stack = animatable.getItemBySlot(EquipmentSlot.FEET);
                    yield stack.isEmpty() ? null : stack;
                }
                case null, default -> null;
            };
        }

        /**
         * The name-to-slot grouping here must stay in step with getArmorItemForBone. Unmatched or
         * null names default to CHEST.
         */
        @Override
        protected EquipmentSlot getEquipmentSlotForBone(GeoBone bone, ItemStack stack, E animatable) {
            return switch (bone.getName()) {
                case "ArmorHead" -> EquipmentSlot.HEAD;
                case "ArmorUpperTorso", "ArmorRightShoulder",
                     "ArmorLeftShoulder" -> EquipmentSlot.CHEST;
                case "ArmorLowerTorso", "ArmorRightThigh",
                     "ArmorLeftThigh" -> EquipmentSlot.LEGS;
                case "ArmorRightShin", "ArmorLeftShin" -> EquipmentSlot.FEET;
                case null, default -> EquipmentSlot.CHEST;
            };
        }

        /**
         * Each armour bone is tied to the vanilla humanoid part whose armour geometry it borrows.
         * Both torso bones share body, and thigh and shin share a leg. Unmatched names fall back
         * to body.
         */
        @Override
        protected ModelPart getModelPartForBone(GeoBone bone, EquipmentSlot slot, ItemStack stack,
                                                E animatable, HumanoidModel<?> baseModel) {
            return switch (bone.getName()) {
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
     * Renders the flash as an {@link RenderType#eyes} overlay with full-bright packed light
     * while the shot flash is active.
     */
    private static final class FlashLayer<E extends AbstractMedicEntity & GeoAnimatable>
            extends GeoRenderLayer<E> {

        private FlashLayer(GeoRenderer<E> renderer) {
            super(renderer);
        }

        @Override
        public void render(PoseStack poseStack, E animatable, BakedGeoModel bakedModel,
                           RenderType baseRenderType, MultiBufferSource bufferSource,
                           VertexConsumer originalBuffer, float partialTick,
                           int packedLight, int packedOverlay) {
            // Nothing is drawn once the client shot-flash tick count reaches zero or goes
            // negative.
            if (animatable.getShotFlashTicksClient() <= 0) {
                return;
            }
            // The eyes render type draws the flash texture as an emissive overlay.
            RenderType glow = RenderType.eyes(FLASH_TEX);
            // Full-bright light makes the flash glow regardless of the
            // surrounding light level. The colour is opaque white, so the texture shows as drawn.
            getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glow,
                    bufferSource.getBuffer(glow), partialTick, LightTexture.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        }
    }

    /**
     * This layer is public and generic over any LivingEntity, so other GeckoLib renderers can
     * reuse it. It applies no condition of its own, so whether a pulse appears is decided inside
     * BuffBannerPulseRenderer.render.
     */
    public static class BuffBannerPulseGeoLayer<E extends LivingEntity & GeoAnimatable> extends GeoRenderLayer<E> {
        public BuffBannerPulseGeoLayer(GeoRenderer<E> renderer) {
            super(renderer);
        }

        @Override
        public void render(PoseStack poseStack, E animatable, BakedGeoModel bakedModel, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
            float scale = 0.04f;
            float strength = 1.0f;
            // The scale of 0.04 and the strength of 1.0 are fixed for every entity. Passing
            // NO_OVERLAY instead of packedOverlay keeps the damage overlay off the pulse.
            BuffBannerPulseRenderer.render(animatable, poseStack, bufferSource, partialTick, OverlayTexture.NO_OVERLAY, scale, strength);
        }
    }
}
