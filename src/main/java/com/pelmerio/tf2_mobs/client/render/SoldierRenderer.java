/*
 * Draws the Soldier mob with GeckoLib, picking a BLU or RED skin by team and a translucent render
 * type while the client render alpha is below full. renderRecursively recolours each bone:
 * top-level bones are faded and, during Uber, blended toward the team tint. During crits, the bone
 * of the weapon currently held is darkened in two channels, and isCritWeaponBone picks that bone
 * from the active slot and chosen weapon. The constructor registers three layers: a muzzle-flash
 * glow, worn armor on named armor bones, and a Buff Banner pulse handed to
 * BuffBannerPulseRenderer.
 */
package com.pelmerio.tf2_mobs.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelmerio.tf2_mobs.client.BuffBannerPulseRenderer;
import com.pelmerio.tf2_mobs.client.model.SoldierModel;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSoldierEntity;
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
 * The type bound lets the render code call the soldier's client state getters (render alpha, Uber,
 * crit, flash ticks, slot and weapons) directly on the animatable.
 */
public class SoldierRenderer<T extends AbstractSoldierEntity & GeoAnimatable> extends GeoEntityRenderer<T> {

  /**
   * Namespace under which all texture paths in this renderer resolve.
   */
  private static final String MODID = "tf2_mobs";

  /**
   * Also used for every team other than BLU, since getTextureLocation tests only for BLU.
   */
  private static final ResourceLocation TEX_RED =
      ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/red_soldier.png");
  private static final ResourceLocation TEX_BLU =
      ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/blu_soldier.png");

  /**
   * Drawn by FlashLayer over the whole model in the eyes render type at full-bright light.
   */
  private static final ResourceLocation FLASH_TEX =
      ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/flash_medium_small.png");

  /**
   * These bone names are compared with equals in isCritWeaponBone. Each must match the model's
   * bone name exactly, including case, or that weapon never receives the crit tint.
   */
  private static final String BONE_DEFAULT_LAUNCHER = "Default_launcher";
  private static final String BONE_BLACK_BOX = "Black_box";
  private static final String BONE_DIRECT_HIT = "Direct_hit";
  private static final String BONE_SHOTGUN = "Default_shotgun";
  private static final String BONE_PANIC_ATTACK = "Panic_attack";

  /**
   * Blend weight for the Uber tint: 45% team colour and 55% original bone colour.
   */
  private static final float UBER_TINT_ALPHA = 0.45F;

  public SoldierRenderer(EntityRendererProvider.Context ctx) {
    super(ctx, new SoldierModel<>());
    this.addRenderLayer(new FlashLayer<>(this));
    this.addRenderLayer(new SoldierArmorLayer<>(this));
    this.addRenderLayer(new BuffBannerPulseGeoLayer<>(this));
    this.shadowRadius = 0.48f;
  }

  @Override
  public ResourceLocation getTextureLocation(T animatable) {
    // Every team but BLU, including teams outside RED and BLU, gets the RED texture.
    return Tf2Teams.getTeam(animatable) == Tf2Team.BLU ? TEX_BLU : TEX_RED;
  }

  @Override
  public RenderType getRenderType(
      T animatable, ResourceLocation texture, @Nullable MultiBufferSource bufferSource, float partialTick) {
    // Below 0.999, the translucent type lets the reduced alpha from renderRecursively blend. At or
    // above it, the default type from super is used.
    if (animatable.getRenderAlphaClient(partialTick) < 0.999F) {
      return RenderType.entityTranslucent(texture);
    }
    return super.getRenderType(animatable, texture, bufferSource, partialTick);
  }

