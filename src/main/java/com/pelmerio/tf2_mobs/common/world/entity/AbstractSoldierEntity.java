/*
 * Defines the shared body of a Soldier-type merc mob. It picks one of three rocket launchers and
 * one of three secondaries, and supplies the per-slot weapon numbers that the MercEntity combat
 * code asks for: clip, reserve, reload timing, spread, falloff, crits, projectiles and sounds. It
 * also registers the AI goals. Weapon choices and Buff Banner counters live in synced entity data
 * so the client animation controllers can read them, while clips, rocket-jump assist and cooldowns
 * are plain fields. Each tick counts down the rocket-jump cooldown, drives the Buff Banner from
 * full rage through a 50-tick activation into a 200-tick aura, and reshapes airborne velocity
 * while a rocket-jump assist runs. Save data stores weapons by string id and restores counters
 * through the same setters that write synced data.
 */
package com.pelmerio.tf2_mobs.common.world.entity;

import com.pelmerio.tf2_mobs.common.ai.FreeAimMoveControl;
import com.pelmerio.tf2_mobs.common.ai.MercCombatDistances;
import com.pelmerio.tf2_mobs.common.ai.goals.CallMedicGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.CombatGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.EmergencyResupplyAtDispenserGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.GuardTeamBannerGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.KazotskyDanceGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.MercNearestAttackableTargetGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.MercOrderMoveGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.MercOrderMoveToBlockGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.MercOwnerHurtByTargetGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.MercOwnerHurtTargetGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.MercRaidMoveToBlockGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.NavigateToEnemyBannerGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.RallyApproachGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.ReloadGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.RocketJumpGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.RoutineResupplyAtDispenserGoal;
import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritType;
import com.pelmerio.tf2_mobs.common.registry.ModEffects;
import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.api.SoldierLike;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.BlackBoxRocketEntity;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.DirectHitRocketEntity;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.SoldierRocketEntity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Subclasses supply only the faction color used to tint the name; weapons, ammo, banner, movement
 * assist, animation and sounds are all handled here.
 */
public abstract class AbstractSoldierEntity extends MercEntity implements SoldierLike, GeoEntity {

    /* ---------------- Animations ---------------- */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Kept as a field so issueMoveOrderToBlock can forward orders to the same goal instance
     * registered in registerGoals; it stays null until that method runs.
     */
    private MercOrderMoveToBlockGoal moveOrderGoal;

    /* ---------------- Ammo / Weapons ---------------- */
    public static final int MAX_RESERVE_PRIMARY = 20;
    /**
     * Reserve caps of 20 rockets and 32 shells; the constructor and finalizeSpawn fill reserves to
     * these, and maxAmmo reports them.
     */
    public static final int MAX_RESERVE_SECONDARY = 32;
    /**
     * Clip sizes for the stock launcher and for both shotgun-like secondaries; the Black Box uses
     * CLIP_BLACK_BOX instead, as chosen in clipSize.
     */
    public static final int CLIP_PRIMARY = 4;
    public static final int CLIP_SECONDARY = 6;

    /**
     * Rage needed to deploy the banner; damage feeds it through addSoldierRageFromDamage, and it
     * is clamped to 0..60 wherever it is read or written.
     */
    public static final float BUFF_BANNER_RAGE_MAX = 60.0f;
    /**
     * Activation channel length of 50 ticks, which is 2.5 seconds at 20 ticks per second;
     * fireIntervalTicks reuses it as the banner's fire interval.
     */
    public static final int BUFF_BANNER_ACTIVATION_TICKS = 50;
    /**
     * Aura duration after activation finishes: 200 ticks, or 10 seconds.
     */
    public static final int BUFF_BANNER_ACTIVE_TICKS = 200;
    /**
     * Duration of each aura effect grant; because the aura re-applies it every active tick, the
     * effect outlasts the banner by at most 12 ticks.
     */
    public static final int BUFF_BANNER_EFFECT_REFRESH_TICKS = 12;
    /**
     * Aura radius in blocks; applyBuffBannerAura first inflates the bounding box by this and then
     * keeps only entities within this straight-line distance.
     */
    public static final double BUFF_BANNER_RADIUS = 18.0D;

    public static final int CLIP_BLACK_BOX = 3;

    /**
     * Loaded-round counts per slot, held as plain fields rather than synced data; reserve ammo is
     * kept separately through the base class getAmmo and setAmmo.
     */
    private int clipPrimary = CLIP_PRIMARY;
    private int clipSecondary = CLIP_SECONDARY;

    /**
     * Ticks until another rocket jump is allowed; tick decrements it by one, and
     * setRocketJumpCooldown can only raise it.
     */
    private int rocketJumpCooldownTicks = 0;

    /**
     * Remaining ticks of airborne assist, plus the gravity scale and maximum fall speed set by
     * beginRocketJumpAssist; tick reads all three.
     */
    private int rjAssistTicks = 0;
    private double rjGravityScale = 1.0;
    private double rjDescendCap   = 0.20;

    /**
     * Horizontal drag tuning for the assist. The per-tick boost is target over vanilla drag, 1.0 /
     * 0.98 ≈ 1.0204, and horizontal speed is capped at 1.35 blocks per tick. No method in this
     * class changes these three values.
     */
    private double rjAirDragTarget   = 1.0;
    private double rjVanillaAirDrag  = 0.98;
    private double rjMaxHorizSpeed   = 1.35;

    /**
     * Mirrors of the banner counters; the setters and tickBuffBannerServer write each change to
     * the matching synced value so clients see it.
     */
    private int buffBannerActivationTicks = 0;
    private int buffBannerActiveTicks = 0;
    private float buffBannerRage = 0.0f;

    /**
     * Shotgun swap hysteresis. A target within 3.5 blocks pulls the Soldier onto the shotgun, and
     * he keeps it until the target is beyond 5.0 blocks, so a target hovering near 4 blocks does
     * not flip the choice on every decision.
     */
    private static final double CLOSE_SWAP_DIST = 3.5;
    private static final double RELEASE_DIST    = 5.0;

    // Synced weapon variants for client-side model/animation/effects.
    private static final EntityDataAccessor<Integer> DATA_PRIMARY_WEAPON =
            SynchedEntityData.defineId(AbstractSoldierEntity.class, EntityDataSerializers.INT);

