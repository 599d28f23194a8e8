/*
 * Renders scout mobs through GeckoLib, choosing a BLU or RED texture by team and changing each
 * bone's packed ARGB colour before it is drawn. getRenderType switches to a translucent type while
 * the entity's client alpha is below 0.999, and renderRecursively folds that same alpha into
 * top-level bones together with an Uber tint toward the team colour and a crit tint on the active
 * weapon bone. Three layers added in the constructor then draw a full-bright muzzle flash,
 * equipped armour on named armour bones, and a banner pulse that BuffBannerPulseRenderer draws.
 */
package com.pelmerio.tf2_mobs.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelmerio.tf2_mobs.client.BuffBannerPulseRenderer;
import com.pelmerio.tf2_mobs.client.model.ScoutModel;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractScoutEntity;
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

public class ScoutRenderer<T extends AbstractScoutEntity & GeoAnimatable> extends GeoEntityRenderer<T> {
    private static final String MODID = "tf2_mobs";
    /**
     * Used for every team other than BLU, so neutral scouts also get the red texture.
     */
    private static final ResourceLocation TEX_RED =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/red_scout.png");
    private static final ResourceLocation TEX_BLU =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/blu_scout.png");
    private static final ResourceLocation FLASH_TEX =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/flash_medium_small.png");

    /**
     * Draws the whole baked model a second time with the flash texture for as long as the entity
     * reports remaining shot-flash ticks.
     */
    private static final class FlashLayer<E extends MercEntity & GeoAnimatable> extends GeoRenderLayer<E> {
        private FlashLayer(GeoRenderer<E> entityRenderer) {
            super(entityRenderer);
        }

        @Override
        public void render(PoseStack poseStack, E animatable, BakedGeoModel bakedModel, RenderType renderType,
                           MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
            // Zero or negative ticks mean no flash, so nothing extra is drawn.
            if (animatable.getShotFlashTicksClient() <= 0) {
                return;
            }
            // The eyes render type draws the texture without world lighting darkening it, so the
            // flash glows even in dark places.
            RenderType emissive = RenderType.eyes(FLASH_TEX);
            // FULL_BRIGHT is packed full block and sky light, and the opaque white colour leaves the
            // flash texture's colours unchanged.
            getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, emissive,
                    bufferSource.getBuffer(emissive), partialTick, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        }
    }

    /** Anteil der Team-Tönung, der während der Überladung in die Grundfarbe gemischt wird. */
    private static final float UBER_TINT_ALPHA = 0.45F;