  @Override
  public void renderRecursively(
      PoseStack poseStack,
      T soldier,
      GeoBone bone,
      RenderType renderType,
      MultiBufferSource bufferSource,
      VertexConsumer buffer,
      boolean isReRender,
      float partialTick,
      int packedLight,
      int packedOverlay,
      int colour) {

    // Unpacks ARGB into floats from 0 to 1; a colour of -1 yields 1.0 in every channel.
    float a = ((colour >>> 24) & 0xFF) / 255f;
    float r = ((colour >>> 16) & 0xFF) / 255f;
    float g = ((colour >>> 8) & 0xFF) / 255f;
    float b = (colour & 0xFF) / 255f;

    // For top-level bones only, scales alpha by the entity's client render alpha, then clamps it to
    // 0..1. Child bones inherit the adjusted colour from their parent.
    boolean topLevel = bone.getParent() == null;
    if (topLevel) {
      a *= soldier.getRenderAlphaClient(partialTick);
      a = Mth.clamp(a, 0f, 1f);
    }

    Tf2Team team = Tf2Teams.getTeam(soldier);
    // On a white top-level bone, RED gives (1.0, 0.6175, 0.6175) and BLU gives (0.6625, 0.7525,
    // 1.0); other teams skip the blend.
    if (topLevel && soldier.isUberActiveClient() && team.isRedOrBlu()) {
      float tr = team == Tf2Team.BLU ? 0.25F : 1.0F;
      float tg = team == Tf2Team.BLU ? 0.45F : 0.15F;
      float tb = team == Tf2Team.BLU ? 1.0F : 0.15F;
      r = Mth.clamp(r * (1f - UBER_TINT_ALPHA) + tr * UBER_TINT_ALPHA, 0f, 1f);
      g = Mth.clamp(g * (1f - UBER_TINT_ALPHA) + tg * UBER_TINT_ALPHA, 0f, 1f);
      b = Mth.clamp(b * (1f - UBER_TINT_ALPHA) + tb * UBER_TINT_ALPHA, 0f, 1f);
    }

    // Unlike the fade and Uber tint, this test runs on bones at any depth, so a nested weapon bone
    // is still tinted and its children take on the tinted colour.
    if (soldier.isCritVisualActiveClient() && isCritWeaponBone(soldier, bone)) {
      // The 0.4 factor darkens the two channels away from the team colour: white becomes (1.0,
      // 0.4, 0.4) on RED and (0.4, 0.4, 1.0) on BLU.
      float boost = 0.4F;
      if (team == Tf2Team.RED) {
        g = Mth.clamp(g * boost, 0f, 1f);
        b = Mth.clamp(b * boost, 0f, 1f);
      } else if (team == Tf2Team.BLU) {
        r = Mth.clamp(r * boost, 0f, 1f);
        g = Mth.clamp(g * boost, 0f, 1f);
      }
    }

    // Rounds back to bytes and packs as ARGB; for example, 0.6175 * 255 = 157.46 rounds to 157.
    int outA = Mth.clamp(Math.round(a * 255f), 0, 255);
    int outR = Mth.clamp(Math.round(r * 255f), 0, 255);
    int outG = Mth.clamp(Math.round(g * 255f), 0, 255);
    int outB = Mth.clamp(Math.round(b * 255f), 0, 255);
    int finalColour = (outA << 24) | (outR << 16) | (outG << 8) | outB;

    super.renderRecursively(
        poseStack, soldier, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, finalColour);
  }

  /** True if the bone is the model of the weapon currently held in the active slot. */
  private static boolean isCritWeaponBone(AbstractSoldierEntity soldier, GeoBone bone) {
    String name = bone.getName();
    // Only the bone of the weapon in the active slot can match, so other weapon bones stay
    // untinted. Melee and the Buff Banner never match. The slot and weapon switches have no
    // default, so a new enum constant stops compilation until a case is added here.
    return switch (soldier.getActiveSlot()) {
      case PRIMARY -> switch (soldier.getPrimaryWeaponClient()) {
        case ROCKET_LAUNCHER -> BONE_DEFAULT_LAUNCHER.equals(name);
        case BLACK_BOX -> BONE_BLACK_BOX.equals(name);
        case DIRECT_HIT -> BONE_DIRECT_HIT.equals(name);
      };
      case SECONDARY -> switch (soldier.getSecondaryWeaponClient()) {
        case SHOTGUN -> BONE_SHOTGUN.equals(name);
        case PANIC_ATTACK -> BONE_PANIC_ATTACK.equals(name);
        case BUFF_BANNER -> false;
      };
      case MELEE -> false;
    };
  }

