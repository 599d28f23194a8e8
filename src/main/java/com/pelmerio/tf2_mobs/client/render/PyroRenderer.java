/*
 * Draws pyro-type mobs with GeckoLib: it picks a red or blu skin by team, switches to a
 * translucent render type when the entity's client render alpha drops below about 1, and recolours
 * bones in renderRecursively before handing the packed ARGB colour on to GeckoLib. Root bones get
 * the render alpha and an optional Uber team tint. The held weapon bone gets a crit tint. Four
 * layers added in the constructor draw extra passes over the base model: worn armour on named
 * armour bones, a full-bright lighter overlay, a full-bright muzzle flash and a buff banner pulse.
 * Every visual decision is read each frame from the entity's client-side getters, and the renderer
 * keeps no state of its own beyond constants.
 */
package com.pelmerio.tf2_mobs.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelmerio.tf2_mobs.client.BuffBannerPulseRenderer;
import com.pelmerio.tf2_mobs.client.model.PyroModel;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractPyroEntity;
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
 * Pyro visuals.
 */
public class PyroRenderer<T extends AbstractPyroEntity & GeoAnimatable> extends GeoEntityRenderer<T> {
    /**
     * Namespace shared by all four texture locations below.
     */
    private static final String MODID = "tf2_mobs";
    private static final ResourceLocation TEX_RED =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/red_pyro.png");
    private static final ResourceLocation TEX_BLU =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/blu_pyro.png");
    private static final ResourceLocation LIGHTER_TEX =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/lighter.png");
    private static final ResourceLocation FLASH_TEX =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/flash_medium_small.png");
    /**
     * Weapon bones tied to Crit visuals.
     */
    private static final String BONE_FLAMETHROWER = "Flame_Thrower";
    /**
     * The crit tint matches these names exactly against model bone names, so renaming the bone in
     * the model turns the tint off without any error.
     */
    private static final String BONE_SHOTGUN = "Shotgun";

    /**
     * Blend weight of the Uber team tint.
     */
    private static final float UBER_TINT_ALPHA = 0.45f;

    /**
     * Registers the four overlay layers on top of the base model, and sets the shadow radius in
     * blocks.
     */
    public PyroRenderer(EntityRendererProvider.Context context) {
        super(context, new PyroModel<>());
        this.shadowRadius = 0.48f;
        this.addRenderLayer(new PyroArmorLayer<>(this));
        this.addRenderLayer(new LighterLayer<>(this));
        this.addRenderLayer(new FlashLayer<>(this));
        this.addRenderLayer(new BuffBannerPulseGeoLayer<>(this));
    }

    /**
     * Team texture switch for client rendering.
     */
    @Override
    public ResourceLocation getTextureLocation(T animatable) {
        // Any team value other than BLU, including no team, gets the red skin.
        return Tf2Teams.getTeam(animatable) == Tf2Team.BLU ? TEX_BLU : TEX_RED;
    }

    /**
     * Use the translucent path whenever the render alpha is below 1.
     */
    @Override
    public RenderType getRenderType(T animatable, ResourceLocation texture,
                                    @Nullable MultiBufferSource bufferSource, float partialTick) {
        // The vertex alpha that renderRecursively writes only blends on a translucent render type.
        // The 0.999 threshold keeps alphas that are a hair under 1 from float maths on the default
        // type.
        if (animatable.getRenderAlphaClient(partialTick) < 0.999f) {
            return RenderType.entityTranslucent(texture);
        }
        return super.getRenderType(animatable, texture, bufferSource, partialTick);
    }

