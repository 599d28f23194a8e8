/*
 * Draws a team-coloured demoman through GeckoLib. The texture is picked by team, and each bone's
 * colour is adjusted before the call is handed to the base renderer. The adjustments stack in
 * order: fade alpha, then the uber tint, then crit dimming of the active weapon bone. The result
 * is packed back into one ARGB int. The constructor adds four layers: a flash re-render while
 * shot-flash ticks remain, armour mapped from equipment slots onto armour bones, a buff-banner
 * pulse, and held items attached to the hand bones.
 */
package com.pelmerio.tf2_mobs.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelmerio.tf2_mobs.client.BuffBannerPulseRenderer;
import com.pelmerio.tf2_mobs.client.model.DemomanModel;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractDemomanEntity;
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
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.BlockAndItemGeoLayer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.renderer.layer.ItemArmorGeoLayer;

public class DemomanRenderer<T extends AbstractDemomanEntity & GeoAnimatable> extends GeoEntityRenderer<T> {
    private static final ResourceLocation TEXTURE_RED = ResourceLocation.fromNamespaceAndPath(
            "tf2_mobs", "textures/entity/red_demoman.png");
    private static final ResourceLocation TEXTURE_BLU = ResourceLocation.fromNamespaceAndPath(
            "tf2_mobs", "textures/entity/blu_demoman.png");

