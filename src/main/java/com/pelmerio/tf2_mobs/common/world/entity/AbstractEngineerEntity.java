/*
 * Drives an engineer-type merc mob that carries one of three primaries and one of two secondaries,
 * spends and earns a synced metal pool, and tracks one sentry and one dispenser by UUID. Each
 * server tick runs the shotgun reload escape, checks whether the remembered building UUIDs still
 * resolve, scans for close threats and carries out any pending player request to build or destroy.
 * The placement methods spend metal, spawn the building the subclass creates, and record its UUID
 * and position for later rebuilds. Goals registered in registerGoals call back into this entity
 * through method-reference Ops objects, while decideCombatSlot and the weapon-stat overrides tell
 * the combat and reload goals which slot to use and how it fires. The loadout is synced as enum
 * ordinals, saved by string id and normalized after loading.
 */
package com.pelmerio.tf2_mobs.common.world.entity;

import com.pelmerio.tf2_mobs.common.ai.FreeAimMoveControl;
import com.pelmerio.tf2_mobs.common.ai.MercCombatDistances;
import com.pelmerio.tf2_mobs.common.ai.goals.CallMedicGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.CombatGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.EmergencyResupplyAtDispenserGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.EngineerBuildGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.GuardTeamBannerGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.KazotskyDanceGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.MaintainBuildingsGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.NavigateToEnemyBannerGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.RallyApproachGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.ReloadGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.RoutineResupplyAtDispenserGoal;
import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.world.entity.api.EngineerLike;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.EnergyBallProjectileEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Abstract base for an engineer whose sentry type S and dispenser type D come from the subclass
 * through createSentryEntity and createDispenserEntity. Those two types are also the generic
 * parameters of the maintenance Ops, so the goal works on the concrete building classes.
 */
