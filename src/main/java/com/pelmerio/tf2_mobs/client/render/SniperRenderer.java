/*
 * Draws the Sniper mob with GeckoLib, choosing a BLU or RED skin by team and switching to a
 * translucent render type while the entity's client render alpha is below full. Every bone passes
 * through renderRecursively, which does four things in turn: it unpacks the packed ARGB colour,
 * fades and Uber-tints top-level bones, darkens two channels of the SMG and Huntsman bones during
 * crits, and repacks the result for the base renderer. The constructor registers four render
 * layers: a muzzle-flash glow, a Huntsman flame glow, worn armor mapped onto named armor bones,
 * and a Buff Banner pulse handed to BuffBannerPulseRenderer.
 */
package com.pelmerio.tf2_mobs.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelmerio.tf2_mobs.client.BuffBannerPulseRenderer;
import com.pelmerio.tf2_mobs.client.model.SniperModel;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSniperEntity;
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
 * GeckoLib renderer for Sniper.
 *
 * <h3>RED / BLU textures</h3>
 * One texture per team:
 * – {@code textures/entity/red_sniper.png} (RED)<br>
 * – {@code textures/entity/blu_sniper.png} (BLU)
 */
public class SniperRenderer<T extends AbstractSniperEntity & GeoAnimatable> extends GeoEntityRenderer<T> {

  /**
   * Namespace for every resource location in this renderer; the texture paths below resolve under
   * it.
   */
  private static final String MODID = "tf2_mobs";

  /**
   * Used for RED and also for any team other than BLU, since getTextureLocation only tests for
   * BLU.
   */
  private static final ResourceLocation TEX_RED =
      ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/red_sniper.png");
  private static final ResourceLocation TEX_BLU =
      ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/blu_sniper.png");

  /**
   * Shared by the flash and Huntsman flame layers, both of which redraw the whole model with it in
   * the eyes render type at full-bright light.
   */
  private static final ResourceLocation FLASH_TEX =
      ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/flash_medium_small.png");

  /**
   * Weight of the team tint in the Uber blend: the result is 55% of the bone colour plus 45% of
   * the tint.
   */
  private static final float UBER_TINT_ALPHA = 0.45F;

  public SniperRenderer(EntityRendererProvider.Context ctx) {
    // SniperModel supplies the geometry, texture and animation resources that GeckoLib bakes for
    // this renderer.
    super(ctx, new SniperModel<>());
    this.addRenderLayer(new FlashLayer<>(this));
    this.addRenderLayer(new HuntsmanFlameLayer<>(this));
    this.addRenderLayer(new SniperArmorLayer<>(this));
    this.addRenderLayer(new BuffBannerPulseGeoLayer<>(this));
    // Radius of the ground shadow drawn under the entity.
    this.shadowRadius = 0.45f;
  }

  @Override
  public ResourceLocation getTextureLocation(T animatable) {
    // Any non-BLU team falls back to the RED texture, including teams for which isRedOrBlu is
    // false.
    return Tf2Teams.getTeam(animatable) == Tf2Team.BLU ? TEX_BLU : TEX_RED;
  }

  @Override
  public RenderType getRenderType(
      T animatable, ResourceLocation texture, @Nullable MultiBufferSource bufferSource, float partialTick) {
    // The 0.999 threshold treats an alpha that is opaque up to float rounding as fully opaque, so
    // the default render type from super is kept. Below it, the translucent type is needed for the
    // lowered vertex alpha set in renderRecursively to blend with what lies behind.
    if (animatable.getRenderAlphaClient(partialTick) < 0.999F) {
      return RenderType.entityTranslucent(texture);
    }
    return super.getRenderType(animatable, texture, bufferSource, partialTick);
  }

