/*
 * Models a stationary dispenser building that moves from a construction state (level 0) through
 * built tiers 1 to 3, with its level, construction timer, upgrade points, sapped look and
 * feed-anyone flag kept in synced entity data so clients can follow them. On the server, the tick
 * counts construction down while raising health; wrench interactions clear a sapper, finish
 * construction, repair or add upgrade points; and a stored pending restore can be loaded once
 * building ends. Ownership is kept as a UUID with a cached entity id, and it is resolved again
 * whenever the entity is loaded or added, which also lets the owning engineer know. The server
 * pushes the ids of the entities being fed to tracking clients, which keep them only to draw
 * beams. On death or removal the owner is notified unless a silent destroy was asked for, and
 * client sounds are stopped.
 */
package com.pelmerio.tf2_mobs.common.world.entity;

import com.pelmerio.tf2_mobs.client.beam.BeamSourceLike;
import com.pelmerio.tf2_mobs.client.sound.DispenserSoundController;
import com.pelmerio.tf2_mobs.common.ai.goals.DispenserGoal;
import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.menu.BuildingBaseMenu;
import com.pelmerio.tf2_mobs.common.net.DispenserFeedRecipientsS2CPacket;
import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.sapper.SapperHelper;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.util.BuildingRepairInteractionHelper;
import com.pelmerio.tf2_mobs.common.util.Tf2BuildingBoxNbt;
import com.pelmerio.tf2_mobs.common.world.entity.api.DispenserLike;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Common parent for dispenser buildings.
 * Level 0 is the construction state (small model); levels 1..3 are built tiers.
 */
public abstract class AbstractDispenserEntity<T extends AbstractDispenserEntity<T>> extends MercEntity implements DispenserLike, GeoEntity, BeamSourceLike {

    // GeckoLib
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    // Yaw recorded at spawn
    protected float fixedYawAtSpawn = 0f;

    /**
     * Current tier, kept in 0..3 by getBuildLevel; clients recompute the hitbox when it changes
     * (see onSyncedDataUpdated).
     */
    protected static final EntityDataAccessor<Integer> DATA_BUILD_LEVEL =
            SynchedEntityData.defineId(AbstractDispenserEntity.class, EntityDataSerializers.INT);
    /**
     * Construction ticks still left; only counted down while the build level is
     * LEVEL_CONSTRUCTION.
     */
    protected static final EntityDataAccessor<Integer> DATA_CONSTRUCT_TICKS =
            SynchedEntityData.defineId(AbstractDispenserEntity.class, EntityDataSerializers.INT);

    // Upgrade point progress (0..7)
    protected static final EntityDataAccessor<Integer> DATA_UPGRADE_PROGRESS =
            SynchedEntityData.defineId(AbstractDispenserEntity.class, EntityDataSerializers.INT);

    // Synced: sapped visual state
    protected static final EntityDataAccessor<Boolean> DATA_SAPPED_VISUAL =
            SynchedEntityData.defineId(AbstractDispenserEntity.class, EntityDataSerializers.BOOLEAN);

    // Synced: “feed anyone” toggle
    protected static final EntityDataAccessor<Boolean> DATA_FEED_ANYONE =
            SynchedEntityData.defineId(AbstractDispenserEntity.class, EntityDataSerializers.BOOLEAN);

    // Levels
    public static final int LEVEL_CONSTRUCTION = 0; // mid-build small model
    /**
     * Lower clamp bound, equal to LEVEL_CONSTRUCTION, so every clamp lets the construction state
     * through.
     */
    public static final int LEVEL_MIN = 0;          // allow 0 for construction
    public static final int LEVEL_MAX = 3;

    /* ---------------- Owner tracking ---------------- */
    @Nullable protected UUID ownerUuid = null; // source of truth
    /**
     * -1 means the owner id is not resolved; writing a new UUID through setOwnerUuid resets it to
     * -1 so onLoadedOwnerFixup will look it up again.
     */
    protected int ownerIdCache = -1;           // fast-path cache (may be stale)
    /**
     * Set only by destroySilently and read in die to skip notifying the owner.
     */
    private boolean suppressOwnerDestroyedNotification = false;
    /* ---------------- Client-side sound controller ---------------- */
    @OnlyIn(Dist.CLIENT)
    private DispenserSoundController<AbstractDispenserEntity<T>> sfxController;

    // === Client-side beam feeding state (pushed from server) ===
    private boolean feedingActiveClient = false;
    /**
     * Replaced, never mutated in place, by clientApplyFeedingRecipients and
     * clientTickHealingBeams; it may hold an immutable Set.of().
     */
    private Set<Integer> feedingRecipientIdsClient = new HashSet<>();

    protected AbstractDispenserEntity(EntityType<? extends MercEntity> type, Level level) {
        super(type, level);
        // Dispensers never shoot; keep primary slot for bookkeeping.
        this.setActiveSlot(WeaponSlot.PRIMARY);
        // Killing a dispenser gives no experience.
        this.xpReward = 0;
        // Gravity stays on, so serverTickDispenser clears only horizontal motion and lets the
        // vertical component act.
        this.setNoGravity(false);
    }