    /**
     * Weapons are synced as enum ordinals and decoded with fromOrdinal, so reordering the
     * constants changes what clients decode; save data uses the string id instead.
     */
    private static final EntityDataAccessor<Integer> DATA_SECONDARY_WEAPON =
            SynchedEntityData.defineId(AbstractSoldierEntity.class, EntityDataSerializers.INT);
    /**
     * Banner rage, activation and active counters are synced so the client can animate the deploy
     * pose and read rage.
     */
    private static final EntityDataAccessor<Float> DATA_BUFF_BANNER_RAGE =
            SynchedEntityData.defineId(AbstractSoldierEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_BUFF_BANNER_ACTIVATION =
            SynchedEntityData.defineId(AbstractSoldierEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_BUFF_BANNER_ACTIVE =
            SynchedEntityData.defineId(AbstractSoldierEntity.class, EntityDataSerializers.INT);

    /**
     * Primary launcher choice. The id is the string written to save data, and lookups fall back to
     * ROCKET_LAUNCHER on anything unknown.
     */
    public enum SoldierPrimaryWeapon {
        ROCKET_LAUNCHER("rocket_launcher", "rocket_launcher"),
        BLACK_BOX("black_box", "black_box"),
        DIRECT_HIT("direct_hit", "direct_hit");

        private final String id;
        private final String visualKey;

        SoldierPrimaryWeapon(String id, String visualKey) {
            this.id = id;
            this.visualKey = visualKey;
        }

        public String id() {
            return id;
        }

        public String visualKey() {
            return visualKey;
        }

        /**
         * Linear scan by id. A null or unrecognised id matches nothing, since equals(null) is
         * false, and yields ROCKET_LAUNCHER.
         */
        public static SoldierPrimaryWeapon fromId(String id) {
            for (SoldierPrimaryWeapon weapon : values()) {
                if (weapon.id.equals(id)) {
                    return weapon;
                }
            }
            return ROCKET_LAUNCHER;
        }

        /**
         * Bounds-checked decode of the synced ordinal; out-of-range values such as -1 or 3 give
         * ROCKET_LAUNCHER.
         */
        public static SoldierPrimaryWeapon fromOrdinal(int ordinal) {
            SoldierPrimaryWeapon[] values = values();
            if (ordinal >= 0 && ordinal < values.length) {
                return values[ordinal];
            }
            return ROCKET_LAUNCHER;
        }

        /**
         * Uniform pick over all constants, used by finalizeSpawn.
         */
        public static SoldierPrimaryWeapon random(RandomSource random) {
            SoldierPrimaryWeapon[] values = values();
            return values[random.nextInt(values.length)];
        }
    }

    /**
     * Secondary choice. SHOTGUN and PANIC_ATTACK behave as shotguns with clips and reserves, while
     * BUFF_BANNER has no ammo and is fired by starting the banner activation.
     */
    public enum SoldierSecondaryWeapon {
        SHOTGUN("shotgun", "shotgun"),
        PANIC_ATTACK("panic_attack", "panic_attack"),
        BUFF_BANNER("buff_banner", "buff_banner");

        private final String id;
        private final String visualKey;

        SoldierSecondaryWeapon(String id, String visualKey) {
            this.id = id;
            this.visualKey = visualKey;
        }

        public String id() {
            return id;
        }

        public String visualKey() {
            return visualKey;
        }

        /**
         * Same lookup as the primary enum, but it defaults to SHOTGUN.
         */
        public static SoldierSecondaryWeapon fromId(String id) {
            for (SoldierSecondaryWeapon weapon : values()) {
                if (weapon.id.equals(id)) {
                    return weapon;
                }
            }
            return SHOTGUN;
        }

        /**
         * Out-of-range ordinals decode as SHOTGUN.
         */
        public static SoldierSecondaryWeapon fromOrdinal(int ordinal) {
            SoldierSecondaryWeapon[] values = values();
            if (ordinal >= 0 && ordinal < values.length) {
                return values[ordinal];
            }
            return SHOTGUN;
        }

        public static SoldierSecondaryWeapon random(RandomSource random) {
            SoldierSecondaryWeapon[] values = values();
            return values[random.nextInt(values.length)];
        }
    }

    /* ---------------- Animation clips ---------------- */
    private static final RawAnimation L_IDLE = RawAnimation.begin().thenLoop("soldier.launcher.idle");
    private static final RawAnimation S_IDLE = RawAnimation.begin().thenLoop("soldier.shotgun.idle");
    private static final RawAnimation H_IDLE = RawAnimation.begin().thenLoop("soldier.shovel.idle");
    /**
     * Holds on its final frame so the deploy pose stays in place if the channel runs longer than
     * the animation.
     */
    private static final RawAnimation BANNER_ACTIVATE = RawAnimation.begin()
            .then("soldier.banner.activating", Animation.LoopType.HOLD_ON_LAST_FRAME);
    private static final RawAnimation L_RUN = RawAnimation.begin().thenLoop("soldier.launcher.running");
    private static final RawAnimation S_RUN = RawAnimation.begin().thenLoop("soldier.shotgun.running");
    private static final RawAnimation H_RUN = RawAnimation.begin().thenLoop("soldier.shovel.running");
    private static final RawAnimation L_RELOAD = RawAnimation.begin().thenLoop("soldier.launcher.reloading");
    private static final RawAnimation L_RELOAD_RUN = RawAnimation.begin().thenLoop("soldier.launcher.reloading.running");
    private static final RawAnimation S_RELOAD = RawAnimation.begin().thenLoop("soldier.shotgun.reloading");
    private static final RawAnimation S_RELOAD_RUN = RawAnimation.begin().thenLoop("soldier.shotgun.reloading.running");
    /**
     * Plays once; the main controller checks hasAnimationFinished to move off it.
     */
    private static final RawAnimation H_SWING = RawAnimation.begin()
            .then("soldier.shovel.swinging", Animation.LoopType.PLAY_ONCE);
    private static final RawAnimation L_LEGS_IDLE = RawAnimation.begin().thenLoop("soldier.launcher.idle.legs");
    private static final RawAnimation S_LEGS_IDLE = RawAnimation.begin().thenLoop("soldier.shotgun.idle.legs");
    private static final RawAnimation H_LEGS_IDLE = RawAnimation.begin().thenLoop("soldier.shovel.idle.legs");
    /**
     * A single legs run clip serves every weapon; only the standing legs differ by weapon.
     */
    private static final RawAnimation LEGS_RUN = RawAnimation.begin().thenLoop("soldier.running.legs");
    private static final RawAnimation DANCE = RawAnimation.begin().thenLoop("soldier.kazotsky_kick");

    /**
     * Starts every instance with rocket launcher, shotgun, primary slot and full reserves.
     * finalizeSpawn later re-rolls the weapons for newly spawned mobs, and readAdditionalSaveData
     * overwrites them for loaded ones. The overridden setActiveSlot reads synced banner data here,
     * which relies on the superclass constructor having already defined the synced values.
     */
    public AbstractSoldierEntity(EntityType<? extends AbstractSoldierEntity> type, Level level) {
        super(type, level);
        this.xpReward = 5;
        this.setPrimaryWeapon(SoldierPrimaryWeapon.ROCKET_LAUNCHER);
        this.setSecondaryWeapon(SoldierSecondaryWeapon.SHOTGUN);
        this.setActiveSlot(WeaponSlot.PRIMARY);
        setAmmo(WeaponSlot.PRIMARY, MAX_RESERVE_PRIMARY);
        setAmmo(WeaponSlot.SECONDARY, MAX_RESERVE_SECONDARY);
        this.moveControl = new FreeAimMoveControl(this);
    }

    /* ---------------- Synced data ---------------- */

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults here match the constructor's weapons and zero banner counters; every accessor
        // declared above must be defined here before it can be read or set.
        super.defineSynchedData(builder);
        builder.define(DATA_PRIMARY_WEAPON, SoldierPrimaryWeapon.ROCKET_LAUNCHER.ordinal());
        builder.define(DATA_SECONDARY_WEAPON, SoldierSecondaryWeapon.SHOTGUN.ordinal());
        builder.define(DATA_BUFF_BANNER_RAGE, 0.0f);
        builder.define(DATA_BUFF_BANNER_ACTIVATION, 0);
        builder.define(DATA_BUFF_BANNER_ACTIVE, 0);
    }

    /**
     * Decodes the synced ordinal, so the same call works on client and server.
     */
    public SoldierPrimaryWeapon getPrimaryWeapon() {
        return SoldierPrimaryWeapon.fromOrdinal(this.entityData.get(DATA_PRIMARY_WEAPON));
    }

    /**
     * Client-named alias that reads the same synced value as getPrimaryWeapon.
     */
    public SoldierPrimaryWeapon getPrimaryWeaponClient() {
        return getPrimaryWeapon();
    }

    /**
     * Null is mapped to ROCKET_LAUNCHER. Only the synced ordinal changes; clip counts are left as
     * they are.
     */
    public void setPrimaryWeapon(SoldierPrimaryWeapon weapon) {
        if (weapon == null) {
            weapon = SoldierPrimaryWeapon.ROCKET_LAUNCHER;
        }
        this.entityData.set(DATA_PRIMARY_WEAPON, weapon.ordinal());
    }

    /**
     * True for both shotgun-like secondaries. Most ammo, reload and weapon-profile methods below
     * use this check to treat BUFF_BANNER as having no secondary ammo.
     */
    protected boolean hasShotgunSecondary() {
        return getSecondaryWeapon() == SoldierSecondaryWeapon.SHOTGUN
                || getSecondaryWeapon() == SoldierSecondaryWeapon.PANIC_ATTACK;
    }

    public SoldierSecondaryWeapon getSecondaryWeapon() {
        return SoldierSecondaryWeapon.fromOrdinal(this.entityData.get(DATA_SECONDARY_WEAPON));
    }

    public SoldierSecondaryWeapon getSecondaryWeaponClient() {
        return getSecondaryWeapon();
    }

    public void setSecondaryWeapon(SoldierSecondaryWeapon weapon) {
        if (weapon == null) {
            weapon = SoldierSecondaryWeapon.SHOTGUN;
        }
        this.entityData.set(DATA_SECONDARY_WEAPON, weapon.ordinal());
    }

    // Buff Banner is a utility secondary, not a normal shotgun-like weapon.
    public boolean hasBuffBanner() {
        return getSecondaryWeapon() == SoldierSecondaryWeapon.BUFF_BANNER;
    }

    /**
     * Reads synced data so clients agree with the server on whether the deploy channel is running.
     */
    public boolean isBuffBannerActivating() {
        return this.entityData.get(DATA_BUFF_BANNER_ACTIVATION) > 0;
    }

    // Client-side helpers for banner visuals / animations.
    public boolean isBuffBannerActivatingClient() {
        return isBuffBannerActivating();
    }

    /**
     * Clamped at zero for animation code.
     */
    public int getBuffBannerActivationTicksClient() {
        return Math.max(0, this.entityData.get(DATA_BUFF_BANNER_ACTIVATION));
    }

    public boolean isBuffBannerActive() {
        return this.entityData.get(DATA_BUFF_BANNER_ACTIVE) > 0;
    }

    public boolean isBuffBannerActiveClient() {
        return isBuffBannerActive();
    }

    public int getBuffBannerActiveTicksClient() {
        return Math.max(0, this.entityData.get(DATA_BUFF_BANNER_ACTIVE));
    }

    /**
     * Reads the synced value rather than the buffBannerRage field, clamped to 0..60.
     */
    public float getBuffBannerRage() {
        return Mth.clamp(this.entityData.get(DATA_BUFF_BANNER_RAGE), 0.0f, BUFF_BANNER_RAGE_MAX);
    }

    public float getBuffBannerRageClient() {
        return getBuffBannerRage();
    }

    /**
     * Rage of exactly 60 counts as full.
     */
    public boolean isBuffBannerRageFull() {
        return getBuffBannerRage() >= BUFF_BANNER_RAGE_MAX;
    }

    /**
     * Clamps to 0..60 and writes both the field and the synced value; for example, 55 + 9 stores
     * 60, not 64.
     */
    protected void setBuffBannerRage(float value) {
        this.buffBannerRage = Mth.clamp(value, 0.0f, BUFF_BANNER_RAGE_MAX);
        this.entityData.set(DATA_BUFF_BANNER_RAGE, this.buffBannerRage);
    }

    /**
     * Negative inputs become 0, and the field and its synced copy are updated together;
     * setBuffBannerActiveTicks follows the same pattern.
     */
    protected void setBuffBannerActivationTicks(int ticks) {
        this.buffBannerActivationTicks = Math.max(0, ticks);
        this.entityData.set(DATA_BUFF_BANNER_ACTIVATION, this.buffBannerActivationTicks);
    }

    protected void setBuffBannerActiveTicks(int ticks) {
        this.buffBannerActiveTicks = Math.max(0, ticks);
        this.entityData.set(DATA_BUFF_BANNER_ACTIVE, this.buffBannerActiveTicks);
    }

    /**
     * All six conditions must hold: banner equipped, rage at 60, not already channelling or
     * active, and the entity alive and not removed. tryConsumeAmmo and hasAmmo reuse this result
     * as the banner's ammo.
     */
    public boolean canStartBuffBannerActivation() {
        return hasBuffBanner()
                && isBuffBannerRageFull()
                && !isBuffBannerActivating()
                && !isBuffBannerActive()
                && isAlive()
                && !isRemoved();
    }

    /**
     * While activating, only SECONDARY is accepted; other requests return without changing the
     * slot, so the Soldier stays on the banner for the whole channel.
     */
    @Override
    public void setActiveSlot(WeaponSlot slot) {
        // Buff Banner activation is a required 2.5s channel; do not combat-swap out of it.
        if (isBuffBannerActivating() && slot != WeaponSlot.SECONDARY) {
            return;
        }

        super.setActiveSlot(slot);
    }

    /**
     * Entry point from performFireServer. It does nothing unless canStartBuffBannerActivation
     * holds, so repeated fire calls during the channel or the aura are ignored.
     */
    protected void startBuffBannerActivation() {
        if (!canStartBuffBannerActivation()) {
            return;
        }

        // The slot is switched before the activation ticks are set; either order would pass the
        // setActiveSlot guard, because SECONDARY is the one slot it lets through.
        setActiveSlot(WeaponSlot.SECONDARY);
        setCombatTrigger(false);
        setBuffBannerActivationTicks(BUFF_BANNER_ACTIVATION_TICKS);

        // The BLU team gets the BLU line; any other result from getTeam gets the RED line.
        net.minecraft.sounds.SoundEvent sound = Tf2Teams.getTeam(this) == Tf2Team.BLU
                ? com.pelmerio.tf2_mobs.common.registry.ModSounds.BUFF_BANNER_BLU.get()
                : com.pelmerio.tf2_mobs.common.registry.ModSounds.BUFF_BANNER_RED.get();

        // A null player argument lets every nearby player hear the sound, and volume 2.0 widens
        // its audible range.
        level().playSound(
                null,
                blockPosition(),
                sound,
                getSoundSource(),
                2.0f,
                1.0f
        );
    }

    /**
     * Moves from channel to aura: activation is cleared, 200 active ticks are set and the rage is
     * spent.
     */
    protected void finishBuffBannerActivation() {
        setBuffBannerActivationTicks(0);
        setBuffBannerActiveTicks(BUFF_BANNER_ACTIVE_TICKS);
        setBuffBannerRage(0.0f);
    }

    /**
     * Called once per server tick from tick. Trace: activation at 1 drops to 0 and
     * finishBuffBannerActivation sets active to 200. The second block then runs in the same tick,
     * leaving 199 and applying the aura at once.
     */
    protected void tickBuffBannerServer() {
        if (buffBannerActivationTicks > 0) {
            buffBannerActivationTicks--;
            this.entityData.set(DATA_BUFF_BANNER_ACTIVATION, buffBannerActivationTicks);

            if (buffBannerActivationTicks <= 0) {
                finishBuffBannerActivation();
            }
        }

        if (buffBannerActiveTicks > 0) {
            buffBannerActiveTicks--;
            this.entityData.set(DATA_BUFF_BANNER_ACTIVE, buffBannerActiveTicks);
            applyBuffBannerAura();
        }
    }

    /**
     * The box query is a coarse filter, and the squared-distance check (18 squared = 324) trims
     * the box corners down to a sphere. The Soldier himself is included even if areAllies would
     * not count him.
     */
    protected void applyBuffBannerAura() {
        AABB box = getBoundingBox().inflate(BUFF_BANNER_RADIUS);
        double r2 = BUFF_BANNER_RADIUS * BUFF_BANNER_RADIUS;

        // Grant a short, refresh-based effect to self and nearby allies.
        List<LivingEntity> allies = level().getEntitiesOfClass(
                LivingEntity.class,
                box,
                entity -> entity != null
                        && entity.isAlive()
                        && entity.distanceToSqr(this) <= r2
                        && (entity == this || Tf2Teams.areAllies(this, entity))
        );

        // Each active tick re-grants a 12-tick, amplifier 0 effect; the three booleans mark it
        // ambient, hide its particles and show its icon.
        for (LivingEntity ally : allies) {
            ally.addEffect(new MobEffectInstance(
                    ModEffects.BUFF_BANNER,
                    BUFF_BANNER_EFFECT_REFRESH_TICKS,
                    0,
                    true,
                    false,
                    true
            ));
        }
    }

    /**
     * Server-only. It returns without change unless the banner is equipped, the damage is
     * positive, and the banner is neither channelling, active nor already full.
     */
    public void addSoldierRageFromDamage(LivingEntity target, float actualDamage) {
        if (level().isClientSide) {
            return;
        }

        if (!hasBuffBanner()) {
            return;
        }

        if (actualDamage <= 0.0f) {
            return;
        }

        if (isBuffBannerActive()) {
            return;
        }

        if (isBuffBannerActivating()) {
            return;
        }

        if (isBuffBannerRageFull()) {
            return;
        }

        // Example: 9 damage to a zombie adds 3 rage, while 9 damage to a player or another merc
        // adds 9; setBuffBannerRage clamps the sum to 60.
        float gain = actualDamage;

        // Hits on players / mercs give 3x the rage of hits on other mobs.
        if (!(target instanceof Player) && !(target instanceof MercEntity)) {
            gain /= 3.0f;
        }

        setBuffBannerRage(getBuffBannerRage() + gain);
    }

    /**
     * Keeps the base damage result unchanged. It only adds a rage side effect, for positive damage
     * from the secondary slot while the secondary is SHOTGUN.
     */
    @Override
    public double dealMercDamageOnce(LivingEntity target, WeaponSlot slot, Vec3 from, Vec3 hitPos, Tf2CritType critType) {
        double dealt = super.dealMercDamageOnce(target, slot, from, hitPos, critType);

        if (dealt > 0.0
                && slot == WeaponSlot.SECONDARY
                && getSecondaryWeapon() == SoldierSecondaryWeapon.SHOTGUN) {
            addSoldierRageFromDamage(target, (float) dealt);
        }

        return dealt;
    }

    /* ---------------- Attributes ---------------- */

    public static AttributeSupplier.Builder createAttributes() {
        // Base attributes; finalizeSpawn later replaces MAX_HEALTH with the configured Soldier
        // health.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.13)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.10)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.ATTACK_DAMAGE, 6.0)
                .add(NeoForgeMod.SWIM_SPEED, 1.8);
    }

    /* ---------------- Goals & Targeting ---------------- */

    @Override
    protected void registerGoals() {
        // Lower numbers take precedence in the goal selector. Floating comes first, then dancing,
        // emergency resupply and reloading, which all sit at priority 1.
        this.goalSelector.addGoal(0, new FloatGoal(this));

        this.goalSelector.addGoal(1, new KazotskyDanceGoal(this, 1.0, 28));


        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 1.0));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));

        this.moveOrderGoal = new MercOrderMoveToBlockGoal(this, 1.0D);
        // Priority 4 puts direct move orders below combat at 3 and above raid moves and random
        // strolling at 5 and 6.
        this.goalSelector.addGoal(4, this.moveOrderGoal);

        this.goalSelector.addGoal(5, new MercRaidMoveToBlockGoal(this, 1.0D, 2.5D, 20));
        this.goalSelector.addGoal(5, new MercOrderMoveGoal(this, 1.0D, 6.0F, 4.5F));

        // Owner-defence targeting and the nearest-target search share priority 2 in the target
        // selector.
        this.targetSelector.addGoal(2, new MercOwnerHurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new MercOwnerHurtTargetGoal(this));
        this.targetSelector.addGoal(2,
                new MercNearestAttackableTargetGoal<>(this, LivingEntity.class, true)
                        .setFrontOnly(true)
                        .setVerticalFactor(0.60)
                        .setLockedRescanFactor(3.5)
                        .setSwitchHysteresis(0.85)
        );

        // Rocket jumping is registered at priority 2, ahead of CombatGoal at 3.
        this.goalSelector.addGoal(2,
                new RocketJumpGoal<>(this)
                        .setDistanceWindows(6.0, 12.0, 24.0, 32.0, true)
                        .setMinClipForRJ(3)
        );

        this.goalSelector.addGoal(1, new EmergencyResupplyAtDispenserGoal<>(this));
        this.goalSelector.addGoal(4, new RoutineResupplyAtDispenserGoal<>(this));

        this.goalSelector.addGoal(1,
                new ReloadGoal<>(this, 0.90, 10, 10, 6.0, 9.0, 4.0, 60, 120)
        );

        this.goalSelector.addGoal(3, new CallMedicGoal<>(this));

        this.goalSelector.addGoal(6, new NavigateToEnemyBannerGoal<>(this, 1.0D, 4.0D, 40));
        this.goalSelector.addGoal(6, new GuardTeamBannerGoal<>(this, 1.0D, 24.0D, 60));

        // CombatGoal runs at priority 3 with orbiting enabled; usesCombatOrbiting below returns
        // true for every slot.
        this.goalSelector.addGoal(3,
                new CombatGoal<>(this,
                        32.0, 20.0, 12.0, 10.0, 8.0, 6.5
                )
                        .setSpeedModifier(1.0)
                        .setBackpedalPushFactor(6.0)
                        .setFocusDelayTicks(1)
                        .setMeleeExtraReach(0.40)
                        .setMeleeAttackInterval(10)
                        .setFollowingTargetEvenIfNotSeen(true)
                        .setOrbiting(true, 6.0, 2.5, 12, 20, 25, 40)
        );

        this.goalSelector.addGoal(4, new RallyApproachGoal<>(this, 1.0D, 2.5D));
    }

    /**
     * With the banner as secondary, the secondary slot's distances are replaced: start firing from
     * 40 blocks, approach until 10 and back off from 8. Every other case goes to the base class.
     */
    @Override
    public MercCombatDistances modifyCombatDistances(WeaponSlot slot, MercCombatDistances distances) {
        if (slot == WeaponSlot.SECONDARY
                && getSecondaryWeapon() == SoldierSecondaryWeapon.BUFF_BANNER) {
            return distances
                    .withStartFire(40.0)
                    .withApproachUntil(10.0)
                    .withBackpedalFrom(8.0);
        }

        return super.modifyCombatDistances(slot, distances);
    }

    @Override
    public boolean usesCombatOrbiting(WeaponSlot slot) {
        // Soldier orbits regardless of active weapon.
        return true;
    }

    /**
     * Does nothing if registerGoals has not created the goal yet.
     */
    @Override
    public void issueMoveOrderToBlock(BlockPos pos, int ttlTicks) {
        if (this.moveOrderGoal != null) {
            this.moveOrderGoal.issue(pos, ttlTicks);
        }
    }

    /* ---------------- Ammo & Mode selection ---------------- */

    private boolean hasRocketAnyAmmo() {
        // Loaded and reserve rockets both count.
        return getClipAmmo(WeaponSlot.PRIMARY) > 0
                || getReserveAmmo(WeaponSlot.PRIMARY) > 0;
    }

    /**
     * False whenever the secondary is the banner, whatever the stored counts are.
     */
    private boolean hasShotgunAnyAmmo() {
        return hasShotgunSecondary() && (getClipAmmo(WeaponSlot.SECONDARY) > 0
                || getReserveAmmo(WeaponSlot.SECONDARY) > 0);
    }

    /**
     * True while the banner can be started or is already channelling.
     */
    private boolean wantsToUseBuffBanner() {
        return getSecondaryWeapon() == SoldierSecondaryWeapon.BUFF_BANNER
                && (canStartBuffBannerActivation() || isBuffBannerActivating());
    }

    /**
     * Slot choice, checked in order. A banner that is channelling or ready forces SECONDARY. With
     * a valid target and a shotgun-like secondary, the 3.5/5.0 hysteresis applies; otherwise the
     * order is rockets, then shotgun, then melee. Example: with a target at 4.2 blocks, a Soldier
     * already on the shotgun with shells stays on SECONDARY, while one on PRIMARY stays on PRIMARY
     * if he has rockets.
     */
    @Override
    public WeaponSlot decideCombatSlot() {
        if (isBuffBannerActivating()) {
            return WeaponSlot.SECONDARY;
        }

        if (wantsToUseBuffBanner()) {
            return WeaponSlot.SECONDARY;
        }

        LivingEntity t = getTarget();
        if (t != null && isValidCombatTarget(t)) {
            double d = this.distanceTo(t);

            if (hasShotgunSecondary()) {
                // Stays on the shotgun until the target moves beyond 5.0 blocks, as long as shells
                // remain.
                if (getActiveSlot() == WeaponSlot.SECONDARY
                        && hasShotgunAnyAmmo()
                        && d <= RELEASE_DIST) {
                    return WeaponSlot.SECONDARY;
                }

                // Inside 3.5 blocks the shotgun wins. If it is empty, rockets are used, and if
                // those are gone too, melee.
                if (d <= CLOSE_SWAP_DIST) {
                    if (hasShotgunAnyAmmo()) {
                        return WeaponSlot.SECONDARY;
                    }
                    if (hasRocketAnyAmmo()) {
                        return WeaponSlot.PRIMARY;
                    }
                    return WeaponSlot.MELEE;
                }
            }

            if (hasRocketAnyAmmo()) {
                return WeaponSlot.PRIMARY;
            }

            if (hasShotgunAnyAmmo()) {
                return WeaponSlot.SECONDARY;
            }

            return WeaponSlot.MELEE;
        }

        // With no valid target, the same ammo-based fallback order applies.
        if (hasRocketAnyAmmo()) {
            return WeaponSlot.PRIMARY;
        }

        if (hasShotgunAnyAmmo()) {
            return WeaponSlot.SECONDARY;
        }

        return WeaponSlot.MELEE;
    }

    /**
     * Interrupts only a primary reload, and only when the secondary is shotgun-like, has ammo and
     * a valid target is within 3.5 blocks; a null target returns false.
     */
    @Override
    public boolean shouldInterruptReload(WeaponSlot slot, @Nullable LivingEntity target) {
        if (slot != WeaponSlot.PRIMARY) {
            return false;
        }

        if (!hasShotgunSecondary()) {
            return false;
        }

        if (target == null || !isValidCombatTarget(target)) {
            return false;
        }

        double distance = this.distanceTo(target);
        return distance <= CLOSE_SWAP_DIST && hasShotgunAnyAmmo();
    }

    /**
     * Reserve cap per slot, which is 0 for the banner and for melee.
     */
    @Override public int maxAmmo(WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY -> MAX_RESERVE_PRIMARY;
            case SECONDARY -> hasShotgunSecondary() ? MAX_RESERVE_SECONDARY : 0;
            case MELEE -> 0;
        };
    }
    /**
     * Melee consumes nothing. Rockets and shells come out of the clip only if it holds at least
     * the amount; for example, clipPrimary 1 with amount 2 returns false and leaves 1. The banner
     * consumes nothing and reports whether activation can start.
     */
    @Override public boolean tryConsumeAmmo(WeaponSlot slot, int amount) {
        if (slot == WeaponSlot.MELEE) return true;
        if (slot == WeaponSlot.PRIMARY) {
            if (clipPrimary >= amount) { clipPrimary = Math.max(0, clipPrimary - amount); return true; }
            return false;
        } else {
            if (getSecondaryWeapon() == SoldierSecondaryWeapon.BUFF_BANNER) {
                return canStartBuffBannerActivation();
            }

            if (clipSecondary >= amount) { clipSecondary = Math.max(0, clipSecondary - amount); return true; }
            return false;
        }
    }

    /**
     * Both launchers and both shotguns reload one round at a time; the banner and melee do not
     * reload.
     */
    @Override public ReloadMode reloadMode(WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY -> ReloadMode.PER_SHELL;
            case SECONDARY -> hasShotgunSecondary() ? ReloadMode.PER_SHELL : ReloadMode.NONE;
            case MELEE -> ReloadMode.NONE;
        };
    }

    /**
     * The Black Box clip holds 3 rounds and the other launchers 4; the banner has 0.
     */
    @Override public int clipSize(WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY -> getPrimaryWeapon() == SoldierPrimaryWeapon.BLACK_BOX ? CLIP_BLACK_BOX : CLIP_PRIMARY;
            case SECONDARY -> hasShotgunSecondary() ? CLIP_SECONDARY : 0;
            case MELEE -> 0;
        };
    }

    /**
     * The banner reports an empty clip even if clipSecondary still holds a value.
     */
    @Override public int getClipAmmo(WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY -> clipPrimary;
            case SECONDARY -> hasShotgunSecondary() ? clipSecondary : 0;
            case MELEE -> 0;
        };
    }

    /**
     * Values are clamped to clipSize, so 5 into a Black Box primary stores 3. Writes to the
     * secondary are dropped while the banner is equipped, and melee writes change nothing.
     */
    @Override public void setClipAmmo(WeaponSlot slot, int value) {
        int clamped = Mth.clamp(value, 0, clipSize(slot));
        if (slot == WeaponSlot.PRIMARY) clipPrimary = clamped;
        else if (slot == WeaponSlot.SECONDARY && hasShotgunSecondary()) clipSecondary = clamped;
    }

    /**
     * Reserves live in the base class ammo store; the banner and melee report 0.
     */
    @Override public int getReserveAmmo(WeaponSlot slot) {
        if (slot == WeaponSlot.PRIMARY) return getAmmo(WeaponSlot.PRIMARY);
        if (slot == WeaponSlot.SECONDARY && hasShotgunSecondary()) return getAmmo(WeaponSlot.SECONDARY);
        return 0;
    }

    /**
     * Ignored for the banner secondary, so nothing can refill a banner reserve through this path;
     * other slots pass straight to setAmmo.
     */
    @Override public void setReserveAmmo(WeaponSlot slot, int value) {
        if (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == SoldierSecondaryWeapon.BUFF_BANNER) {
            return;
        }

        setAmmo(slot, value);
    }

    /**
     * The banner has ammo exactly when activation can start, and melee reports ammo in every case.
     */
    @Override public boolean hasAmmo(WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY -> (clipPrimary > 0) || getReserveAmmo(WeaponSlot.PRIMARY) > 0;

            case SECONDARY -> getSecondaryWeapon() == SoldierSecondaryWeapon.BUFF_BANNER
                    ? canStartBuffBannerActivation()
                    : (clipSecondary > 0) || getReserveAmmo(WeaponSlot.SECONDARY) > 0;

            case MELEE -> true;
        };
    }

    /* ---------------- Reload timing ---------------- */

    @Override public int reloadStartTicks(WeaponSlot slot) {
        // The banner gets zero for every reload timing. Other slots use 3 start ticks, 18 cycle
        // ticks and 8 end ticks, with 7 ticks per rocket and 5 per shell.
        return slot == WeaponSlot.SECONDARY
                && getSecondaryWeapon() == SoldierSecondaryWeapon.BUFF_BANNER
                ? 0
                : 3;
    }

    @Override public int reloadPerShellTicks(WeaponSlot slot) {
        if (slot == WeaponSlot.PRIMARY) return 7;
        if (slot == WeaponSlot.SECONDARY && hasShotgunSecondary()) return 5;
        return 0;
    }

    @Override public int reloadCycleTicks(WeaponSlot slot) {
        return slot == WeaponSlot.SECONDARY
                && getSecondaryWeapon() == SoldierSecondaryWeapon.BUFF_BANNER
                ? 0
                : 18;
    }

    @Override public int reloadEndTicks(WeaponSlot slot) {
        return slot == WeaponSlot.SECONDARY
                && getSecondaryWeapon() == SoldierSecondaryWeapon.BUFF_BANNER
                ? 0
                : 8;
    }
    @Override public boolean allowReloadWhileMoving(WeaponSlot slot) { return true; }

    /* ---------------- Fire & crits ---------------- */

    @Override public int fireIntervalTicks(WeaponSlot slot) {
        // Ticks between shots: 16 for rockets, 14 for the shotgun, 11 for the Panic Attack, 50 for
        // the banner (its activation length) and 1000 for melee.
        return switch (slot) {
            case PRIMARY -> 16;
            case SECONDARY -> switch (getSecondaryWeapon()) {
                case SHOTGUN -> 14;
                case PANIC_ATTACK -> 11;
                case BUFF_BANNER -> BUFF_BANNER_ACTIVATION_TICKS;
            };
            case MELEE -> 1000;
        };
    }
    /**
     * Random crits follow the common config switch. Melee uses a flat 15% chance; other slots
     * start at 2% and are capped at 12%.
     */
    @Override public boolean critsEnabled(WeaponSlot s) { return ModCommonConfig.COMMON.general.allowRandomCrits.get(); }
    @Override public CritMode critMode(WeaponSlot s) {return CritMode.PER_HIT;}
    @Override public double critBaseChance(WeaponSlot s) { return s == WeaponSlot.MELEE ? 0.15 : 0.02; }
    @Override public double critMaxChance(WeaponSlot s) { return s == WeaponSlot.MELEE ? 0.15 : 0.12; }
    @Override public int critWindowCooldownTicks(WeaponSlot s) { return 100; }

    /* ---------------- Weapon profiles ---------------- */

    @Override public FireType fireType(WeaponSlot slot) {
        // Every slot except the primary is hitscan, including the banner and melee.
        if (slot == WeaponSlot.PRIMARY) return FireType.PROJECTILE;
        if (slot == WeaponSlot.SECONDARY && hasShotgunSecondary()) return FireType.HITSCAN;
        return FireType.HITSCAN;
    }
    @Override public int projectilesPerShot(WeaponSlot s) { return s == WeaponSlot.PRIMARY ? 1 : 0; }
    /**
     * Direct Hit rockets fly faster than the 1.3 used by the stock launcher and the Black Box;
     * non-primary slots have no projectile speed.
     */
    @Override public double projectileSpeed(WeaponSlot s) { return s == WeaponSlot.PRIMARY ? (getPrimaryWeapon() == SoldierPrimaryWeapon.DIRECT_HIT ? 2.3400000000000003 : 1.3) : 0.0; }

    /**
     * The Direct Hit is also more accurate, with 0.25 degrees of inaccuracy against 0.6.
     */
    @Override public double projectileInaccuracyDeg(WeaponSlot s) { return s == WeaponSlot.PRIMARY ? (getPrimaryWeapon() == SoldierPrimaryWeapon.DIRECT_HIT ? 0.25 : 0.6) : 0.0; }

    @Override
    public boolean usesPredictiveShot(WeaponSlot slot) {
        return slot == WeaponSlot.PRIMARY;
    }

    /**
     * Chance to lead a shot: 65% with the Direct Hit, 30% with the other launchers, and none off
     * the primary.
     */
    @Override
    public float predictiveShotChance(WeaponSlot slot) {
        if (slot != WeaponSlot.PRIMARY) return 0.0f;
        return getPrimaryWeapon() == SoldierPrimaryWeapon.DIRECT_HIT ? 0.65f : 0.30f;
    }

    @Override
    public double predictiveShotLeadFactor(WeaponSlot slot) {
        return slot == WeaponSlot.PRIMARY ? 1.0D : 1.0D;
    }

    /**
     * Leading uses the launcher's actual projectile speed, so the aim matches the rocket's flight
     * time.
     */
    @Override
    public double predictiveShotAimSpeed(WeaponSlot slot) {
        return slot == WeaponSlot.PRIMARY ? projectileSpeed(slot) : super.predictiveShotAimSpeed(slot);
    }

    /**
     * While the primary is active, the tracked point sits 0.10 below the target's eyes.
     */
    @Override
    protected Vec3 getPredictiveTrackedTargetPos(LivingEntity target) {
        if (getActiveSlot() == WeaponSlot.PRIMARY) {
            return new Vec3(target.getX(), target.getEyeY() - 0.10D, target.getZ());
        }

        return super.getPredictiveTrackedTargetPos(target);
    }

    /**
     * On the primary, the base aim point sits 0.15 below the target's eyes.
     */
    @Override
    protected Vec3 getPredictiveShotBaseAimPoint(WeaponSlot slot, LivingEntity target) {
        if (slot == WeaponSlot.PRIMARY) {
            return new Vec3(target.getX(), target.getEyeY() - 0.15D, target.getZ());
        }

        return super.getPredictiveShotBaseAimPoint(slot, target);
    }

    /**
     * Only the primary spawns a projectile. Velocity is split into a unit direction and a speed,
     * and both are handed to the launch method of the chosen rocket type.
     */
    @Override
    @Nullable
    public Projectile createProjectile(WeaponSlot slot, Vec3 spawnPos, Vec3 initialVelocity, Tf2CritType critType) {
        if (slot != WeaponSlot.PRIMARY) return null;

        // A near-zero velocity, with a squared length of at most 1e-8, cannot be normalized, so +Z
        // is used instead.
        Vec3 direction = initialVelocity.lengthSqr() > 1.0e-8
                ? initialVelocity.normalize()
                : new Vec3(0.0D, 0.0D, 1.0D);

        // Speed is kept at 0.001 or more, so the launch methods never receive zero.
        double speed = Math.max(0.001D, initialVelocity.length());

        if (getPrimaryWeapon() == SoldierPrimaryWeapon.DIRECT_HIT) {
            return DirectHitRocketEntity.launchDirectHit(
                    level(),
                    ModEntities.DIRECTHIT_ROCKET.get(),
                    this,
                    spawnPos,
                    direction,
                    speed,
                    critType
            );
        }

        if (getPrimaryWeapon() == SoldierPrimaryWeapon.BLACK_BOX) {
            return BlackBoxRocketEntity.launchBlackBox(
                    level(),
                    ModEntities.BLACKBOX_ROCKET.get(),
                    this,
                    spawnPos,
                    direction,
                    speed,
                    critType
            );
        }

        return SoldierRocketEntity.launch(
                level(),
                ModEntities.SOLDIER_ROCKET.get(),
                this,
                spawnPos,
                direction,
                speed,
                critType
        );
    }

    /**
     * The boolean crit flag maps to CRIT or NONE and goes through the main overload.
     */
    @Override
    @Nullable
    public Projectile createProjectile(WeaponSlot slot, Vec3 spawnPos, Vec3 initialVelocity, boolean isCrit) {
        return createProjectile(slot, spawnPos, initialVelocity,
                isCrit ? Tf2CritType.CRIT : Tf2CritType.NONE);
    }

    /**
     * Banner fire starts the activation and skips the base firing path; all other slots fire
     * normally.
     */
    @Override
    protected void performFireServer(WeaponSlot slot) {
        if (slot == WeaponSlot.SECONDARY
                && getSecondaryWeapon() == SoldierSecondaryWeapon.BUFF_BANNER) {
            startBuffBannerActivation();
            return;
        }

        super.performFireServer(slot);
    }
    @Override public boolean isRocketJumpOnCooldown() { return rocketJumpCooldownTicks > 0; }
    /**
     * Only extends the cooldown: at 30, setRocketJumpCooldown(10) leaves 30, and negative values
     * act as 0.
     */
    @Override public void setRocketJumpCooldown(int ticks) { rocketJumpCooldownTicks = Math.max(rocketJumpCooldownTicks, Math.max(0, ticks)); }
    /**
     * Duration only grows, like the cooldown. The gravity scale is clamped to 0.30..1.0 and the
     * descend cap to at least 0, and both replace any earlier values.
     */
    @Override
    public void beginRocketJumpAssist(int durationTicks, double gravityScale, double descendCap) {
        rjAssistTicks = Math.max(rjAssistTicks, Math.max(0, durationTicks));
        rjGravityScale = Mth.clamp(gravityScale, 0.30, 1.0);
        rjDescendCap   = Math.max(0.0, descendCap);
    }
    @Override
    public boolean isRocketJumpAssistActive() { return rjAssistTicks > 0; }

    /**
     * The cooldown counts down on both sides; banner and rocket-jump assist logic run only on the
     * server.
     */
    @Override
    public void tick() {
        super.tick();

        if (rocketJumpCooldownTicks > 0) rocketJumpCooldownTicks--;

        if (!this.level().isClientSide) {
            tickBuffBannerServer();
        }

        // The assist ends at once on the ground or in water. Otherwise it reshapes velocity on
        // each airborne tick and then counts down.
        if (!this.level().isClientSide && rjAssistTicks > 0) {
            if (!this.onGround() && !this.isInWaterOrBubble()) {
                Vec3 v = getDeltaMovement();

                // Adds back part of a 0.08-per-tick pull: a scale of 0.5 adds 0.04 upward each
                // tick, and a scale of 1.0 adds nothing.
                double compensate = 0.08 * (1.0 - rjGravityScale);
                v = v.add(0.0, compensate, 0.0);

                // Fall speed is capped at rjDescendCap, which is 0.20 blocks per tick by default.
                if (v.y < -rjDescendCap) {
                    v = new Vec3(v.x, -rjDescendCap, v.z);
                }

                // 1.0 / 0.98 ≈ 1.0204 scales horizontal speed up; a vanilla drag of 0 or less
                // disables the boost.
                double perTickBoost = rjVanillaAirDrag <= 0.0 ? 1.0 : (rjAirDragTarget / rjVanillaAirDrag);
                if (perTickBoost > 1.0) {
                    Vec3 hor = new Vec3(v.x, 0.0, v.z);
                    double h2 = hor.lengthSqr();
                    if (h2 > 1.0e-8) {
                        Vec3 horBoosted = hor.scale(perTickBoost);

                        // Example: a horizontal speed of 1.34 becomes about 1.367, which is above
                        // 1.35, so it is rescaled to exactly 1.35 in the same direction.
                        double hLen = Math.sqrt(h2) * perTickBoost;
                        if (hLen > rjMaxHorizSpeed) {
                            horBoosted = horBoosted.normalize().scale(rjMaxHorizSpeed);
                        }
                        v = new Vec3(horBoosted.x, v.y, horBoosted.z);
                    }
                }

                this.setDeltaMovement(v);
                // Fall distance built up while assisted is discarded on each tick.
                this.fallDistance = 0.0F;

                rjAssistTicks--;
            } else {
                rjAssistTicks = 0;
            }
        }
    }

    /**
     * Pellets per shot: one rocket, six shotgun pellets, nine Panic Attack pellets and none for
     * the banner.
     */
    @Override public int pelletsPerShot(WeaponSlot slot) {
        if (slot == WeaponSlot.PRIMARY) return 1;
        if (slot == WeaponSlot.SECONDARY) {
            return switch (getSecondaryWeapon()) {
                case SHOTGUN -> 6;
                case PANIC_ATTACK -> 9;
                case BUFF_BANNER -> 0;
            };
        }
        return 0;
    }
    /**
     * Per-pellet damage for secondaries only; the primary and melee return 0 here.
     */
    @Override public double pelletDamage(WeaponSlot slot) {
        if (slot == WeaponSlot.SECONDARY) {
            return switch (getSecondaryWeapon()) {
                case SHOTGUN -> 1.0;
                case PANIC_ATTACK -> 0.80;
                case BUFF_BANNER -> 0.0;
            };
        }

        return 0.0;
    }
    /**
     * Spread in degrees: 0.25 for the Direct Hit, 0.50 for the other launchers and a fixed 3.5 for
     * the shotgun.
     */
    @Override public double spreadDeg(WeaponSlot slot) {
        if (slot == WeaponSlot.PRIMARY) {
            return getPrimaryWeapon() == SoldierPrimaryWeapon.DIRECT_HIT ? 0.25 : 0.50;
        }

        if (slot == WeaponSlot.SECONDARY) {
            if (getSecondaryWeapon() == SoldierSecondaryWeapon.PANIC_ATTACK) {
                // Panic Attack spread widens as health drops: 3.5 at full health, 3.5 × 1.25 =
                // 4.375 at half health, and close to 5.25 near zero.
                double healthFraction = Mth.clamp(this.getHealth() / this.getMaxHealth(), 0.0f, 1.0f);
                double missingHealthFraction = 1.0 - healthFraction;

                return 3.5 * (1.0 + 0.50 * missingHealthFraction);
            }

            if (getSecondaryWeapon() == SoldierSecondaryWeapon.SHOTGUN) {
                return 3.5;
            }
        }

        return 0.0;
    }
    /**
     * Range: 42 for the Direct Hit, 36 for the other launchers, 20 for the shotguns and 3 for
     * everything else.
     */
    @Override public double maxRange(WeaponSlot slot) {
        if (slot == WeaponSlot.PRIMARY) {
            return getPrimaryWeapon() == SoldierPrimaryWeapon.DIRECT_HIT ? 42.0 : 36.0;
        }
        if (slot == WeaponSlot.SECONDARY && hasShotgunSecondary()) return 20.0;
        return 3.0;
    }
    /**
     * Recoil: 1.8 for the Direct Hit, 2.2 for the other launchers, 0.9 for the shotguns, and 7.0
     * for the banner and melee.
     */
    @Override public double recoilScale(WeaponSlot slot) {
        if (slot == WeaponSlot.PRIMARY) {
            return getPrimaryWeapon() == SoldierPrimaryWeapon.DIRECT_HIT ? 1.8 : 2.2;
        }
        if (slot == WeaponSlot.SECONDARY && hasShotgunSecondary()) return 0.9;
        return 7.0;
    }

    /* ---------------- Recoil verticality override ---------------- */
    @Override public double recoilVerticalScale(WeaponSlot s) { return s == WeaponSlot.PRIMARY ? 1.5 : 1.0; }

    /* ---------------- Damage & falloff ---------------- */

    @Override public DamageKind damageKind(WeaponSlot s) {
        // Rockets deal blast damage, and shotgun pellets count as projectile damage, as does the
        // banner slot.
        if (s == WeaponSlot.PRIMARY) return DamageKind.BLAST;
        if (s == WeaponSlot.MELEE)   return DamageKind.MELEE;
        return DamageKind.PROJECTILE;
    }

    /**
     * Falloff bands are 8/18/28 blocks for rockets, with every multiplier at 1.0. For the shotgun
     * they are 6/14/18, with 1.5 up close and 0.6 far out.
     */
    @Override public double falloffCloseDist(WeaponSlot s) { return s == WeaponSlot.PRIMARY ? 8.0 : 6.0; }
    @Override public double falloffMidDist(WeaponSlot s)   { return s == WeaponSlot.PRIMARY ? 18.0 : 14.0; }
    @Override public double falloffFarDist(WeaponSlot s)   { return s == WeaponSlot.PRIMARY ? 28.0 : 18.0; }
    @Override public double falloffCloseMult(WeaponSlot s) { return s == WeaponSlot.PRIMARY ? 1.0 : 1.5; }
    @Override public double falloffMidMult(WeaponSlot s)   { return 1.0; }
    @Override public double falloffFarMult(WeaponSlot s)   { return s == WeaponSlot.PRIMARY ? 1.0 : 0.6; }
    /**
     * Local muzzle positions for the launcher and the shotguns; all other cases use zero.
     */
    @Override public Vec3 getMuzzleLocalOffset(WeaponSlot slot) {
        if (slot == WeaponSlot.PRIMARY) {
            return new Vec3(-0.25, 0.25, 0.45);
        }
        if (slot == WeaponSlot.SECONDARY && hasShotgunSecondary()) {
            return new Vec3(-0.30, 0.35, 0.35);
        }
        return Vec3.ZERO;
    }

    /* ---------------- GeoAnimatable ---------------- */

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Main controller with a 2-tick blend, checked in priority order: dance, banner deploy,
        // reload, then per-slot idle or run. The banner secondary reuses the shovel clips.
        controllers.add(new AnimationController<>(this, "main", 2, state -> {

            boolean moving = isMovingEvenSlow();
            WeaponSlot slot = getActiveSlot();
            AnimationController<AbstractSoldierEntity> ctrl = state.getController();

            // Dance override.
            if (isKazotskyDancing()) {
                ctrl.setAnimationSpeed(1.12f);
                return state.setAndContinue(DANCE);
            }

            // Deployment flex: required 2.5s Buff Banner activation.
            if (slot == WeaponSlot.SECONDARY
                    && getSecondaryWeapon() == SoldierSecondaryWeapon.BUFF_BANNER
                    && getBuffBannerActivationTicksClient() > 0) {
                ctrl.setAnimationSpeed(1.0f);
                return state.setAndContinue(BANNER_ACTIVATE);
            }

            // A reload with the banner or in melee falls through to the plain slot clips below.
            if (isReloading()) {
                switch (slot) {
                    case PRIMARY -> {
                        ctrl.setAnimationSpeed(0.9f);
                        return state.setAndContinue(moving ? L_RELOAD_RUN : L_RELOAD);
                    }
                    case SECONDARY -> {
                        if (hasShotgunSecondary()) {
                            ctrl.setAnimationSpeed(1.0f);
                            return state.setAndContinue(moving ? S_RELOAD_RUN : S_RELOAD);
                        }
                    }
                    default -> {}
                }
            }

            switch (slot) {
                case PRIMARY -> {
                    ctrl.setAnimationSpeed(1.0f);
                    return state.setAndContinue(moving ? L_RUN : L_IDLE);
                }

                case SECONDARY -> {
                    if (getSecondaryWeapon() == SoldierSecondaryWeapon.BUFF_BANNER) {
                        ctrl.setAnimationSpeed(1.0f);
                        return state.setAndContinue(moving ? H_RUN : H_IDLE);
                    }

                    ctrl.setAnimationSpeed(1.0f);
                    return state.setAndContinue(moving ? S_RUN : S_IDLE);
                }

                case MELEE -> {
                    // While swinging is set, H_SWING is started if it is not the current clip;
                    // once it finishes, shovel idle or run is set instead.
                    if (this.swinging) {
                        if (!H_SWING.equals(ctrl.getCurrentRawAnimation())) {
                            ctrl.setAnimationSpeed(1.0f);
                            return state.setAndContinue(H_SWING);
                        }

                        if (ctrl.hasAnimationFinished()) {
                            ctrl.setAnimationSpeed(1.0f);
                            return state.setAndContinue(moving ? H_RUN : H_IDLE);
                        }

                        ctrl.setAnimationSpeed(1.0f);
                        return PlayState.CONTINUE;
                    }

                    ctrl.setAnimationSpeed(1.0f);
                    return state.setAndContinue(moving ? H_RUN : H_IDLE);
                }

                default -> {
                    ctrl.setAnimationSpeed(1.0f);
                    return state.setAndContinue(L_IDLE);
                }
            }
        }));

        // Legs controller:
        //  - If Kazotsky is active -> STOP.
        //  - If moving             -> play legs run (animated locomotion).
        //  - If standing still     -> play weapon-specific legs idle.
        controllers.add(new AnimationController<>(this, "legs", 2, state -> {

            // Legs controller; stopping during the dance leaves the whole body to the main
            // controller's dance clip.
            if (isKazotskyDancing()) {
                return PlayState.STOP;
            }

            boolean moving = isMovingEvenSlow();
            WeaponSlot slot = getActiveSlot();

            // Any movement uses the shared legs run clip, played at the speed given by
            // animSpeedMulFromVelocity.
            if (moving) {
                // sync locomotion speed slightly to velocity magnitude
                state.getController().setAnimationSpeed(animSpeedMulFromVelocity());
                return state.setAndContinue(LEGS_RUN);
            }

            state.getController().setAnimationSpeed(1.0f);
            // The banner secondary stands with shovel legs, as melee does.
            if (slot == WeaponSlot.SECONDARY
                    && getSecondaryWeapon() == SoldierSecondaryWeapon.BUFF_BANNER) {
                return state.setAndContinue(H_LEGS_IDLE);
            }

            return switch (slot) {
                case PRIMARY   -> state.setAndContinue(L_LEGS_IDLE);
                case SECONDARY -> state.setAndContinue(S_LEGS_IDLE);
                case MELEE     -> state.setAndContinue(H_LEGS_IDLE);
            };
        }));
    }

    @Override
    public software.bernie.geckolib.animatable.instance.AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    /* ---------------- Movement & pacing helpers ---------------- */

    private boolean isMovingEvenSlow() {
        // Moving means a horizontal speed above 0.005 blocks per tick, compared in squared form as
        // 2.5e-5.
        Vec3 v = this.getDeltaMovement();
        return (v.x * v.x + v.z * v.z) > 2.5e-5;
    }

    /**
     * Example: 0.01 blocks per tick gives 0.8 and 0.005 gives 0.4, while 0.03 gives 2.4, which is
     * capped to 1.6. Anything under about 0.0044 is raised to 0.35.
     */
    private float animSpeedMulFromVelocity() {
        Vec3 v = this.getDeltaMovement();
        double horiz = Math.sqrt(v.x * v.x + v.z * v.z);
        // Map blocks/tick to a gentle playback range
        return Mth.clamp((float)(horiz * 80.0), 0.35f, 1.6f);
    }

    /* ---------------- Sounds ---------------- */

    @Nullable @Override
    public SoundEvent reloadStartSound(WeaponSlot slot) {
        return null;
    }

    @Nullable @Override
    public SoundEvent reloadInsertSound(WeaponSlot slot) {
        // Only the per-round insert has a sound; the start and end of a reload are silent.
        if (slot == WeaponSlot.PRIMARY) {
            return ModSounds.ROCKET_RELOAD.get();
        }
        if (slot == WeaponSlot.SECONDARY && hasShotgunSecondary()) {
            return ModSounds.SHOTGUN_RELOAD.get();
        }
        return null;
    }

    @Nullable @Override
    public SoundEvent reloadEndSound(WeaponSlot slot) {
        return null;
    }

    @Override
    public float reloadSoundVolume(WeaponSlot slot) {
        return slot == WeaponSlot.PRIMARY ? 0.6f : 0.5f;
    }

    @Override
    public float reloadSoundPitch(WeaponSlot slot) {
        return 1.0f;
    }

    @Override
    protected net.minecraft.sounds.SoundEvent fireSound(WeaponSlot slot, boolean crit) {
        // The fire sound is chosen by launcher or shotgun type, with a crit variant for each; the
        // banner and melee have none.
        if (slot == WeaponSlot.PRIMARY) {
            if (getPrimaryWeapon() == SoldierPrimaryWeapon.DIRECT_HIT) {
                return crit
                        ? ModSounds.DIRECTHIT_SHOOT_CRIT.get()
                        : ModSounds.DIRECTHIT_SHOOT.get();
            }

            if (getPrimaryWeapon() == SoldierPrimaryWeapon.BLACK_BOX) {
                return crit
                        ? ModSounds.BLACK_BOX_SHOOT_CRIT.get()
                        : ModSounds.BLACK_BOX_SHOOT.get();
            }

            return crit
                    ? ModSounds.ROCKET_FIRE_CRIT.get()
                    : ModSounds.ROCKET_FIRE.get();
        }

        if (slot == WeaponSlot.SECONDARY) {
            if (getSecondaryWeapon() == SoldierSecondaryWeapon.PANIC_ATTACK) {
                return crit
                        ? ModSounds.PANIC_ATTACK_SHOOT_CRIT.get()
                        : ModSounds.PANIC_ATTACK_SHOOT.get();
            }

            if (getSecondaryWeapon() == SoldierSecondaryWeapon.SHOTGUN) {
                return crit
                        ? ModSounds.SHOTGUN_FIRE_CRIT.get()
                        : ModSounds.SHOTGUN_FIRE.get();
            }
        }

        return null;
    }

    @Override
    protected float fireSoundVolume(WeaponSlot slot, boolean crit) {
        return 2.0F;
    }

    @Override
    protected float getSoundVolume() {
        return 0.5f;
    }

    @Override
    public float getVoicePitch() {
        return 1.0f;
    }

    @Override
    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    @Override protected SoundEvent getAmbientSound() { return ModSounds.SOLDIER_BATTLECRY.get(); }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return ModSounds.SOLDIER_HURT.get(); }
    protected SoundEvent getDeathSound() { return ModSounds.SOLDIER_DEATH.get(); }

    /**
     * Ambient sound attempts come every 1200 to 2199 ticks, and only 30% of them actually play.
     */
    @Override public int getAmbientSoundInterval() { return 1200 + this.getRandom().nextInt(1000); }
    @Override public void playAmbientSound() { if (this.getRandom().nextFloat() >= 0.30f) return; super.playAmbientSound(); }

    /* ---------------- Voice line hooks ---------------- */

    @Override protected SoundEvent kazotskyDanceVoiceSound() { return ModSounds.SOLDIER_DANCE.get(); }

    @Override protected SoundEvent medicCallSoundEvent() { return ModSounds.SOLDIER_MEDIC.get(); }
    @Override protected SoundEvent meleedareSoundEvent() { return ModSounds.SOLDIER_MELEEDARE.get(); }
    @Override protected SoundEvent helpSoundEvent() { return ModSounds.SOLDIER_HELPME.get(); }
    @Override protected SoundEvent negativeSoundEvent() { return ModSounds.SOLDIER_NEGATIVE.get(); }
    @Override protected SoundEvent celebrateSoundEvent() { return ModSounds.SOLDIER_CELEBRATE.get(); }
    @Override protected SoundEvent incomingSoundEvent() { return ModSounds.SOLDIER_INCOMING.get(); }
    @Override protected SoundEvent incomingSpySoundEvent() { return ModSounds.SOLDIER_SPY.get(); }
    @Override protected SoundEvent incomingSentrySoundEvent() { return ModSounds.SOLDIER_SENTRY.get(); }

    @Override @Nullable protected SoundEvent reviveSoundEvent() {
        return ModSounds.SOLDIER_RESURRECT.get();
    }
    @Override protected SoundEvent meleeAttackSound() {
        return ModSounds.CROWBAR_HIT.get();
    }

    // Soldier celebrates with his rocket launcher
    @Override
    protected boolean celebrateCountsFor(WeaponSlot slot, DamageKind kind) {
        // Only damage from the primary slot counts toward celebration.
        return slot == WeaponSlot.PRIMARY;
    }

    /* ---------------- Persistence ---------------- */

    @Override public void addAdditionalSaveData(CompoundTag tag) {
        // Weapons are saved by string id, and banner rage is taken from the clamped synced value.
        super.addAdditionalSaveData(tag);
        tag.putString("SoldierPrimaryWeapon", getPrimaryWeapon().id());
        tag.putString("SoldierSecondaryWeapon", getSecondaryWeapon().id());
        tag.putInt("SoldierClipPrimary", clipPrimary);
        tag.putInt("SoldierClipSecondary", clipSecondary);
        tag.putFloat("SoldierBuffBannerRage", getBuffBannerRage());
        tag.putInt("SoldierBuffBannerActivation", buffBannerActivationTicks);
        tag.putInt("SoldierBuffBannerActive", buffBannerActiveTicks);
    }

    @Override public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);

        // Each setter writes synced data, so the loaded weapons and banner state reach clients.
        // Missing weapon keys give the defaults.
        if (tag.contains("SoldierPrimaryWeapon")) {
            setPrimaryWeapon(SoldierPrimaryWeapon.fromId(tag.getString("SoldierPrimaryWeapon")));
        } else {
            setPrimaryWeapon(SoldierPrimaryWeapon.ROCKET_LAUNCHER);
        }

        if (tag.contains("SoldierSecondaryWeapon")) {
            setSecondaryWeapon(SoldierSecondaryWeapon.fromId(tag.getString("SoldierSecondaryWeapon")));
        } else {
            setSecondaryWeapon(SoldierSecondaryWeapon.SHOTGUN);
        }

        // Loaded clips are clamped to the stock sizes of 4 and 6.
        if (tag.contains("SoldierClipPrimary"))
            clipPrimary = Mth.clamp(tag.getInt("SoldierClipPrimary"), 0, CLIP_PRIMARY);
        if (tag.contains("SoldierClipSecondary"))
            clipSecondary = Mth.clamp(tag.getInt("SoldierClipSecondary"), 0, CLIP_SECONDARY);
        // A missing rage key leaves rage as it was, which is 0 for a new instance.
        if (tag.contains("SoldierBuffBannerRage")) {
            setBuffBannerRage(tag.getFloat("SoldierBuffBannerRage"));
        }
        if (tag.contains("SoldierBuffBannerActivation")) {
            setBuffBannerActivationTicks(tag.getInt("SoldierBuffBannerActivation"));
        } else {
            setBuffBannerActivationTicks(0);
        }
        if (tag.contains("SoldierBuffBannerActive")) {
            setBuffBannerActiveTicks(tag.getInt("SoldierBuffBannerActive"));
        } else {
            setBuffBannerActiveTicks(0);
        }
    }

    /**
     * After the base death logic, clips are bounded by the current clip sizes and all banner state
     * is cleared, so tickBuffBannerServer no longer applies the aura.
     */
    @Override public void die(DamageSource cause) {
        super.die(cause);
        clipPrimary = Mth.clamp(clipPrimary, 0, clipSize(WeaponSlot.PRIMARY));
        clipSecondary = Mth.clamp(clipSecondary, 0, clipSize(WeaponSlot.SECONDARY));
        setBuffBannerActivationTicks(0);
        setBuffBannerActiveTicks(0);
        setBuffBannerRage(0.0f);
    }

    /* ---------------- Spawn init ---------------- */

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData spawnData) {
        SpawnGroupData data = super.finalizeSpawn(level, difficulty, reason, spawnData);

        // Weapons are re-rolled first because clipSize depends on the chosen primary: the Black
        // Box starts with 3 rounds loaded and the other launchers with 4.
        setPrimaryWeapon(SoldierPrimaryWeapon.random(this.random));
        setSecondaryWeapon(SoldierSecondaryWeapon.random(this.random));

        setAmmo(WeaponSlot.PRIMARY, MAX_RESERVE_PRIMARY);
        this.clipPrimary = clipSize(WeaponSlot.PRIMARY);

        // A banner secondary starts with no shells and an empty clip.
        if (hasShotgunSecondary()) {
            setAmmo(WeaponSlot.SECONDARY, MAX_RESERVE_SECONDARY);
            this.clipSecondary = CLIP_SECONDARY;
        } else {
            setAmmo(WeaponSlot.SECONDARY, 0);
            this.clipSecondary = 0;
        }

        setBuffBannerRage(0.0f);

        // Health comes from the common config, and the entity is healed to that value so it does
        // not spawn below it.
        AttributeInstance maxHealth = this.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            maxHealth.setBaseValue(ModCommonConfig.COMMON.mobs.soldier.maxHealth.get());
            this.setHealth((float) maxHealth.getBaseValue());
        }

        return data;
    }

    /* ---------------- Naming & tuning ---------------- */

    @Override
    protected net.minecraft.world.entity.EntityDimensions getDefaultDimensions(net.minecraft.world.entity.Pose pose) {
        // Keeps the default dimensions and sets the eye height to 1.62.
        return super.getDefaultDimensions(pose).withEyeHeight(1.62f);
    }

    protected abstract ChatFormatting getFactionColor();

    @Override
    public Component getName() {
        // Uses the custom name if present, otherwise the type name, tinted by the subclass's
        // faction color; copy leaves the original component unchanged.
        Component base = hasCustomName() ? getCustomName() : super.getTypeName();
        return base.copy().withStyle(getFactionColor());
    }
}