public abstract class AbstractEngineerEntity<S extends AbstractSentryEntity, D extends AbstractDispenserEntity<?>>
        extends MercEntity implements GeoEntity, EngineerLike {

    /**
     * Primary weapon choice. The id is written to NBT, and the ordinal is what DATA_PRIMARY_WEAPON
     * syncs. Reordering the constants therefore changes what the synced integers mean, but saved
     * worlds still load by id.
     */
    public enum EngineerPrimaryWeapon {
        SHOTGUN("shotgun", "default_shotgun"),
        PANIC_ATTACK("panic_attack", "panic_attack"),
        WIDOWMAKER("widowmaker", "widowmaker");

        private final String id;
        private final String visualKey;

        EngineerPrimaryWeapon(String id, String visualKey) {
            this.id = id;
            this.visualKey = visualKey;
        }

        public String id() { return id; }
        public String visualKey() { return visualKey; }

        /**
         * Linear search by saved id. An unknown or null id matches nothing and falls back to
         * SHOTGUN, so a corrupt tag still yields a usable loadout.
         */
        public static EngineerPrimaryWeapon fromId(String id) {
            for (EngineerPrimaryWeapon v : values()) if (v.id.equals(id)) return v;
            return SHOTGUN;
        }

        /**
         * Decodes the synced integer. Any index outside 0..2 (for example -1 or 3) maps to
         * SHOTGUN, so a bad synced value never throws.
         */
        public static EngineerPrimaryWeapon fromOrdinal(int ordinal) {
            EngineerPrimaryWeapon[] values = values();
            return (ordinal >= 0 && ordinal < values.length) ? values[ordinal] : SHOTGUN;
        }

        public static EngineerPrimaryWeapon random(RandomSource random) {
            EngineerPrimaryWeapon[] values = values();
            return values[random.nextInt(values.length)];
        }

        /**
         * Both shotgun-type primaries share the six-shell clip, the reserve and the per-shell
         * reload. WIDOWMAKER instead spends metal per shot and has no clip at all.
         */
        public boolean isShotgun() {
            return this == SHOTGUN || this == PANIC_ATTACK;
        }
    }

    /**
     * Secondary weapon choice, encoded the same way as the primary: id for NBT, ordinal for sync.
     * PISTOL is the fallback for unknown ids or out-of-range ordinals.
     */
    public enum EngineerSecondaryWeapon {
        PISTOL("pistol", "pistol"),
        SHORT_CIRCUIT("short_circuit", "short_circuit");

        private final String id;
        private final String visualKey;

        EngineerSecondaryWeapon(String id, String visualKey) {
            this.id = id;
            this.visualKey = visualKey;
        }

        public String id() { return id; }
        public String visualKey() { return visualKey; }

        public static EngineerSecondaryWeapon fromId(String id) {
            for (EngineerSecondaryWeapon v : values()) if (v.id.equals(id)) return v;
            return PISTOL;
        }

        public static EngineerSecondaryWeapon fromOrdinal(int ordinal) {
            EngineerSecondaryWeapon[] values = values();
            return (ordinal >= 0 && ordinal < values.length) ? values[ordinal] : PISTOL;
        }

        public static EngineerSecondaryWeapon random(RandomSource random) {
            EngineerSecondaryWeapon[] values = values();
            return values[random.nextInt(values.length)];
        }
    }

    /**
     * Ammo and clip limits apply only to ammo-based weapons. Metal weapons (Widowmaker, Short
     * Circuit) report zero for both, and normalizeWeaponAmmoState zeroes their stored values.
     */
    public static final int MAX_RESERVE_PRIMARY = 24;
    public static final int MAX_RESERVE_SECONDARY = 36;
    public static final int CLIP_PRIMARY = 6;
    public static final int CLIP_SECONDARY = 12;

    /**
     * Metal economy: the pool is clamped to 0..200 everywhere it is read or written, so a full
     * pool pays for exactly two 100-metal buildings.
     */
    public static final int METAL_MAX = 200;
    public static final int BUILD_COST_SENTRY = 100;
    public static final int BUILD_COST_DISPENSER = 100;
    public static final int WIDOWMAKER_METAL_COST = 30;
    public static final int SHORT_CIRCUIT_METAL_COST = 35;
    public static final double SHORT_CIRCUIT_SPEED = 0.7D;
    public static final double SHORT_CIRCUIT_MIN_RANGE = 10.0D;
    public static final double SHORT_CIRCUIT_MAX_RANGE = 32.0D;
    /**
     * Switch distances for the shotgun plus Short Circuit pair. Switching from Short Circuit to
     * shotgun happens at 8 or less and the reverse at 11 or more, so between 8 and 11 the current
     * weapon is kept and the engineer does not flicker between slots.
     */
    public static final double SHORT_CIRCUIT_TO_SHOTGUN_RANGE = 8.0D;
    public static final double SHOTGUN_TO_SHORT_CIRCUIT_RANGE = 11.0D;

    public static final int UPGRADE_METAL_PER_HIT = 25;
    public static final float REPAIR_HP_PER_HIT = 10.0f;
    /**
     * Metal cost per hit point of repair: 100 / 30 ≈ 3.33. Through repairMetalCostFor, a 10 HP
     * repair costs ceil(33.3) = 34 metal.
     */
    public static final double METAL_PER_REPAIR_HP = BUILD_COST_SENTRY / 30.0;

    /**
     * Clip counts live in plain fields and are not synced. Only metal, PDA state, the
     * no-auto-build flag and the two weapon choices go through entity data. Reserve counts are
     * kept in the parent's ammo store through setAmmo and getAmmo.
     */
    protected int clipPrimary = CLIP_PRIMARY;
    protected int clipSecondary = CLIP_SECONDARY;

    /**
     * Miss budget for serverTickResolveBuildings: each failed lookup of a remembered building
     * takes one try, and when the budget is used up the building is forgotten and flagged for
     * rebuild.
     */
    protected int sentryResolveTriesLeft = 20;
    protected int dispenserResolveTriesLeft = 20;
    protected int resolveCooldownTicks = 0;
    protected static final int RESOLVE_RETRY_EVERY = 10;

    /**
     * UUIDs of this engineer's current buildings. A null value means none is tracked, and
     * hasMySentry and hasMyDispenser test only this, not whether the entity is alive.
     */
    @Nullable protected UUID mySentryUuid = null;
    @Nullable protected UUID myDispenserUuid = null;
    /**
     * Where each building was last placed or first seen. These positions are kept after the UUID
     * is cleared so that a rebuild can target the old spot.
     */
    @Nullable protected Vec3 lastSentryPosForRebuild = null;
    @Nullable protected Vec3 lastDispenserPosForRebuild = null;

    protected boolean wantsRebuildSentry = false;
    protected boolean wantsRebuildDisp = false;

    protected int maintainCooldownTicks = 0;
    protected int voBuildCooldownTicks = 0;

    /**
     * Threat state that lets combat override maintenance. recentThreatTicks is set by hurt, and
     * closeThreatNearby is refreshed by tickCloseThreatScan. suppressAutoBuildTicks counts down
     * after a player request and is exposed through isAutoBuildSuppressed.
     */
    private int recentThreatTicks = 0;
    private int closeThreatScanCooldown = 10;
    private boolean closeThreatNearby = false;
    private int suppressAutoBuildTicks = 0;

    /**
     * A player request waiting to be run. Yaw and requester UUID are captured when it is set, so a
     * sentry build can face the player's direction even if the player is no longer found.
     */
    private float pendingRequestYaw = 0f;
    private EngineerRequest pendingRequest = EngineerRequest.NONE;
    private int pendingRequestTtl = 0;
    @Nullable private UUID pendingRequestBy = null;

    public enum EngineerRequest { NONE, BUILD_SENTRY, BUILD_DISPENSER, DESTROY_OWN }

    /**
     * Tracks which weapon the engineer switched to while its shotgun reload was interrupted. NONE
     * means no escape is active.
     */
    private enum PrimaryReloadEscapeMode { NONE, SECONDARY, MELEE }

    private PrimaryReloadEscapeMode primaryReloadEscapeMode = PrimaryReloadEscapeMode.NONE;
    /**
     * One-shot flag: set when a secondary escape ends, so the next decideCombatSlot call returns
     * PRIMARY once and then clears it.
     */
    private boolean forcePrimaryAfterSecondaryEscape = false;

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Synced accessors, defined against this class so every subclass shares the same slots. Their
     * defaults are set in defineSynchedData.
     */
    private static final net.minecraft.network.syncher.EntityDataAccessor<Integer> DATA_METAL =
            SynchedEntityData.defineId(AbstractEngineerEntity.class, EntityDataSerializers.INT);
    private static final net.minecraft.network.syncher.EntityDataAccessor<Boolean> DATA_PDA_ACTIVE =
            SynchedEntityData.defineId(AbstractEngineerEntity.class, EntityDataSerializers.BOOLEAN);
    private static final net.minecraft.network.syncher.EntityDataAccessor<Boolean> DATA_NO_AUTO_BUILD =
            SynchedEntityData.defineId(AbstractEngineerEntity.class, EntityDataSerializers.BOOLEAN);
    private static final net.minecraft.network.syncher.EntityDataAccessor<Integer> DATA_PRIMARY_WEAPON =
            SynchedEntityData.defineId(AbstractEngineerEntity.class, EntityDataSerializers.INT);
    private static final net.minecraft.network.syncher.EntityDataAccessor<Integer> DATA_SECONDARY_WEAPON =
            SynchedEntityData.defineId(AbstractEngineerEntity.class, EntityDataSerializers.INT);

    /**
     * Animation definitions for the GeckoLib controllers. Loops play until replaced, the wrench
     * swing holds its last frame, and the pistol reloads play once so the controller can detect
     * when they finish.
     */
    private static final RawAnimation SG_IDLE = RawAnimation.begin().thenLoop("engineer.shotgun.idle");
    private static final RawAnimation SG_RUN = RawAnimation.begin().thenLoop("engineer.shotgun.running");
    private static final RawAnimation PST_IDLE = RawAnimation.begin().thenLoop("engineer.pistol.idle");
    private static final RawAnimation PST_RUN = RawAnimation.begin().thenLoop("engineer.pistol.running");
    private static final RawAnimation WRENCH_IDLE = RawAnimation.begin().thenLoop("engineer.wrench.idle");
    private static final RawAnimation WRENCH_RUN = RawAnimation.begin().thenLoop("engineer.wrench.running");
    private static final RawAnimation WRENCH_SWING = RawAnimation.begin()
            .then("engineer.wrench.swinging", Animation.LoopType.HOLD_ON_LAST_FRAME);
    private static final RawAnimation PDA_IDLE = RawAnimation.begin().thenLoop("engineer.pda.idle");
    private static final RawAnimation PDA_RUN = RawAnimation.begin().thenLoop("engineer.pda.running");
    private static final RawAnimation SG_RELOAD_IDLE = RawAnimation.begin().thenLoop("engineer.shotgun.reloading");
    private static final RawAnimation SG_RELOAD_RUN = RawAnimation.begin().thenLoop("engineer.shotgun.reloading.running");
    private static final RawAnimation PST_RELOAD_IDLE = RawAnimation.begin()
            .then("engineer.pistol.reloading", Animation.LoopType.PLAY_ONCE);
    private static final RawAnimation PST_RELOAD_RUN = RawAnimation.begin()
            .then("engineer.pistol.reloading.running", Animation.LoopType.PLAY_ONCE);
    private static final RawAnimation LEGS_IDLE = RawAnimation.begin().thenLoop("engineer.idle.legs");
    private static final RawAnimation LEGS_RUN = RawAnimation.begin().thenLoop("engineer.running.legs");
    private static final RawAnimation DANCE = RawAnimation.begin().thenLoop("engineer.kazotsky_kick");

    private com.pelmerio.tf2_mobs.common.ai.goals.MercOrderMoveToBlockGoal moveOrderGoal;

    /**
     * Starts on the primary with full reserves. The clip fields already hold full clips from their
     * initializers. finalizeSpawn later randomizes the loadout and normalizes these values.
     */
    protected AbstractEngineerEntity(EntityType<? extends MercEntity> type, Level level) {
        super(type, level);
        this.xpReward = 5;
        setActiveSlot(WeaponSlot.PRIMARY);
        setAmmo(WeaponSlot.PRIMARY, MAX_RESERVE_PRIMARY);
        setAmmo(WeaponSlot.SECONDARY, MAX_RESERVE_SECONDARY);
        // Replaces the default move control with FreeAimMoveControl, used by every engineer
        // subclass.
        this.moveControl = new FreeAimMoveControl(this);
    }

    /**
     * Base attributes. The 12.5 max health is only a starting value: finalizeSpawn overwrites it
     * with the configured engineer health and heals to full.
     */
    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createAttributes() {
        return net.minecraft.world.entity.Mob.createMobAttributes()
                .add(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH, 12.5)
                .add(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED, 0.12)
                .add(net.minecraft.world.entity.ai.attributes.Attributes.KNOCKBACK_RESISTANCE, 0.20)
                .add(net.minecraft.world.entity.ai.attributes.Attributes.FOLLOW_RANGE, 20.0)
                .add(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE, 7.0)
                .add(net.neoforged.neoforge.common.NeoForgeMod.SWIM_SPEED, 1.8);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // A fresh engineer starts with full metal, PDA off, auto-build allowed and the shotgun
        // plus pistol loadout until a loadout is chosen.
        builder.define(DATA_METAL, METAL_MAX);
        builder.define(DATA_PDA_ACTIVE, false);
        builder.define(DATA_NO_AUTO_BUILD, false);
        builder.define(DATA_PRIMARY_WEAPON, EngineerPrimaryWeapon.SHOTGUN.ordinal());
        builder.define(DATA_SECONDARY_WEAPON, EngineerSecondaryWeapon.PISTOL.ordinal());
    }

    public boolean hasShotgunPrimary() { return getPrimaryWeapon().isShotgun(); }
    /**
     * Reads the synced ordinal through fromOrdinal, so client and server decode it the same way.
     * The Client variants return the same value.
     */
    public EngineerPrimaryWeapon getPrimaryWeapon() { return EngineerPrimaryWeapon.fromOrdinal(this.entityData.get(DATA_PRIMARY_WEAPON)); }
    public EngineerPrimaryWeapon getPrimaryWeaponClient() { return getPrimaryWeapon(); }
    public EngineerSecondaryWeapon getSecondaryWeapon() { return EngineerSecondaryWeapon.fromOrdinal(this.entityData.get(DATA_SECONDARY_WEAPON)); }
    public EngineerSecondaryWeapon getSecondaryWeaponClient() { return getSecondaryWeapon(); }

    /**
     * Sole writer of the weapon pair. Null arguments become SHOTGUN or PISTOL, and a Short Circuit
     * is only kept with a shotgun-type primary, so WIDOWMAKER plus SHORT_CIRCUIT becomes
     * WIDOWMAKER plus PISTOL. Ammo is then fitted to the new weapons.
     */
    protected void setLoadoutRaw(EngineerPrimaryWeapon primary, EngineerSecondaryWeapon secondary) {
        EngineerPrimaryWeapon p = primary == null ? EngineerPrimaryWeapon.SHOTGUN : primary;
        EngineerSecondaryWeapon s = secondary == null ? EngineerSecondaryWeapon.PISTOL : secondary;
        if (!p.isShotgun() && s == EngineerSecondaryWeapon.SHORT_CIRCUIT) s = EngineerSecondaryWeapon.PISTOL;
        this.entityData.set(DATA_PRIMARY_WEAPON, p.ordinal());
        this.entityData.set(DATA_SECONDARY_WEAPON, s.ordinal());
        normalizeWeaponAmmoState();
    }

    /**
     * Writes the current pair back through setLoadoutRaw so its pairing rule and ammo clamping
     * also apply to values loaded from NBT.
     */
    protected void normalizeWeaponLoadout() {
        setLoadoutRaw(getPrimaryWeapon(), getSecondaryWeapon());
    }

    /**
     * Fits clip and reserve to the current weapons. Shotgun-type primaries clamp clip to 0..6 and
     * reserve to 0..24, while the Widowmaker gets both set to 0. The pistol clamps to 0..12 and
     * 0..36, while the Short Circuit gets 0. Example: a pistol clip of 15 read from data becomes
     * 12.
     */
    protected void normalizeWeaponAmmoState() {
        if (hasShotgunPrimary()) {
            this.clipPrimary = Mth.clamp(this.clipPrimary, 0, CLIP_PRIMARY);
            setAmmo(WeaponSlot.PRIMARY, Mth.clamp(getAmmo(WeaponSlot.PRIMARY), 0, MAX_RESERVE_PRIMARY));
        } else {
            this.clipPrimary = 0;
            setAmmo(WeaponSlot.PRIMARY, 0);
        }

        if (getSecondaryWeapon() == EngineerSecondaryWeapon.SHORT_CIRCUIT) {
            this.clipSecondary = 0;
            setAmmo(WeaponSlot.SECONDARY, 0);
        } else {
            this.clipSecondary = Mth.clamp(this.clipSecondary, 0, CLIP_SECONDARY);
            setAmmo(WeaponSlot.SECONDARY, Mth.clamp(getAmmo(WeaponSlot.SECONDARY), 0, MAX_RESERVE_SECONDARY));
        }
    }

    /**
     * Five equally likely loadouts with one case each. WIDOWMAKER only appears with PISTOL,
     * matching the pairing rule in setLoadoutRaw.
     */
    protected void randomizeLoadout(RandomSource random) {
        switch (random.nextInt(5)) {
            case 0 -> setLoadoutRaw(EngineerPrimaryWeapon.SHOTGUN, EngineerSecondaryWeapon.PISTOL);
            case 1 -> setLoadoutRaw(EngineerPrimaryWeapon.SHOTGUN, EngineerSecondaryWeapon.SHORT_CIRCUIT);
            case 2 -> setLoadoutRaw(EngineerPrimaryWeapon.PANIC_ATTACK, EngineerSecondaryWeapon.PISTOL);
            case 3 -> setLoadoutRaw(EngineerPrimaryWeapon.PANIC_ATTACK, EngineerSecondaryWeapon.SHORT_CIRCUIT);
            default -> setLoadoutRaw(EngineerPrimaryWeapon.WIDOWMAKER, EngineerSecondaryWeapon.PISTOL);
        }
    }

    public boolean hasDefaultShotgun() { return getPrimaryWeapon() == EngineerPrimaryWeapon.SHOTGUN; }
    public boolean hasWidowmaker() { return getPrimaryWeapon() == EngineerPrimaryWeapon.WIDOWMAKER; }
    public boolean hasPistol() { return getSecondaryWeapon() == EngineerSecondaryWeapon.PISTOL; }
    public boolean hasShortCircuit() { return getSecondaryWeapon() == EngineerSecondaryWeapon.SHORT_CIRCUIT; }
    public boolean hasShotgunShortCircuitCombo() { return hasShotgunPrimary() && hasShortCircuit(); }

    /**
     * Metal is clamped on read as well as on write, so a bad synced value still reports 0..200.
     */
    @Override public int getMetal() { return Mth.clamp(this.entityData.get(DATA_METAL), 0, METAL_MAX); }
    public void setMetal(int v) { this.entityData.set(DATA_METAL, Mth.clamp(v, 0, METAL_MAX)); }
    /**
     * All-or-nothing spend. A non-positive amount succeeds without change. Otherwise metal is
     * deducted only if enough is held: with 60 metal, a 35 spend leaves 25, and a second 35 spend
     * fails and leaves 25 untouched.
     */
    public boolean tryConsumeMetal(int amount) {
        if (amount <= 0) return true;
        int cur = getMetal();
        if (cur >= amount) { setMetal(cur - amount); return true; }
        return false;
    }
    /**
     * Negative amounts are ignored, and the result is capped at 200 by setMetal. Adding 50 to 180
     * gives 200.
     */
    public void addMetal(int amount) { setMetal(getMetal() + Math.max(0, amount)); }

    public boolean isNoAutoBuild() { return this.entityData.get(DATA_NO_AUTO_BUILD); }
    public void setNoAutoBuild(boolean v) { this.entityData.set(DATA_NO_AUTO_BUILD, v); }
    @Override public boolean isPdaActive() { return this.entityData.get(DATA_PDA_ACTIVE); }
    public void setPdaActive(boolean v) { this.entityData.set(DATA_PDA_ACTIVE, v); }

    /**
     * Ammo supplies are picked up only below 100 metal, and each one restores the pool to full. At
     * 99 metal a pickup sets metal to 200; at 100 the supply is left alone.
     */
    @Override
    protected boolean wantsAmmoSupplyConsume(ItemStack supplyStack) {
        return getMetal() < 100;
    }

    @Override
    protected void onAmmoSupplyConsumed(ItemStack supplyStack) {
        if (getMetal() < 100) setMetal(METAL_MAX);
    }

    /**
     * Converts hit points to metal, rounding up. Example: 10 HP × 3.33 = 33.3, which becomes 34,
     * and 3 HP costs exactly 10.
     */
    public int repairMetalCostFor(float hp) { return Mth.ceil((float) (hp * METAL_PER_REPAIR_HP)); }

    public boolean isMaintainOnCooldown() { return maintainCooldownTicks > 0; }
    /**
     * Never shortens a running cooldown: starting 20 while 35 remain keeps 35.
     */
    public void startMaintainCooldown(int ticks) { maintainCooldownTicks = Math.max(maintainCooldownTicks, ticks); }

    public boolean hasMySentry() { return mySentryUuid != null; }
    public boolean hasMyDispenser() { return myDispenserUuid != null; }

    /**
     * Used only by the build goal. It clears every owned sentry without touching the rebuild flag,
     * then places a fresh one.
     */
    private boolean tryAutoPlaceMySentryAt(Vec3 pos) { destroyMySentryInstant(false); return tryPlaceMySentryAt(pos); }
    private boolean tryAutoPlaceMyDispenserAt(Vec3 pos) { destroyMyDispenserInstant(false); return tryPlaceMyDispenserAt(pos); }

    @Nullable public UUID getMySentryUuid() { return mySentryUuid; }
    @Nullable public UUID getMyDispenserUuid() { return myDispenserUuid; }
    public void setMySentryUuid(@Nullable UUID u) { mySentryUuid = u; }
    public void setMyDispenserUuid(@Nullable UUID u) { myDispenserUuid = u; }

    /**
     * Resolves the stored UUID on the server. It returns null when nothing is tracked, when the
     * entity is missing or dead, or when the entity is not a sentry. The cast to S assumes the
     * UUID was set from this engineer's own sentry type.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public S getMySentry(ServerLevel sl) {
        if (mySentryUuid == null) return null;
        Entity e = sl.getEntity(mySentryUuid);
        return (e instanceof AbstractSentryEntity s && e.isAlive()) ? (S) s : null;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public D getMyDispenser(ServerLevel sl) {
        if (myDispenserUuid == null) return null;
        Entity e = sl.getEntity(myDispenserUuid);
        return (e instanceof AbstractDispenserEntity<?> d && e.isAlive()) ? (D) d : null;
    }

    public boolean wantsRebuildSentry() { return wantsRebuildSentry; }
    public boolean wantsRebuildDisp() { return wantsRebuildDisp; }
    public void clearRebuildSentryFlag() { wantsRebuildSentry = false; }
    public void clearRebuildDispFlag() { wantsRebuildDisp = false; }

    @Nullable public Vec3 getLastSentryPosForRebuild() { return lastSentryPosForRebuild; }
    @Nullable public Vec3 getLastDispenserPosForRebuild() { return lastDispenserPosForRebuild; }
    public void setLastSentryPosForRebuild(@Nullable Vec3 p) { lastSentryPosForRebuild = p; }
    public void setLastDispenserPosForRebuild(@Nullable Vec3 p) { lastDispenserPosForRebuild = p; }

    /**
     * Player requests are only queued on the server. They run on a later server tick in
     * handlePendingEngineerRequestServer.
     */
    public void requestBuildSentryHere(Player player) { if (!level().isClientSide) setPendingRequest(EngineerRequest.BUILD_SENTRY, player); }
    public void requestBuildDispenserHere(Player player) { if (!level().isClientSide) setPendingRequest(EngineerRequest.BUILD_DISPENSER, player); }
    public void requestDestroyOwnBuildings(Player player) { if (!level().isClientSide) setPendingRequest(EngineerRequest.DESTROY_OWN, player); }

    /**
     * Queues a request with a 40-tick lifetime. A null request becomes NONE, and without a player
     * the engineer's own yaw is stored as the facing for a sentry build.
     */
    protected void setPendingRequest(EngineerRequest req, Player player) {
        pendingRequest = req == null ? EngineerRequest.NONE : req;
        pendingRequestTtl = 40;
        pendingRequestBy = player == null ? null : player.getUUID();
        pendingRequestYaw = player == null ? getYRot() : player.getYRot();
    }

    public void clearPendingRequest() { pendingRequest = EngineerRequest.NONE; pendingRequestTtl = 0; pendingRequestBy = null; }

    /**
     * Plays the refusal voice line and shows the requester an action-bar message with the metal
     * needed. Nothing happens when the requester could not be resolved.
     */
    private void sendNoMetal(@Nullable ServerPlayer sp, int need) {
        if (sp == null) return;
        engSayNo(ModSounds.ENG_NO.get());
        sp.displayClientMessage(Component.translatable("message.tf2_mobs.no_metal", need), true);
    }

    /**
     * Centre of the block column the engineer stands in, one block up plus a small margin. At
     * block (10, 64, -3) this gives (10.5, 65.001, -2.5).
     */
    private Vec3 computeSentryPosUnderSelfOrSelfTop() {
        BlockPos bp = blockPosition();
        return new Vec3(bp.getX() + 0.5, bp.getY() + 1.001, bp.getZ() + 0.5);
    }

    /**
     * Runs the queued request once. If metal is short, it reports to the player and returns before
     * setting any auto-build pause. A sentry faces the live player's yaw when the player is found,
     * otherwise the stored yaw, and the dispenser faces the engineer. Build attempts pause
     * auto-building for at least 40 ticks, and destroying pauses it for 60 so the build goal does
     * not replace the buildings at once.
     */
    private void handlePendingEngineerRequestServer() {
        if (level().isClientSide) return;
        if (!(level() instanceof ServerLevel sl)) return;
        ServerPlayer sp = null;
        if (pendingRequestBy != null) {
            Entity e = sl.getEntity(pendingRequestBy);
            if (e instanceof ServerPlayer spp) sp = spp;
        }
        switch (pendingRequest) {
            case BUILD_SENTRY -> {
                if (getMetal() < BUILD_COST_SENTRY) { sendNoMetal(sp, BUILD_COST_SENTRY); return; }
                Vec3 pos = new Vec3(getX(), getY(), getZ());
                Vec3 topPos = computeSentryPosUnderSelfOrSelfTop();
                if (topPos != null) pos = topPos;
                float yaw = (sp != null) ? sp.getYRot() : pendingRequestYaw;
                boolean ok = tryPlaceMySentryAtYaw(pos, yaw);
                if (!ok && sp != null) sp.displayClientMessage(Component.translatable("message.tf2_mobs.eng_build_failed"), true);
                suppressAutoBuildTicks = Math.max(suppressAutoBuildTicks, 40);
            }
            case BUILD_DISPENSER -> {
                if (getMetal() < BUILD_COST_DISPENSER) { sendNoMetal(sp, BUILD_COST_DISPENSER); return; }
                Vec3 pos = new Vec3(getX(), getY(), getZ());
                Vec3 topPos = computeSentryPosUnderSelfOrSelfTop();
                if (topPos != null) pos = topPos;
                boolean ok = tryPlaceMyDispenserAt(pos);
                if (!ok && sp != null) sp.displayClientMessage(Component.translatable("msg.tf2_mobs.eng_build_failed"), true);
                suppressAutoBuildTicks = Math.max(suppressAutoBuildTicks, 40);
            }
            case DESTROY_OWN -> {
                destroyOwnBuildingsInstant();
                suppressAutoBuildTicks = Math.max(suppressAutoBuildTicks, 60);
            }
            default -> {}
        }
    }

    private void destroyOwnBuildingsInstant() { destroyMySentryInstant(true); destroyMyDispenserInstant(true); }

    /**
     * Removes every live sentry on the server level owned by this engineer, not only the tracked
     * one, so a leftover duplicate cannot stay linked. Matches are collected first and destroyed
     * after the scan. Off the server, only the local link is dropped.
     */
    private void destroyMySentryInstant(boolean clearRebuildFlag) {
        if (!(level() instanceof ServerLevel sl)) { mySentryUuid = null; if (clearRebuildFlag) wantsRebuildSentry = false; return; }
        UUID owner = getUUID();
        List<AbstractSentryEntity> toKill = new ArrayList<>();
        for (Entity e : sl.getAllEntities()) {
            if (e instanceof AbstractSentryEntity s) {
                if (s.isAlive() && owner.equals(s.getOwnerUuid())) toKill.add(s);
            }
        }
        for (AbstractSentryEntity s : toKill) s.destroySilently();
        mySentryUuid = null;
        if (clearRebuildFlag) wantsRebuildSentry = false;
    }

    /**
     * Same sweep as for the sentry, applied to owned dispensers. When clearRebuildFlag is false, a
     * rebuild already requested stays pending.
     */
    private void destroyMyDispenserInstant(boolean clearRebuildFlag) {
        if (!(level() instanceof ServerLevel sl)) { myDispenserUuid = null; if (clearRebuildFlag) wantsRebuildDisp = false; return; }
        UUID owner = getUUID();
        List<AbstractDispenserEntity<?>> toKill = new ArrayList<>();
        for (Entity e : sl.getAllEntities()) {
            if (e instanceof AbstractDispenserEntity<?> d) {
                if (d.isAlive() && owner.equals(d.getOwnerUuid())) toKill.add(d);
            }
        }
        for (AbstractDispenserEntity<?> d : toKill) d.destroySilently();
        myDispenserUuid = null;
        if (clearRebuildFlag) wantsRebuildDisp = false;
    }

    public boolean isAutoBuildSuppressed() { return suppressAutoBuildTicks > 0; }

    /**
     * Called when a sentry is destroyed. The link is cleared only when the UUID matches, but the
     * rebuild flag and the voice line fire for any UUID passed in.
     */
    public void onSentryDestroyed(UUID uuid) {
        if (Objects.equals(mySentryUuid, uuid)) mySentryUuid = null;
        wantsRebuildSentry = true;
        speakEngDestroyed(ModSounds.ENG_SENTRY_DESTROYED.get());
    }

    public void onDispenserDestroyed(UUID uuid) {
        if (Objects.equals(myDispenserUuid, uuid)) myDispenserUuid = null;
        wantsRebuildDisp = true;
        speakEngDestroyed(ModSounds.ENG_DISPENSER_DESTROYED.get());
    }

    /**
     * Goal priorities follow the vanilla GoalSelector, where a lower number wins when goals
     * compete for the same controls. Building, emergency resupply, medic calls and dancing share
     * 1, reloading is 3, combat 4, orders and routine resupply 5, and maintenance 6. The
     * move-order goal is kept in a field so issueMoveOrderToBlock can feed it.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new net.minecraft.world.entity.ai.goal.FloatGoal(this));
        this.goalSelector.addGoal(1, new KazotskyDanceGoal(this, 1.0f, 28));

        this.moveOrderGoal = new com.pelmerio.tf2_mobs.common.ai.goals.MercOrderMoveToBlockGoal(this, 1.0f);
        this.goalSelector.addGoal(5, moveOrderGoal);
        this.goalSelector.addGoal(7, new com.pelmerio.tf2_mobs.common.ai.goals.MercRaidMoveToBlockGoal(this, 1.0f, 2.5D, 20));
        this.goalSelector.addGoal(7, new com.pelmerio.tf2_mobs.common.ai.goals.MercOrderMoveGoal(this, 1.0f, 6.0f, 4.5f));

        this.targetSelector.addGoal(2, new com.pelmerio.tf2_mobs.common.ai.goals.MercOwnerHurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new com.pelmerio.tf2_mobs.common.ai.goals.MercOwnerHurtTargetGoal(this));
        // The nearest-target selector is tuned to the front only, with a vertical factor of 0.5, a
        // locked rescan factor of 4.0 and a switch hysteresis of 0.85, as passed to its setters.
        this.targetSelector.addGoal(2, new com.pelmerio.tf2_mobs.common.ai.goals.MercNearestAttackableTargetGoal<>(this, LivingEntity.class, true)
                .setFrontOnly(true).setVerticalFactor(0.5).setLockedRescanFactor(4.0).setSwitchHysteresis(0.85));

        this.goalSelector.addGoal(1, new EngineerBuildGoal<>(this, makeBuildOps()));
        this.goalSelector.addGoal(3, new ReloadGoal<>(this, 0.9f, 12, 10, 5.0, 8.5, 2.0, 60, 100));
        this.goalSelector.addGoal(4, new CombatGoal<>(this, 16.0, 9.0, 6.0, 22.0, 12.0, 8.0)
                .setSpeedModifier(1.0f).setBackpedalPushFactor(7.0).setFocusDelayTicks(3)
                .setMeleeExtraReach(0.3).setMeleeAttackInterval(9).setFollowingTargetEvenIfNotSeen(true)
                .setOrbiting(true, 6.0, 2.5, 10, 16, 20, 30));
        this.goalSelector.addGoal(1, new EmergencyResupplyAtDispenserGoal<>(this));
        this.goalSelector.addGoal(5, new RoutineResupplyAtDispenserGoal<>(this));
        this.goalSelector.addGoal(6, new MaintainBuildingsGoal<>(this, makeMaintainOps()));
        this.goalSelector.addGoal(8, new net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal(this, 1.0));
        this.goalSelector.addGoal(9, new net.minecraft.world.entity.ai.goal.LookAtPlayerGoal(this, net.minecraft.world.entity.player.Player.class, 8.0f));
        this.goalSelector.addGoal(1, new CallMedicGoal<>(this));
        this.goalSelector.addGoal(7, new NavigateToEnemyBannerGoal<>(this, 1.0, 4.0, 40));
        this.goalSelector.addGoal(7, new GuardTeamBannerGoal<>(this, 1.0, 24.0, 60));
        this.goalSelector.addGoal(5, new RallyApproachGoal<>(this, 1.0, 2.5));
    }

    /**
     * Before registerGoals has run the field is null, and the order is silently dropped.
     */
    @Override
    public void issueMoveOrderToBlock(BlockPos target, int ttlTicks) {
        if (moveOrderGoal != null) moveOrderGoal.issue(target, ttlTicks);
    }

    /**
     * Binds the build goal to this entity. It checks tracked buildings, auto-places through the
     * destroy-then-place wrappers and pays with metal. Each building costs 100, and the goal reads
     * and clears the rebuild flags through these references.
     */
    private EngineerBuildGoal.Ops makeBuildOps() {
        EngineerBuildGoal.Ops ops = EngineerBuildGoal.Ops.of(
                this::hasMySentry, this::hasMyDispenser,
                this::tryAutoPlaceMySentryAt, this::tryAutoPlaceMyDispenserAt,
                this::getMetal, this::tryConsumeMetal,
                BUILD_COST_SENTRY, BUILD_COST_DISPENSER);
        ops.wantsRebuildSentry = this::wantsRebuildSentry;
        ops.wantsRebuildDisp = this::wantsRebuildDisp;
        ops.clearSentryRebuildFlag = this::clearRebuildSentryFlag;
        ops.clearDispenserRebuildFlag = this::clearRebuildDispFlag;
        return ops;
    }

    /**
     * Binds the maintenance goal to this entity. Buildings are resolved fresh on each call and
     * only on the server, and metal is spent through tryConsumeMetal with repairMetalCostFor as
     * the HP-to-metal rate. Each upgrade hit is worth 25 metal and each repair hit at most 10 HP.
     * The owner fields allow a scan within 40 blocks every 40 ticks for buildings of either base
     * class.
     */
    private MaintainBuildingsGoal.Ops<S, D> makeMaintainOps() {
        MaintainBuildingsGoal.Ops<S, D> ops = MaintainBuildingsGoal.Ops.of(
                () -> (level() instanceof ServerLevel sl) ? getMySentry(sl) : null,
                () -> (level() instanceof ServerLevel sl) ? getMyDispenser(sl) : null,
                this::getMetal, this::tryConsumeMetal, this::repairMetalCostFor,
                this::isMaintainOnCooldown, this::startMaintainCooldown,
                buildSentryCommonAdapter(), buildDispenserCommonAdapter());
        ops.sentryUpg = buildSentryUpgradeAdapter();
        ops.dispUpg = buildDispenserUpgradeAdapter();
        ops.metalPerUpgradePoint = UPGRADE_METAL_PER_HIT;
        ops.healPerHitMax = REPAIR_HP_PER_HIT;
        ops.swingIntervalTicks = 7;
        ops.maxBulletsPerHit = 50;
        ops.maxRocketsPerHit = 5;
        ops.getOwnerUuid = this::getOwnerUUID;
        ops.ownerScanIntervalTicks = 40;
        ops.ownerScanRadius = 40.0;
        ops.ownerSentryClass = AbstractSentryEntity.class;
        ops.ownerDispenserClass = AbstractDispenserEntity.class;
        return ops;
    }

    /**
     * Sentry view for maintenance: build level 0 counts as under construction, the maximum level
     * is fixed at 3, and max health is read from the MAX_HEALTH attribute. Bullets and rockets are
     * passed straight through.
     */
    private MaintainBuildingsGoal.BuildingCommonOps<S> buildSentryCommonAdapter() {
        return new MaintainBuildingsGoal.BuildingCommonOps<>() {
            @Override public boolean isUnderConstruction(S b) { return b.getBuildLevel() == 0; }
            @Override public void addConstructionTicks(S b, int t) { b.addConstructionProgressTicks(t); }
            @Override public int getLevel(S b) { return b.getBuildLevel(); }
            @Override public int getMaxLevel(S b) { return 3; }
            @Override public float getHealth(S b) { return b.getHealth(); }
            @Override public float getMaxHealth(S b) { return (float) b.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH); }
            @Override public void setHealth(S b, float v) { b.setHealth(v); }
            @Override public float ammoFillFrac(S b) { return b.ammoFillFrac(); }
            @Override public int getBulletAmmo(S b) { return b.getBulletAmmo(); }
            @Override public int getBulletAmmoMax(S b) { return b.getBulletAmmoMax(); }
            @Override public void addBullets(S b, int n) { b.addBullets(n); }
            @Override public int getRocketAmmo(S b) { return b.getRocketAmmo(); }
            @Override public int getRocketAmmoMax(S b) { return b.getRocketAmmoMax(); }
            @Override public void addRockets(S b, int n) { b.addRockets(n); }
        };
    }

    /**
     * Dispenser view: it has no ammo of its own, so ammoFillFrac is always 1.0 and ammo never
     * makes it look like it needs refilling.
     */
    private MaintainBuildingsGoal.BuildingCommonOps<D> buildDispenserCommonAdapter() {
        return new MaintainBuildingsGoal.BuildingCommonOps<>() {
            @Override public boolean isUnderConstruction(D b) { return b.getBuildLevel() == 0; }
            @Override public void addConstructionTicks(D b, int t) { b.addConstructionProgressTicks(t); }
            @Override public int getLevel(D b) { return b.getBuildLevel(); }
            @Override public int getMaxLevel(D b) { return 3; }
            @Override public float getHealth(D b) { return b.getHealth(); }
            @Override public float getMaxHealth(D b) { return (float) b.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH); }
            @Override public void setHealth(D b, float v) { b.setHealth(v); }
            @Override public float ammoFillFrac(D b) { return 1.0f; }
        };
    }

    /**
     * Upgrade bridge. levelUp raises the build level by one but never above 3, so an extra upgrade
     * at level 3 leaves it at 3.
     */
    private MaintainBuildingsGoal.BuildingUpgradeOps<S> buildSentryUpgradeAdapter() {
        return new MaintainBuildingsGoal.BuildingUpgradeOps<>() {
            @Override public boolean hasUpgradeSupport() { return true; }
            @Override public int getUpgradeProgress(S b) { return b.getUpgradeProgress(); }
            @Override public void setUpgradeProgress(S b, int v) { b.setUpgradeProgress(v); }
            @Override public void levelUp(S b) { b.setBuildLevel(Math.min(3, b.getBuildLevel() + 1)); }
        };
    }

    private MaintainBuildingsGoal.BuildingUpgradeOps<D> buildDispenserUpgradeAdapter() {
        return new MaintainBuildingsGoal.BuildingUpgradeOps<>() {
            @Override public boolean hasUpgradeSupport() { return true; }
            @Override public int getUpgradeProgress(D b) { return b.getUpgradeProgress(); }
            @Override public void setUpgradeProgress(D b, int v) { b.setUpgradeProgress(v); }
            @Override public void levelUp(D b) { b.setBuildLevel(Math.min(3, b.getBuildLevel() + 1)); }
        };
    }

    /**
     * Whether a slot could fight without waiting. Metal weapons need their per-shot cost on hand
     * (30 for the Widowmaker, 35 for the Short Circuit). Ammo weapons need either a loaded round
     * or reserve left to reload from.
     */
    private boolean primaryCanFight() { return getPrimaryWeapon() == EngineerPrimaryWeapon.WIDOWMAKER ? getMetal() >= WIDOWMAKER_METAL_COST : (getClipAmmo(WeaponSlot.PRIMARY) > 0 || getReserveAmmo(WeaponSlot.PRIMARY) > 0); }
    private boolean secondaryCanFight() { return getSecondaryWeapon() == EngineerSecondaryWeapon.SHORT_CIRCUIT ? getMetal() >= SHORT_CIRCUIT_METAL_COST : (getClipAmmo(WeaponSlot.SECONDARY) > 0 || getReserveAmmo(WeaponSlot.SECONDARY) > 0); }

    /**
     * Chooses the weapon slot by strict priority: the PDA forces melee, an active reload escape
     * keeps its slot, and a finished secondary escape returns to primary once. Then HOLD-order
     * rules apply, then the Short Circuit switch distances, then the Widowmaker rule, and finally
     * a loaded-clip preference. Melee is the last resort when no ranged slot can fight.
     */
    @Override
    public WeaponSlot decideCombatSlot() {
        LivingEntity target = getTarget();
        boolean hasValidTarget = target != null && isValidCombatTarget(target);

        if (isPdaActive()) {
            primaryReloadEscapeMode = PrimaryReloadEscapeMode.NONE;
            forcePrimaryAfterSecondaryEscape = false;
            return WeaponSlot.MELEE;
        }

        // A secondary escape ends as soon as the secondary can no longer fire (an empty pistol
        // clip or Short Circuit metal under 35). The choice then falls through to the rules below
        // in the same call.
        if (primaryReloadEscapeMode == PrimaryReloadEscapeMode.SECONDARY) {
            if (secondaryCanEscapePrimaryReload()) return WeaponSlot.SECONDARY;
            primaryReloadEscapeMode = PrimaryReloadEscapeMode.NONE;
        }

        if (primaryReloadEscapeMode == PrimaryReloadEscapeMode.MELEE) {
            return WeaponSlot.MELEE;
        }

        if (forcePrimaryAfterSecondaryEscape) {
            forcePrimaryAfterSecondaryEscape = false;
            if (primaryCanFight()) return WeaponSlot.PRIMARY;
        }

        // Under a HOLD order a missing target counts as infinitely far, so the close-range checks
        // fail and the ranged rules apply. With the Short Circuit combo, a target between 10 and
        // 32 blocks gets the Short Circuit. Otherwise, with a pistol, the primary is used at 7
        // blocks or closer when it can fight, and the pistol beyond that.
        if (getOrderMode() == OrderMode.HOLD) {
            double dist = hasValidTarget ? distanceTo(target) : Double.POSITIVE_INFINITY;
            if (hasShotgunShortCircuitCombo()) {
                if (hasValidTarget && dist > SHORT_CIRCUIT_MIN_RANGE && dist <= SHORT_CIRCUIT_MAX_RANGE && secondaryCanFight()) return WeaponSlot.SECONDARY;
                if (dist <= SHORT_CIRCUIT_MIN_RANGE && primaryCanFight()) return WeaponSlot.PRIMARY;
                if (primaryCanFight()) return WeaponSlot.PRIMARY;
                return secondaryCanFight() ? WeaponSlot.SECONDARY : WeaponSlot.MELEE;
            }
            if (!primaryCanFight() && !secondaryCanFight()) return WeaponSlot.MELEE;
            if (!secondaryCanFight()) return primaryCanFight() ? WeaponSlot.PRIMARY : WeaponSlot.MELEE;
            if (dist <= 7.0) return primaryCanFight() ? WeaponSlot.PRIMARY : WeaponSlot.SECONDARY;
            return WeaponSlot.SECONDARY;
        }

        // Switch distances depend on the active slot. Example at 9.5 blocks: holding the Short
        // Circuit keeps it (9.5 > 8), while holding the shotgun keeps the shotgun (9.5 < 11). A
        // target beyond 32 blocks never selects the Short Circuit.
        if (hasValidTarget && hasShotgunShortCircuitCombo()) {
            double dist = distanceTo(target);
            WeaponSlot active = getActiveSlot();
            if (active == WeaponSlot.SECONDARY) {
                if (dist > SHORT_CIRCUIT_TO_SHOTGUN_RANGE && dist <= SHORT_CIRCUIT_MAX_RANGE && secondaryCanFight()) return WeaponSlot.SECONDARY;
                if (primaryCanFight()) return WeaponSlot.PRIMARY;
                return secondaryCanFight() ? WeaponSlot.SECONDARY : WeaponSlot.MELEE;
            }
            if (active == WeaponSlot.PRIMARY) {
                if (dist >= SHOTGUN_TO_SHORT_CIRCUIT_RANGE && dist <= SHORT_CIRCUIT_MAX_RANGE && secondaryCanFight()) return WeaponSlot.SECONDARY;
                if (primaryCanFight()) return WeaponSlot.PRIMARY;
                return secondaryCanFight() ? WeaponSlot.SECONDARY : WeaponSlot.MELEE;
            }
            if (dist >= SHOTGUN_TO_SHORT_CIRCUIT_RANGE && dist <= SHORT_CIRCUIT_MAX_RANGE && secondaryCanFight()) return WeaponSlot.SECONDARY;
            if (dist <= SHORT_CIRCUIT_TO_SHOTGUN_RANGE && primaryCanFight()) return WeaponSlot.PRIMARY;
            if (primaryCanFight()) return WeaponSlot.PRIMARY;
            return secondaryCanFight() ? WeaponSlot.SECONDARY : WeaponSlot.MELEE;
        }

        // The Widowmaker stays out whenever metal covers a shot. Otherwise the pistol is used if
        // it can fire, then the wrench.
        if (getPrimaryWeapon() == EngineerPrimaryWeapon.WIDOWMAKER) {
            if (primaryCanFight()) return WeaponSlot.PRIMARY;
            return secondaryCanFight() ? WeaponSlot.SECONDARY : WeaponSlot.MELEE;
        }

        // For ammo loadouts a loaded shotgun wins. Next comes the Short Circuit or a loaded
        // pistol. Only then is a weapon picked that would first have to reload from reserve.
        if (clipPrimary > 0) return WeaponSlot.PRIMARY;
        if (secondaryCanFight()) {
            if (getSecondaryWeapon() == EngineerSecondaryWeapon.SHORT_CIRCUIT) return WeaponSlot.SECONDARY;
            if (clipSecondary > 0) return WeaponSlot.SECONDARY;
        }
        if (primaryCanFight()) return WeaponSlot.PRIMARY;
        return secondaryCanFight() ? WeaponSlot.SECONDARY : WeaponSlot.MELEE;
    }

    @Override public boolean usesCombatOrbiting(WeaponSlot slot) { return true; }

    // While the shotgun reloads, fall back to the secondary or the wrench if the target is in their range.
    private void tickPrimaryReloadEscape() {
        // Each exit below clears both escape states, so no stale escape carries over into PDA use,
        // a Widowmaker loadout or a lost target.
        if (isPdaActive()) {
            primaryReloadEscapeMode = PrimaryReloadEscapeMode.NONE;
            forcePrimaryAfterSecondaryEscape = false;
            return;
        }
        if (!hasShotgunPrimary()) {
            primaryReloadEscapeMode = PrimaryReloadEscapeMode.NONE;
            forcePrimaryAfterSecondaryEscape = false;
            return;
        }
        LivingEntity target = getTarget();
        boolean hasValidTarget = target != null && isValidCombatTarget(target);
        if (!hasValidTarget) {
            primaryReloadEscapeMode = PrimaryReloadEscapeMode.NONE;
            forcePrimaryAfterSecondaryEscape = false;
            return;
        }
        // Escape uses slightly different rules from the normal choice: a pistol counts only with
        // rounds in its clip, because switching to a pistol that must reload would not help.
        boolean canUseSecondary = secondaryCanEscapePrimaryReload();
        double dist = distanceTo(target);

        // While the shotgun reloads, the secondary is taken if it can reach the target: the Short
        // Circuit between 10 and 32 blocks, the pistol at 4 blocks or closer. Failing that, a
        // target within 3 blocks brings out the wrench. Setting the escape mode also makes
        // shouldInterruptReload abandon the reload.
        if (isReloading() && getActiveSlot() == WeaponSlot.PRIMARY) {
            boolean shouldEscape = false;
            if (canUseSecondary) {
                if (getSecondaryWeapon() == EngineerSecondaryWeapon.SHORT_CIRCUIT) {
                    shouldEscape = dist > SHORT_CIRCUIT_MIN_RANGE && dist <= SHORT_CIRCUIT_MAX_RANGE;
                } else {
                    shouldEscape = dist <= 4.0;
                }
            }
            if (shouldEscape) {
                primaryReloadEscapeMode = PrimaryReloadEscapeMode.SECONDARY;
                setActiveSlot(WeaponSlot.SECONDARY);
                return;
            }
            if (dist <= 3.0) {
                primaryReloadEscapeMode = PrimaryReloadEscapeMode.MELEE;
                setActiveSlot(WeaponSlot.MELEE);
                return;
            }
            primaryReloadEscapeMode = PrimaryReloadEscapeMode.NONE;
            return;
        }

        // After the reload phase, the pistol is kept out until the target is beyond 8 blocks, a
        // wider band than the 4 that triggered the switch, so the weapon does not swap back and
        // forth at the edge. On leaving, a primary that can fight is equipped and flagged for one
        // forced pick.
        if (primaryReloadEscapeMode == PrimaryReloadEscapeMode.SECONDARY) {
            boolean keepSecondary = false;
            if (getSecondaryWeapon() == EngineerSecondaryWeapon.SHORT_CIRCUIT) {
                keepSecondary = canUseSecondary && dist > SHORT_CIRCUIT_MIN_RANGE && dist <= SHORT_CIRCUIT_MAX_RANGE;
            } else {
                keepSecondary = canUseSecondary && dist <= 8.0;
            }
            if (!keepSecondary) {
                primaryReloadEscapeMode = PrimaryReloadEscapeMode.NONE;
                if (primaryCanFight()) {
                    forcePrimaryAfterSecondaryEscape = true;
                    if (getActiveSlot() != WeaponSlot.PRIMARY) setActiveSlot(WeaponSlot.PRIMARY);
                }
            } else if (getActiveSlot() != WeaponSlot.SECONDARY) {
                setActiveSlot(WeaponSlot.SECONDARY);
            }
            return;
        }

        // The wrench stays out only while the secondary still cannot escape and the target is
        // within 4 blocks. Otherwise the escape ends and decideCombatSlot chooses normally.
        if (primaryReloadEscapeMode == PrimaryReloadEscapeMode.MELEE) {
            if (!canUseSecondary && !(dist > 4.0)) {
                if (getActiveSlot() != WeaponSlot.MELEE) setActiveSlot(WeaponSlot.MELEE);
            } else {
                primaryReloadEscapeMode = PrimaryReloadEscapeMode.NONE;
            }
        }
    }

    private boolean secondaryCanEscapePrimaryReload() {
        if (!secondaryCanFight()) return false;
        if (getSecondaryWeapon() == EngineerSecondaryWeapon.SHORT_CIRCUIT) return true;
        return clipSecondary > 0;
    }

    /**
     * Maintenance and PDA use hold back the combat goal, except when the engineer was hurt by a
     * valid target within the last 100 ticks or the close-threat scan found an enemy in reach.
     */
    @Override public boolean shouldSuppressCombatGoal() {
        if (recentThreatTicks > 0) return false;
        if (closeThreatNearby) return false;
        if (isPdaActive()) return true;
        if (hasMaintenanceWork()) return true;
        return false;
    }

    @Override
    public boolean shouldInterruptReload(WeaponSlot slot, @Nullable LivingEntity target) {
        // Interrupts only a shotgun-type primary reload, and only while tickPrimaryReloadEscape
        // has an escape mode active.
        return slot == WeaponSlot.PRIMARY && hasShotgunPrimary() && primaryReloadEscapeMode != PrimaryReloadEscapeMode.NONE;
    }

    @Override
    public MercCombatDistances modifyCombatDistances(WeaponSlot slot, MercCombatDistances d) {
        if (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == EngineerSecondaryWeapon.SHORT_CIRCUIT) {
            return d.withStartFire(SHORT_CIRCUIT_MAX_RANGE)
                    .withApproachUntil(SHORT_CIRCUIT_MIN_RANGE)
                    .withBackpedalFrom(SHORT_CIRCUIT_MIN_RANGE - 4.0D);
        }
        return super.modifyCombatDistances(slot, d);
    }

    /**
     * Per-slot weapon stats read by the parent's combat and reload logic. Metal weapons report no
     * clip, no reserve and no reload, and ammo weapons use their clip and reserve. The shotgun
     * reloads one shell at a time, taking 5 ticks per shell; the pistol reloads a full magazine in
     * a 10-tick cycle.
     */
    @Override public int maxAmmo(WeaponSlot slot) { return switch (slot) { case PRIMARY -> hasShotgunPrimary() ? MAX_RESERVE_PRIMARY : 0; case SECONDARY -> getSecondaryWeapon() == EngineerSecondaryWeapon.SHORT_CIRCUIT ? 0 : MAX_RESERVE_SECONDARY; case MELEE -> 0; }; }
    @Override public boolean hasAmmo(WeaponSlot slot) { return switch (slot) { case PRIMARY -> getPrimaryWeapon() == EngineerPrimaryWeapon.WIDOWMAKER ? getMetal() >= WIDOWMAKER_METAL_COST : (clipPrimary > 0 || getReserveAmmo(slot) > 0); case SECONDARY -> getSecondaryWeapon() == EngineerSecondaryWeapon.SHORT_CIRCUIT ? getMetal() >= SHORT_CIRCUIT_METAL_COST : (clipSecondary > 0 || getReserveAmmo(slot) > 0); case MELEE -> true; }; }
    /**
     * The Widowmaker and Short Circuit ignore the amount and charge a fixed 30 or 35 metal per
     * shot. Ammo weapons charge only when the clip covers the whole amount: a shotgun clip of 1
     * cannot pay for 2 and is left unchanged.
     */
    @Override public boolean tryConsumeAmmo(WeaponSlot slot, int amount) { if (slot == WeaponSlot.MELEE) return true; if (slot == WeaponSlot.PRIMARY) { if (getPrimaryWeapon() == EngineerPrimaryWeapon.WIDOWMAKER) return tryConsumeMetal(WIDOWMAKER_METAL_COST); if (hasShotgunPrimary() && clipPrimary >= amount) { clipPrimary = Math.max(0, clipPrimary - amount); return true; } return false; } if (slot == WeaponSlot.SECONDARY) { if (getSecondaryWeapon() == EngineerSecondaryWeapon.SHORT_CIRCUIT) return tryConsumeMetal(SHORT_CIRCUIT_METAL_COST); if (clipSecondary >= amount) { clipSecondary = Math.max(0, clipSecondary - amount); return true; } } return false; }
    @Override public ReloadMode reloadMode(WeaponSlot slot) { return switch (slot) { case PRIMARY -> hasShotgunPrimary() ? ReloadMode.PER_SHELL : ReloadMode.NONE; case SECONDARY -> getSecondaryWeapon() == EngineerSecondaryWeapon.SHORT_CIRCUIT ? ReloadMode.NONE : ReloadMode.MAGAZINE; case MELEE -> ReloadMode.NONE; }; }
    @Override public int clipSize(WeaponSlot slot) { return switch (slot) { case PRIMARY -> hasShotgunPrimary() ? CLIP_PRIMARY : 0; case SECONDARY -> getSecondaryWeapon() == EngineerSecondaryWeapon.SHORT_CIRCUIT ? 0 : CLIP_SECONDARY; case MELEE -> 0; }; }
    @Override public int getClipAmmo(WeaponSlot slot) { if (slot == WeaponSlot.PRIMARY) return hasShotgunPrimary() ? clipPrimary : 0; if (slot == WeaponSlot.SECONDARY) return getSecondaryWeapon() == EngineerSecondaryWeapon.PISTOL ? clipSecondary : 0; return 0; }
    /**
     * Clamps to the slot's clip size and ignores slots without a clip, so writing 20 to a pistol
     * stores 12, and writing to a Short Circuit secondary does nothing.
     */
    @Override public void setClipAmmo(WeaponSlot slot, int v) { v = Mth.clamp(v, 0, clipSize(slot)); if (slot == WeaponSlot.PRIMARY && hasShotgunPrimary()) clipPrimary = v; else if (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == EngineerSecondaryWeapon.PISTOL) clipSecondary = v; }
    @Override public int getReserveAmmo(WeaponSlot slot) { if (slot == WeaponSlot.PRIMARY) return hasShotgunPrimary() ? getAmmo(WeaponSlot.PRIMARY) : 0; if (slot == WeaponSlot.SECONDARY) return getSecondaryWeapon() == EngineerSecondaryWeapon.PISTOL ? getAmmo(WeaponSlot.SECONDARY) : 0; return 0; }
    /**
     * Metal weapons have no reserve, so writes to their slots are dropped instead of reaching the
     * ammo store.
     */
    @Override public void setReserveAmmo(WeaponSlot slot, int value) { if (slot == WeaponSlot.PRIMARY && getPrimaryWeapon() == EngineerPrimaryWeapon.WIDOWMAKER) return; if (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == EngineerSecondaryWeapon.SHORT_CIRCUIT) return; setAmmo(slot, value); }
    @Override public int reloadStartTicks(WeaponSlot slot) { return 0; }
    @Override public int reloadPerShellTicks(WeaponSlot slot) { return (slot == WeaponSlot.PRIMARY && hasShotgunPrimary()) ? 5 : 0; }
    @Override public int reloadCycleTicks(WeaponSlot slot) { return (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == EngineerSecondaryWeapon.PISTOL) ? 10 : 0; }
    @Override public int reloadEndTicks(WeaponSlot slot) { return 0; }
    @Override public boolean allowReloadWhileMoving(WeaponSlot slot) { return true; }
    /**
     * Shots are 11 ticks apart for the Panic Attack and 14 for the other primaries. The Short
     * Circuit fires every 35 ticks and the pistol every 3.
     */
    @Override public int fireIntervalTicks(WeaponSlot slot) { return switch (slot) { case MELEE -> 1000; case PRIMARY -> getPrimaryWeapon() == EngineerPrimaryWeapon.PANIC_ATTACK ? 11 : 14; case SECONDARY -> getSecondaryWeapon() == EngineerSecondaryWeapon.SHORT_CIRCUIT ? 35 : 3; }; }
    /**
     * The Short Circuit never crits. Every other slot follows the random-crits config. Melee has a
     * flat 15% chance, and ranged slots range from 2% up to 12%.
     */
    @Override public boolean critsEnabled(WeaponSlot slot) { if (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == EngineerSecondaryWeapon.SHORT_CIRCUIT) return false; return ModCommonConfig.COMMON.general.allowRandomCrits.get(); }
    @Override public CritMode critMode(WeaponSlot slot) { return CritMode.PER_HIT; }
    @Override public double critBaseChance(WeaponSlot slot) { return slot == WeaponSlot.MELEE ? 0.15D : 0.02D; }
    @Override public double critMaxChance(WeaponSlot slot) { return slot == WeaponSlot.MELEE ? 0.15D : 0.12D; }
    @Override public int critWindowCooldownTicks(WeaponSlot slot) { return 100; }
    @Override public FireType fireType(WeaponSlot slot) { return (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == EngineerSecondaryWeapon.SHORT_CIRCUIT) ? FireType.PROJECTILE : FireType.HITSCAN; }
    @Override public int projectilesPerShot(WeaponSlot slot) { return (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == EngineerSecondaryWeapon.SHORT_CIRCUIT) ? 1 : 0; }
    @Override public double projectileSpeed(WeaponSlot slot) { return (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == EngineerSecondaryWeapon.SHORT_CIRCUIT) ? SHORT_CIRCUIT_SPEED : 0.0D; }
    @Override public double projectileInaccuracyDeg(WeaponSlot slot) { return 0.0D; }
    /**
     * Only the Short Circuit spawns a projectile: an energy ball. Its direction is the normalized
     * shot vector, with +Z used when that vector is nearly zero, and its speed is the vector's own
     * length with a floor of 0.001. The caller therefore sets speed through the vector's
     * magnitude. Every other slot returns null.
     */
    @Nullable @Override public Projectile createProjectile(WeaponSlot slot, Vec3 firePosition, Vec3 shotDir, com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritType critType) { if (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == EngineerSecondaryWeapon.SHORT_CIRCUIT) { Vec3 dir = shotDir.lengthSqr() > 1.0E-8 ? shotDir.normalize() : new Vec3(0.0D, 0.0D, 1.0D); double speed = Math.max(0.001D, shotDir.length()); return EnergyBallProjectileEntity.launch(level(), com.pelmerio.tf2_mobs.common.registry.ModEntities.ENERGY_BALL.get(), this, firePosition, dir, speed, critType); } return null; }
    /**
     * Boolean overload that maps true to a normal crit and false to no crit, then delegates.
     */
    @Nullable @Override public Projectile createProjectile(WeaponSlot slot, Vec3 firePosition, Vec3 shotDir, boolean isCrit) { return createProjectile(slot, firePosition, shotDir, isCrit ? com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritType.CRIT : com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritType.NONE); }
    /**
     * The Panic Attack fires 9 pellets of 0.8 and the other primaries 6 of 1.0. The pistol fires
     * one shot of 1.5. Slots that fire no pellets return 0.
     */
    @Override public int pelletsPerShot(WeaponSlot slot) { if (slot == WeaponSlot.PRIMARY) return getPrimaryWeapon() == EngineerPrimaryWeapon.PANIC_ATTACK ? 9 : 6; if (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == EngineerSecondaryWeapon.PISTOL) return 1; return 0; }
    @Override public double pelletDamage(WeaponSlot slot) { if (slot == WeaponSlot.PRIMARY) return getPrimaryWeapon() == EngineerPrimaryWeapon.PANIC_ATTACK ? 0.8D : 1.0D; if (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == EngineerSecondaryWeapon.PISTOL) return 1.5D; return 0.0D; }
    /**
     * Panic Attack spread widens as health drops: 3.5 × (1 + 0.5 × missing fraction). At half
     * health that is 3.5 × 1.25 = 4.375 degrees, and at 1 HP out of 20 it is about 5.16. Other
     * primaries use a flat 3.5.
     */
    @Override public double spreadDeg(WeaponSlot slot) { if (slot == WeaponSlot.PRIMARY) { if (getPrimaryWeapon() == EngineerPrimaryWeapon.PANIC_ATTACK) { double hp = net.minecraft.util.Mth.clamp(getHealth() / getMaxHealth(), 0.0f, 1.0f); double missing = 1.0D - hp; return 3.5D * (1.0D + 0.5D * missing); } return 3.5D; } if (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == EngineerSecondaryWeapon.PISTOL) return 1.0D; return 0.0D; }
    @Override public double maxRange(WeaponSlot slot) { if (slot == WeaponSlot.PRIMARY) return 24.0; if (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == EngineerSecondaryWeapon.SHORT_CIRCUIT) return SHORT_CIRCUIT_MAX_RANGE; if (slot == WeaponSlot.SECONDARY) return 30.0; return 3.0; }
    @Override public double recoilScale(WeaponSlot slot) { if (slot == WeaponSlot.PRIMARY) return 1.2; if (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == EngineerSecondaryWeapon.SHORT_CIRCUIT) return 0.0D; if (slot == WeaponSlot.SECONDARY) return 0.6; return 7.0; }
    @Override public double recoilVerticalScale(WeaponSlot slot) { return slot == WeaponSlot.PRIMARY ? 2.0 : 1.0; }
    @Override public DamageKind damageKind(WeaponSlot slot) { return slot == WeaponSlot.MELEE ? DamageKind.MELEE : DamageKind.PROJECTILE; }
    /**
     * Damage falloff table. The primary uses a 1.5× multiplier at 6 blocks, 1.0× at 14 and 0.6× at
     * 18. Other slots use 1.0× at 12, 0.85× at 18 and 0.65× at 30.
     */
    @Override public double falloffCloseDist(WeaponSlot slot) { return slot == WeaponSlot.PRIMARY ? 6.0 : 12.0; }
    @Override public double falloffMidDist(WeaponSlot slot) { return slot == WeaponSlot.PRIMARY ? 14.0 : 18.0; }
    @Override public double falloffFarDist(WeaponSlot slot) { return slot == WeaponSlot.PRIMARY ? 18.0 : 30.0; }
    @Override public double falloffCloseMult(WeaponSlot slot) { return slot == WeaponSlot.PRIMARY ? 1.50 : 1.00; }
    @Override public double falloffMidMult(WeaponSlot slot) { return slot == WeaponSlot.PRIMARY ? 1.00 : 0.85; }
    @Override public double falloffFarMult(WeaponSlot slot) { return slot == WeaponSlot.PRIMARY ? 0.60 : 0.65; }
    @Override public Vec3 getMuzzleLocalOffset(WeaponSlot slot) { if (slot == WeaponSlot.PRIMARY) return new Vec3(-0.30D, 0.45D, 0.35D); if (slot == WeaponSlot.SECONDARY) return getSecondaryWeapon() == EngineerSecondaryWeapon.SHORT_CIRCUIT ? new Vec3(-0.38D, 0.70D, 0.35D) : new Vec3(-0.40D, 0.30D, 0.35D); return Vec3.ZERO; }

    /**
     * When Widowmaker damage lands on the server, it refunds ten metal per point of damage,
     * rounded down and capped by the 200 maximum. A 1.55-damage hit refunds 15.
     */
    @Override
    public double dealMercDamageOnce(LivingEntity t, WeaponSlot slot, Vec3 from, Vec3 hit, com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritType critType) {
        double damage = super.dealMercDamageOnce(t, slot, from, hit, critType);
        if (!level().isClientSide && damage > 0.0 && slot == WeaponSlot.PRIMARY && getPrimaryWeapon() == EngineerPrimaryWeapon.WIDOWMAKER) {
            addMetal(net.minecraft.util.Mth.floor((float) (damage * 10.0)));
        }
        return damage;
    }

    /**
     * The "main" controller picks the upper-body animation in priority order: dance, PDA, reload,
     * then the active slot's idle, run or swing. Each primary uses the shotgun animations. The
     * pistol reload plays once, and the controller returns STOP when it finishes rather than
     * looping.
     */
    @Override
    public void registerControllers(software.bernie.geckolib.animation.AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "main", 2, state -> {
            boolean moving = isMovingEvenSlow();
            WeaponSlot slot = getActiveSlot();

            if (isKazotskyDancing()) { state.getController().setAnimationSpeed(1.12f); return state.setAndContinue(DANCE); }
            if (isPdaActive()) { state.getController().setAnimationSpeed(1.0f); return state.setAndContinue(moving ? PDA_RUN : PDA_IDLE); }
            if (isReloading()) {
                if (slot == WeaponSlot.PRIMARY && reloadMode(slot) == ReloadMode.PER_SHELL) { state.getController().setAnimationSpeed(1.0f); return state.setAndContinue(moving ? SG_RELOAD_RUN : SG_RELOAD_IDLE); }
                if (slot == WeaponSlot.SECONDARY && reloadMode(slot) == ReloadMode.MAGAZINE) { state.getController().setAnimationSpeed(1.0f); AnimationController<?> controller = state.getController(); if (controller.hasAnimationFinished()) return PlayState.STOP; controller.setAnimation(moving ? PST_RELOAD_RUN : PST_RELOAD_IDLE); return PlayState.CONTINUE; }
            }
            return switch (slot) {
                case PRIMARY -> { state.getController().setAnimationSpeed(1.0f); yield state.setAndContinue(moving ? SG_RUN : SG_IDLE); }
                case SECONDARY -> { state.getController().setAnimationSpeed(1.0f); yield state.setAndContinue(moving ? PST_RUN : PST_IDLE); }
                case MELEE -> { if (swinging) { state.getController().setAnimationSpeed(1.0f); yield state.setAndContinue(WRENCH_SWING); } state.getController().setAnimationSpeed(1.0f); yield state.setAndContinue(moving ? WRENCH_RUN : WRENCH_IDLE); }
            };
        }));
        // The legs stop during the dance so the dance animation drives the whole body. While
        // walking, the leg loop speed follows horizontal velocity.
        controllers.add(new AnimationController<>(this, "legs", 2, state -> { if (isKazotskyDancing()) return PlayState.STOP; boolean moving = isMovingEvenSlow(); state.getController().setAnimationSpeed(moving ? animSpeedMulFromVelocity() : 1.0f); return state.setAndContinue(moving ? LEGS_RUN : LEGS_IDLE); }));
    }

    /**
     * Refreshes closeThreatNearby on a timer: the first scan comes after the initial 10-tick wait,
     * then one scan every 6 ticks. It only looks while maintenance work exists, which is the only
     * time the flag matters, and counts valid targets within 4 blocks horizontally, within the
     * box's 2-block vertical band and in line of sight.
     */
    private void tickCloseThreatScan() {
        if (closeThreatScanCooldown > 0) { closeThreatScanCooldown--; return; }
        closeThreatScanCooldown = 5;
        closeThreatNearby = false;
        if (!hasMaintenanceWork()) return;
        double range = 4.0;
        AABB box = this.getBoundingBox().inflate(range, 2.0, range);
        List<LivingEntity> nearby = level().getEntitiesOfClass(LivingEntity.class, box, e -> {
            if (e == null || e == this || !e.isAlive()) return false;
            if (!isValidCombatTarget(e)) return false;
            if (distanceToSqr(e) > range * range) return false;
            return hasLineOfSight(e);
        });
        if (!nearby.isEmpty()) closeThreatNearby = true;
    }

    @Override
    public void tick() {
        // Server-side order matters. The reload escape runs first so the slot is settled before
        // other logic this tick. A request's lifetime is counted down before it is checked, so a
        // request set with 40 ticks is executed on the next server tick and then cleared.
        super.tick();
        if (!level().isClientSide) {
            tickPrimaryReloadEscape();
            serverTickResolveBuildings();
            tickCloseThreatScan();
            if (recentThreatTicks > 0) recentThreatTicks--;
            if (maintainCooldownTicks > 0) maintainCooldownTicks--;
            if (voBuildCooldownTicks > 0) voBuildCooldownTicks--;
            if (pendingRequestTtl > 0) { pendingRequestTtl--; if (pendingRequestTtl == 0) clearPendingRequest(); }
            if (suppressAutoBuildTicks > 0) suppressAutoBuildTicks--;
            if (pendingRequestTtl > 0 && pendingRequest != EngineerRequest.NONE) { handlePendingEngineerRequestServer(); clearPendingRequest(); }
        }
    }

    // Periodically checks that the remembered buildings still exist; after repeated misses they are flagged for rebuild.
    private void serverTickResolveBuildings() {
        // The check runs once every 11 ticks: the cooldown is set to 10 and counted down over the
        // following ticks. Misses reduce the try counter and successful lookups never restore it.
        // When it reaches zero the link is dropped, the engineer's own position is used as the
        // rebuild spot if none was stored, and a rebuild is flagged.
        if (!(level() instanceof ServerLevel sl)) return;
        if (resolveCooldownTicks > 0) { resolveCooldownTicks--; return; }
        resolveCooldownTicks = RESOLVE_RETRY_EVERY;
        if (mySentryUuid != null) {
            Entity e = sl.getEntity(mySentryUuid);
            if (!(e instanceof AbstractSentryEntity s) || !s.isAlive()) {
                if (--sentryResolveTriesLeft <= 0) {
                    mySentryUuid = null;
                    if (lastSentryPosForRebuild == null) lastSentryPosForRebuild = position();
                    wantsRebuildSentry = true;
                    sentryResolveTriesLeft = 0;
                }
            }
        }
        if (myDispenserUuid != null) {
            Entity e = sl.getEntity(myDispenserUuid);
            if (!(e instanceof AbstractDispenserEntity<?> d) || !d.isAlive()) {
                if (--dispenserResolveTriesLeft <= 0) {
                    myDispenserUuid = null;
                    if (lastDispenserPosForRebuild == null) lastDispenserPosForRebuild = position();
                    wantsRebuildDisp = true;
                    dispenserResolveTriesLeft = 0;
                }
            }
        }
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }
    /**
     * A horizontal speed squared above 2.5e-5 counts as moving, which is about 0.005 blocks per
     * tick.
     */
    protected boolean isMovingEvenSlow() { Vec3 v = getDeltaMovement(); return v.x * v.x + v.z * v.z > 2.5e-5; }
    /**
     * Leg animation speed is horizontal speed × 80, clamped to 0.35..1.6. Example: 0.01 blocks per
     * tick gives 0.8.
     */
    protected float animSpeedMulFromVelocity() { Vec3 v = getDeltaMovement(); double vxz = Math.sqrt(v.x * v.x + v.z * v.z); return Mth.clamp((float) (vxz * 80.0), 0.35f, 1.6f); }

    /**
     * Saves the weapons by id, clips, metal, PDA state, building links, rebuild positions and
     * flags, the maintenance cooldown and the no-auto-build flag. Null links and positions are
     * simply left out.
     */
    @Override public void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); tag.putString("EngPrimaryWeapon", getPrimaryWeapon().id()); tag.putString("EngSecondaryWeapon", getSecondaryWeapon().id()); tag.putInt("EngClipPrimary", clipPrimary); tag.putInt("EngClipSecondary", clipSecondary); tag.putInt("EngMetal", getMetal()); tag.putBoolean("EngPdaActive", isPdaActive()); if (mySentryUuid != null) tag.putUUID("EngSentryUUID", mySentryUuid); if (myDispenserUuid != null) tag.putUUID("EngDispUUID", myDispenserUuid); if (lastSentryPosForRebuild != null) { tag.putDouble("EngLastSentryX", lastSentryPosForRebuild.x); tag.putDouble("EngLastSentryY", lastSentryPosForRebuild.y); tag.putDouble("EngLastSentryZ", lastSentryPosForRebuild.z); } if (lastDispenserPosForRebuild != null) { tag.putDouble("EngLastDispX", lastDispenserPosForRebuild.x); tag.putDouble("EngLastDispY", lastDispenserPosForRebuild.y); tag.putDouble("EngLastDispZ", lastDispenserPosForRebuild.z); } tag.putBoolean("EngWantRebuildS", wantsRebuildSentry); tag.putBoolean("EngWantRebuildD", wantsRebuildDisp); tag.putInt("EngMaintainCd", Math.max(0, maintainCooldownTicks)); tag.putBoolean("EngNoAutoBuild", isNoAutoBuild()); }
    /**
     * Missing weapon keys fall back to shotgun and pistol. Absent building UUIDs or positions
     * clear the fields, while other absent keys leave the current values in place. The final
     * normalizeWeaponLoadout call enforces the pairing rule and clamps ammo to the loaded weapons.
     */
    @Override public void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); if (tag.contains("EngPrimaryWeapon")) this.entityData.set(DATA_PRIMARY_WEAPON, EngineerPrimaryWeapon.fromId(tag.getString("EngPrimaryWeapon")).ordinal()); else this.entityData.set(DATA_PRIMARY_WEAPON, EngineerPrimaryWeapon.SHOTGUN.ordinal()); if (tag.contains("EngSecondaryWeapon")) this.entityData.set(DATA_SECONDARY_WEAPON, EngineerSecondaryWeapon.fromId(tag.getString("EngSecondaryWeapon")).ordinal()); else this.entityData.set(DATA_SECONDARY_WEAPON, EngineerSecondaryWeapon.PISTOL.ordinal()); if (tag.contains("EngClipPrimary")) clipPrimary = Mth.clamp(tag.getInt("EngClipPrimary"), 0, CLIP_PRIMARY); if (tag.contains("EngClipSecondary")) clipSecondary = Mth.clamp(tag.getInt("EngClipSecondary"), 0, CLIP_SECONDARY); if (tag.contains("EngMetal")) setMetal(Mth.clamp(tag.getInt("EngMetal"), 0, METAL_MAX)); if (tag.contains("EngPdaActive")) setPdaActive(tag.getBoolean("EngPdaActive")); mySentryUuid = tag.hasUUID("EngSentryUUID") ? tag.getUUID("EngSentryUUID") : null; myDispenserUuid = tag.hasUUID("EngDispUUID") ? tag.getUUID("EngDispUUID") : null; if (tag.contains("EngLastSentryX")) lastSentryPosForRebuild = new Vec3(tag.getDouble("EngLastSentryX"), tag.getDouble("EngLastSentryY"), tag.getDouble("EngLastSentryZ")); else lastSentryPosForRebuild = null; if (tag.contains("EngLastDispX")) lastDispenserPosForRebuild = new Vec3(tag.getDouble("EngLastDispX"), tag.getDouble("EngLastDispY"), tag.getDouble("EngLastDispZ")); else lastDispenserPosForRebuild = null; if (tag.contains("EngWantRebuildS")) wantsRebuildSentry = tag.getBoolean("EngWantRebuildS"); if (tag.contains("EngWantRebuildD")) wantsRebuildDisp = tag.getBoolean("EngWantRebuildD"); if (tag.contains("EngMaintainCd")) maintainCooldownTicks = Math.max(0, tag.getInt("EngMaintainCd")); if (tag.contains("EngNoAutoBuild")) setNoAutoBuild(tag.getBoolean("EngNoAutoBuild")); normalizeWeaponLoadout(); }

    @Nullable @Override public SoundEvent reloadStartSound(WeaponSlot slot) { return null; }
    @Nullable @Override public SoundEvent reloadInsertSound(WeaponSlot slot) { return (slot == WeaponSlot.PRIMARY && hasShotgunPrimary()) ? ModSounds.SHOTGUN_RELOAD.get() : null; }
    @Nullable @Override public SoundEvent reloadCycleSound(WeaponSlot slot) { return (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == EngineerSecondaryWeapon.PISTOL) ? ModSounds.PISTOL_RELOAD.get() : null; }
    @Nullable @Override public SoundEvent reloadEndSound(WeaponSlot slot) { return null; }
    @Override public float reloadSoundVolume(WeaponSlot slot) { return slot == WeaponSlot.PRIMARY ? 0.60f : 0.50f; }
    @Override public float reloadSoundPitch(WeaponSlot slot) { return 1.0f; }
    /**
     * Fire sounds are chosen per weapon, with crit variants for every weapon except the Short
     * Circuit. The melee slot returns null here.
     */
    @Override protected SoundEvent fireSound(WeaponSlot slot, boolean crit) { if (slot == WeaponSlot.PRIMARY) return switch (getPrimaryWeapon()) { case SHOTGUN -> crit ? ModSounds.SHOTGUN_FIRE_CRIT.get() : ModSounds.SHOTGUN_FIRE.get(); case PANIC_ATTACK -> crit ? ModSounds.PANIC_ATTACK_SHOOT_CRIT.get() : ModSounds.PANIC_ATTACK_SHOOT.get(); case WIDOWMAKER -> crit ? ModSounds.WIDOWMAKER_SHOOT_CRIT.get() : ModSounds.WIDOWMAKER_SHOOT.get(); }; if (slot == WeaponSlot.SECONDARY) { if (getSecondaryWeapon() == EngineerSecondaryWeapon.SHORT_CIRCUIT) return ModSounds.SHORT_CIRCUIT_FIRE.get(); return crit ? ModSounds.PISTOL_FIRE_CRIT.get() : ModSounds.PISTOL_FIRE.get(); } return null; }
    @Override protected float fireSoundVolume(WeaponSlot slot, boolean crit) { return 2.0f; }
    @Override protected float getSoundVolume() { return 0.50f; }
    @Override public float getVoicePitch() { return 1.0f; }
    @Override public net.minecraft.sounds.SoundSource getSoundSource() { return SoundSource.NEUTRAL; }
    @Override @Nullable protected SoundEvent getAmbientSound() { return ModSounds.ENG_BATTLECRY.get(); }
    @Override @Nullable protected SoundEvent getHurtSound(DamageSource src) { return ModSounds.ENG_HURT.get(); }
    @Nullable @Override protected SoundEvent getDeathSound() { return ModSounds.ENG_DEATH.get(); }
    @Nullable @Override protected SoundEvent medicCallSoundEvent() { return ModSounds.ENG_MEDIC.get(); }
    @Nullable @Override protected SoundEvent helpSoundEvent() { return ModSounds.ENG_HELPME.get(); }
    @Nullable @Override protected SoundEvent negativeSoundEvent() { return ModSounds.ENG_NEGATIVE.get(); }
    @Nullable @Override protected SoundEvent celebrateSoundEvent() { return ModSounds.ENG_CELEBRATE.get(); }
    @Override protected SoundEvent incomingSoundEvent() { return ModSounds.ENG_INCOMING.get(); }
    @Override protected SoundEvent incomingSpySoundEvent() { return ModSounds.ENG_SPY.get(); }
    @Override protected SoundEvent incomingSentrySoundEvent() { return ModSounds.ENG_SENTRY.get(); }
    @Nullable @Override protected SoundEvent reviveSoundEvent() { return ModSounds.ENG_RESURRECT.get(); }
    @Override public int getAmbientSoundInterval() { return 1200 + getRandom().nextInt(1000); }
    /**
     * Ambient lines fire on a random 1200 to 2199 tick interval, and 70% of those attempts are
     * skipped.
     */
    @Override public void playAmbientSound() { if (getRandom().nextFloat() >= 0.30f) return; super.playAmbientSound(); }
    @Override protected SoundEvent kazotskyDanceVoiceSound() { return ModSounds.ENG_DANCE.get(); }

    /**
     * Build voice lines share one cooldown, so a second build within 30 ticks of the first stays
     * silent. Cooldown values of 0 or less still start a 1-tick cooldown.
     */
    private void speakEngBuild(@Nullable SoundEvent se, int cooldown) { if (se == null || level().isClientSide) return; if (voBuildCooldownTicks > 0) return; level().playSound(null, blockPosition(), se, SoundSource.NEUTRAL, 0.5f, 1.0f); voBuildCooldownTicks = Math.max(voBuildCooldownTicks, Math.max(1, cooldown)); }
    private void speakEngDestroyed(@Nullable SoundEvent se) { if (se == null || level().isClientSide) return; level().playSound(null, blockPosition(), se, SoundSource.NEUTRAL, 0.5f, 1.0f); }
    private void engSayNo(@Nullable SoundEvent se) { if (se == null || level().isClientSide) return; level().playSound(null, blockPosition(), se, SoundSource.NEUTRAL, 0.5f, 1.0f); }

    @Override protected net.minecraft.sounds.SoundEvent meleeAttackSound() { return ModSounds.CROWBAR_HIT.get(); }
    @Override protected boolean celebrateCountsFor(MercEntity.WeaponSlot slot, MercEntity.DamageKind kind) { return slot != MercEntity.WeaponSlot.MELEE; }
    @Override protected EntityDimensions getDefaultDimensions(Pose pose) { return super.getDefaultDimensions(pose).withEyeHeight(1.62f); }

    /**
     * After death the clips are clamped, maintenance is ready again and the PDA is turned off, so
     * a revived engineer does not come back mid-build.
     */
    @Override public void die(DamageSource cause) {
        super.die(cause);
        clipPrimary = Mth.clamp(clipPrimary, 0, CLIP_PRIMARY);
        clipSecondary = Mth.clamp(clipSecondary, 0, CLIP_SECONDARY);
        maintainCooldownTicks = 0;
        setPdaActive(false);
    }

    /**
     * Only damage that landed and came from a valid combat target sets the 100-tick threat window.
     * That window makes shouldSuppressCombatGoal let combat resume during maintenance.
     */
    @Override public boolean hurt(DamageSource src, float amount) {
        boolean ok = super.hurt(src, amount);
        if (!level().isClientSide && ok) {
            Entity attacker = src.getEntity();
            if (attacker instanceof LivingEntity le && this.isValidCombatTarget(le)) {
                recentThreatTicks = Math.max(recentThreatTicks, 100);
            }
        }
        return ok;
    }

    protected abstract ChatFormatting getTeamNameColor();
    /**
     * A custom name, or else the entity type name, is copied and coloured with the subclass's team
     * colour.
     */
    @Override public Component getName() { Component base = hasCustomName() ? getCustomName() : super.getTypeName(); return base.copy().withStyle(getTeamNameColor()); }

    /**
     * A new spawn gets a random loadout and fresh full clips and reserves for its ammo weapons,
     * then ammo is normalized. Max health is set from the config value and the engineer is healed
     * to that amount.
     */
    @Override
    public net.minecraft.world.entity.SpawnGroupData finalizeSpawn(net.minecraft.world.level.ServerLevelAccessor level, net.minecraft.world.DifficultyInstance difficulty, net.minecraft.world.entity.MobSpawnType reason, @Nullable net.minecraft.world.entity.SpawnGroupData spawnData) {
        net.minecraft.world.entity.SpawnGroupData data = super.finalizeSpawn(level, difficulty, reason, spawnData);
        randomizeLoadout(random);
        if (hasShotgunPrimary()) { clipPrimary = CLIP_PRIMARY; setAmmo(WeaponSlot.PRIMARY, MAX_RESERVE_PRIMARY); }
        if (getSecondaryWeapon() == EngineerSecondaryWeapon.PISTOL) { clipSecondary = CLIP_SECONDARY; setAmmo(WeaponSlot.SECONDARY, MAX_RESERVE_SECONDARY); }
        normalizeWeaponAmmoState();
        var maxHp = getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
        if (maxHp != null) { maxHp.setBaseValue(ModCommonConfig.COMMON.mobs.engineer.maxHealth.get()); setHealth((float) maxHp.getBaseValue()); }
        return data;
    }

    protected abstract S createSentryEntity(ServerLevel sl);
    protected abstract D createDispenserEntity(ServerLevel sl);

    /**
     * Order of steps: metal is checked before the old sentry is removed, so an engineer without
     * 100 metal keeps it. Every later failure refunds the 100 metal. When a valid target exists,
     * the sentry turns toward it: a target straight along +Z gives atan2(1,0) = 90 degrees, minus
     * 90, which is yaw 0. The new sentry's UUID and position become the tracked link, and the
     * rebuild flag is cleared.
     */
    public boolean tryPlaceMySentryAt(Vec3 pos) {
        if (!(level() instanceof ServerLevel sl)) return false;
        if (getMetal() < BUILD_COST_SENTRY) return false;
        destroyMySentryInstant(false);
        if (!tryConsumeMetal(BUILD_COST_SENTRY)) return false;
        S s = createSentryEntity(sl);
        if (s == null) { addMetal(BUILD_COST_SENTRY); return false; }
        float spawnYaw = this.getYRot();
        LivingEntity trg = this.getTarget();
        if (trg != null && isValidCombatTarget(trg)) {
            Vec3 sFrom = new Vec3(pos.x, pos.y + s.getEyeHeight(), pos.z);
            Vec3 to = trg.getEyePosition();
            Vec3 d = to.subtract(sFrom);
            spawnYaw = (float) (Math.atan2(d.z, d.x) * 180.0 / Math.PI) - 90.0f;
        }
        s.moveTo(pos.x, pos.y, pos.z, spawnYaw, 0.0f);
        s.setCenterYawAtSpawn(spawnYaw);
        s.setOwner(this);
        s.startConstruction(160);
        if (!sl.addFreshEntity(s)) { addMetal(BUILD_COST_SENTRY); return false; }
        mySentryUuid = s.getUUID();
        lastSentryPosForRebuild = pos;
        wantsRebuildSentry = false;
        speakEngBuild(ModSounds.ENG_BUILD_SENTRY.get(), 30);
        return true;
    }

    /**
     * Same placement sequence as tryPlaceMySentryAt, but the sentry uses the yaw passed in, as
     * player requests need, instead of aiming at the current target.
     */
    public boolean tryPlaceMySentryAtYaw(Vec3 pos, float yawDeg) {
        if (!(level() instanceof ServerLevel sl)) return false;
        if (getMetal() < BUILD_COST_SENTRY) return false;
        destroyMySentryInstant(false);
        if (!tryConsumeMetal(BUILD_COST_SENTRY)) return false;
        S s = createSentryEntity(sl);
        if (s == null) { addMetal(BUILD_COST_SENTRY); return false; }
        s.moveTo(pos.x, pos.y, pos.z, yawDeg, 0.0f);
        s.setCenterYawAtSpawn(yawDeg);
        s.setOwner(this);
        s.startConstruction(160);
        if (!sl.addFreshEntity(s)) { addMetal(BUILD_COST_SENTRY); return false; }
        mySentryUuid = s.getUUID();
        lastSentryPosForRebuild = pos;
        wantsRebuildSentry = false;
        speakEngBuild(ModSounds.ENG_BUILD_SENTRY.get(), 30);
        return true;
    }

    /**
     * Places a dispenser facing the engineer's yaw, with the same refund rules as the sentry. It
     * starts at build level 0 with 0.001 health, so dispenserNeedsWork and the maintenance adapter
     * treat it as under construction.
     */
    public boolean tryPlaceMyDispenserAt(Vec3 pos) {
        if (!(level() instanceof ServerLevel sl)) return false;
        if (getMetal() < BUILD_COST_DISPENSER) return false;
        destroyMyDispenserInstant(false);
        if (!tryConsumeMetal(BUILD_COST_DISPENSER)) return false;
        D d = createDispenserEntity(sl);
        if (d == null) { addMetal(BUILD_COST_DISPENSER); return false; }
        d.moveTo(pos.x, pos.y, pos.z, this.getYRot(), 0.0f);
        d.setOwner(this);
        d.setBuildLevel(0);
        d.setHealth(0.001f);
        if (!sl.addFreshEntity(d)) { addMetal(BUILD_COST_DISPENSER); return false; }
        myDispenserUuid = d.getUUID();
        lastDispenserPosForRebuild = pos;
        wantsRebuildDisp = false;
        speakEngBuild(ModSounds.ENG_BUILD_DISPENSER.get(), 30);
        return true;
    }

    /**
     * Re-links a sentry that reports itself, for example after loading. A rebuild position already
     * stored is kept, and a rebuild request is cancelled because a live sentry exists.
     */
    public void onSentryAvailable(AbstractSentryEntity s) {
        if (s == null || !s.isAlive()) return;
        mySentryUuid = s.getUUID();
        if (lastSentryPosForRebuild == null) lastSentryPosForRebuild = s.position();
        wantsRebuildSentry = false;
    }

    public void onDispenserAvailable(AbstractDispenserEntity<?> d) {
        if (d == null || !d.isAlive()) return;
        myDispenserUuid = d.getUUID();
        if (lastDispenserPosForRebuild == null) lastDispenserPosForRebuild = d.position();
        wantsRebuildDisp = false;
    }

    /**
     * During the maintenance cooldown and on the client this is always false, so it also disables
     * the close-threat scan and the combat suppression that rely on it.
     */
    public boolean hasMaintenanceWork() {
        if (isMaintainOnCooldown()) return false;
        if (!(level() instanceof ServerLevel sl)) return false;
        S s = getMySentry(sl);
        D d = getMyDispenser(sl);
        return buildingNeedsWork(s) || buildingNeedsWork(d);
    }

    private <B extends LivingEntity> boolean buildingNeedsWork(@Nullable B b) { if (b == null || !b.isAlive()) return false; if (b instanceof AbstractSentryEntity s) return sentryNeedsWork(s); if (b instanceof AbstractDispenserEntity<?> d) return dispenserNeedsWork(d); return false; }
    /**
     * A sentry needs work when it is still under construction, damaged, below level 3 with at
     * least 25 metal to upgrade, or under 60% ammo. A dispenser uses the same rules without the
     * ammo test.
     */
    private boolean sentryNeedsWork(AbstractSentryEntity s) { if (s.getBuildLevel() == 0) return true; if (s.getHealth() < s.getMaxHealth()) return true; if (s.getBuildLevel() < 3 && getMetal() >= UPGRADE_METAL_PER_HIT) return true; return s.ammoFillFrac() < 0.60f; }
    private boolean dispenserNeedsWork(AbstractDispenserEntity<?> d) { if (d.getBuildLevel() == 0) return true; if (d.getHealth() < d.getMaxHealth()) return true; if (d.getBuildLevel() < 3 && getMetal() >= UPGRADE_METAL_PER_HIT) return true; return false; }

    /**
     * A respawn for the banner path forgets pending rebuilds and their positions. Tracked building
     * UUIDs are left in place.
     */
    @Override public void resetBannerPathStateForRespawn() { super.resetBannerPathStateForRespawn(); wantsRebuildSentry = false; wantsRebuildDisp = false; lastSentryPosForRebuild = null; lastDispenserPosForRebuild = null; }
}