    /**
     * These base values matter only until applyLevelStats replaces MAX_HEALTH with the configured
     * per-level cap; full knockback resistance and zero speed keep the building in place.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 15.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.FOLLOW_RANGE, 24.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(DATA_BUILD_LEVEL, 0);
        // The 300 default is overwritten with 200 by finalizeSpawn, with a given count by
        // startConstruction, or with the saved value on load.
        b.define(DATA_CONSTRUCT_TICKS, 300);
        b.define(DATA_UPGRADE_PROGRESS, 0);
        b.define(DATA_SAPPED_VISUAL, false);
        b.define(DATA_FEED_ANYONE, false);
    }

    /* ---------------- Feed-anyone toggle (synced) ---------------- */
    public boolean isFeedAnyone() { return this.entityData.get(DATA_FEED_ANYONE); }
    /**
     * Writing synced data on the server sends the new value to clients; this is used by
     * toggleFeedAnyone and saved as DispFeedAnyone.
     */
    public void setFeedAnyone(boolean v) { this.entityData.set(DATA_FEED_ANYONE, v); }
    public void toggleFeedAnyone() { setFeedAnyone(!isFeedAnyone()); }

    /**
     * Clamped on read as well, so an out-of-range synced value still reads as a valid tier.
     */
    @Override public int getBuildLevel() { return Mth.clamp(this.entityData.get(DATA_BUILD_LEVEL), LEVEL_MIN, LEVEL_MAX); }

    public void setBuildLevel(int lvl) {
        int cl = Mth.clamp(lvl, LEVEL_MIN, LEVEL_MAX);
        // Returns before stats or dimensions are touched when the clamped level has not changed,
        // so callers that need stats applied anyway (finalizeSpawn, startConstruction) call
        // applyLevelStats themselves.
        if (cl == getBuildLevel()) return;

        this.entityData.set(DATA_BUILD_LEVEL, cl);

        // Construction uses level-1 stats: for example cl 0 gives applyLevelStats(1), while cl 3
        // gives applyLevelStats(3).
        applyLevelStats(Math.max(1, cl == LEVEL_CONSTRUCTION ? 1 : cl));
        // Ensure dimensions recalc so we see the small model immediately on spawn
        this.refreshDimensions();
    }

    @Override
    public int getConstructionLevel() {
        // Always 0, the same value as LEVEL_CONSTRUCTION.
        return 0;
    }

    /**
     * Speeds up construction from outside the tick. For example 150 ticks left plus 60 added
     * leaves 90; 40 left plus 60 clamps to 0 and finishes the build at once, at full level-1
     * health. Does nothing on the client, outside construction, or for zero or negative input.
     */
    public void addConstructionProgressTicks(int ticks) {
        if (ticks <= 0) return;
        if (getBuildLevel() != LEVEL_CONSTRUCTION || level().isClientSide) return;

        int left = this.entityData.get(DATA_CONSTRUCT_TICKS);
        int now = Math.max(0, left - ticks);
        this.entityData.set(DATA_CONSTRUCT_TICKS, now);

        if (now == 0) {
            setBuildLevel(1);
            this.setHealth((float) getAttributeValue(Attributes.MAX_HEALTH));
            tryApplyPendingRestoreAfterConstruction();
        }
    }

    /* ---------------- Health / stats by level ---------------- */
    protected void applyLevelStats(int lvl) {
        // The max-health cap per level comes from the common config, and any other level falls
        // back to level 1. The cap is kept at 1.0 or above, and current health is lowered when it
        // is over the new cap, so a drop in level cannot leave overheal.
        AttributeInstance hp = this.getAttribute(Attributes.MAX_HEALTH);
        if (hp == null) return;

        ModCommonConfig.Dispenser cfg = ModCommonConfig.COMMON.mobs.buildings.dispenser;

        double hpCap = switch (lvl) {
            case 2 -> cfg.maxHealthLvl2.get();
            case 3 -> cfg.maxHealthLvl3.get();
            default -> cfg.maxHealthLvl1.get();
        };
        hpCap = Math.max(1.0, hpCap);
        hp.setBaseValue(hpCap);

        if (this.getHealth() > hpCap) this.setHealth((float) hpCap);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // readAdditionalSaveData writes the level straight into synced data, so this hook is what
        // resizes the box on clients when the level arrives.
        if (key.equals(DATA_BUILD_LEVEL)) {
            this.refreshDimensions();
        }
    }

    /* ---------------- Upgrade progress helpers ---------------- */
    public int getUpgradeProgress() { return Mth.clamp(this.entityData.get(DATA_UPGRADE_PROGRESS), 0, 7); }
    /**
     * Eight upgrade points per tier: the eighth point is not stored but turns into a level-up in
     * tryApplyUpgradePointDispenser.
     */
    public void setUpgradeProgress(int p) { this.entityData.set(DATA_UPGRADE_PROGRESS, Mth.clamp(p, 0, 7)); }

