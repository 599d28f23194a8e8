/*
 * Draws spy entities with a GeckoLib model and decides what the local player sees. Enemies of a
 * disguised spy see either a mercenary dummy or a vanilla mob, drawn by that entity's own
 * renderer, while allies and undisguised spies see the spy model. render picks the path each frame
 * after pruning the caches once per game tick. renderRecursively recolours bones for cloak fade,
 * Uber tint and crit highlight. Two maps keyed by spy entity id keep each fake entity alive across
 * frames, together with its walk-animation tick and smoothed yaw.
 */
package com.pelmerio.tf2_mobs.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelmerio.tf2_mobs.client.BuffBannerPulseRenderer;
import com.pelmerio.tf2_mobs.client.DisguiseRenderInvisibility;
import com.pelmerio.tf2_mobs.client.model.SpyModel;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSpyEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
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

public class SpyRenderer extends GeoEntityRenderer<AbstractSpyEntity> {

    private static final String MODID = "tf2_mobs";

    /**
     * getTextureLocation picks the BLU skin only for the BLU team, so RED, NONE and any other team
     * all use the red texture.
     */
    private static final ResourceLocation TEX_RED =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/red_spy.png");
    private static final ResourceLocation TEX_BLU =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/blu_spy.png");

    /**
     * Sheet re-rendered over the whole model by FlashLayer while the entity's shot-flash counter
     * is above zero.
     */
    private static final ResourceLocation FLASH_TEX =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/flash_medium_small.png");

    /**
     * Weight of the team colour in the Uber blend. For example, a white red channel of 1.0 tinted
     * toward BLU's 0.25 gives 1.0*0.55 + 0.25*0.45 = 0.6625.
     */
    private static final float UBER_TINT_ALPHA = 0.45f;

    /** Cached fake LivingEntity for mob disguises. One per spy id. */
    private static final class CachedDisguise {
        final LivingEntity fake;
        /**
         * Kept so getOrCreateFakeMob can tell that the spy switched to a different mob type and
         * must build a new fake.
         */
        final ResourceLocation mobId;
        int lastWalkTick;
        CachedDisguise(LivingEntity fake, ResourceLocation mobId) {
            this.fake = fake;
            this.mobId = mobId;
            // Starting at MIN_VALUE makes the first comparison with the spy's tickCount differ, so
            // the walk animation is updated on the very first frame.
            this.lastWalkTick = Integer.MIN_VALUE;
        }
    }

    /**
     * Cache entry for the mercenary dummy used when the spy is disguised as a
     * Mercenary. Keyed by spy id so two spies wearing the same flavour don't
     * share walk-animation state.
     */
    private static final class MercCachedDisguise {
        final com.pelmerio.tf2_mobs.common.world.entity.MercEntity dummy;
        /**
         * Compared by identity in getOrCreateMercDummy; a different class type forces a new dummy,
         * but a team change alone does not.
         */
        final AbstractSpyEntity.MercDisguiseType type;
        int lastWalkTick = Integer.MIN_VALUE;
        // Render-only yaw state, turned towards the spy's yaw by a capped step
        // each frame so sudden yaw changes don't snap the model.
        float bodyYaw;
        float headYaw;

        MercCachedDisguise(com.pelmerio.tf2_mobs.common.world.entity.MercEntity dummy,
                           AbstractSpyEntity.MercDisguiseType type) {
            this.dummy = dummy;
            this.type = type;
            // Smoothed yaw starts from the fresh dummy's rotation, so a new disguise turns toward
            // the spy over the first few frames.
            this.bodyYaw = dummy.yBodyRot;
            this.headYaw = dummy.yHeadRot;
        }
    }

    /**
     * Both caches are keyed by entity id. An entry is dropped when that spy is rendered again
     * with no resolvable disguise, and once per game tick entries are pruned whose spy is gone,
     * no longer disguised, or whose dummy belongs to another level.
     */
    private final Int2ObjectMap<CachedDisguise> disguiseCache = new Int2ObjectOpenHashMap<>();
    private final Int2ObjectMap<MercCachedDisguise> mercDummyCache = new Int2ObjectOpenHashMap<>();
    /**
     * MIN_VALUE never equals a real game time, so the first render always prunes.
     */
    private long lastPruneTime = Long.MIN_VALUE;