  /**
   * Uber: blend the bone colour toward the team tint. Alpha is scaled by getRenderAlphaClient.
   * Crit: the SMG / Huntsman bones are tinted toward the team colour.
   */
  @Override
  public void renderRecursively(
      PoseStack poseStack,
      T animatable,
      GeoBone bone,
      RenderType renderType,
      MultiBufferSource bufferSource,
      VertexConsumer buffer,
      boolean isReRender,
      float partialTick,
      int packedLight,
      int packedOverlay,
      int colour) {

    // Unpacks the ARGB int into floats from 0 to 1; the unsigned shift and mask keep the alpha
    // byte positive. With a colour of -1 (0xFFFFFFFF), all four channels start at 1.0.
    float a = ((colour >>> 24) & 0xFF) / 255f;
    float r = ((colour >>> 16) & 0xFF) / 255f;
    float g = ((colour >>> 8) & 0xFF) / 255f;
    float b = (colour & 0xFF) / 255f;

    // Fades the whole model by the entity's client render alpha. The clamp keeps a multiplier
    // above 1 from pushing alpha out of range.
    // Fade and Uber tint apply at top-level bones only; child bones inherit the colour.
    boolean topLevel = bone.getParent() == null;
    if (topLevel) {
      a *= animatable.getRenderAlphaClient(partialTick);
      a = Mth.clamp(a, 0f, 1f);
    }

    Tf2Team team = Tf2Teams.getTeam(animatable);
    // Teams outside RED and BLU skip the Uber blend. For a white bone on RED: r = 1*0.55 +
    // 1.0*0.45 = 1.0 and g = b = 0.55 + 0.15*0.45 = 0.6175. On BLU the result is (0.6625, 0.7525,
    // 1.0).
    if (topLevel && animatable.isUberActiveClient() && team.isRedOrBlu()) {
      float tr = team == Tf2Team.BLU ? 0.25F : 1.0F;
      float tg = team == Tf2Team.BLU ? 0.45F : 0.15F;
      float tb = team == Tf2Team.BLU ? 1.0F : 0.15F;
      r = Mth.clamp(r * (1f - UBER_TINT_ALPHA) + tr * UBER_TINT_ALPHA, 0f, 1f);
      g = Mth.clamp(g * (1f - UBER_TINT_ALPHA) + tg * UBER_TINT_ALPHA, 0f, 1f);
      b = Mth.clamp(b * (1f - UBER_TINT_ALPHA) + tb * UBER_TINT_ALPHA, 0f, 1f);
    }

    // Unlike the fade and Uber tint, this test matches weapon bones by exact name at any depth of
    // the hierarchy, and it does not check which weapon is held. Bones beneath a matched bone take
    // on its tinted colour through inheritance.
    if (animatable.isCritVisualActiveClient()
        && ("SMG".equals(bone.getName()) || "Huntsman".equals(bone.getName()))) {
      // The 0.4 factor darkens the two channels away from the team colour. A white bone becomes
      // (1.0, 0.4, 0.4) on RED and (0.4, 0.4, 1.0) on BLU; other teams are left unchanged.
      float boost = 0.4F;
      if (team == Tf2Team.RED) {
        g = Mth.clamp(g * boost, 0f, 1f);
        b = Mth.clamp(b * boost, 0f, 1f);
      } else if (team == Tf2Team.BLU) {
        r = Mth.clamp(r * boost, 0f, 1f);
        g = Mth.clamp(g * boost, 0f, 1f);
      }
    }

    // Repacks into ARGB with rounding; for example, a = 0.5 gives round(127.5) = 128. The clamp
    // keeps each channel within one byte before shifting.
    int outA = Mth.clamp(Math.round(a * 255f), 0, 255);
    int outR = Mth.clamp(Math.round(r * 255f), 0, 255);
    int outG = Mth.clamp(Math.round(g * 255f), 0, 255);
    int outB = Mth.clamp(Math.round(b * 255f), 0, 255);
    int finalColour = (outA << 24) | (outR << 16) | (outG << 8) | outB;

    // Only the colour argument differs from what this method received; pose, buffers, light and
    // overlay pass through unchanged.
    super.renderRecursively(
        poseStack,
        animatable,
        bone,
        renderType,
        bufferSource,
        buffer,
        isReRender,
        partialTick,
        packedLight,
        packedOverlay,
        finalColour);
  }

