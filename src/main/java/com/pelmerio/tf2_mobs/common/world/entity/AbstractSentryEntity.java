/*
 * Runs a stationary, levelled turret building whose state lives in synced entity data.
 * finalizeSpawn puts it into construction with a 160-tick countdown, and the server tick heals it
 * and counts down. Reaching zero calls setBuildLevel(1), which applies level stats, and then loads
 * any pending restore snapshot. Wrench clicks in mobInteract clear a sapper, finish construction,
 * repair, refill ammo or add upgrade points, and eight points raise the level. The owner is kept
 * by UUID and resolved on the server, to align faction and to tell an engineer owner when the
 * sentry appears or is destroyed.
 */
package com.pelmerio.tf2_mobs.common.world.entity;

import com.pelmerio.tf2_mobs.client.sound.SentrySoundController;
import com.pelmerio.tf2_mobs.common.ai.goals.SentryGoal;
import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.menu.BuildingBaseMenu;
import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.sapper.SapperHelper;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.util.BuildingRepairInteractionHelper;
import com.pelmerio.tf2_mobs.common.util.Tf2BuildingBoxNbt;
import com.pelmerio.tf2_mobs.common.world.entity.api.SentryLike;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.SentryRocketEntity;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Base for stationary Sentry buildings (L1/L2/L3).
 *
 * Character:
 * - Stationary: horizontal velocity is zeroed every tick, look control is a no-op.
 * - Cannot be shoved, cannot be pushed by entities, no fall damage, does not freeze/drown, no knockback.
 * - 160-tick build: starts at Level 0 with tiny HP; every tick adds 1/160 of max HP (L1 max).
 * - Team aligned with the owner.
 * - NBT persistence for owner and state (delegates to level + owner).
 *
 * Ammo:
 * - Sentries have bullet/rocket ammo pools synced to client.
 * - Provide addBullets/addRockets and caps per level.
 * - On construction finish, apply any pending restore snapshot.
 */
public abstract class AbstractSentryEntity extends MercEntity implements SentryLike, GeoEntity {

    /**
     * Look control whose entry points are all empty, so goals calling setLookAt and the per-tick
     * look update never rotate the head; the constructor installs it in place of the default one.
     */
    public static final class NoopLookControl extends LookControl {
        public NoopLookControl(Mob mob) { super(mob); }
        @Override public void setLookAt(double x, double y, double z, float yMax, float xMax) {}
        @Override public void setLookAt(Entity e, float yMax, float xMax) {}
        @Override public void tick() {}
    }

    // ============================================================= //
    //                          RENDERING
    // ============================================================= //
    protected final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    @Override
    public void registerControllers(final AnimatableManager.ControllerRegistrar controllerRegistrar) {
        // Level-specific controllers can be added by subclasses.
    }