    /**
     * Used to look up the vanilla or mod renderer for the fake mob and the merc dummy.
     */
    private final EntityRenderDispatcher dispatcher;

    public SpyRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new SpyModel<>());
        this.dispatcher = ctx.getEntityRenderDispatcher();
        this.shadowRadius = 0.45f;

        // Use a single combined armor layer.
        addRenderLayer(new SpyArmorLayer<>(this));

        // Flash layer.
        addRenderLayer(new FlashLayer<>(this));
        // These layers only run when super.render draws the spy model; disguised renders go
        // through another entity's renderer, so no spy armor, flash or pulse appears then.
        addRenderLayer(new BuffBannerPulseGeoLayer<>(this));
    }

    @Override
    public ResourceLocation getTextureLocation(AbstractSpyEntity spy) {
        return (Tf2Teams.getTeam(spy) == Tf2Team.BLU) ? TEX_BLU : TEX_RED;
    }

    /**
     * Below full opacity the translucent type is forced, so the alpha that renderRecursively
     * writes into each bone's colour is actually blended; an opaque spy keeps GeckoLib's default
     * type.
     */
    @Override
    public RenderType getRenderType(AbstractSpyEntity spy, ResourceLocation texture,
                                    @Nullable MultiBufferSource bufferSource, float partialTick) {
        // Cloak / invisibility fade: force translucent so alpha is honoured.
        if (spy.getRenderAlphaClient(partialTick) < 0.999f) {
            return RenderType.entityTranslucent(texture);
        }
        return super.getRenderType(spy, texture, bufferSource, partialTick);
    }

    @Override
    public void render(AbstractSpyEntity spy, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Pruning comes before the alpha check so caches are still cleaned while a spy is fully
        // cloaked.
        pruneCaches(spy.level());
        // If the cloak is fully transparent, just skip rendering.
        float alpha = spy.getRenderAlphaClient(partialTicks);
        // Near-zero alpha draws nothing at all, including layers and any disguise.
        if (alpha <= 0.01f) {
            return;
        }

        // Determine whether the local player is allied to the spy. Enemies see the
        // disguise; teammates see the spy himself.
        net.minecraft.client.player.LocalPlayer lp = net.minecraft.client.Minecraft.getInstance().player;
        // Requires a local player and a spy team other than NONE, so a NONE-team spy shows its
        // disguise to every viewer.
        boolean allyViewer = lp != null
                && com.pelmerio.tf2_mobs.common.team.Tf2Teams.getTeam(spy) != com.pelmerio.tf2_mobs.common.team.Tf2Team.NONE
                && com.pelmerio.tf2_mobs.common.team.Tf2Teams.areAllies(spy, lp);

        // Mercenary disguise: render the real disguised-as Mercenary entity model
        // so the spy looks like a genuine merc. We drive the dummy's state
        // per-frame from the spy's pose and yaw.
        if (!allyViewer && spy.isDisguisedAsMerc()) {
            MercCachedDisguise mc = getOrCreateMercDummy(spy);
            if (mc != null) {
                // Sync must come before rendering because the merc renderer reads position,
                // rotations and walk state straight from the dummy.
                copySpyToMercDummy(spy, mc, partialTicks);
                com.pelmerio.tf2_mobs.common.world.entity.MercEntity dummy = mc.dummy;
                //noinspection unchecked
                net.minecraft.client.renderer.entity.EntityRenderer<? super com.pelmerio.tf2_mobs.common.world.entity.MercEntity> er =
                        (net.minecraft.client.renderer.entity.EntityRenderer<? super com.pelmerio.tf2_mobs.common.world.entity.MercEntity>)
                                dispatcher.getRenderer(dummy);
                // The stack already holds the spy's translation from the dispatcher, so the dummy
                // is drawn in the spy's place; push/pop keeps the merc renderer's transforms from
                // leaking back.
                poseStack.pushPose();
                er.render(dummy, entityYaw, partialTicks, poseStack, buffer, packedLight);
                poseStack.popPose();
                return;
            }
        }

        if (!allyViewer && spy.isDisguisedAsMob()) {
            renderMobDisguise(spy, entityYaw, partialTicks, poseStack, buffer, packedLight);
            return;
        }
        super.render(spy, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    /**
     * Unpacks the ARGB colour into 0–1 floats, applies fade, tint and crit shading, then repacks
     * it. For example, white 0xFFFFFFFF on a top-level bone at cloak alpha 0.5 gives a =
     * round(127.5) = 128.
     */
    @Override
    public void renderRecursively(PoseStack poseStack, AbstractSpyEntity spy,
                                  GeoBone bone, RenderType renderType,
                                  MultiBufferSource bufferSource, VertexConsumer buffer,
                                  boolean isReRender, float partialTick,
                                  int packedLight, int packedOverlay, int colour) {
        float alpha = ((colour >>> 24) & 0xFF) / 255f;
        float r = ((colour >>> 16) & 0xFF) / 255f;
        float g = ((colour >>> 8) & 0xFF) / 255f;
        float b = (colour & 0xFF) / 255f;

        // Apply entity-level fade (cloak).
        // Fade and Uber tint apply at top-level bones only; child bones inherit the colour.
        boolean topLevel = bone.getParent() == null;
        // The repacked colour is passed on to the children. Fading them again would compound, so
        // alpha 0.5 would drop to 0.25 one level down.
        if (topLevel) {
            alpha = Mth.clamp(alpha * spy.getRenderAlphaClient(partialTick), 0f, 1f);
        }

        // Uber tint towards the team colour.
        Tf2Team team = Tf2Teams.getTeam(spy);
        // Targets are RED (1.0, 0.15, 0.15) and BLU (0.25, 0.45, 1.0). A white RED spy's green
        // becomes 1.0*0.55 + 0.15*0.45 = 0.6175.
        if (topLevel && spy.isUberActiveClient() && team.isRedOrBlu()) {
            float tr = (team == Tf2Team.BLU) ? 0.25f : 1.00f;
            float tg = (team == Tf2Team.BLU) ? 0.45f : 0.15f;
            float tb = (team == Tf2Team.BLU) ? 1.00f : 0.15f;
            r = Mth.clamp(r * (1f - UBER_TINT_ALPHA) + tr * UBER_TINT_ALPHA, 0f, 1f);
            g = Mth.clamp(g * (1f - UBER_TINT_ALPHA) + tg * UBER_TINT_ALPHA, 0f, 1f);
            b = Mth.clamp(b * (1f - UBER_TINT_ALPHA) + tb * UBER_TINT_ALPHA, 0f, 1f);
        }

        // Checked on every bone, not only top-level ones. Scaling the two non-team channels by 0.4
        // pushes the weapon toward the team colour; a NONE-team spy is left unchanged.
        if (spy.isCritVisualActiveClient() && isCritWeaponBone(spy, bone)) {
            final float blockAmount = 0.4f;
            if (team == Tf2Team.RED) {
                g = Mth.clamp(g * blockAmount, 0f, 1f);
                b = Mth.clamp(b * blockAmount, 0f, 1f);
            } else if (team == Tf2Team.BLU) {
                r = Mth.clamp(r * blockAmount, 0f, 1f);
                g = Mth.clamp(g * blockAmount, 0f, 1f);
            }
        }

        // Each channel is clamped to 0–255 before shifting, so no channel can bleed into the next
        // byte.
        int a = Mth.clamp(Math.round(alpha * 255f), 0, 255);
        int R = Mth.clamp(Math.round(r * 255f), 0, 255);
        int G = Mth.clamp(Math.round(g * 255f), 0, 255);
        int B = Mth.clamp(Math.round(b * 255f), 0, 255);
        int finalColour = (a << 24) | (R << 16) | (G << 8) | B;

        super.renderRecursively(poseStack, spy, bone, renderType, bufferSource, buffer,
                isReRender, partialTick, packedLight, packedOverlay, finalColour);
    }

    /**
     * Runs at most once per game tick; further frames with the same game time return at once.
     */
    private void pruneCaches(net.minecraft.world.level.Level level) {
        if (level.getGameTime() == lastPruneTime) return;
        lastPruneTime = level.getGameTime();
        // Drops entries whose spy id no longer resolves to a spy, whose spy was removed or stopped
        // that kind of disguise, or whose fake entity sits in another level.
        disguiseCache.int2ObjectEntrySet().removeIf(e ->
                !(level.getEntity(e.getIntKey()) instanceof AbstractSpyEntity s)
                        || s.isRemoved() || !s.isDisguisedAsMob() || e.getValue().fake.level() != level);
        mercDummyCache.int2ObjectEntrySet().removeIf(e ->
                !(level.getEntity(e.getIntKey()) instanceof AbstractSpyEntity s)
                        || s.isRemoved() || !s.isDisguisedAsMerc() || e.getValue().dummy.level() != level);
    }

    /**
     * Returns true only for the bone that matches the equipped primary weapon, and only while the
     * primary slot is active.
     */
    private static boolean isCritWeaponBone(AbstractSpyEntity spy, GeoBone bone) {
        // Only crit the primary (revolver) slot; other slots always look normal.
        if (spy.getActiveSlot() != com.pelmerio.tf2_mobs.common.world.entity.MercEntity.WeaponSlot.PRIMARY) return false;
        // Exhaustive switch over the primary-weapon enum; each case matches the bone name that
        // weapon has in the spy model.
        return switch (spy.getPrimaryWeaponClient()) {
            case REVOLVER -> "Default_revolver".equals(bone.getName());
            case AMBASSADOR -> "Ambassador".equals(bone.getName());
        };
    }

    /**
     * Returns the cached fake LivingEntity for the spy's current disguise, or
     * null if the spy isn't currently disguised or the disguise id can't be
     * resolved to a living entity on the client.
     */
    @Nullable
    private LivingEntity getOrCreateFakeMob(AbstractSpyEntity spy) {
        // A null disguise id clears this spy's entry, so a later disguise starts from a fresh
        // fake.
        ResourceLocation mobId = spy.getDisguiseMobTypeId();
        if (mobId == null) {
            disguiseCache.remove(spy.getId());
            return null;
        }
        CachedDisguise cached = disguiseCache.get(spy.getId());
        // Reuses the fake only if the mob id is unchanged and the fake was not removed; otherwise
        // it falls through to building a new one.
        if (cached != null && mobId.equals(cached.mobId) && !cached.fake.isRemoved()) {
            return cached.fake;
        }
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(mobId);
        if (type == null) {
            disguiseCache.remove(spy.getId());
            return null;
        }
        // The instanceof test also fails on a null result, so both a failed create and a
        // non-living type clear the entry.
        Entity created = type.create(spy.level());
        if (!(created instanceof LivingEntity living)) {
            disguiseCache.remove(spy.getId());
            return null;
        }
        // Overwrites any older entry for this spy, discarding its previous fake and walk tick.
        disguiseCache.put(spy.getId(), new CachedDisguise(living, mobId));
        return living;
    }

    /**
     * Returns a cached mercenary dummy entity configured to match the spy's
     * current disguise (flavour + team). The dummy is never added to the
     * world — it is rendered as a throw-away model.
     */
    @Nullable
    private MercCachedDisguise getOrCreateMercDummy(AbstractSpyEntity spy) {
        // Same lifecycle as getOrCreateFakeMob, but keyed on the merc class type and also carrying
        // smoothed yaw.
        AbstractSpyEntity.MercDisguiseType type = spy.getDisguiseMercType();
        if (type == null) {
            mercDummyCache.remove(spy.getId());
            return null;
        }
        // Team the disguise shows.
        Tf2Team fakeTeam = spy.getDisguiseTeam();
        MercCachedDisguise cached = mercDummyCache.get(spy.getId());
        if (cached != null && cached.type == type && !cached.dummy.isRemoved()) {
            // Keep team in sync in case the spy swaps disguise team mid-disguise.
            cached.dummy.setFactionId(fakeTeam.id);
            return cached;
        }
        com.pelmerio.tf2_mobs.common.world.entity.MercEntity dummy = createMercDummy(type, fakeTeam);
        if (dummy == null) {
            mercDummyCache.remove(spy.getId());
            return null;
        }
        // Set the disguise team on the newly created dummy.
        dummy.setFactionId(fakeTeam.id);
        MercCachedDisguise entry = new MercCachedDisguise(dummy, type);
        mercDummyCache.put(spy.getId(), entry);
        return entry;
    }

    @Nullable
    private com.pelmerio.tf2_mobs.common.world.entity.MercEntity createMercDummy(
            AbstractSpyEntity.MercDisguiseType type, Tf2Team fakeTeam) {
        // Builds in the client's current level rather than the spy's level, and returns null when
        // no level is loaded.
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.multiplayer.ClientLevel level = mc.level;
        if (level == null) return null;
        // Any team other than RED, NONE included, gets the BLU entity class.
        boolean red = (fakeTeam == Tf2Team.RED);
        com.pelmerio.tf2_mobs.common.world.entity.MercEntity dummy = switch (type) {
            case SCOUT -> red
                    ? new com.pelmerio.tf2_mobs.common.world.entity.RED.RedScoutEntity(com.pelmerio.tf2_mobs.common.registry.ModEntities.RED_SCOUT.get(), level)
                    : new com.pelmerio.tf2_mobs.common.world.entity.BLU.BluScoutEntity(com.pelmerio.tf2_mobs.common.registry.ModEntities.BLU_SCOUT.get(), level);
            case SOLDIER -> red
                    ? new com.pelmerio.tf2_mobs.common.world.entity.RED.RedSoldierEntity(com.pelmerio.tf2_mobs.common.registry.ModEntities.RED_SOLDIER.get(), level)
                    : new com.pelmerio.tf2_mobs.common.world.entity.BLU.BluSoldierEntity(com.pelmerio.tf2_mobs.common.registry.ModEntities.BLU_SOLDIER.get(), level);
            case PYRO -> red
                    ? new com.pelmerio.tf2_mobs.common.world.entity.RED.RedPyroEntity(com.pelmerio.tf2_mobs.common.registry.ModEntities.RED_PYRO.get(), level)
                    : new com.pelmerio.tf2_mobs.common.world.entity.BLU.BluPyroEntity(com.pelmerio.tf2_mobs.common.registry.ModEntities.BLU_PYRO.get(), level);
            case DEMO -> red
                    ? new com.pelmerio.tf2_mobs.common.world.entity.RED.RedDemomanEntity(com.pelmerio.tf2_mobs.common.registry.ModEntities.RED_DEMOMAN.get(), level)
                    : new com.pelmerio.tf2_mobs.common.world.entity.BLU.BluDemomanEntity(com.pelmerio.tf2_mobs.common.registry.ModEntities.BLU_DEMOMAN.get(), level);
            case HEAVY -> red
                    ? new com.pelmerio.tf2_mobs.common.world.entity.RED.RedHeavyEntity(com.pelmerio.tf2_mobs.common.registry.ModEntities.RED_HEAVY.get(), level)
                    : new com.pelmerio.tf2_mobs.common.world.entity.BLU.BluHeavyEntity(com.pelmerio.tf2_mobs.common.registry.ModEntities.BLU_HEAVY.get(), level);
            case ENGINEER -> red
                    ? new com.pelmerio.tf2_mobs.common.world.entity.RED.RedEngineerEntity(com.pelmerio.tf2_mobs.common.registry.ModEntities.RED_ENGINEER.get(), level)
                    : new com.pelmerio.tf2_mobs.common.world.entity.BLU.BluEngineerEntity(com.pelmerio.tf2_mobs.common.registry.ModEntities.BLU_ENGINEER.get(), level);
            case MEDIC -> red
                    ? new com.pelmerio.tf2_mobs.common.world.entity.RED.RedMedicEntity(com.pelmerio.tf2_mobs.common.registry.ModEntities.RED_MEDIC.get(), level)
                    : new com.pelmerio.tf2_mobs.common.world.entity.BLU.BluMedicEntity(com.pelmerio.tf2_mobs.common.registry.ModEntities.BLU_MEDIC.get(), level);
            case SNIPER -> red
                    ? new com.pelmerio.tf2_mobs.common.world.entity.RED.RedSniperEntity(com.pelmerio.tf2_mobs.common.registry.ModEntities.RED_SNIPER.get(), level)
                    : new com.pelmerio.tf2_mobs.common.world.entity.BLU.BluSniperEntity(com.pelmerio.tf2_mobs.common.registry.ModEntities.BLU_SNIPER.get(), level);
            case SPY -> red
                    ? new com.pelmerio.tf2_mobs.common.world.entity.RED.RedSpyEntity(com.pelmerio.tf2_mobs.common.registry.ModEntities.RED_SPY.get(), level)
                    : new com.pelmerio.tf2_mobs.common.world.entity.BLU.BluSpyEntity(com.pelmerio.tf2_mobs.common.registry.ModEntities.BLU_SPY.get(), level);
        };
        return dummy;
    }

    /** Per-frame sync from the spy to its disguised-as-merc dummy. */
    private void copySpyToMercDummy(AbstractSpyEntity spy, MercCachedDisguise mc, float partialTicks) {
        com.pelmerio.tf2_mobs.common.world.entity.MercEntity dummy = mc.dummy;
        // The dummy's renderer then fades with the spy's cloak.
        dummy.setRenderAlphaOverrideClient(spy.getRenderAlphaClient(partialTicks));
        // Position: copy current + previous so the dispatcher's own lerp gives
        // smooth motion.
        dummy.setPos(spy.getX(), spy.getY(), spy.getZ());
        dummy.xo = spy.xo;
        dummy.yo = spy.yo;
        dummy.zo = spy.zo;

        // Turn the dummy's body/head yaw towards the spy's by at most
        // MAX_YAW_STEP_DEG degrees per rendered frame, so sudden yaw changes
        // don't snap the model.
        final float MAX_YAW_STEP_DEG = 10.0f;
        // Mth.approachDegrees moves along the shorter arc. From 0 toward 90 it steps to 10 on the
        // first frame and takes nine frames to arrive, so turning speed depends on frame rate.
        mc.bodyYaw = Mth.approachDegrees(mc.bodyYaw, spy.yBodyRot, MAX_YAW_STEP_DEG);
        mc.headYaw = Mth.approachDegrees(mc.headYaw, spy.yHeadRot, MAX_YAW_STEP_DEG);
        // Previous and current values are set equal, so the renderer's partial-tick interpolation
        // adds nothing and all smoothing comes from the capped step.
        dummy.yBodyRotO = dummy.yBodyRot = mc.bodyYaw;
        dummy.yHeadRotO = dummy.yHeadRot = mc.headYaw;

        // Unlike body and head yaw, these keep the spy's previous values, so they still
        // interpolate normally between ticks.
        dummy.setYRot(spy.getYRot());
        dummy.yRotO = spy.yRotO;
        dummy.setXRot(spy.getXRot());
        dummy.xRotO = spy.xRotO;
        dummy.setDeltaMovement(spy.getDeltaMovement());
        dummy.setOnGround(spy.onGround());
        // Copied so anything the merc renderer drives from entity age stays in step with the spy.
        dummy.tickCount = spy.tickCount;

        // Active weapon slot drives which weapon item is held.
        dummy.setActiveSlot(com.pelmerio.tf2_mobs.common.world.entity.MercEntity.WeaponSlot.PRIMARY);

        // Walk animation: drive from movement speed so legs swing. Updated
        // ONCE per spy tick (not per render frame).
        if (spy.tickCount != mc.lastWalkTick) {
            net.minecraft.world.phys.Vec3 v = spy.getDeltaMovement();
            double sp = Math.sqrt(v.x * v.x + v.z * v.z);
            float targetAmount = (float) Mth.clamp(sp * 4.0, 0.0, 1.0);
            dummy.walkAnimation.update(targetAmount, 1.0f);
            mc.lastWalkTick = spy.tickCount;
        }
    }

    /**
     * Copies the spy's state onto the cached vanilla mob and draws it with that mob's renderer; it
     * falls back to the spy model when no fake can be resolved.
     */
    private void renderMobDisguise(AbstractSpyEntity spy, float entityYaw, float partialTicks,
                                   PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        LivingEntity fake = getOrCreateFakeMob(spy);
        if (fake == null) {
            super.render(spy, entityYaw, partialTicks, poseStack, buffer, packedLight);
            return;
        }

        // Copy the spy's position + body/head rotations onto the fake so the
        // vanilla mob renderer produces a sensible pose.
        CachedDisguise cached = disguiseCache.get(spy.getId());
        // getOrCreateFakeMob has just stored or reused an entry, so this is a guard for an entry
        // that should normally exist.
        if (cached == null) {
            // No cache entry: fall back to the spy's own model this frame.
            super.render(spy, entityYaw, partialTicks, poseStack, buffer, packedLight);
            return;
        }
        fake.setPos(spy.getX(), spy.getY(), spy.getZ());
        // Rotations are copied with their previous values, so unlike the merc path there is no yaw
        // step limit here.
        fake.yBodyRot = spy.yBodyRot;
        fake.yBodyRotO = spy.yBodyRotO;
        fake.yHeadRot = spy.yHeadRot;
        fake.yHeadRotO = spy.yHeadRotO;
        fake.setYRot(spy.getYRot());
        fake.yRotO = spy.yRotO;
        fake.setXRot(spy.getXRot());
        fake.xRotO = spy.xRotO;
        fake.setOnGround(spy.onGround());
        fake.setDeltaMovement(spy.getDeltaMovement());
        fake.tickCount = spy.tickCount;

        // Update walk animation only when the spy advances ticks.
        if (spy.tickCount != cached.lastWalkTick) {
            net.minecraft.world.phys.Vec3 v = spy.getDeltaMovement();
            double sp = Math.sqrt(v.x * v.x + v.z * v.z);
            float wa = (float) Mth.clamp(sp * 4.0, 0.0, 1.0);
            fake.walkAnimation.update(wa, 1.0f);
            cached.lastWalkTick = spy.tickCount;
        }

        @SuppressWarnings("unchecked")
        EntityRenderer<LivingEntity> er = (EntityRenderer<LivingEntity>) dispatcher.getRenderer(fake);

        // Cloak fade while in disguised-mob mode.
        float alpha = spy.getRenderAlphaClient(partialTicks);
        // The try/finally makes sure end runs even if the mob renderer throws, so the begin/end
        // bracket never stays open for later entities.
        if (alpha < 0.999f) {
            DisguiseRenderInvisibility.begin();
            try {
                er.render(fake, entityYaw, partialTicks, poseStack, buffer, packedLight);
            } finally {
                DisguiseRenderInvisibility.end();
            }
        } else {
            er.render(fake, entityYaw, partialTicks, poseStack, buffer, packedLight);
        }
    }

    // ----- combined armor layer --------------------------------------------

    /**
     * Single armor layer that resolves the actual {@link ItemStack} each
     * armor-bone renders from, by querying the entity's equipment slots
     * directly.
     */
    private static final class SpyArmorLayer<E extends MercEntity & GeoAnimatable>
            extends ItemArmorGeoLayer<E> {

        /**
         * Adds one armor layer for the whole model, with getArmorItemForBone,
         * getEquipmentSlotForBone and getModelPartForBone all keyed on the same bone names.
         */
        private SpyArmorLayer(GeoRenderer<E> renderer) {
            super(renderer);
        }

        /**
         * Maps each armor bone to the stack in its slot. An empty slot and any unknown bone both
         * return null, so no armor is drawn for them.
         */
        @Override
        protected ItemStack getArmorItemForBone(GeoBone bone, E animatable) {
            switch (bone.getName()) {
                case "ArmorHead" -> {
                    ItemStack s = animatable.getItemBySlot(EquipmentSlot.HEAD);
                    return s.isEmpty() ? null : s;
                }
                case "ArmorUpperTorso", "ArmorRightShoulder", "ArmorLeftShoulder" -> {
                    ItemStack s = animatable.getItemBySlot(EquipmentSlot.CHEST);
                    return s.isEmpty() ? null : s;
                }
                case "ArmorLowerTorso", "ArmorRightThigh", "ArmorLeftThigh" -> {
                    ItemStack s = animatable.getItemBySlot(EquipmentSlot.LEGS);
                    return s.isEmpty() ? null : s;
                }
                case "ArmorRightShin", "ArmorLeftShin" -> {
                    ItemStack s = animatable.getItemBySlot(EquipmentSlot.FEET);
                    return s.isEmpty() ? null : s;
                }
                default -> {
                    return null;
                }
            }
        }

        /**
         * The CHEST fallback is only reached for bones that getArmorItemForBone already returns
         * null for.
         */
        @Override
        protected net.minecraft.world.entity.EquipmentSlot getEquipmentSlotForBone(
                GeoBone bone, ItemStack stack, E animatable) {
            return switch (bone.getName()) {
                case "ArmorHead" -> EquipmentSlot.HEAD;
                case "ArmorUpperTorso", "ArmorRightShoulder", "ArmorLeftShoulder" -> EquipmentSlot.CHEST;
                case "ArmorLowerTorso", "ArmorRightThigh", "ArmorLeftThigh" -> EquipmentSlot.LEGS;
                case "ArmorRightShin", "ArmorLeftShin" -> EquipmentSlot.FEET;
                default -> EquipmentSlot.CHEST;
            };
        }

        /**
         * Picks the humanoid part each bone borrows: shoulders use the arms, and thighs and shins
         * both use the matching leg.
         */
        @Override
        protected net.minecraft.client.model.geom.ModelPart getModelPartForBone(
                GeoBone bone, net.minecraft.world.entity.EquipmentSlot slot,
                ItemStack stack, E animatable,
                net.minecraft.client.model.HumanoidModel<?> baseModel) {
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

    // ----- flash layer -----------------------------------------------------

    private static final class FlashLayer<E extends MercEntity & GeoAnimatable>
            extends GeoRenderLayer<E> {

        private FlashLayer(GeoRenderer<E> renderer) {
            super(renderer);
        }

        @Override
        public void render(PoseStack poseStack, E animatable,
                           BakedGeoModel bakedModel, RenderType renderType,
                           MultiBufferSource bufferSource, VertexConsumer buffer,
                           float partialTick, int packedLight, int packedOverlay) {
            // Nothing is drawn unless the entity's shot-flash counter is positive.
            if (animatable.getShotFlashTicksClient() <= 0) return;

            // Emissive eyes RenderType so the flash sheet glows at full brightness.
            RenderType flashType = RenderType.eyes(FLASH_TEX);
            // Re-renders the whole baked model with the flash texture at full brightness, with no
            // overlay and an opaque white colour.
            getRenderer().reRender(
                    bakedModel,
                    poseStack,
                    bufferSource,
                    animatable,
                    flashType,
                    bufferSource.getBuffer(flashType),
                    partialTick,
                    LightTexture.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY,
                    0xFFFFFFFF);
        }
    }

    /**
     * Public and bounded only by LivingEntity, so any GeckoLib renderer can add it; it hands every
     * call straight to BuffBannerPulseRenderer with fixed extra arguments.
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
                RenderType renderType,
                MultiBufferSource bufferSource,
                VertexConsumer buffer,
                float partialTick,
                int packedLight,
                int packedOverlay
        ) {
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