    /* ---------------- Sized by level ---------------- */
    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        // Construction uses a 0.7 cube and built tiers use a 1.0 cube; the default branch cannot
        // be reached because getBuildLevel clamps to 0..3.
        return switch (getBuildLevel()) {
            case LEVEL_CONSTRUCTION -> EntityDimensions.scalable(0.7F, 0.7F).withEyeHeight(0.42F);
            case 1, 2, 3            -> EntityDimensions.scalable(1.0F, 1.0F).withEyeHeight(0.6F);
            default                 -> super.getDefaultDimensions(pose);
        };
    }

    /* ---------------- Goals: dispense logic ---------------- */
    @Override
    protected void registerGoals() {
        // The 3.5 passed here is the same value that getBeamMaxLen returns.
        this.goalSelector.addGoal(1, new DispenserGoal<>(this, 3.5));
    }

    /* ---------------- Spawn / tick ---------------- */
    @Override
    public SpawnGroupData finalizeSpawn(@NotNull ServerLevelAccessor level, @NotNull DifficultyInstance difficulty,
                                        @NotNull MobSpawnType reason, @Nullable SpawnGroupData spawnData) {
        // setBuildLevel(0) returns early when the level is already 0 (the synced default), so the
        // level-1 stat cap and the near-zero health are set explicitly after it; health then rises
        // from 0.001 toward 15 over the 200 construction ticks.
        SpawnGroupData data = super.finalizeSpawn(level, difficulty, reason, spawnData);
        // Build-in scenario: spawn in construction state.
        setBuildLevel(LEVEL_CONSTRUCTION);
        this.entityData.set(DATA_CONSTRUCT_TICKS, 200);
        applyLevelStats(1);
        this.setHealth(0.001F);
        // Keeps the spawn yaw, saved as DispFixedYaw.
        this.fixedYawAtSpawn = this.getYRot();
        return data;
    }

    /**
     * Runs on both sides after loading or spawning: the owner id cache and faction are
     * re-resolved, and on the server a resolvable engineer owner is told that this dispenser is
     * available.
     */
    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        // After (re)load, rebind owner reference:
        onLoadedOwnerFixup();
        // When resolvable, tell the owner this dispenser is now available:
        if (!level().isClientSide) {
            Entity owner = getOwnerEntityServer();
            onOwnerAvailableOnServer(owner);
        }
    }

    protected void onOwnerAvailableOnServer(@Nullable Entity owner) {
        if (owner instanceof AbstractEngineerEntity<?, ?> eng) {
            eng.onDispenserAvailable(this);
        }
    }

    @Override
    public void tick() {
        super.tick();

        // A dead or removed dispenser only clears its combat trigger and skips both the client and
        // the server per-tick work.
        if (!isAlive() || isDeadOrDying() || isRemoved()) {
            this.setCombatTrigger(false);
            return;
        }

        // Never burns
        if (this.isOnFire()) this.clearFire();

        // The client side clears beam state and drives sounds; the server side handles
        // construction and keeps the building still.
        if (level().isClientSide) {
            clientTickHealingBeams();
            clientTickExtraClientSide();
        } else {
            serverTickDispenser();
        }
    }

    /** Do construction ticks and keep the dispenser stationary. */
    protected void serverTickDispenser() {
        // Hard stop any horizontal motion
        Vec3 v = this.getDeltaMovement();
        // Only horizontal motion is zeroed, so the building can still fall under gravity or be
        // carried by fluid.
        this.setDeltaMovement(0.0, v.y, 0.0);

        // If building, do progress here (regardless of anything)
        if (getBuildLevel() == LEVEL_CONSTRUCTION) {
            // Each tick adds 15/200 = 0.075 health, so a 200-tick build goes from 0.001 up to
            // about 15. The 15 is fixed here and does not come from the config, and a longer timer
            // from startConstruction stops at 15 health.
            int left = this.entityData.get(DATA_CONSTRUCT_TICKS);
            if (left > 0) {
                float maxL1 = 15f;
                float healPerTick = maxL1 / 200f;
                this.setHealth(Math.min(maxL1, this.getHealth() + healPerTick));
                this.entityData.set(DATA_CONSTRUCT_TICKS, left - 1);
            } else {
                // Reached on the first tick with zero ticks left; the building becomes level 1, is
                // filled to the configured level-1 maximum, then any pending restore is applied.
                setBuildLevel(1);
                this.setHealth((float) getAttributeValue(Attributes.MAX_HEALTH));
                tryApplyPendingRestoreAfterConstruction();
            }
        }

        // Clear any attack/target state
        this.setCombatTrigger(false);
        // Clearing the target every tick keeps the Mob AI from holding a combat target.
        this.setTarget(null);
    }

    protected void clientTickExtraClientSide() {
        // The sound controller is created lazily on the first client tick, because the field is
        // marked client-only.
        if (sfxController == null) sfxController = new DispenserSoundController<>(this);
        sfxController.clientTick();
    }

    /**
     * Together with the no-op pushEntities and push and the false canBeCollidedWith, this stops
     * the building from shoving or being shoved by entities.
     */
    @Override
    public boolean isPushable() { return false; }        // can’t be shoved
    @Override protected void pushEntities() { /* no-op */ } // doesn’t shove others
    @Override public void push(Entity entity) { /* ignore pushes from others */ }
    @Override public boolean canBeCollidedWith() { return false; }

    /**
     * The dispenser cannot gain any potion effect, and knockback, fall damage, freezing and
     * drowning are all ignored.
     */
    @Override public boolean isAffectedByPotions() { return false; }
    @Override public boolean canBeAffected(MobEffectInstance effectInstance) { return false; }
    @Override public void knockback(double strength, double x, double z) { /* ignore */ }
    @Override protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) { /* no fall dmg */ }
    @Override public boolean canFreeze() { return false; }
    @Override public boolean canDrownInFluidType(FluidType type) { return false; }
    /**
     * Unlike entity pushes, fluid flow can still move the building.
     */
    @Override public boolean isPushedByFluid() { return true; }

    /**
     * The dispenser does not take effects from dispensers, its own or others.
     */
    @Override
    public boolean acceptsDispenserEffects() {
        return false;
    }

    // -------- Combat (disabled for dispensers) --------
    @Override public WeaponSlot decideCombatSlot() { return WeaponSlot.PRIMARY; }
    @Override public int warmupTicks(WeaponSlot slot) { return 0; }
    /**
     * All weapon values are neutral: no pellets, no damage, no range and a long interval, so the
     * inherited combat code has nothing to fire.
     */
    @Override public int fireIntervalTicks(WeaponSlot slot) { return 1000; }
    @Override public int pelletsPerShot(WeaponSlot slot) { return 0; }
    @Override public double pelletDamage(WeaponSlot slot) { return 0.0; }
    @Override public double spreadDeg(WeaponSlot slot) { return 0.0; }
    @Override public double maxRange(WeaponSlot slot) { return 0.0; }
    @Override public boolean critsEnabled(WeaponSlot slot) { return false; }
    @Override public ReloadMode reloadMode(WeaponSlot slot) { return ReloadMode.NONE; }
    @Override public boolean allowReloadWhileMoving(WeaponSlot slot) { return true; }
    @Override public boolean tryConsumeAmmo(WeaponSlot slot, int amount) { return true; }
    @Override public Vec3 getMuzzleLocalOffset(WeaponSlot slot) { return Vec3.ZERO; }

    @Override
    protected double barrelSpinSpeedRadPerTick(WeaponSlot s, boolean warmingUp, boolean firing) {
        return 0.0;
    }

    // no aiming, no head/body rotation
    @Override public int getMaxHeadYRot() { return 0; }
    /**
     * Zero head rotation limits keep the head fixed to the body.
     */
    @Override public int getMaxHeadXRot() { return 0; }

    /* ---------------- Ownership helpers & NBT (UUID + cache) ---------------- */
    public void setOwner(@Nullable Entity e) {
        // Passing null clears both the UUID and the cached id.
        if (e == null) {
            this.ownerUuid = null;
            this.ownerIdCache = -1;
            return;
        }
        this.ownerUuid = e.getUUID();
        this.ownerIdCache = e.getId();
    }
    @Nullable public UUID getOwnerUuid() { return this.ownerUuid; }
    /**
     * Returns false when no owner is set or when id is null.
     */
    public boolean isOwnedBy(@Nullable UUID id) { return this.ownerUuid != null && this.ownerUuid.equals(id); }

    /** Resolve owner by UUID on the server level. */
    @Nullable
    protected Entity getOwnerEntityServer() {
        // Looks up the owner only on a ServerLevel and returns null on the client; the result is
        // also null when the owner is not loaded.
        if (this.ownerUuid == null) return null;
        Level lvl = this.level();
        if (lvl instanceof ServerLevel sl) {
            return sl.getEntity(this.ownerUuid);
        }
        return null;
    }

    /** Call after loading/adding to world. Updates cache and aligns team. */
    public void onLoadedOwnerFixup() {
        // Looks up the id only when it is not yet cached; if the owner is not loaded the cache
        // stays -1 and the next fixup tries again.
        if (this.ownerUuid != null && this.ownerIdCache < 0 && this.level() instanceof ServerLevel sl) {
            Entity e = sl.getEntity(this.ownerUuid);
            this.ownerIdCache = (e != null) ? e.getId() : -1;
        }
        // Runs even when the cache was already valid, so the faction is copied from a loaded
        // MercEntity owner each time.
        alignTeamWithOwnerFromOwner();
    }

    /**
     * Only MercEntity owners carry a faction, so any other owner type leaves the current faction
     * as it is.
     */
    protected void alignTeamWithOwnerFromOwner() {
        Entity e = getOwnerEntityServer();
        if (e instanceof MercEntity m) {
            this.setFactionId(m.getFactionId());
        }
    }

    public void writeOwnerNbt(CompoundTag tag) {
        if (this.ownerUuid != null) tag.putUUID("OwnerUUID", this.ownerUuid);
        // The cached id is written but readOwnerNbt does not read it back, so after a load the
        // cache keeps its current value, -1 on a new entity, which makes onLoadedOwnerFixup look
        // it up.
        tag.putInt("OwnerIdCache", this.ownerIdCache);
    }
    public void readOwnerNbt(CompoundTag tag) {
        // A missing OwnerUUID key clears ownership.
        this.ownerUuid = tag.hasUUID("OwnerUUID") ? tag.getUUID("OwnerUUID") : null;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        writeOwnerNbt(tag);
        tag.putInt("DispLevel", getBuildLevel());
        tag.putInt("DispConstrTicks", this.entityData.get(DATA_CONSTRUCT_TICKS));
        // The owner is also written under DispOwner and DispOwnerId; reading uses only OwnerUUID
        // through readOwnerNbt.
        if (ownerUuid != null) tag.putUUID("DispOwner", ownerUuid);
        tag.putInt("DispOwnerId", ownerIdCache);
        tag.putFloat("DispFixedYaw", fixedYawAtSpawn);
        tag.putInt("DispUpgProg", getUpgradeProgress());
        tag.putBoolean("DispFeedAnyone", this.isFeedAnyone());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        readOwnerNbt(tag);
        // Fixup runs before the level data below is read; it depends only on the owner UUID and
        // the level.
        onLoadedOwnerFixup();

        // Level & construction
        int lvl = Mth.clamp(tag.getInt("DispLevel"), LEVEL_MIN, LEVEL_MAX);
        // Written directly, not through setBuildLevel, so stats and dimensions are applied by hand
        // further down.
        this.entityData.set(DATA_BUILD_LEVEL, lvl);

        // Older saves without a timer get 200 ticks if under construction, otherwise 0; negative
        // saved values are clamped to 0.
        int ticks = tag.contains("DispConstrTicks")
                ? tag.getInt("DispConstrTicks")
                : (lvl == LEVEL_CONSTRUCTION ? 200 : 0);
        this.entityData.set(DATA_CONSTRUCT_TICKS, Math.max(0, ticks));

        // Out-of-range saved progress is clamped to 0..7 by setUpgradeProgress.
        if (tag.contains("DispUpgProg")) {
            setUpgradeProgress(tag.getInt("DispUpgProg"));
        } else {
            setUpgradeProgress(0);
        }

        this.refreshDimensions();
        // Construction maps to level-1 stats here as well, which lowers the saved health if it is
        // over the cap.
        applyLevelStats(Math.max(1, lvl == LEVEL_CONSTRUCTION ? 1 : lvl));

        // Preserve partial build health on reload
        if (lvl == LEVEL_CONSTRUCTION) {
            float maxL1 = 15f;
            int total = 200;
            int left = this.entityData.get(DATA_CONSTRUCT_TICKS);
            // Health is taken from the ticks left out of a fixed 200. For example 50 left gives 1
            // - 0.25 = 0.75 and 15 * 0.75 = 11.25 health; 200 or more left gives the 0.001 floor.
            float builtFrac = 1.0f - Mth.clamp(left / (float) total, 0.0f, 1.0f);
            this.setHealth(Math.max(0.001f, maxL1 * builtFrac));
        }

        // Without a saved yaw, the current rotation becomes the fixed yaw.
        if (tag.contains("DispFixedYaw")) fixedYawAtSpawn = tag.getFloat("DispFixedYaw");
        else fixedYawAtSpawn = this.getYRot();

        // Feed-anyone toggle
        if (tag.contains("DispFeedAnyone")) {
            // Older saves without the key turn feed-anyone off.
            this.entityData.set(DATA_FEED_ANYONE, tag.getBoolean("DispFeedAnyone"));
        } else {
            this.entityData.set(DATA_FEED_ANYONE, false);
        }
    }

    /**
     * A menu opens only when neither hand holds a repair-mode item; if the main hand has a mode
     * but the used hand does not, the code falls through and returns PASS. Repairs use the item in
     * the used hand.
     */
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack usedStack = player.getItemInHand(hand);
        ItemStack main = player.getMainHandItem();

        // Repair mode of the used hand and of the main hand
        var usedMode = BuildingRepairInteractionHelper.getMode(usedStack);
        var mainMode = BuildingRepairInteractionHelper.getMode(main);

        // Default interaction (menu)
        if (mainMode == BuildingRepairInteractionHelper.Mode.NONE
                && usedMode == BuildingRepairInteractionHelper.Mode.NONE) {

            // The client reports success at once; the server checks alliance and opens the menu.
            if (level().isClientSide) return InteractionResult.sidedSuccess(true);

            if (player instanceof ServerPlayer sp) {
                // Only allow team members to open the UI
                if (!Tf2Teams.areAllies(player, this)) return InteractionResult.PASS;

                // The entity id is written into the open-menu buffer so the client-side menu can
                // find this dispenser.
                sp.openMenu(
                        new SimpleMenuProvider(
                                (id, inv, p) -> new BuildingBaseMenu(id, inv, this),
                                this.getName()
                        ),
                        buf -> buf.writeVarInt(this.getId())
                );
                return InteractionResult.CONSUME;
            }
            return InteractionResult.PASS;
        }

        // Repair interactions
        if (usedMode == BuildingRepairInteractionHelper.Mode.NONE) return InteractionResult.PASS;
        // Spectators and non-allies cannot use repair tools.
        if (player.isSpectator()) return InteractionResult.PASS;

        if (!Tf2Teams.areAllies(player, this)) return InteractionResult.PASS;

        // The cooldown is checked and set on both sides before the server checks payment, so the
        // cooldown starts even when the payment later fails.
        Item cooldownItem = BuildingRepairInteractionHelper.getCooldownItem(usedStack, usedMode);
        if (player.getCooldowns().isOnCooldown(cooldownItem)) return InteractionResult.FAIL;
        player.getCooldowns().addCooldown(cooldownItem, BuildingRepairInteractionHelper.getCooldownTicks(usedMode));

        if (!level().isClientSide) {
            // If the player cannot pay, the fail sound plays and nothing is changed.
            if (!BuildingRepairInteractionHelper.canPay(player, usedStack, usedMode)) {
                playWrenchFailServer();
                return InteractionResult.sidedSuccess(false);
            }

            // Only the first action that applies runs; the cost is charged only when that action
            // has effect.
            boolean consumed = false;

            // Priority 1: cure sapper
            if (SapperHelper.isSapped(this)) {
                SapperHelper.clearSapper(this);
                consumed = true;

                // Priority 2: instant construction
            } else if (getBuildLevel() == LEVEL_CONSTRUCTION) {
                // A wrench hit during construction finishes the build at once, so the timer never
                // has to run out.
                finishConstructionInstantServer();
                consumed = true;

                // Priority 3: repair HP up to 12 (no overheal)
            } else {
                // Heals at most 12 per hit without overheal. For example max 15 and hp 5 heals 10
                // up to 15, while hp 1 heals 12 up to 13.
                float maxHp = (float) getAttributeValue(Attributes.MAX_HEALTH);
                float hp = this.getHealth();

                // The 0.0001 margin counts health within float rounding of max as full, so the hit
                // goes to upgrades rather than a zero heal.
                if (hp + 0.0001f < maxHp) {
                    float heal = Math.min(12.0f, Math.max(0.0f, maxHp - hp));
                    if (heal > 0.0f) {
                        this.setHealth(Math.min(maxHp, hp + heal));
                        consumed = true;
                    }

                    // Priority 4: upgrade point (only if hp is full)
                } else {
                    // A dispenser at LEVEL_MAX returns false here, so a full-health level-3
                    // dispenser gives the fail sound and costs nothing.
                    if (tryApplyUpgradePointDispenser()) consumed = true;
                }
            }

            if (consumed) {
                BuildingRepairInteractionHelper.consumeCost(player, usedStack, usedMode);
                playWrenchSuccessServer();
            } else {
                playWrenchFailServer();
            }
        }

        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    /**
     * Server-only and construction-only; it finishes the build like the timer does, but keeps the
     * owner and faction across the restore.
     */
    protected void finishConstructionInstantServer() {
        if (level().isClientSide) return;
        if (getBuildLevel() != LEVEL_CONSTRUCTION) return;

        // Preserve identity/ownership before pending restore load() overwrites it
        UUID ownerBefore = this.ownerUuid;
        // load() below can overwrite the faction and owner with the packed values, so they are
        // saved first and put back after.
        int factionBefore = this.getFactionId();

        // Mark construction complete (no half-structure)
        this.entityData.set(DATA_CONSTRUCT_TICKS, 0);
        // The timer is set to zero before the level changes, so the tick loop does not see
        // leftover construction ticks.
        setBuildLevel(1);
        this.setHealth((float) getAttributeValue(Attributes.MAX_HEALTH));


        // If a pending restore exists, apply it now
        if (Tf2BuildingBoxNbt.hasPendingRestore(this)) {
            // The pending data is consumed before loading, so a later call finds no restore to
            // apply again.
            CompoundTag packed = Tf2BuildingBoxNbt.consumePendingRestore(this);
            CompoundTag patched = Tf2BuildingBoxNbt.patchPackedForLoadKeepingPosition(this, packed);
            this.load(patched);

            // Restore identity/ownership after load()
            this.setFactionId(factionBefore);
            // With no previous owner, the owner from the packed data is kept.
            if (ownerBefore != null) {
                this.setOwnerUuid(ownerBefore);
            }

            // setOwnerUuid clears the cached id, so this fixup resolves it again and copies the
            // owner's faction.
            onLoadedOwnerFixup();
        }
    }

    /**
     * Any new UUID means the cached id no longer applies, so it is reset to -1 for
     * onLoadedOwnerFixup to resolve again.
     */
    public void setOwnerUuid(@Nullable UUID id) {
        this.ownerUuid = id;
        this.ownerIdCache = -1;
    }

    /**
     * Adds one upgrade point and returns true when one was applied; it returns false under
     * construction or at max level, so the caller charges nothing.
     */
    private boolean tryApplyUpgradePointDispenser() {
        if (getBuildLevel() == LEVEL_CONSTRUCTION) return false;
        if (getBuildLevel() >= LEVEL_MAX) return false;

        int cur = getUpgradeProgress();
        int next = cur + 1;

        // The eighth point levels up. For example progress 7 at level 1 resets to 0, the level
        // becomes 2, stats move to the level-2 cap, and health is filled.
        if (next >= 8) {
            setUpgradeProgress(0);
            setBuildLevel(Math.min(LEVEL_MAX, getBuildLevel() + 1));
            setHealth((float) getAttributeValue(Attributes.MAX_HEALTH));
        } else {
            setUpgradeProgress(next);
        }
        return true;
    }

    /**
     * Passing null as the player sends the sound to every nearby player, including the one who
     * used the wrench.
     */
    private void playWrenchSuccessServer() {
        level().playSound(null, blockPosition(), ModSounds.ENG_WRENCH_HIT_SUCCESS.get(), SoundSource.NEUTRAL, 0.4F, 1.0F);
    }

    private void playWrenchFailServer() {
        level().playSound(null, blockPosition(), ModSounds.ENG_WRENCH_HIT_FAIL.get(), SoundSource.NEUTRAL, 0.4F, 1.0F);
    }

    /**
     * Put this dispenser into "construction" state for the given number of ticks.
     */
    public void startConstruction(int totalTicks) {
        // The timer is at least 1, so a zero or negative count still leaves one construction tick
        // before the build completes.
        int t = Math.max(1, totalTicks);
        setBuildLevel(LEVEL_CONSTRUCTION);
        // Start at minimal health while building
        applyLevelStats(1);
        // Health starts near zero so construction can raise it; the level-1 cap is set just above
        // because setBuildLevel may have returned early.
        this.setHealth(0.001F);
        // Store the construction timer
        this.entityData.set(DATA_CONSTRUCT_TICKS, t);
    }

    /** Sets the yaw recorded at spawn. */
    public void setFixedYawAtSpawn(float yaw) {
        this.fixedYawAtSpawn = yaw;
    }

    /**
     * Used when construction ends by timer or by added ticks. Unlike
     * finishConstructionInstantServer, it does not save or restore the owner and faction around
     * load().
     */
    private void tryApplyPendingRestoreAfterConstruction() {
        if (level().isClientSide) return;
        if (!Tf2BuildingBoxNbt.hasPendingRestore(this)) return;

        CompoundTag packed = Tf2BuildingBoxNbt.consumePendingRestore(this);
        CompoundTag patched = Tf2BuildingBoxNbt.patchPackedForLoadKeepingPosition(this, packed);

        // Dimensions are recomputed after loading because the loaded data may set a different
        // build level.
        this.load(patched);
        this.refreshDimensions();
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public boolean isBeamActiveClient() {
        // Beams show only while feeding is flagged and at least one recipient is known.
        return feedingActiveClient && !feedingRecipientIdsClient.isEmpty();
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public Set<Integer> getBeamRecipientIdsClient() {
        // Returns a copy, so callers cannot change the stored set.
        return new HashSet<>(feedingRecipientIdsClient);
    }

    /**
     * At built height 1.0 the beam starts 0.6 blocks above the feet; during construction (height
     * 0.7) it starts 0.42 above.
     */
    @Override
    public Vec3 getBeamFromWorldPos(float partialTick) {
        // slightly above center
        return this.position().add(0.0, this.getBbHeight() * 0.60, 0.0);
    }

    @Override
    public Vec3 getBeamToWorldPos(LivingEntity target, float partialTick) {
        // a little lower than the eyes
        return target.getEyePosition(partialTick).add(0.0, -0.25, 0.0);
    }

    /**
     * Same value as the range passed to DispenserGoal in registerGoals.
     */
    @Override
    public double getBeamMaxLen() {
        return 3.50;
    }

    @Override
    public Tf2Team getBeamTeam() {
        return Tf2Teams.getTeam(this);
    }

    /**
     * Client-side: clears the beam state while sapped or under construction.
     */
    private void clientTickHealingBeams() {
        // Beam state is cleared each tick while the building is sapped or under construction, even
        // if the server last sent recipients.
        if (!level().isClientSide) return;
        if (isSapperVisualActive() || getBuildLevel() == LEVEL_CONSTRUCTION || getBuildLevel() <= 0) {
            feedingActiveClient = false;
            feedingRecipientIdsClient = Set.of();
        }
    }

    // =====================================================================
    // Client apply + broadcast
    // =====================================================================

    @OnlyIn(Dist.CLIENT)
    public void clientApplyFeedingRecipients(java.util.Set<Integer> ids) {
        // A null or empty set turns feeding off; otherwise the ids are copied, so later changes to
        // the caller's set do not affect this state.
        if (ids == null || ids.isEmpty()) {
            feedingActiveClient = false;
            feedingRecipientIdsClient = java.util.Set.of();
            return;
        }
        feedingActiveClient = true;
        feedingRecipientIdsClient = new HashSet<>(ids);
    }

    /** Server-side: broadcast current feeding recipients to players tracking this dispenser. */
    public void serverBroadcastFeedingRecipients(java.util.Set<Integer> ids) {
        // Sends the recipients to tracking players; an empty or null set sends an empty array,
        // which tells clients to clear their beams.
        if (level().isClientSide) return;

        int[] arr;
        if (ids == null || ids.isEmpty()) {
            arr = new int[0];
        } else {
            arr = new int[ids.size()];
            int i = 0;
            // Null entries are skipped and the array is trimmed to fit. For example {5, null, 9}
            // gives size 3, i = 2, and the result is [5, 9].
            for (Integer v : ids) if (v != null) arr[i++] = v;
            if (i != arr.length) arr = Arrays.copyOf(arr, i);
        }

        PacketDistributor.sendToPlayersTrackingEntityAndSelf(this, new DispenserFeedRecipientsS2CPacket(this.getId(), arr));
    }

    /**
     * Reads the synced flag, which is the same on both sides; clientTickHealingBeams uses it to
     * hide beams.
     */
    public boolean isSapperVisualActive() {
        return this.entityData.get(DATA_SAPPED_VISUAL);
    }

    /* ---------------- GeckoLib ---------------- */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // No controllers
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }

    /**
     * Subclasses give the colour used for the displayed name, usually to show the team.
     */
    protected abstract ChatFormatting getTeamNameColor();

    @Override
    public Component getName() {
        // A custom name takes priority over the type name; it is copied before styling so the
        // stored component is not changed.
        Component base = this.hasCustomName() ? this.getCustomName() : super.getTypeName();
        return base.copy().withStyle(getTeamNameColor());
    }

    @Override
    protected @NotNull SoundEvent getDeathSound() {
        return ModSounds.DISPENSER_DEATH.get();
    }

    /* ---------------- Owner interaction on death/removal ---------------- */
    protected void notifyOwnerDestroyedServer() {
        // Only engineer owners are told; the dispenser is identified by its UUID, and an owner
        // that is not loaded gets no notification.
        Entity owner = getOwnerEntityServer();
        if (owner instanceof AbstractEngineerEntity<?, ?> eng) {
            eng.onDispenserDestroyed(this.getUUID());
        }
    }

    /**
     * Client calls are ignored; only the server resolves the owner.
     */
    public void notifyOwnerDestroyed() {
        if (level().isClientSide) return;
        notifyOwnerDestroyedServer();
    }

    /** Silent destroy: transitions via die() but without notifying the owner. */
    public void destroySilently() {
        // The flag is set before the lethal hit so die() sees it and skips the owner notification;
        // a Float.MAX_VALUE generic kill makes sure the entity dies.
        if (level().isClientSide || !isAlive()) return;
        suppressOwnerDestroyedNotification = true;
        hurt(level().damageSources().genericKill(), Float.MAX_VALUE);
    }

    protected void stopClientSounds() {
        if (sfxController != null) {
            sfxController.stopAll();
        }
    }

    @Override
    public void die(DamageSource cause) {
        // Death particles before the normal death handling
        playBuildingDeathEffects();
        // Particles are sent before the parent death handling, while the position and box are
        // unchanged.
        super.die(cause);
        // The owner is told after the parent death handling, unless destroySilently set the
        // suppression flag.
        if (!suppressOwnerDestroyedNotification) {
            notifyOwnerDestroyed();
        }
        // Stops looping client sounds when death is handled on the client side as well.
        if (level().isClientSide) stopClientSounds();
    }

    @Override
    protected void tickDeath() {
        // Removes the entity on the first death tick, so no death animation or delayed removal is
        // played.
        this.remove(RemovalReason.KILLED);
    }

    protected void playBuildingDeathEffects() {
        if (level() instanceof ServerLevel serverLevel) {
            // Plays one explosion particle and eight lava particles at the middle of the box,
            // spread by the box size; only the server sends them.
            serverLevel.sendParticles(
                    net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                    getX(), getY() + getBbHeight() * 0.5, getZ(),
                    1,
                    0.0D, 0.0D, 0.0D, 0.0D
            );

            serverLevel.sendParticles(
                    net.minecraft.core.particles.ParticleTypes.LAVA,
                    getX(), getY() + getBbHeight() * 0.5, getZ(),
                    8,
                    getBbWidth() * 0.35D, getBbHeight() * 0.25D, getBbWidth() * 0.35D,
                    0.05D
            );
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        // Client sounds are stopped before removal for any reason, such as unloading or
        // despawning, not only death.
        if (level().isClientSide) stopClientSounds();
        super.remove(reason);
    }

    /** Override in subclasses if needed */
    protected void customServerAiStep() { }
}