    private static final ResourceLocation FLASH_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "tf2_mobs", "textures/entity/flash_medium_small.png");

    private static final String BONE_PIPE = "Pipe";
    private static final String BONE_STICKY = "Sticky";

    private static final float UBER_TINT_ALPHA = 0.45f;

    public DemomanRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context, model);

        addRenderLayer(new FlashLayer<>(this));
        addRenderLayer(new DemomanArmorLayer<>(this));
        addRenderLayer(new BuffBannerPulseGeoLayer<>(this));

        addRenderLayer(new BlockAndItemGeoLayer<T>(this) {
            @Override
            protected ItemStack getStackForBone(GeoBone bone, T animatable) {
                // Only the two hand bones carry items; every other bone gets an empty stack.
                return switch (bone.getName()) {
                    case "RightHandItem" -> animatable.getMainHandItem();
                    case "LeftHandItem" -> animatable.getOffhandItem();
                    default -> ItemStack.EMPTY;
                };
            }

            @Override
            protected ItemDisplayContext getTransformTypeForStack(GeoBone bone, ItemStack stack, T animatable) {
                // Every bone except the left-hand one uses the right-hand transform, so the
                // main-hand bone is served by the default branch.
                return "LeftHandItem".equals(bone.getName())
                        ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                        : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
            }
        });

        this.shadowRadius = 0.48f;
    }

    public DemomanRenderer(EntityRendererProvider.Context context) {
        // Convenience form that supplies the mod's own demoman model.
        this(context, new DemomanModel());
    }

    @Override
    public ResourceLocation getTextureLocation(T animatable) {
        // Any result other than BLU, including null, selects the red texture.
        return Tf2Teams.getTeam(animatable) == Tf2Team.BLU ? TEXTURE_BLU : TEXTURE_RED;
    }

    @Override
    public RenderType getRenderType(T animatable, ResourceLocation texture, @Nullable MultiBufferSource bufferSource, float partialTick) {
        // An alpha under 0.999 switches to the translucent type so that the alpha set in
        // renderRecursively actually blends. At or above 0.999 the base type is kept for a fully
        // visible demoman.
        float a = animatable.getRenderAlphaClient(partialTick);
        if (a < 0.999f) {
            return RenderType.entityTranslucent(texture);
        }
        return super.getRenderType(animatable, texture, bufferSource, partialTick);
    }

    @Override
    public void renderRecursively(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType,
                                  MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                                  float partialTick, int packedLight, int packedOverlay, int colour) {

        // Unpacks the ARGB int into floats from 0 to 1; for 0xFFFFFFFF each channel becomes 1.
        float a = ((colour >>> 24) & 0xFF) / 255.0f;
        float r = ((colour >>> 16) & 0xFF) / 255.0f;
        float g = ((colour >>> 8) & 0xFF) / 255.0f;
        float b = (colour & 0xFF) / 255.0f;

        // The entity's fade alpha multiplies the incoming alpha rather than replacing it, so
        // translucency passed in from a re-render is kept. It is applied only at top-level bones,
        // since child bones already receive the adjusted colour from their parent.
        if (bone.getParent() == null) {
            a *= animatable.getRenderAlphaClient(partialTick);
        }
        a = Mth.clamp(a, 0.0f, 1.0f);

        Tf2Team team = Tf2Teams.getTeam(animatable);

        // The uber tint is a linear blend toward the team colour at 45% weight. For example, a
        // white channel of 1 blended toward 0.15 gives 1 × 0.55 + 0.15 × 0.45, about 0.62.
        // Like the fade alpha, it is applied only at top-level bones and inherited by children.
        if (bone.getParent() == null && animatable.isUberActiveClient()) {
            float tr, tg, tb;
            // Tint targets are a light blue for BLU and a strong red for every other team,
            // including null.
            if (team == Tf2Team.BLU) {
                tr = 0.25f;
                tg = 0.45f;
                tb = 1.0f;
            } else {
                tr = 1.0f;
                tg = 0.15f;
                tb = 0.15f;
            }

            final float k = UBER_TINT_ALPHA;
            r = Mth.clamp(r * (1.0f - k) + tr * k, 0.0f, 1.0f);
            g = Mth.clamp(g * (1.0f - k) + tg * k, 0.0f, 1.0f);
            b = Mth.clamp(b * (1.0f - k) + tb * k, 0.0f, 1.0f);
        }

        // While crits are visible, only the bone of the weapon in the active slot is changed. Its
        // two non-team channels are scaled to 40%, which keeps blue for BLU and red otherwise. For
        // a red demoman, a white bone of 1, 1, 1 becomes 1, 0.4, 0.4.
        if (animatable.isCritVisualActiveClient()) {
            boolean hidePrimary = BONE_PIPE.equals(bone.getName()) && animatable.getActiveSlot() == MercEntity.WeaponSlot.PRIMARY;
            boolean hideSecondary = BONE_STICKY.equals(bone.getName()) && animatable.getActiveSlot() == MercEntity.WeaponSlot.SECONDARY;

            if (hidePrimary || hideSecondary) {
                final float dim = 0.4f;
                if (team == Tf2Team.BLU) {
                    r = Mth.clamp(r * dim, 0.0f, 1.0f);
                    g = Mth.clamp(g * dim, 0.0f, 1.0f);
                } else {
                    g = Mth.clamp(g * dim, 0.0f, 1.0f);
                    b = Mth.clamp(b * dim, 0.0f, 1.0f);
                }
            }
        }

        // All three adjustments are folded into this single colour, which is then passed to the
        // base renderer.
        int outColour = packColour(a, r, g, b);
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, outColour);
    }

    /**
     * Each channel is rounded to 0–255 and clamped again, so an out-of-range value cannot spill
     * into the neighbouring byte; for example, 0.62 × 255 rounds to 158.
     */
    private static int packColour(float a, float r, float g, float b) {
        int ai = Mth.clamp(Math.round(a * 255.0f), 0, 255);
        int ri = Mth.clamp(Math.round(r * 255.0f), 0, 255);
        int gi = Mth.clamp(Math.round(g * 255.0f), 0, 255);
        int bi = Mth.clamp(Math.round(b * 255.0f), 0, 255);
        return (ai << 24) | (ri << 16) | (gi << 8) | bi;
    }

    /**
     * Maps named armour bones onto equipment slots and onto parts of the vanilla humanoid armour
     * model. The three switches list the same bone names. A bone that yields a stack but is
     * missing from the other two falls back to CHEST and the body part.
     */
    private static final class DemomanArmorLayer<E extends MercEntity & GeoAnimatable> extends ItemArmorGeoLayer<E> {
        private DemomanArmorLayer(GeoRenderer<E> renderer) {
            super(renderer);
        }

        @Nullable
        @Override
        protected ItemStack getArmorItemForBone(GeoBone bone, E animatable) {
            return switch (bone.getName()) {
                case "ArmorHead" -> {
                    ItemStack stack = animatable.getItemBySlot(EquipmentSlot.HEAD);
                    // An empty slot yields null rather than an empty stack, and the return type is
                    // marked @Nullable for that case.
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
        protected EquipmentSlot getEquipmentSlotForBone(GeoBone bone, ItemStack stack, E animatable) {
            return switch (bone.getName()) {
                case "ArmorHead" -> EquipmentSlot.HEAD;
                case "ArmorUpperTorso", "ArmorRightShoulder", "ArmorLeftShoulder" -> EquipmentSlot.CHEST;
                case "ArmorLowerTorso", "ArmorRightThigh", "ArmorLeftThigh" -> EquipmentSlot.LEGS;
                case "ArmorRightShin", "ArmorLeftShin" -> EquipmentSlot.FEET;
                default -> EquipmentSlot.CHEST;
            };
        }

        @Override
        protected ModelPart getModelPartForBone(GeoBone bone, EquipmentSlot slot, ItemStack stack, E animatable, HumanoidModel<?> baseModel) {
            return switch (bone.getName()) {
                case "ArmorHead" -> baseModel.head;
                // Both torso bones share the body part, and each shoulder bone maps to the arm on
                // its own side.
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
            // Nothing is drawn until the entity reports remaining shot-flash ticks. While it does,
            // the whole baked model is drawn again with the flash texture in the eyes render type,
            // at full brightness, with no overlay and an opaque white colour.
            if (animatable.getShotFlashTicksClient() <= 0) {
                return;
            }

            RenderType eyes = RenderType.eyes(FLASH_TEXTURE);
            this.getRenderer().reRender(
                    bakedModel,
                    poseStack,
                    bufferSource,
                    animatable,
                    eyes,
                    bufferSource.getBuffer(eyes),
                    partialTick,
                    LightTexture.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY,
                    0xFFFFFFFF
            );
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

            // Every entity using this layer passes the same fixed arguments. The pulse renderer,
            // not this layer, decides whether anything is visible.
            BuffBannerPulseRenderer.render(
                    animatable,
                    poseStack,
                    bufferSource,
                    partialTick,
                    OverlayTexture.NO_OVERLAY,
                    0.04f,
                    1.0f
            );
        }
    }
}