    /**
     * Per-bone client visual layer:
     * 1) render alpha from animatable state
     * 2) optional Uber team tint
     * 3) team tint on the held weapon when CRIT visual is active
     */
    @Override
    public void renderRecursively(PoseStack poseStack, T animatable, GeoBone bone,
                                  @Nullable RenderType renderType, MultiBufferSource bufferSource,
                                  VertexConsumer buffer, boolean isReRender, float partialTick,
                                  int packedLight, int packedOverlay, int colour) {
        // Unpacks the ARGB int into 0..1 floats, so 0xFFFFFFFF gives a = r = g = b = 1.
        float a = ((colour >>> 24) & 0xFF) / 255f;
        float r = ((colour >>> 16) & 0xFF) / 255f;
        float g = ((colour >>> 8) & 0xFF) / 255f;
        float b = (colour & 0xFF) / 255f;
        // The incoming colour alpha is scaled rather than replaced, so a caller that already dims
        // the model stays dimmed; the clamp keeps a render alpha above 1 from pushing past opaque.
        // Alpha and Uber tint are applied at top-level bones only; child bones inherit them.
        boolean topLevel = bone.getParent() == null;
        // Example: an incoming alpha of 1.0 with a render alpha of 0.5 gives a = 0.5, which
        // repacks to 128 in the top byte.
        if (topLevel) {
            a = Mth.clamp(a * animatable.getRenderAlphaClient(partialTick), 0.0f, 1.0f);
        }
        // The team is read once per bone and used by both the Uber tint and the crit tint.
        Tf2Team team = Tf2Teams.getTeam(animatable);
        // Base Uber treatment: gentle team tint, retaining readable weapon/clothes details.
        if (topLevel && animatable.isUberActiveClient()) {
            // Target colours for the Uber blend: bluish for BLU and red for everything else.
            float targetR = team == Tf2Team.BLU ? 0.25f : 1.0f;
            float targetG = team == Tf2Team.BLU ? 0.45f : 0.15f;
            float targetB = team == Tf2Team.BLU ? 1.0f : 0.15f;
            // k is the weight of the target: 0 keeps the base colour and 1 replaces it. For BLU on
            // a white base this gives r = 1·0.55 + 0.25·0.45 = 0.6625, g = 0.55 + 0.2025 = 0.7525
            // and b = 1.0.
            float k = 0.45f;
            r = Mth.clamp(r * (1.0f - k) + targetR * k, 0.0f, 1.0f);
            g = Mth.clamp(g * (1.0f - k) + targetG * k, 0.0f, 1.0f);
            b = Mth.clamp(b * (1.0f - k) + targetB * k, 0.0f, 1.0f);
        }
        // Tint the held weapon toward the team colour in CRIT mode.
        if (animatable.isCritVisualActiveClient()) {
            String boneName = bone.getName();
            // A weapon bone counts only when its slot is the active one, so the holstered weapon
            // keeps its normal colour.
            boolean flamethrowerHeld = BONE_FLAMETHROWER.equals(boneName)
                    && animatable.getActiveSlot() == MercEntity.WeaponSlot.PRIMARY;
            boolean shotgunHeld = BONE_SHOTGUN.equals(boneName)
                    && animatable.getActiveSlot() == MercEntity.WeaponSlot.SECONDARY;
            if (flamethrowerHeld || shotgunHeld) {
                // Dim the channels other than the team colour.
                float mul = 0.40f;
                // BLU keeps blue and scales red and green to 40%, so white becomes (0.4, 0.4,
                // 1.0), which is 0xFF6666FF. Every other team keeps red and dims green and blue.
                if (team == Tf2Team.BLU) {
                    r = Mth.clamp(r * mul, 0.0f, 1.0f);
                    g = Mth.clamp(g * mul, 0.0f, 1.0f);
                } else {
                    g = Mth.clamp(g * mul, 0.0f, 1.0f);
                    b = Mth.clamp(b * mul, 0.0f, 1.0f);
                }
            }
        }

        // Repacks the floats by rounding each one to 0..255 and shifting it back into ARGB byte
        // order. The clamp guards the int range after rounding.
        int finalColour = (Mth.clamp(Math.round(a * 255f), 0, 255) << 24) |
                (Mth.clamp(Math.round(r * 255f), 0, 255) << 16) |
                (Mth.clamp(Math.round(g * 255f), 0, 255) << 8) |
                Mth.clamp(Math.round(b * 255f), 0, 255);
        // This super call passes the new colour on to the bone's children, which inherit the
        // alpha and Uber tint set at the top-level bone.
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, finalColour);
    }

    /**
     * Draws the entity's worn armour items on the model's named armour bones, using vanilla
     * humanoid armour geometry.
     */
    private static final class PyroArmorLayer<E extends MercEntity & GeoAnimatable> extends ItemArmorGeoLayer<E> {
        private PyroArmorLayer(GeoRenderer<E> renderer) {
            super(renderer);
        }

        // Map GeckoLib armor bones to vanilla equipment slots.
        @Override
        protected ItemStack getArmorItemForBone(GeoBone bone, E animatable) {
            // Returning null for an empty slot or an unknown bone tells the layer there is nothing
            // to draw on that bone.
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
                default -> null;
            };
        }

        @Override
        protected net.minecraft.world.entity.EquipmentSlot getEquipmentSlotForBone(GeoBone bone, ItemStack stack, E animatable) {
            // Must agree with the bone-to-slot mapping in getArmorItemForBone. The CHEST default
            // is only reached for names that method already maps to null.
            return switch (bone.getName()) {
                case "ArmorHead" -> net.minecraft.world.entity.EquipmentSlot.HEAD;
                case "ArmorUpperTorso", "ArmorRightShoulder", "ArmorLeftShoulder" -> net.minecraft.world.entity.EquipmentSlot.CHEST;
                case "ArmorLowerTorso", "ArmorRightThigh", "ArmorLeftThigh" -> net.minecraft.world.entity.EquipmentSlot.LEGS;
                case "ArmorRightShin", "ArmorLeftShin" -> net.minecraft.world.entity.EquipmentSlot.FEET;
                default -> net.minecraft.world.entity.EquipmentSlot.CHEST;
            };
        }

        @Override
        protected ModelPart getModelPartForBone(
                GeoBone bone,
                net.minecraft.world.entity.EquipmentSlot slot,
                ItemStack stack,
                E animatable,
                HumanoidModel<?> baseModel
        ) {
            // Chooses which vanilla humanoid part's armour geometry is drawn at the bone. Upper
            // and lower torso both use the body part, and each limb uses the part on its own side.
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
     * Overlays the flash texture on the whole model while a shot flash is in progress.
     */
    private static final class FlashLayer<E extends MercEntity & GeoAnimatable> extends GeoRenderLayer<E> {
        private FlashLayer(GeoRenderer<E> renderer) {
            super(renderer);
        }

        @Override
        public void render(PoseStack poseStack, E animatable, BakedGeoModel bakedModel, @Nullable RenderType baseRenderType, MultiBufferSource bufferSource, VertexConsumer originalBuffer, float partialTick, int packedLight, int packedOverlay) {
            // Draws only while the client flash counter is positive, so zero or negative counts
            // draw nothing.
            if (animatable.getShotFlashTicksClient() <= 0) {
                return;
            }
            // Full-bright flash overlay while the shot flash lasts.
            RenderType glow = RenderType.eyes(FLASH_TEX);
            // Re-renders the full baked model with the eyes render type at full brightness. The
            // opaque white colour leaves the texture's own colours unchanged.
            getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glow, bufferSource.getBuffer(glow),
                    partialTick, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        }
    }

    /**
     * Draws the lighter texture over the model while the pyro holds its primary weapon and is
     * neither firing nor warming up.
     */
    private static final class LighterLayer<E extends MercEntity & GeoAnimatable> extends GeoRenderLayer<E> {
        private LighterLayer(GeoRenderer<E> renderer) {
            super(renderer);
        }

        @Override
        public void render(PoseStack poseStack, E animatable, BakedGeoModel bakedModel, @Nullable RenderType baseRenderType, MultiBufferSource bufferSource, VertexConsumer originalBuffer, float partialTick, int packedLight, int packedOverlay) {
            // With any other slot active, no lighter is drawn.
            if (animatable.getActiveSlot() != MercEntity.WeaponSlot.PRIMARY) {
                return;
            }
            // Lighter shows only while idle: hidden during warmup and firing.
            if (animatable.isFiringActiveClient() || animatable.isWarmingUpClient()) {
                return;
            }
            RenderType eyes = RenderType.eyes(LIGHTER_TEX);
            // Same full-bright, untinted re-render as the flash layer, but with the lighter
            // texture.
            getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, eyes, bufferSource.getBuffer(eyes),
                    partialTick, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        }
    }

    /**
     * Buff banner pulse overlay.
     */
    public static class BuffBannerPulseGeoLayer<E extends LivingEntity & GeoAnimatable> extends GeoRenderLayer<E> {
        /**
         * Unlike the other layers, this one accepts any GeckoLib living entity, not only mercs.
         */
        public BuffBannerPulseGeoLayer(GeoRenderer<E> renderer) {
            super(renderer);
        }

        @Override
        public void render(PoseStack poseStack, E animatable, BakedGeoModel bakedModel, @Nullable RenderType baseRenderType,
                           MultiBufferSource bufferSource, VertexConsumer originalBuffer, float partialTick, int packedLight, int packedOverlay) {
            // This layer adds no condition of its own and calls the shared pulse renderer on every
            // frame with its fixed arguments.
            BuffBannerPulseRenderer.render(animatable, poseStack, bufferSource, partialTick, OverlayTexture.NO_OVERLAY, 0.04f, 1.0f);
        }
    }
}