  /**
   * Renders worn armor on the model's armor bones. Head bone uses {@link EquipmentSlot#HEAD},
   * upper torso and shoulders {@link EquipmentSlot#CHEST}, lower torso and thighs
   * {@link EquipmentSlot#LEGS}, shins {@link EquipmentSlot#FEET}.
   */
  private static final class SniperArmorLayer<E extends MercEntity & GeoAnimatable>
      extends ItemArmorGeoLayer<E> {

    private SniperArmorLayer(GeoRenderer<E> renderer) {
      super(renderer);
    }

    @Override
    protected ItemStack getArmorItemForBone(GeoBone bone, E animatable) {
      // Returning null rather than the empty stack tells the GeckoLib armor layer to draw nothing
      // for the bone. Unlisted names also yield null, so a new armor bone must be added here, in
      // getEquipmentSlotForBone and in getModelPartForBone together.
      String name = bone.getName();
      if ("ArmorHead".equals(name)) {
        ItemStack stack = animatable.getItemBySlot(EquipmentSlot.HEAD);
        return stack.isEmpty() ? null : stack;
      }
      if ("ArmorUpperTorso".equals(name) || "ArmorRightShoulder".equals(name) || "ArmorLeftShoulder".equals(name)) {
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
      if ("ArmorHead".equals(name)) {
        return EquipmentSlot.HEAD;
      }
      if ("ArmorUpperTorso".equals(name) || "ArmorRightShoulder".equals(name) || "ArmorLeftShoulder".equals(name)) {
        return EquipmentSlot.CHEST;
      }
      if ("ArmorLowerTorso".equals(name)
          || "ArmorRightThigh".equals(name)
          || "ArmorLeftThigh".equals(name)) {
        return EquipmentSlot.LEGS;
      }
      if ("ArmorRightShin".equals(name) || "ArmorLeftShin".equals(name)) {
        return EquipmentSlot.FEET;
      }
      // This fallback applies only to names outside the list above, which getArmorItemForBone
      // already maps to null.
      return EquipmentSlot.CHEST;
    }

    @Override
    protected ModelPart getModelPartForBone(
        GeoBone bone, EquipmentSlot slot, ItemStack stack, E animatable, HumanoidModel<?> baseModel) {
      // Selects the part of the humanoid armor model drawn at this bone. Both torso bones share
      // the body part, and each thigh and shin share their side's leg.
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
   * While the entity reports shot flash ticks, this layer re-renders the whole baked model with
   * the flash texture in the eyes render type. It uses full-bright light, no overlay and opaque
   * white colour (-1).
   */
  private static final class FlashLayer<E extends AbstractSniperEntity & GeoAnimatable>
      extends GeoRenderLayer<E> {

    private FlashLayer(GeoRenderer<E> renderer) {
      super(renderer);
    }

    @Override
    public void render(
        PoseStack poseStack,
        E animatable,
        BakedGeoModel bakedModel,
        RenderType baseRenderType,
        MultiBufferSource bufferSource,
        VertexConsumer originalBuffer,
        float partialTick,
        int packedLight,
        int packedOverlay) {
      // Zero or negative ticks mean no flash, and the layer returns before requesting any buffer.
      if (animatable.getShotFlashTicksClient() <= 0) {
        return;
      }
      RenderType glow = RenderType.eyes(FLASH_TEX);
      this.getRenderer().reRender(
          bakedModel,
          poseStack,
          bufferSource,
          animatable,
          glow,
          bufferSource.getBuffer(glow),
          partialTick,
          LightTexture.FULL_BRIGHT,
          OverlayTexture.NO_OVERLAY,
          -1);
    }
  }

  /**
   * Full-bright glow using the flash texture while the Huntsman is held with a flaming arrow
   * and no shoot animation is playing.
   */
  private static final class HuntsmanFlameLayer<E extends AbstractSniperEntity & GeoAnimatable>
      extends GeoRenderLayer<E> {

    private HuntsmanFlameLayer(GeoRenderer<E> renderer) {
      super(renderer);
    }

    @Override
    public void render(
        PoseStack poseStack,
        E sniper,
        BakedGeoModel bakedModel,
        RenderType baseRenderType,
        MultiBufferSource bufferSource,
        VertexConsumer originalBuffer,
        float partialTick,
        int packedLight,
        int packedOverlay) {
      // The four guards are independent; the glow is drawn only when all of them pass, and failing
      // any one ends the call before a buffer is requested.
      if (!sniper.isHuntsmanArrowFlamingClient()) {
        return;
      }

      if (sniper.getActiveSlot() != MercEntity.WeaponSlot.PRIMARY) {
        return;
      }
      if (sniper.getPrimaryWeaponClient() != AbstractSniperEntity.SniperPrimaryWeapon.HUNTSMAN) {
        return;
      }

      if (sniper.getShootAnimTicksClient() > 0) {
        return;
      }

      // Drawn with the same render type, texture, full-bright light, overlay and colour as
      // FlashLayer.
      RenderType glow = RenderType.eyes(FLASH_TEX);
      this.getRenderer().reRender(
          bakedModel,
          poseStack,
          bufferSource,
          sniper,
          glow,
          bufferSource.getBuffer(glow),
          partialTick,
          LightTexture.FULL_BRIGHT,
          OverlayTexture.NO_OVERLAY,
          -1);
    }
  }

  /**
   * Public, unlike the other layers. It applies no condition of its own and on each render hands
   * the entity to BuffBannerPulseRenderer.render with no overlay and the fixed arguments 0.04F and
   * 1.0F.
   */
  public static class BuffBannerPulseGeoLayer<E extends LivingEntity & GeoAnimatable>
      extends GeoRenderLayer<E> {

    public BuffBannerPulseGeoLayer(GeoRenderer<E> renderer) {
      super(renderer);
    }

    @Override
    public void render(
        PoseStack poseStack,
        E animatable,
        BakedGeoModel bakedModel,
        RenderType baseRenderType,
        MultiBufferSource bufferSource,
        VertexConsumer originalBuffer,
        float partialTick,
        int packedLight,
        int packedOverlay) {
      BuffBannerPulseRenderer.render(
          animatable, poseStack, bufferSource, partialTick, OverlayTexture.NO_OVERLAY, 0.04F, 1.0F);
    }
  }
}