  /**
   * Maps named armor bones to equipment slots: head to HEAD, upper torso and shoulders to CHEST,
   * lower torso and thighs to LEGS, and shins to FEET. The three overrides must list the same
   * names to stay consistent.
   */
  private static final class SoldierArmorLayer<E extends MercEntity & GeoAnimatable>
      extends ItemArmorGeoLayer<E> {

    private SoldierArmorLayer(GeoRenderer<E> renderer) {
      super(renderer);
    }

    @Override
    protected ItemStack getArmorItemForBone(GeoBone bone, E animatable) {
      // A null result, for an empty slot or an unlisted bone name, makes the armor layer skip the
      // bone.
      String name = bone.getName();
      if ("ArmorHead".equals(name)) {
        ItemStack stack = animatable.getItemBySlot(EquipmentSlot.HEAD);
        return stack.isEmpty() ? null : stack;
      }
      if ("ArmorUpperTorso".equals(name) || "ArmorRightShoulder".equals(name) || "ArmorLeftShoulder".equals(name)) {
        ItemStack stack = animatable.getItemBySlot(EquipmentSlot.CHEST);
        return stack.isEmpty() ? null : stack;
      }
      if ("ArmorLowerTorso".equals(name) || "ArmorRightThigh".equals(name) || "ArmorLeftThigh".equals(name)) {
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
      if ("ArmorLowerTorso".equals(name) || "ArmorRightThigh".equals(name) || "ArmorLeftThigh".equals(name)) {
        return EquipmentSlot.LEGS;
      }
      if ("ArmorRightShin".equals(name) || "ArmorLeftShin".equals(name)) {
        return EquipmentSlot.FEET;
      }
      // Fallback for names outside the list above, which getArmorItemForBone already turns into
      // null.
      return EquipmentSlot.CHEST;
    }

    @Override
    protected ModelPart getModelPartForBone(
        GeoBone bone, EquipmentSlot slot, ItemStack stack, E animatable, HumanoidModel<?> baseModel) {
      // Selects the part of the humanoid armor model drawn at this bone. Both torso bones share
      // body, and each thigh and shin share their side's leg.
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
   * While shot flash ticks are positive, this layer re-renders the whole model with the flash
   * texture at full-bright light, no overlay and opaque white (-1). Otherwise it returns before
   * requesting any buffer.
   */
  private static final class FlashLayer<E extends AbstractSoldierEntity & GeoAnimatable> extends GeoRenderLayer<E> {

    private FlashLayer(GeoRenderer<E> renderer) {
      super(renderer);
    }

    @Override
    public void render(
        PoseStack poseStack,
        E soldier,
        BakedGeoModel bakedModel,
        RenderType baseRenderType,
        MultiBufferSource bufferSource,
        VertexConsumer originalBuffer,
        float partialTick,
        int packedLight,
        int packedOverlay) {
      if (soldier.getShotFlashTicksClient() <= 0) {
        return;
      }
      RenderType glow = RenderType.eyes(FLASH_TEX);
      this.getRenderer().reRender(
          bakedModel,
          poseStack,
          bufferSource,
          soldier,
          glow,
          bufferSource.getBuffer(glow),
          partialTick,
          LightTexture.FULL_BRIGHT,
          OverlayTexture.NO_OVERLAY,
          -1);
    }
  }

  /**
   * Public layer with no condition of its own. On each render it passes the entity to
   * BuffBannerPulseRenderer.render with no overlay and the fixed arguments 0.04F and 1.0F.
   */
  public static class BuffBannerPulseGeoLayer<E extends LivingEntity & GeoAnimatable> extends GeoRenderLayer<E> {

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