    /**
     * Returns the cache built once in the field initializer, so every call gives GeckoLib the same
     * animation state for this entity.
     */
    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return this.geoCache; }

    // ============================================================= //
    //                        SYNCED DATA KEYS
    // ============================================================= //
    /** 0 = constructing, 1 = L1, 2 = L2, 3 = L3 */
    protected static final EntityDataAccessor<Integer> DATA_BUILD_LEVEL =
            SynchedEntityData.defineId(AbstractSentryEntity.class, EntityDataSerializers.INT);

    /** Countdown ticks until Level 1 (client-visible). 160 total on spawn. */
    protected static final EntityDataAccessor<Integer> DATA_CONSTRUCT_TICKS =
            SynchedEntityData.defineId(AbstractSentryEntity.class, EntityDataSerializers.INT);

    /** 0..7: current L1->L2 (or L2->L3) upgrade progress (synced) */
    protected static final EntityDataAccessor<Integer> DATA_UPGRADE_PROGRESS =
            SynchedEntityData.defineId(AbstractSentryEntity.class, EntityDataSerializers.INT);

    /** Current ammo (synced to client). */
    protected static final EntityDataAccessor<Integer> DATA_BULLET_AMMO =
            SynchedEntityData.defineId(AbstractSentryEntity.class, EntityDataSerializers.INT);
    /**
     * Rocket pool; getRocketAmmoMax is 0 below level 3, so addRockets cannot add to it there.
     */
    protected static final EntityDataAccessor<Integer> DATA_ROCKET_AMMO =
            SynchedEntityData.defineId(AbstractSentryEntity.class, EntityDataSerializers.INT);

    /**
     * LEVEL_CONSTRUCTION equals LEVEL_MIN, so clamping any level into range can land on
     * construction; the level getter and setter both clamp into 0..3.
     */
    public static final int LEVEL_CONSTRUCTION = 0;
    public static final int LEVEL_MIN = 0, LEVEL_MAX = 3;

    // ============================================================= //
    //                          AMMO STATE
    // ============================================================= //
    /** Mirrors to/from synced data; keep client/server consistent. */
    protected int bulletAmmo = 0;
    /**
     * Plain copies of the synced pools. The setters write both the key and the field, but the
     * getters read only the synced value.
     */
    protected int rocketAmmo = 0; // only L3 may have >0

    /** Ammo constants per level */
    public static final int L1_BULLETS = 160;
    /**
     * Bullet amounts serve as the floor that applyLevelStats fills to and, through
     * getBulletAmmoMax, as the ceiling addBullets clamps to; getBulletAmmoMax returns L2_BULLETS
     * for level 3, so L3_BULLETS is used only as the level-3 fill floor.
     */
    public static final int L2_BULLETS = 200;
    public static final int L3_BULLETS = 200;
    public static final int L3_ROCKETS = 20;

    // ============================================================= //
    //                    OWNER / COMPAT CACHE
    // ============================================================= //
    @Nullable protected UUID ownerUuid = null;
    /**
     * -1 means the owner's runtime id is not resolved; onLoadedOwnerFixup fills it only while
     * negative, and setOwnerUuid resets it to force another lookup.
     */
    protected int ownerIdCache = -1; // cached entity id of the owner
    /**
     * Set only by destroySilently; die checks it to skip telling the engineer owner, and nothing
     * resets it afterwards.
     */
    private boolean suppressOwnerDestroyedNotification = false;

    // Orientation / compat
    /** Fixed yaw at spawn (used by SentryGoal). */
    protected float centerYawAtSpawn = 0.0f;

    // Housekeeping
    protected boolean sentryGoalAdded = false;

    // ============================================================= //
    //                     CONSTRUCTION / CTOR
    // ============================================================= //
    protected AbstractSentryEntity(EntityType<? extends AbstractSentryEntity> type, Level level) {
        super(type, level);

        // Weapon logic
        this.setActiveSlot(WeaponSlot.PRIMARY);
        // A killed sentry drops no experience.
        this.xpReward = 0;

        // Gravity stays on so a sentry placed above ground settles; tick zeroes only horizontal
        // velocity.
        this.setNoGravity(false);
        // Replaces the look control so goals cannot turn the head through it; yaw changes come
        // from explicit writes such as setCenterYawAtSpawn and reapplyCenterYawToBody.
        this.lookControl = new NoopLookControl(this);
    }

    // ============================================================= //
    //                         ATTRIBUTES
    // ============================================================= //
    public static AttributeSupplier.Builder createAttributes() {
        // MAX_HEALTH 15 is only the registration default; applyLevelStats overwrites the base
        // value from the sentry config each time it runs. Full knockback resistance plus the empty
        // knockback override keep it in place, and zero movement speed gives it no walking speed.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 15.0D)
                .add(Attributes.ARMOR, 0.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D) // cannot be shoved
                .add(Attributes.MOVEMENT_SPEED, 0.0D)
                .add(Attributes.FOLLOW_RANGE, 32.0D);
    }

    // ============================================================= //
    //                      ORIENTATION HELPERS
    // ============================================================= //
    @Override public float getCenterYawDeg() { return centerYawAtSpawn; }

    /**
     * Sets the aim centre and snaps yaw, head and body to it together, so the model and the
     * heading handed to SentryGoal agree; reapplyCenterYawToBody also sets the previous-tick
     * rotations.
     */
    public void setCenterYawAtSpawn(float yawDeg) {
        this.centerYawAtSpawn = yawDeg;
        this.setYRot(yawDeg);
        this.yHeadRot = yawDeg;
        this.yBodyRot = yawDeg;
    }

    // ============================================================= //
    //                          AMMO APIS
    // ============================================================= //
    /** Whether primary has ammo. */
    public boolean hasBulletAmmo() { return getBulletAmmo() > 0; }
    /**
     * Clamped again on read, so a negative synced value from any writer reads as 0.
     */
    public int getBulletAmmo() { return Math.max(0, this.entityData.get(DATA_BULLET_AMMO)); }
    /**
     * Writes the synced key and the field together, floored at 0 but with no upper cap; callers
     * that need the level cap go through addBullets.
     */
    public void setBulletAmmo(int v) { int nv = Math.max(0, v); this.entityData.set(DATA_BULLET_AMMO, nv); this.bulletAmmo = nv; }
    /**
     * All or nothing: with 3 bullets, consumeBullet(5) spends none and returns false. A negative n
     * passes the check and raises the count.
     */
    public boolean consumeBullet(int n) { int cur = getBulletAmmo(); if (cur >= n) { setBulletAmmo(cur - n); return true; } return false; }

    /** Whether rocket has ammo (L3 only). */
    public boolean hasRocketAmmo() { return getRocketAmmo() > 0; }
    public int getRocketAmmo() { return Math.max(0, this.entityData.get(DATA_ROCKET_AMMO)); }
    public void setRocketAmmo(int v) { int nv = Math.max(0, v); this.entityData.set(DATA_ROCKET_AMMO, nv); this.rocketAmmo = nv; }
    /**
     * Same rule for rockets; tryFireRocket relies on the false return to skip the launch when the
     * pool is empty.
     */
    public boolean consumeRocket(int n) { int cur = getRocketAmmo(); if (cur >= n) { setRocketAmmo(cur - n); return true; } return false; }

    // Register synced data entries
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        // Registers every key this class reads, with defaults matching a fresh construction state:
        // level 0, 160 countdown ticks, no progress, empty pools; super runs first so the parent's
        // keys exist.
        super.defineSynchedData(b);
        b.define(DATA_BUILD_LEVEL, LEVEL_CONSTRUCTION);
        b.define(DATA_CONSTRUCT_TICKS, 160);
        b.define(DATA_UPGRADE_PROGRESS, 0);
        b.define(DATA_BULLET_AMMO, 0);
        b.define(DATA_ROCKET_AMMO, 0);
    }

    // ============================================================= //
    //               SYNCED DATA HOOKS (Level/Apply)
    // ============================================================= //
    @Override
    public int getBuildLevel() {
        // Clamped on read, so an out-of-range stored value still picks a valid hitbox, fire-rate
        // and stat branch.
        return Mth.clamp(this.entityData.get(DATA_BUILD_LEVEL), LEVEL_MIN, LEVEL_MAX);
    }

    /**
     * Writes, applies stats and resizes only when the clamped level differs from the current one,
     * so setting the same level is a no-op. Example: 2 to 3 applies level-3 health and fills the
     * pools to at least 200 bullets and 20 rockets; level 0 applies level-1 stats.
     */
    public void setBuildLevel(int lvl) {
        int cl = Mth.clamp(lvl, LEVEL_MIN, LEVEL_MAX);
        if (cl != getBuildLevel()) {
            this.entityData.set(DATA_BUILD_LEVEL, cl);
            applyLevelStats(Math.max(1, cl == 0 ? 1 : cl));
            this.refreshDimensions();
        }
    }

    /** Apply level stats (health cap + ammo min/max). Keeps current HP/ammo within caps. */
    protected void applyLevelStats(int lvl) {
        // A missing MAX_HEALTH attribute skips the whole method, including the ammo fill below.
        AttributeInstance inst = this.getAttribute(Attributes.MAX_HEALTH);
        if (inst == null) return;

        ModCommonConfig.Sentry cfg = ModCommonConfig.COMMON.mobs.buildings.sentry;
        // Any level other than 2 or 3 takes the level-1 config value; construction callers pass 1
        // anyway.
        double hpBase = switch (lvl) {
            case 2 -> cfg.maxHealthLvl2.get();
            case 3 -> cfg.maxHealthLvl3.get();
            default -> cfg.maxHealthLvl1.get();
        };

        double hpCap = hpBase;
        // Floors the cap at 1 HP, so a zero or negative config value still gives the sentry some
        // health.
        hpCap = Math.max(1.0, hpCap);
        inst.setBaseValue(hpCap);

        // Only lowers health: a sentry below the new cap keeps its current HP, so callers that
        // want a full heal call setHealth themselves afterwards.
        if (this.getHealth() > hpCap) this.setHealth((float) hpCap);

        // Ammo here is a floor, not a cap: each case raises the pool to at least the level amount
        // and never takes ammo away. Example: reaching level 2 with 40 bullets gives 200, and 180
        // also becomes 200.
        switch (lvl) {
            case 1 -> setBulletAmmo(Math.max(getBulletAmmo(), L1_BULLETS));
            case 2 -> setBulletAmmo(Math.max(getBulletAmmo(), L2_BULLETS));
            case 3 -> { setBulletAmmo(Math.max(getBulletAmmo(), L3_BULLETS)); setRocketAmmo(Math.max(getRocketAmmo(), L3_ROCKETS)); }
            default -> { /* construct has no ammo */ }
        }
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Resizes on the receiving side when the synced level changes, since setBuildLevel's own
        // refreshDimensions runs only where it was called.
        if (key.equals(DATA_BUILD_LEVEL)) this.refreshDimensions();
    }

    // ============================================================= //
    //                     SMALL SENTRY HITBOX SCALING
    // ============================================================= //
    @Override
    protected EntityDimensions getDefaultDimensions(final Pose pose) {
        // Reads the synced level, so both sides pick the same box once the level is synced;
        // refreshDimensions must run after a level change for a new size to apply.
        return switch (getBuildLevel()) {
            case 0 -> EntityDimensions.scalable(0.6f, 0.6f).withEyeHeight(0.6f);      // L0
            case 1 -> EntityDimensions.scalable(0.75f, 0.75f).withEyeHeight(0.75f);   // L1 bigger box
            case 2, 3 -> EntityDimensions.scalable(1.0f, 1.0f).withEyeHeight(1.0f);   // L2/L3 bigger box
            default -> super.getDefaultDimensions(pose);
        };
    }

    // ============================================================= //
    //                           GOALS / AI
    // ============================================================= //
    @Override
    protected void registerGoals() {
        // Subclasses add attack goals as needed
    }

    // ============================================================= //
    //                         AMMO / PACKS
    // ============================================================= //
    public int getBulletAmmoMax() {
        // Level 0 falls to the level-1 cap, so bullets handed out during construction count
        // against 160.
        return switch (getBuildLevel()) {
            case 1 -> L1_BULLETS;
            case 2, 3 -> L2_BULLETS; // L3 also 200, plus rockets
            default -> L1_BULLETS;
        };
    }
    /**
     * Rockets have a cap only at level 3; below that addRockets returns 0 and the fill checks
     * treat rockets as full.
     */
    public int getRocketAmmoMax() { return getBuildLevel() >= 3 ? L3_ROCKETS : 0; }

    /** Add bullets (server). Returns actual amount added. */
    public int addBullets(int amount) {
        // Returns what was really added after clamping. Example: level 1 with 150 bullets,
        // addBullets(80) clamps 230 to 160, stores it and returns 10; a full pool writes nothing
        // and returns 0.
        if (amount <= 0) return 0;
        int max = getBulletAmmoMax();
        int before = getBulletAmmo();
        int after = Mth.clamp(before + amount, 0, max);
        if (after != before) setBulletAmmo(after);
        return after - before;
    }

    /** Add rockets (server). Returns actual amount added. */
    public int addRockets(int amount) {
        // Same as addBullets, but returns 0 at once below level 3, where the rocket cap is 0.
        if (amount <= 0) return 0;
        int max = getRocketAmmoMax();
        if (max <= 0) return 0;
        int before = getRocketAmmo();
        int after = Mth.clamp(before + amount, 0, max);
        if (after != before) setRocketAmmo(after);
        return after - before;
    }

    /** 0..1 ammo fill (min of bullets/rockets). */
    public float ammoFillFrac() {
        // The lower of the two pool fractions, with an uncapped pool counting as full. Example:
        // level 3 with 100/200 bullets and 20/20 rockets gives min(0.5, 1.0) = 0.5; at level 1,
        // only bullets matter.
        float fb = getBulletAmmoMax() > 0 ? (float) getBulletAmmo() / (float) getBulletAmmoMax() : 1f;
        float fr = getRocketAmmoMax() > 0 ? (float) getRocketAmmo() / (float) getRocketAmmoMax() : 1f;
        return Math.min(fb, fr);
    }

    // ============================================================= //
    //                     UPGRADE / LEVEL PROGRESS
    // ============================================================= //
    public int getUpgradeProgress() { return Mth.clamp(this.entityData.get(DATA_UPGRADE_PROGRESS), 0, 7); }
    /**
     * Clamped to 0..7; 8 is never stored, because addUpgradePointAndMaybeLevelUp turns the eighth
     * point into a level.
     */
    public void setUpgradeProgress(int p) { this.entityData.set(DATA_UPGRADE_PROGRESS, Mth.clamp(p, 0, 7)); }

    /**
     * Adds one point only when the sentry is built and below level 3. Example: progress 7 plus one
     * reaches 8, so progress resets to 0, the next level's stats and ammo floor apply, and health
     * is filled; progress 3 simply becomes 4.
     */
    public void addUpgradePointAndMaybeLevelUp() {
        if (getBuildLevel() == LEVEL_CONSTRUCTION) return; // construct first
        if (getBuildLevel() >= 3) return;
        int p = getUpgradeProgress() + 1;
        if (p >= 8) {
            setUpgradeProgress(0);
            setBuildLevel(Math.min(3, getBuildLevel() + 1));
            // setBuildLevel has already written the new MAX_HEALTH base, so this fills to the new
            // level's maximum.
            this.setHealth((float) this.getAttributeValue(Attributes.MAX_HEALTH)); // full on upgrade
        } else {
            setUpgradeProgress(p);
        }
    }

    // ============================================================= //
    //                      CONSTRUCTION FLOW
    // ============================================================= //
    public void startConstruction(int totalTicks) {
        // Countdown of at least 1 tick, so 0 or negative input still gives one tick of
        // construction.
        int t = Math.max(1, totalTicks);
        // On a sentry already at level 0, setBuildLevel changes nothing; the explicit
        // applyLevelStats(1) below sets the level-1 health cap and bullet floor either way.
        setBuildLevel(LEVEL_CONSTRUCTION);     // cache level 0 stats
        applyLevelStats(1);                    // but HP/ammo target Level 1
        // Set after applyLevelStats, so lowering the cap cannot leave a higher health in place; a
        // tiny positive value keeps the entity alive.
        this.setHealth(0.001f);                // “0 HP” start
        this.entityData.set(DATA_CONSTRUCT_TICKS, t);
    }

    /**
     * Server-only way to shorten the countdown by several ticks at once, clamped at 0. Example: 50
     * left plus 80 gives 0, which finishes at once with full health and applies any snapshot;
     * unlike the tick path, it adds no per-tick healing.
     */
    public void addConstructionProgressTicks(int ticks) {
        if (ticks <= 0) return;
        if (getBuildLevel() != LEVEL_CONSTRUCTION) return;
        if (this.level().isClientSide) return;

        int left = this.entityData.get(DATA_CONSTRUCT_TICKS);
        int now = Math.max(0, left - ticks);
        this.entityData.set(DATA_CONSTRUCT_TICKS, now);

        if (now == 0) {
            setBuildLevel(1);
            this.setHealth((float) this.getAttributeValue(Attributes.MAX_HEALTH));
            // <-- Apply saved NBT (hp/ammo/upgrades) and update dims now that we’ve leveled up
            tryApplyPendingRestoreAfterConstruction();
        }
    }

    // ============================================================= //
    //                           COMBAT / FIRE
    // ============================================================= //
    @Override
    public boolean canFireRocket() {
        // Needs level 3 and at least one rocket; tryFireRocket checks the pool again while
        // spending.
        return getBuildLevel() >= 3 && getRocketAmmo() > 0;
    }

    @Override
    public boolean tryFireRocket(final Vec3 from, final Vec3 dir) {
        // The rocket is spent before the launch, so an empty pool never launches.
        if (!consumeRocket(1)) return false;

        SentryRocketEntity.sentryRocketLaunch(
                this.level(),
                ModEntities.SENTRY_ROCKET.get(),
                this,
                from,
                dir
        );

        // Played only on the server with no excluded player, so nearby clients each hear it once.
        if (!this.level().isClientSide) {
            this.level().playSound(
                    null,
                    this.blockPosition(),
                    ModSounds.SENTRY_ROCKET_FIRE.get(),
                    SoundSource.NEUTRAL,
                    2.0f,
                    1.0f
            );
        }

        return true;
    }

    /**
     * Rocket rate-of-fire: 30 ticks between rockets.
     */
    @Override
    public int rocketIntervalTicks() {
        // 30 ticks is 1.5 seconds at the standard 20 ticks per second.
        return 30;
    }

    // ============================================================= //
    //                       SPAWN / INIT / TICKS
    // ============================================================= //
    @Override
    public SpawnGroupData finalizeSpawn(@NotNull ServerLevelAccessor level, @NotNull DifficultyInstance difficulty,
                                        @NotNull MobSpawnType reason, @Nullable SpawnGroupData spawnData) {
        SpawnGroupData data = super.finalizeSpawn(level, difficulty, reason, spawnData);

        // Records the spawn facing; it is replaced by a random heading below when there is no
        // owner.
        this.centerYawAtSpawn = this.getYRot();

        // Start at construction, cache L1, then override HP/ammo caps/current
        setBuildLevel(LEVEL_CONSTRUCTION);
        // Forces the full 160-tick countdown, whatever the parent set.
        this.entityData.set(DATA_CONSTRUCT_TICKS, 160);
        // On a fresh entity the level is already 0, so setBuildLevel does nothing; this call sets
        // the level-1 max health and fills bullets to 160.
        applyLevelStats(1);
        // Starts at a tiny positive health rather than 0, which would count as dead.
        this.setHealth(0.001f);

        if (getOwnerUuid() == null) {
            // Owner-less spawns get a random aim centre between 0 and 360 degrees, and
            // setCenterYawAtSpawn turns the body to match.
            this.setCenterYawAtSpawn(level.getRandom().nextFloat() * 360.0f);
        }

        return data;
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();

        // Resolves the owner before the goal is added and the owner is told about this sentry.
        this.onLoadedOwnerFixup();

        if (!this.level().isClientSide) {
            // The flag keeps one SentryGoal per entity instance even if it is added to a level
            // again; the supplier lets the goal act only from level 1 on.
            if (!sentryGoalAdded) {
                // A centre yaw of exactly 0 is taken as unset and replaced by the current yaw, so
                // the sentry aims where it faces.
                if (this.centerYawAtSpawn == 0.0f) this.centerYawAtSpawn = this.getYRot();
                this.goalSelector.addGoal(1, new SentryGoal<>(this, () -> getBuildLevel() >= 1, this.centerYawAtSpawn, this));
                sentryGoalAdded = true;
                reapplyCenterYawToBody();
            }
            // Tells an engineer owner each time the sentry is added on the server, including after
            // a chunk reload, provided the owner is loaded.
            this.onOwnerAvailableOnServer(this.getOwnerEntityServer());
        }
    }

    /**
     * Writes the yaw into the current and previous-tick body and head rotations, so rendering does
     * not interpolate from an old heading.
     */
    protected void reapplyCenterYawToBody() {
        float yaw = this.centerYawAtSpawn;
        this.setYRot(yaw);
        this.yBodyRot = yaw;
        this.yHeadRot = yaw;
        this.yBodyRotO = yaw;
        this.yHeadRotO = yaw;
    }

    @Override
    public void tick() {
        super.tick();

        // A dead or removed sentry releases its combat trigger and skips all other updates;
        // tickDeath then removes it.
        if (!this.isAlive() || this.isDeadOrDying() || this.isRemoved()) {
            this.setCombatTrigger(false);
            return;
        }
        // Fire is put out every tick.
        if (this.isOnFire()) this.clearFire();

        if (!this.level().isClientSide) {
            // Stationary: kill horizontal velocity, allow vertical to settle
            Vec3 v = this.getDeltaMovement();
            // Keeps vertical velocity so gravity and fluids can still move it up or down; every
            // horizontal push, fluid flow included, is erased each server tick.
            this.setDeltaMovement(0, v.y, 0);

            // Construction tick. Example: 15/160 = 0.09375 HP per tick from 0.001 gives about 15
            // HP after 160 ticks, capped by the MAX_HEALTH attribute as well. The next tick reads
            // 0 left, sets level 1, fills health and applies any saved snapshot.
            if (getBuildLevel() == LEVEL_CONSTRUCTION) {
                int left = this.entityData.get(DATA_CONSTRUCT_TICKS);
                if (left > 0) {
                    float maxL1 = 15.0f;
                    float healPerTick = maxL1 / 160.f;
                    this.setHealth(Math.min(maxL1, this.getHealth() + healPerTick));
                    this.entityData.set(DATA_CONSTRUCT_TICKS, left - 1);
                } else {
                    setBuildLevel(1);
                    this.setHealth((float) this.getAttributeValue(Attributes.MAX_HEALTH));
                    tryApplyPendingRestoreAfterConstruction();
                }
            }

        } else {
            // The sound controller is created lazily on the first client tick and kept for the
            // entity's life.
            if (sfxController == null) {
                sfxController = new SentrySoundController<>(this);
            }
            sfxController.clientTick();
        }
    }

    // ============================================================= //
    //               SENTRY COMBAT VISUAL / TIMING TWEAKS
    // ============================================================== //
    @Override
    public WeaponSlot decideCombatSlot() { return WeaponSlot.PRIMARY; }

    /**
     * No spin-up delay before the first shot.
     */
    @Override
    public int warmupTicks(WeaponSlot slot) { return 0; }

    // Fire rate by level (lower = faster). L1: 4t (5/s), L2: 2t (10/s), L3: 2t (10/s)
    @Override
    public int fireIntervalTicks(WeaponSlot slot) {
        // Non-primary slots and construction get a 1000-tick interval; pelletsPerShot also gives 0
        // pellets before level 1.
        if (slot != WeaponSlot.PRIMARY) return 1000;
        return switch (getBuildLevel()) {
            case 1 -> 4;
            case 2, 3 -> 2;
            default -> 1000; // construct can't fire
        };
    }

    // Ray/spread/range/crit
    @Override public int pelletsPerShot(WeaponSlot slot) { return slot == WeaponSlot.PRIMARY && getBuildLevel() >= 1 ? 1 : 0; }
    @Override public double pelletDamage(WeaponSlot slot) { return slot == WeaponSlot.PRIMARY ? 1.6 : 0.0; }
    @Override public double  spreadDeg(WeaponSlot slot) { return slot == WeaponSlot.PRIMARY ? 0.1 : 0.0; }
    @Override public double maxRange(WeaponSlot slot) { return slot == WeaponSlot.PRIMARY ? 32.0 : 0.0; }
    @Override public boolean critsEnabled(WeaponSlot slot) { return false; }

    // Recoil & knockback
    @Override public double recoilScale(WeaponSlot slot) { return slot == WeaponSlot.PRIMARY ? 1.0 : 0.0; }
    @Override public double recoilVerticalScale(WeaponSlot slot) { return 1.0; }
    /**
     * Primary hits keep a quarter of vanilla horizontal knockback; keepVanillaKnockbackVertical
     * keeps none.
     */
    @Override public double keepVanillaKnockbackHorizontal(WeaponSlot slot) { return slot == WeaponSlot.PRIMARY ? 0.25 : 0.0; }
    @Override public double keepVanillaKnockbackVertical(WeaponSlot slot) { return 0.0; }

    // Falloff off
    @Override public double falloffCloseDist(WeaponSlot slot) { return slot == WeaponSlot.PRIMARY ? 8.0 : 0.0; }
    @Override public double falloffMidDist(WeaponSlot slot) { return slot == WeaponSlot.PRIMARY ? 16.0 : 0.0; }
    @Override public double falloffFarDist(WeaponSlot slot) { return slot == WeaponSlot.PRIMARY ? 24.0 : 0.0; }
    @Override public double falloffCloseMult(WeaponSlot slot) { return 1.0; }
    @Override public double falloffMidMult(WeaponSlot slot) { return 1.0; }
    @Override public double falloffFarMult(WeaponSlot slot) { return 1.0; }

    // No runtime reloads
    @Override public ReloadMode reloadMode(WeaponSlot slot) { return ReloadMode.NONE; }
    @Override public boolean allowReloadWhileMoving(WeaponSlot slot) { return true; }

    @Override public boolean acceptsDispenserEffects() { return false; }

    // Consume from our bullet pool only (melee allowed as no-op)
    @Override
    public boolean tryConsumeAmmo(WeaponSlot slot, int amount) {
        // Melee reports success without spending anything.
        if (slot == WeaponSlot.MELEE) return true;        // just in case something checks melee ammo
        // A request for 0 still spends one bullet; other slots are refused here because rockets go
        // through tryFireRocket.
        if (slot == WeaponSlot.PRIMARY) return consumeBullet(Math.max(1, amount));
        return false; // rockets are handled via tryFireRocket/consumeRocket
    }


    // ============================================================= //
    //                        BARREL SPIN
    // ============================================================= //
    /**
     * Barrel spin speed in radians/tick while firing.
     */
    @Override
    protected double barrelSpinSpeedRadPerTick(WeaponSlot slot, boolean warmingUp, boolean firing) {
        // Only the primary barrel spins, and only while firing, not while warming up.
        if (slot != WeaponSlot.PRIMARY) return 0.0;
        return firing ? 3.7699111843077517 : 0.0;
    }

    // ============================================================= //
    //                        SOUNDS / EFFECTS
    // ============================================================= //
    @Override
    protected @NotNull SoundEvent getHurtSound(DamageSource source) {
        return ModSounds.SENTRY_HURT.get();
    }

    @Override
    protected @NotNull SoundEvent getDeathSound() {
        return ModSounds.SENTRY_DEATH.get();
    }

    @Override
    protected SoundEvent fireSound(WeaponSlot slot, boolean crit) {
        // Primary fires this loop whenever shooting
        return (slot == WeaponSlot.PRIMARY) ? ModSounds.SENTRY_L1_MG_LOOP.get() : null;
    }

    @Override
    protected float fireSoundVolume(WeaponSlot slot, boolean crit) {
        return 2.0f;
    }

    // ============================================================= //
    //                      REJECT / LOCK PHYSICS
    // ============================================================= //
    @Override public boolean isPushable() { return false; }
    /**
     * The empty pushEntities keeps the sentry from shoving mobs that overlap it.
     */
    @Override protected void pushEntities() {}
    @Override public void push(Entity other) {}
    /**
     * Other entities do not treat the sentry as a solid to collide with.
     */
    @Override public boolean canBeCollidedWith() { return false; }
    @Override public boolean isAffectedByPotions() { return false; }
    /**
     * Rejects any effect instance, on top of isAffectedByPotions returning false.
     */
    @Override public boolean canBeAffected(MobEffectInstance effect) { return false; }
    @Override public void knockback(double strength, double x, double z) {}
    @Override protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {}
    @Override public boolean canFreeze() { return false; }
    @Override public boolean canDrownInFluidType(FluidType type) { return false; }
    /**
     * Fluids may push it, but tick clears the horizontal velocity on the server, so only the
     * vertical part remains.
     */
    @Override public boolean isPushedByFluid() { return true; }

    // ============================================================= //
    //                         OWNERSHIP
    // ============================================================= //
    public void setOwner(@Nullable Entity e) {
        // Null clears both the UUID and the cached id. Otherwise both are cached and the faction
        // is copied from a MercEntity owner; that lookup goes through the server level, so on the
        // client the team is left unchanged.
        if (e == null) { this.ownerUuid = null; this.ownerIdCache = -1; return; }
        this.ownerUuid = e.getUUID();
        this.ownerIdCache = e.getId();
        alignTeamWithOwnerFromOwner();
    }

    /**
     * Clears the cached id so the next onLoadedOwnerFixup resolves the entity again; the team is
     * not realigned here.
     */
    public void setOwnerUuid(@Nullable UUID id) {
        this.ownerUuid = id;
        this.ownerIdCache = -1;
    }

    @Nullable public UUID     getOwnerUuid()  { return ownerUuid; }
    public boolean isOwned() { return ownerUuid != null; }
    /**
     * False when unowned or when id is null.
     */
    public boolean isOwnedBy(@Nullable UUID id) { return ownerUuid != null && ownerUuid.equals(id); }
    public boolean isOwnedBy(@Nullable Entity e) { return e != null && isOwnedBy(e.getUUID()); }

    @Nullable
    protected Entity getOwnerEntityServer() {
        if (ownerUuid == null) return null;
        Level lvl = this.level();
        // ServerLevel.getEntity finds only loaded entities, so an unloaded owner gives null, the
        // same as on the client.
        return (lvl instanceof ServerLevel sl) ? sl.getEntity(ownerUuid) : null;
    }

    @Nullable
    public MercEntity getMercOwnerServer() {
        Entity owner = getOwnerEntityServer();
        return (owner instanceof MercEntity merc) ? merc : null;
    }

    public void onLoadedOwnerFixup() {
        // Resolves the id only on the server and only while it is unknown; an owner that is not
        // loaded leaves -1 for a later attempt. The team is realigned on every call.
        if (ownerUuid != null && ownerIdCache < 0 && this.level() instanceof ServerLevel sl) {
            Entity e = sl.getEntity(ownerUuid);
            ownerIdCache = (e != null) ? e.getId() : -1;
        }
        alignTeamWithOwnerFromOwner();
    }

    protected void alignTeamWithOwnerFromOwner() {
        Entity e = this.getOwnerEntityServer();
        // Only MercEntity owners pass on a faction; any other owner leaves the faction unchanged.
        if (e instanceof MercEntity merc) {
            this.setFactionId(merc.getFactionId());
        }
    }

    // NBT (owner)
    public void writeOwnerNbt(CompoundTag tag) {
        // The UUID is written only when owned; the cached id is always written, as -1 when
        // unresolved.
        if (ownerUuid != null) tag.putUUID("OwnerUUID", ownerUuid);
        tag.putInt("OwnerIdCache", ownerIdCache);
    }
    public void readOwnerNbt(CompoundTag tag) {
        // An absent key clears the owner, so loading a tag without one unsets any earlier owner;
        // the cached id is left as it was.
        this.ownerUuid = tag.hasUUID("OwnerUUID") ? tag.getUUID("OwnerUUID") : null;
    }

    // ============================================================= //
    //                   OWNER INTEGRATION HOOKS
    // ============================================================= //
    public void notifyOwnerDestroyed() {
        // Client calls return at once; only the server tells the engineer.
        if (this.level().isClientSide) return;
        notifyOwnerDestroyedServer();
    }

    protected void notifyOwnerDestroyedServer() {
        Entity owner = getOwnerEntityServer();
        if (owner instanceof AbstractEngineerEntity<?, ?> engineer) {
            // The engineer receives the UUID of this sentry.
            engineer.onSentryDestroyed(this.getUUID());
        }
    }

    public void destroySilently() {
        // Ignored on the client and on a sentry that is already dead.
        if (this.level().isClientSide || !this.isAlive()) return;

        // Set before the hit, so die, reached through hurt, skips the destroyed notice.
        suppressOwnerDestroyedNotification = true;
        this.hurt(this.level().damageSources().genericKill(), Float.MAX_VALUE);
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand usedHand) {
        // Both the used hand and the main hand are checked: the GUI opens only when neither holds
        // a repair tool, so an empty off-hand click with a wrench in the main hand falls through
        // to PASS below.
        final ItemStack usedStack = player.getItemInHand(usedHand);
        final ItemStack main = player.getMainHandItem();
        final BuildingRepairInteractionHelper.Mode usedMode = BuildingRepairInteractionHelper.getMode(usedStack);
        final BuildingRepairInteractionHelper.Mode mainMode = BuildingRepairInteractionHelper.getMode(main);

        // Empty hand => open GUI (allies only)
        if (mainMode == BuildingRepairInteractionHelper.Mode.NONE && usedMode == BuildingRepairInteractionHelper.Mode.NONE) {
            // The client reports success so the hand swings; the server decides whether the menu
            // opens.
            if (this.level().isClientSide) return InteractionResult.sidedSuccess(true);

            if (player instanceof ServerPlayer sp) {
                // Players that are not allies get PASS and no menu.
                if (!Tf2Teams.areAllies(player, this)) return InteractionResult.PASS;

                // Writes the entity id into the open packet so the client menu can find this
                // sentry.
                sp.openMenu(
                        new SimpleMenuProvider((id, inv, p) -> new BuildingBaseMenu(id, inv, this), this.getName()),
                        buf -> buf.writeVarInt(this.getId())
                );
                return InteractionResult.CONSUME;
            }
            return InteractionResult.PASS;
        }

        // Real repair/upgrade only
        if (usedMode == BuildingRepairInteractionHelper.Mode.NONE) return InteractionResult.PASS;
        if (player.isSpectator()) return InteractionResult.PASS;
        if (!Tf2Teams.areAllies(player, this)) return InteractionResult.PASS;

        // The cooldown check and the new cooldown run on both sides, before the server checks
        // payment, so a failed payment still starts the cooldown.
        final Item cooldownItem = BuildingRepairInteractionHelper.getCooldownItem(usedStack, usedMode);
        if (player.getCooldowns().isOnCooldown(cooldownItem)) return InteractionResult.FAIL;
        player.getCooldowns().addCooldown(cooldownItem, BuildingRepairInteractionHelper.getCooldownTicks(usedMode));

        // Everything authoritative happens on server
        if (!this.level().isClientSide) {

            // An unpayable click plays the fail sound and charges nothing.
            if (!BuildingRepairInteractionHelper.canPay(player, usedStack, usedMode)) {
                playWrenchFailServer();
                return InteractionResult.sidedSuccess(false);
            }

            boolean consumed = false;

            // 1) Sapper first: 1x wrench cleanses
            if (SapperHelper.isSapped(this)) {
                // A sapper takes priority: one paid hit removes it, and nothing else happens on
                // that click.
                SapperHelper.clearSapper(this);
                consumed = true;

            } else if (getBuildLevel() == LEVEL_CONSTRUCTION) {
                // 2) Construction: instant finish on hit
                finishConstructionInstantServer();
                // A hit during construction finishes it at once instead of speeding up the
                // countdown.
                consumed = true;

            } else {
                // 3) Normal upkeep: repair -> ammo -> upgrade
                float maxHp = (float) this.getAttributeValue(Attributes.MAX_HEALTH);
                float hp = this.getHealth();

                // The 1e-4 tolerance counts float rounding at full health as full. Example: max 30
                // with 25 HP heals 5; 10 HP heals the 12-point limit to 22; either way half an
                // ammo pack is added too.
                if (hp + 1e-4f < maxHp) {
                    float heal = Math.min(12.0f, Math.max(0.0f, maxHp - hp));
                    if (heal > 0.0f) {
                        this.setHealth(Math.min(maxHp, hp + heal));
                        addHalfAmmoPack();
                        consumed = true;
                    }

                } else if (needsAmmoTopUp60()) {
                    // At full health, a pool below 60% gets half a pack.
                    addHalfAmmoPack();
                    consumed = true;

                } else if (tryApplyUpgradePointSentry()) {
                    // Upgrades come last, so a damaged or low-ammo sentry is repaired and
                    // restocked before it gains points.
                    consumed = true;
                }
            }

            // The cost and success sound apply only when something changed; a full, stocked
            // level-3 sentry gets the fail sound and charges nothing.
            if (consumed) {
                BuildingRepairInteractionHelper.consumeCost(player, usedStack, usedMode);
                playWrenchSuccessServer();
            } else {
                playWrenchFailServer();
            }
        }

        // CONSUME on the server and SUCCESS on the client.
        return InteractionResult.sidedSuccess(this.level().isClientSide);
    }
    /**
     * Server-only instant construction finish.
     * Also applies a pending building snapshot (if present) and preserves faction/yaw/owner.
     */
    protected void finishConstructionInstantServer() {
        // Only on the server and only while constructing; otherwise nothing happens.
        if (this.level().isClientSide) return;
        if (getBuildLevel() != LEVEL_CONSTRUCTION) return;

        // preserve identity/orientation before applying snapshot
        final UUID ownerBefore = this.ownerUuid;
        // Saved first because load(patched) reads the snapshot's stored fields over the live ones.
        final int factionBefore = this.getFactionId();
        final float yawBefore = this.centerYawAtSpawn;

        // The countdown and level are set before the snapshot, so a snapshot's level, health and
        // ammo override these level-1 defaults.
        entityData.set(DATA_CONSTRUCT_TICKS, 0);
        setBuildLevel(1);

        // Fill up to the new max HP
        this.setHealth((float) this.getAttributeValue(Attributes.MAX_HEALTH));

        // Consuming the snapshot removes it, so it is applied once.
        if (Tf2BuildingBoxNbt.hasPendingRestore(this)) {
            CompoundTag packed = Tf2BuildingBoxNbt.consumePendingRestore(this);
            CompoundTag patched = Tf2BuildingBoxNbt.patchPackedForLoadKeepingPosition(this, packed);
            this.load(patched);

            // restore identity fields
            this.setFactionId(factionBefore);
            // The owner is restored only when there was one; otherwise the snapshot's owner stays.
            // setOwnerUuid clears the cached id.
            if (ownerBefore != null) this.setOwnerUuid(ownerBefore);
            this.centerYawAtSpawn = yawBefore;

            reapplyCenterYawToBody();

            // Re-resolves the owner id cleared above and realigns the faction to a MercEntity
            // owner, which can override factionBefore.
            onLoadedOwnerFixup();
        }
    }

    /**
     * Upgrades-only: never repairs, never touches construction.
     * Adds 1 upgrade point (8 points reach the next level).
     */
    private boolean tryApplyUpgradePointSentry() {
        // Both checks match addUpgradePointAndMaybeLevelUp, so a false return means nothing
        // changed and mobInteract charges no cost.
        if (getBuildLevel() == LEVEL_CONSTRUCTION) return false; // construction handled above
        if (getBuildLevel() >= 3) return false;                  // max level

        addUpgradePointAndMaybeLevelUp();
        return true;
    }

    /** Adds half of max ammo per type (rockets only on L3). */
    private void addHalfAmmoPack() {
        // Example: level 1 adds 80 bullets; level 3 adds 100 bullets and 10 rockets; addBullets
        // and addRockets clamp at the caps.
        int maxB = getBulletAmmoMax();
        int maxR = getRocketAmmoMax(); // 0 unless L3

        int addB = Math.max(0, maxB / 2);
        int addR = Math.max(0, maxR / 2);

        if (addB > 0) addBullets(addB);
        if (addR > 0) addRockets(addR);
    }

    /** True if any tracked ammo is below 60%. */
    private boolean needsAmmoTopUp60() {
        // Example: level 2 with 119 bullets is 0.595, so true; 120 is exactly 0.60, so false. A
        // pool with no cap counts as full.
        int maxB = getBulletAmmoMax();
        int maxR = getRocketAmmoMax();

        float fb = (maxB > 0) ? (float) getBulletAmmo() / (float) maxB : 1.0f;
        float fr = (maxR > 0) ? (float) getRocketAmmo() / (float) maxR : 1.0f;

        return fb < 0.60f || fr < 0.60f;
    }

    /**
     * Played with no excluded player, so the wrench user hears it as well.
     */
    private void playWrenchSuccessServer() {
        this.level().playSound(
                null,
                this.blockPosition(),
                ModSounds.ENG_WRENCH_HIT_SUCCESS.get(),
                SoundSource.NEUTRAL,
                0.4f,
                1.0f
        );
    }

    private void playWrenchFailServer() {
        this.level().playSound(
                null,
                this.blockPosition(),
                ModSounds.ENG_WRENCH_HIT_FAIL.get(),
                SoundSource.NEUTRAL,
                0.4f,
                1.0f
        );
    }

    /**
     * Does nothing on the client or without a snapshot; consuming the snapshot means it is loaded
     * once. load runs readAdditionalSaveData, which resets level, health, ammo and yaw from the
     * patched tag.
     */
    private void tryApplyPendingRestoreAfterConstruction() {
        if (this.level().isClientSide) return;
        if (!Tf2BuildingBoxNbt.hasPendingRestore(this)) return;

        CompoundTag packed = Tf2BuildingBoxNbt.consumePendingRestore(this);
        CompoundTag patched = Tf2BuildingBoxNbt.patchPackedForLoadKeepingPosition(this, packed);

        this.load(patched);

        // Make sure client gets updated size after new synced stats
        this.refreshDimensions();
        // load may have changed the yaw fields, so the saved centre is pushed back into all the
        // rotation fields.
        reapplyCenterYawToBody();
    }

    // ============================================================= //
    //                           NBT I/O
    // ============================================================= //
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Writes the owner and state keys that readAdditionalSaveData reads back.
        super.addAdditionalSaveData(tag);
        writeOwnerNbt(tag);
        tag.putFloat("SentryCenterYaw", centerYawAtSpawn);
        tag.putInt("SentryLevel", getBuildLevel());
        tag.putInt("SentryConstructTicks", this.entityData.get(DATA_CONSTRUCT_TICKS));
        // Health is saved under its own key; loading clamps it to the loaded level's maximum.
        tag.putFloat("SentryHP", getHealth());
        tag.putInt("SentryUpgProg", getUpgradeProgress());
        tag.putInt("SentryAmmoBullets", getBulletAmmo());
        tag.putInt("SentryAmmoRockets", getRocketAmmo());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);

        readOwnerNbt(tag);
        // During a chunk load the owner may not be in the level yet; the cached id then stays -1
        // until onAddedToLevel calls the fixup again.
        onLoadedOwnerFixup();

        int lvl = Mth.clamp(tag.getInt("SentryLevel"), LEVEL_MIN, LEVEL_MAX);
        // The synced level is written directly instead of through setBuildLevel, so no stats apply
        // before the ammo fields are read; stats are applied once below.
        this.entityData.set(DATA_BUILD_LEVEL, lvl);

        // A missing countdown becomes 160 while still constructing and 0 otherwise.
        int ticks = tag.contains("SentryConstructTicks") ? tag.getInt("SentryConstructTicks") : (lvl == LEVEL_CONSTRUCTION ? 160 : 0);
        this.entityData.set(DATA_CONSTRUCT_TICKS, Math.max(0, ticks));

        // A SentryOwner UUID, when present, takes precedence over the OwnerUUID read above.
        if (tag.hasUUID("SentryOwner")) this.ownerUuid = tag.getUUID("SentryOwner");
        this.ownerIdCache = tag.getInt("SentryOwnerId");

        // Without a saved centre, the current yaw becomes the aim centre.
        if (tag.contains("SentryCenterYaw")) {
            this.centerYawAtSpawn = tag.getFloat("SentryCenterYaw");
        } else {
            this.centerYawAtSpawn = this.getYRot();
        }

        // Ammo first (caps vs current level), then HP (caps vs current max HP)
        if (tag.contains("SentryAmmoBullets")) this.bulletAmmo = Math.max(0, tag.getInt("SentryAmmoBullets"));
        // Loaded into the fields only; the synced pools are set at the end.
        if (tag.contains("SentryAmmoRockets")) this.rocketAmmo = Math.max(0, tag.getInt("SentryAmmoRockets"));

        // dims/hp based on level + caps
        this.refreshDimensions();
        // Applies stats for the loaded level (construction uses level 1): this sets the max health
        // and raises the synced pools to at least the level amount.
        applyLevelStats(Math.max(1, lvl == 0 ? 1 : lvl));

        float maxHp = (float) this.getAttributeValue(Attributes.MAX_HEALTH);
        if (tag.contains("SentryHP")) {
            float hp = tag.getFloat("SentryHP");
            // Clamped between 0.001 and the max, so a saved 0 still loads alive and a saved value
            // above the cap is cut. Example: saved 40 with a max of 30 loads as 30.
            this.setHealth(Mth.clamp(hp, 0.001f, Math.max(0.001f, maxHp)));
        } else if (lvl == LEVEL_CONSTRUCTION) {
            // Without saved health, a constructing sentry restarts from near zero and a built one
            // from full.
            this.setHealth(0.001f);
        } else {
            this.setHealth(maxHp);
        }

        // Out-of-range saved progress is clamped to 0..7 by the setter.
        if (tag.contains("SentryUpgProg")) setUpgradeProgress(tag.getInt("SentryUpgProg"));
        else setUpgradeProgress(0);

        // Snaps the rotation fields to the loaded centre yaw.
        reapplyCenterYawToBody();

        // Runs after applyLevelStats, so the saved counts replace its floor. Example: a saved
        // level-2 sentry with 50 bullets briefly shows 200, and this line puts back 50.
        if (tag.contains("SentryAmmoBullets")) setBulletAmmo(Math.max(0, tag.getInt("SentryAmmoBullets")));
        if (tag.contains("SentryAmmoRockets")) setRocketAmmo(Math.max(0, tag.getInt("SentryAmmoRockets")));
    }

    // Head turn/animation tweaks
    @Override
    public int getMaxHeadYRot() { return 360; }

    /**
     * Returns the head yaw unchanged, so the body-turn step never drags the head; getMaxHeadYRot
     * allows the full 360 degrees.
     */
    @Override
    protected float tickHeadTurn(float yRot, float xRot) { return this.yHeadRot; }

    // ============================================================= //
    //                       CLIENT SFX CONTROLLER
    // ============================================================= //
    @OnlyIn(Dist.CLIENT)
    private SentrySoundController<AbstractSentryEntity> sfxController;

    /**
     * The controller does not exist until the first client tick, hence the null check.
     */
    protected void stopClientSounds() {
        if (sfxController != null) sfxController.stopAll();
    }

    /**
     * Order: effects (server only), vanilla death handling, combat trigger off, owner notice
     * unless silenced, then client sounds stop.
     */
    @Override
    public void die(DamageSource cause) {
        this.playBuildingDeathEffects();

        super.die(cause);
        this.setCombatTrigger(false);

        if (!suppressOwnerDestroyedNotification) {
            this.notifyOwnerDestroyed();
        }

        if (this.level().isClientSide) {
            this.stopClientSounds();
        }
    }

    /**
     * Removed at once with KILLED instead of the usual death-time countdown, so no body lingers.
     */
    @Override
    protected void tickDeath() {
        // No corpse for stationary buildings.
        this.remove(Entity.RemovalReason.KILLED);
    }

    protected void playBuildingDeathEffects() {
        if (!(this.level() instanceof ServerLevel serverLevel)) return;

        // One explosion particle at half the hitbox height.
        serverLevel.sendParticles(
                ParticleTypes.EXPLOSION,
                this.getX(),
                this.getY() + this.getBbHeight() * 0.5D,
                this.getZ(),
                1,
                0.0D, 0.0D, 0.0D,
                0.0D
        );

        // Eight lava particles whose spread scales with the hitbox, so higher levels scatter
        // wider.
        serverLevel.sendParticles(
                ParticleTypes.LAVA,
                this.getX(),
                this.getY() + this.getBbHeight() * 0.5D,
                this.getZ(),
                8,
                this.getBbWidth() * 0.35D,
                this.getBbHeight() * 0.25D,
                this.getBbWidth() * 0.35D,
                0.05D
        );
    }

    @Override
    public void remove(RemovalReason reason) {
        // Client sounds stop on every removal, unloads included, not only on death.
        if (this.level().isClientSide) this.stopClientSounds();
        super.remove(reason);
    }

    /**
     * Each subclass supplies the team colour used by getName.
     */
    protected abstract ChatFormatting getTeamNameColor();

    @Override
    public Component getName() {
        // The copy is styled, so the custom name or type name component itself is not changed.
        Component base = this.hasCustomName() ? this.getCustomName() : super.getTypeName();
        return base.copy().withStyle(getTeamNameColor());
    }

    /**
     * Only engineer owners are told; a null or other owner is ignored.
     */
    protected void onOwnerAvailableOnServer(@Nullable Entity owner) {
        if (owner instanceof AbstractEngineerEntity<?, ?> engineer) {
            engineer.onSentryAvailable(this);
        }
    }
}