    /**
     * Registers the flash, armour and banner-pulse layers in that order; each one draws on top of
     * the base model.
     */
    public ScoutRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new ScoutModel<>());
        this.addRenderLayer(new FlashLayer<>(this));
        this.addRenderLayer(new ScoutArmorLayer<>(this));
        this.addRenderLayer(new BuffBannerPulseGeoLayer<>(this));
        // The shadow radius is in blocks.
        this.shadowRadius = 0.45f;
    }

    @Override
    public ResourceLocation getTextureLocation(T animatable) {
        return Tf2Teams.getTeam(animatable) == Tf2Team.BLU ? TEX_BLU : TEX_RED;
    }

    @Override
    public RenderType getRenderType(T animatable, ResourceLocation texture,
                                    @Nullable MultiBufferSource bufferSource, float partialTick) {
        // The threshold treats values just under 1 as opaque. A translucent type is needed so the
        // faded alpha that renderRecursively writes into the colour is blended rather than drawn
        // fully solid.
        if (animatable.getRenderAlphaClient(partialTick) < 0.999F) {
            return RenderType.entityTranslucent(texture);
        }
        return super.getRenderType(animatable, texture, bufferSource, partialTick);
    }

    @Override
    public void renderRecursively(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType,
                                  MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                                  float partialTick, int packedLight, int packedOverlay, int colour) {
        // Unpacks the ARGB int into 0..1 channels, so 0xFFFFFFFF gives 1.0 for all four.
        float alpha = ((colour >>> 24) & 255) / 255.0F;
        float red = ((colour >>> 16) & 255) / 255.0F;
        float green = ((colour >>> 8) & 255) / 255.0F;
        float blue = (colour & 255) / 255.0F;

        // The clamp keeps the faded alpha in 0..1 even if the entity returns a value outside that
        // range.
        // Fade and Uber tint apply at top-level bones only; child bones inherit the colour.
        boolean topLevel = bone.getParent() == null;
        if (topLevel) {
            // Child bones receive finalColour from this call, so applying the fade again there
            // would compound it. For example, with a render alpha of 0.5, a child would get 0.5 ×
            // 0.5 = 0.25.
            alpha = Mth.clamp(alpha * animatable.getRenderAlphaClient(partialTick), 0.0F, 1.0F);
        }

        // Überladung: Farbe in Richtung der Teamfarbe mischen.
        Tf2Team team = Tf2Teams.getTeam(animatable);
        // Limited to top-level bones for the same reason as the fade: the tinted colour is already
        // handed down to the children.
        if (topLevel && animatable.isUberActiveClient()) {
            float tintRed;
            float tintGreen;
            float tintBlue;
            // Any team other than BLU, including neutral, falls through to the red tint.
            if (team == Tf2Team.BLU) {
                // Blau.
                tintRed = 0.25F;
                tintGreen = 0.45F;
                tintBlue = 1.0F;
            } else {
                // Rot / Neutral: Rot.
                tintRed = 1.0F;
                tintGreen = 0.15F;
                tintBlue = 0.15F;
            }

            // Mixes 55% of the current colour with 45% of the tint. For a white bone on BLU this
            // gives red 0.55 + 0.1125 = 0.6625, green 0.55 + 0.2025 = 0.7525 and blue 1.0.
            float invUberMix = 1.0F - UBER_TINT_ALPHA;
            red = Mth.clamp((red * invUberMix) + (tintRed * UBER_TINT_ALPHA), 0.0F, 1.0F);
            green = Mth.clamp((green * invUberMix) + (tintGreen * UBER_TINT_ALPHA), 0.0F, 1.0F);
            blue = Mth.clamp((blue * invUberMix) + (tintBlue * UBER_TINT_ALPHA), 0.0F, 1.0F);
        }

        // Crit-Tönung für den Knochen der aktiven Waffe
        if (animatable.isCritVisualActiveClient() && isCritWeaponBone(animatable, bone)) {
            // Not limited to top-level bones, because weapon bones can sit under other bones. The
            // weapon bone's own children still inherit the crit colour through finalColour.
            float critTintFactor = 0.4F;
            // BLU scales red and green by 0.4, so a white weapon becomes (0.4, 0.4, 1.0). RED
            // scales green and blue instead, and any other team leaves the weapon unchanged.
            if (team == Tf2Team.BLU) {
                red = Mth.clamp(red * critTintFactor, 0.0F, 1.0F);
                green = Mth.clamp(green * critTintFactor, 0.0F, 1.0F);
            } else if (team == Tf2Team.RED) {
                green = Mth.clamp(green * critTintFactor, 0.0F, 1.0F);
                blue = Mth.clamp(blue * critTintFactor, 0.0F, 1.0F);
            }
        }

        // Repacks the channels as ARGB, rounding and clamping each one to 0..255. An alpha of 0.5
        // becomes round(127.5) = 128, which is 0x80.
        int finalColour = (Mth.clamp(Math.round(alpha * 255.0F), 0, 255) << 24)
                | (Mth.clamp(Math.round(red * 255.0F), 0, 255) << 16)
                | (Mth.clamp(Math.round(green * 255.0F), 0, 255) << 8)
                | Mth.clamp(Math.round(blue * 255.0F), 0, 255);

        // GeckoLib renders this bone's children with the adjusted colour, which is how child bones
        // inherit it.
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, finalColour);
    }

    /**
     * True only when the bone's exact, case-sensitive name matches the model bone of the weapon in
     * the active slot, so renaming a bone in the model silently stops its crit tint.
     */
    private static boolean isCritWeaponBone(AbstractScoutEntity scout, GeoBone bone) {
        String boneName = bone.getName();
        // These switch expressions over enums have no default, so adding a constant to the slot or
        // primary-weapon enum will not compile until it is handled here.
        return switch (scout.getActiveSlot()) {
            case PRIMARY -> switch (scout.getPrimaryWeaponClient()) {
                case SCATTERGUN -> "Default_scattergun".equals(boneName);
                case SHORTSTOP -> "Shortstop".equals(boneName);
                case FORCE_A_NATURE -> "Force_a_nature".equals(boneName);
            };
            // Secondary weapons other than the pistol are never tinted.
            case SECONDARY -> scout.getSecondaryWeaponClient() == AbstractScoutEntity.ScoutSecondaryWeapon.PISTOL
                    && "Pistol".equals(boneName);
            case MELEE -> false;
        };
    }


    /**
     * Rendert die getragene Rüstung an den Armor-Knochen des Modells.
     */
    private static final class ScoutArmorLayer<E extends MercEntity & GeoAnimatable> extends ItemArmorGeoLayer<E> {
        private ScoutArmorLayer(GeoRenderer<E> renderer) {
            super(renderer);
        }

        @Override
        protected net.minecraft.world.item.ItemStack getArmorItemForBone(GeoBone bone, E animatable) {
            // Maps each armour bone to the equipment slot it shows. Bones without an armour name
            // get an empty stack.
            ItemStack stack = switch (bone.getName()) {
                case "ArmorHead" -> animatable.getItemBySlot(EquipmentSlot.HEAD);
                case "ArmorUpperTorso", "ArmorRightShoulder", "ArmorLeftShoulder" ->
                        animatable.getItemBySlot(EquipmentSlot.CHEST);
                case "ArmorLowerTorso", "ArmorRightThigh", "ArmorLeftThigh" ->
                        animatable.getItemBySlot(EquipmentSlot.LEGS);
                case "ArmorRightShin", "ArmorLeftShin" ->
                        animatable.getItemBySlot(EquipmentSlot.FEET);
                default -> ItemStack.EMPTY;
            };
            // Empty stacks become null, so bones with nothing equipped render no armour.
            return stack.isEmpty() ? null : stack;
        }

        @Override
        protected EquipmentSlot getEquipmentSlotForBone(GeoBone bone,
                                                        net.minecraft.world.item.ItemStack stack,
                                                        E animatable) {
            // This must agree with the mapping in getArmorItemForBone. The CHEST default covers
            // the upper torso and both shoulders.
            return switch (bone.getName()) {
                case "ArmorHead" -> EquipmentSlot.HEAD;
                case "ArmorLowerTorso", "ArmorRightThigh", "ArmorLeftThigh" -> EquipmentSlot.LEGS;
                case "ArmorRightShin", "ArmorLeftShin" -> EquipmentSlot.FEET;
                default -> EquipmentSlot.CHEST;
            };
        }

        @Override
        protected ModelPart getModelPartForBone(GeoBone bone, EquipmentSlot slot,
                                                net.minecraft.world.item.ItemStack stack,
                                                E animatable, HumanoidModel<?> baseModel) {
            // Selects the vanilla humanoid part whose armour geometry is drawn on the bone. A
            // thigh and its shin share the same leg part, and both torso bones share the body.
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
     * Bounded only by LivingEntity, so this layer can be attached to renderers of other living
     * GeckoLib entities as well.
     */
    public static class BuffBannerPulseGeoLayer<E extends LivingEntity & GeoAnimatable> extends GeoRenderLayer<E> {
        public BuffBannerPulseGeoLayer(GeoRenderer<E> entityRenderer) {
            super(entityRenderer);
        }

        @Override
        public void render(PoseStack poseStack, E animatable, BakedGeoModel bakedModel, RenderType renderType,
                           MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
            // Ignores the layer's packed light, render type and buffer, and passes a fixed
            // no-overlay value along with the two constants that BuffBannerPulseRenderer takes.
            BuffBannerPulseRenderer.render(animatable, poseStack, bufferSource, partialTick, OverlayTexture.NO_OVERLAY,
                    0.04F, 1.0F);
        }
    }
}
