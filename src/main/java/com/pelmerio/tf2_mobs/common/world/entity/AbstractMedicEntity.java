/*
 * Defines the shared base for Medic mercenaries: a beam-healing primary (Medigun or Quick-Fix), a
 * projectile secondary (syringe gun or Crusader's Crossbow), a bonesaw melee slot, plus Uber
 * charge, overheal and patient-selection state. The server tick drives countdowns for combat
 * memory, heal suppression, forced Uber and forced patient requests, triage repicks, crossbow heal
 * targets and an active Uber. The heal goals read and write the heal target, healing flag and
 * charge, and clients see these through synced entity data. Weapon choice is synced by enum
 * ordinal but saved by string id, and every ammo, crit, falloff and projectile override branches
 * on the current secondary.
 */
package com.pelmerio.tf2_mobs.common.world.entity;

import com.pelmerio.tf2_mobs.client.beam.BeamSourceLike;
import com.pelmerio.tf2_mobs.common.ai.FreeAimMoveControl;
import com.pelmerio.tf2_mobs.common.ai.MercCombatDistances;
import com.pelmerio.tf2_mobs.common.ai.goals.CallMedicGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.CombatGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.EmergencyResupplyAtDispenserGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.GuardTeamBannerGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.KazotskyDanceGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.MedicCrossbowHealGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.MedicHealGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.MedicTriageGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.MercNearestAttackableTargetGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.MercOrderMoveGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.MercOrderMoveToBlockGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.MercOwnerHurtByTargetGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.MercOwnerHurtTargetGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.MercRaidMoveToBlockGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.NavigateToEnemyBannerGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.RallyApproachGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.ReloadGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.RoutineResupplyAtDispenserGoal;
import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritType;
import com.pelmerio.tf2_mobs.common.overheal.IOverheal;
import com.pelmerio.tf2_mobs.common.overheal.OverhealCapability;
import com.pelmerio.tf2_mobs.common.overheal.OverhealHelper;
import com.pelmerio.tf2_mobs.common.registry.ModEffects;
import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.api.MedicLike;

import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public abstract class AbstractMedicEntity extends MercEntity implements GeoEntity, MedicLike, BeamSourceLike {

    /* =========================
       Weapon selection
       ========================= */

    public enum MedicPrimaryWeapon {
        /**
         * Each constant pairs a save id, used by fromId and addAdditionalSaveData, with a visual
         * key; the synced data stores ordinals, so reordering constants changes what an ordinal
         * means on the wire but not what loads from a save.
         */
        MEDIGUN("medigun", "default_medigun"),
        QUICK_FIX("quick_fix", "quick_fix");

        private final String id;
        private final String visualKey;

        MedicPrimaryWeapon(String id, String visualKey) {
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
         * Linear scan by save id; an unknown string, including null, falls through to MEDIGUN, so
         * a save naming a removed weapon still loads.
         */
        public static MedicPrimaryWeapon fromId(String id) {
            for (MedicPrimaryWeapon weapon : values()) {
                if (weapon.id.equals(id)) {
                    return weapon;
                }
            }
            return MEDIGUN;
        }

        /**
         * Decodes the synced ordinal; anything outside the array, such as -1 or 2 with two
         * constants, maps to MEDIGUN instead of throwing.
         */
        public static MedicPrimaryWeapon fromOrdinal(int ordinal) {
            MedicPrimaryWeapon[] values = values();
            if (ordinal < 0 || ordinal >= values.length) {
                return MEDIGUN;
            }
            return values[ordinal];
        }

        /**
         * Uniform pick over all constants, used by finalizeSpawn so each spawned Medic rolls its
         * primary independently.
         */
        public static MedicPrimaryWeapon random(RandomSource random) {
            MedicPrimaryWeapon[] values = values();
            return values[random.nextInt(values.length)];
        }
    }

    /**
     * Same contract as the primary enum: save id plus visual key, with SYRINGE_GUN as the fallback
     * for unknown ids and out-of-range ordinals.
     */
    public enum MedicSecondaryWeapon {
        SYRINGE_GUN("syringe_gun", "default_syringe"),
        CRUSADERS_CROSSBOW("crusaders_crossbow", "crossbow");

        private final String id;
        private final String visualKey;

        MedicSecondaryWeapon(String id, String visualKey) {
            this.id = id;
            this.visualKey = visualKey;
        }

        public String id() {
            return id;
        }

        public String visualKey() {
            return visualKey;
        }

        public static MedicSecondaryWeapon fromId(String id) {
            for (MedicSecondaryWeapon weapon : values()) {
                if (weapon.id.equals(id)) {
                    return weapon;
                }
            }
            return SYRINGE_GUN;
        }

        public static MedicSecondaryWeapon fromOrdinal(int ordinal) {
            MedicSecondaryWeapon[] values = values();
            if (ordinal < 0 || ordinal >= values.length) {
                return SYRINGE_GUN;
            }
            return values[ordinal];
        }

        public static MedicSecondaryWeapon random(RandomSource random) {
            MedicSecondaryWeapon[] values = values();
            return values[random.nextInt(values.length)];
        }
    }

    /* =========================
       Reserve/clip baseline
       ========================= */

    public static final int MAX_RESERVE_PRIMARY = 0;
    /**
     * Reserve caps per secondary weapon; maxAmmo picks between them, and setAmmo clamps stored
     * reserve to the chosen cap.
     */
    public static final int MAX_RESERVE_SECONDARY_SYRINGE = 150;
    public static final int MAX_RESERVE_SECONDARY_CROSSBOW = 38;

    /**
     * The medigun keeps no clip; clipSize returns 0 for every slot except SECONDARY, which uses
     * the syringe or crossbow size below.
     */
    public static final int CLIP_PRIMARY = 0;
    public static final int CLIP_SECONDARY_SYRINGE = 40;
    public static final int CLIP_SECONDARY_CROSSBOW = 1;

    /**
     * One heart of passive healing per 60 ticks, which is three seconds at twenty ticks per
     * second.
     */
    private static final int PASSIVE_REGEN_INTERVAL_TICKS = 60;

    /**
     * Counts down once per server tick; isInCombatNowSticky refills it to 80 whenever it sees a
     * live fight, so the Medic stays "in combat" for four seconds after the last sighting.
     */
    private int combatMemoryTicks = 0;
    /**
     * Pending repick window set by requestTriageRepick and cleared by consumeTriageRepickRequest;
     * it also decays by one each tick, so an unread request expires.
     */
    private int triageRepickRequestTicks = 0;

    /* =========================
       Passive regen
       ========================= */

    private int passiveRegenTicker = 0;

    /* =========================
       Ammo clip state (SECONDARY only)
       ========================= */

    private int clipSecondary = CLIP_SECONDARY_SYRINGE;

    /* =========================
       Forced Uber request state (from toggle)
       ========================= */

    // If >0, Medic is preparing to Uber shortly; when it hits 0, we "arm" the request
    private int forcedUberDelayTicks = 0;

    // Patient entity id the auto-uber will be applied to
    private int forcedUberPatientId = -1;

    // Armed: when true, consumed by the medigun logic at a safe point
    private boolean forcedUberTrigger = false;

    /* =========================
       Forced Patient request
       ========================= */

    private int forcedPatientId = -1;
    /**
     * Both fields must be set for hasForcedPatient to report true; tickForcedPatientRequest drops
     * the id once the tick count runs out.
     */
    private int forcedPatientTicks = 0;

    /* =========================
       Uber charge (Medic)
       ========================= */

    private static final EntityDataAccessor<Integer> DATA_UBER_TICKS =
            SynchedEntityData.defineId(AbstractMedicEntity.class, EntityDataSerializers.INT);
    /**
     * Length of an active Uber; tickActiveUberServer counts uberTicksLeft down from this value and
     * calls stopUber at zero.
     */
    public static final int UBER_DURATION_TICKS = 160; // 8 seconds
    /**
     * The Uber effect is re-added every tick with this short duration, so it lapses within ten
     * ticks once the Medic stops refreshing it, for example after switching away from the primary
     * slot.
     */
    private static final int UBER_REFRESH_TICKS = 10; // effect duration, refreshed every tick

    // Synced to clients
    private static final EntityDataAccessor<Integer> DATA_HEAL_TARGET_ID =
            SynchedEntityData.defineId(AbstractMedicEntity.class, EntityDataSerializers.INT);

    /**
     * Healing flag mirrored to clients; the beam renderer and the heal animation both require it
     * together with a non-negative heal target id.
     */
    private static final EntityDataAccessor<Boolean> DATA_HEALING_ACTIVE =
            SynchedEntityData.defineId(AbstractMedicEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Uber run state is server-only and not saved, unlike the charge in DATA_UBER_TICKS; clients
     * see an Uber only through the applied effect.
     */
    private boolean uberActive = false;
    private int uberTicksLeft = 0;

    // Server-side fractional accumulator for charge gain
    private float uberChargeRemainder = 0.0f;

    /**
     * Crossbow heal request: target id, remaining ticks before it expires, and whether a heal bolt
     * has been fired since it was set. The heal goal reads the fired flag via
     * consumeCrossbowHealShotFired.
     */
    private int crossbowHealTargetId = -1;
    private int crossbowHealTicks = 0;
    private boolean crossbowHealShotFired = false;
    private int crossbowHealReloadLockoutTicks = 0;

    /**
     * Multiplies the base projectile speed of 1.3 for crossbow bolts, giving 1.95; projectileSpeed
     * and the predictive aim speed both use the result.
     */
    private static final double CROSSBOW_SPEED_MULT = 1.5;

    // Medigun (primary)
    private static final RawAnimation MG_IDLE = RawAnimation.begin().thenLoop("medic.medigun.idle");
    /**
     * Looping clips for the medigun and syringe gun; the main controller chooses between the run
     * and idle variants using isMovingEvenSlow.
     */
    private static final RawAnimation MG_RUN  = RawAnimation.begin().thenLoop("medic.medigun.running");
    private static final RawAnimation MG_HEAL  = RawAnimation.begin().thenLoop("medic.medigun.healing");
    private static final RawAnimation MG_HEAL_RUN   = RawAnimation.begin().thenLoop("medic.medigun.healing.running");

    // Syringe gun (secondary)
    private static final RawAnimation SYR_IDLE  = RawAnimation.begin().thenLoop("medic.syringe.idle");
    private static final RawAnimation SYR_RUN   = RawAnimation.begin().thenLoop("medic.syringe.running");
    private static final RawAnimation SYR_RELOAD = RawAnimation.begin().thenLoop("medic.syringe.reloading");
    private static final RawAnimation SYR_RELOAD_RUN   = RawAnimation.begin().thenLoop("medic.syringe.reloading.running");

    // Bonesaw (melee)
    private static final RawAnimation BS_IDLE   = RawAnimation.begin().thenLoop("medic.bonesaw.idle");
    private static final RawAnimation BS_RUN    = RawAnimation.begin().thenLoop("medic.bonesaw.running");
    /**
     * The swing plays once instead of looping, so the melee branch can detect when it finishes and
     * fall back to idle or run.
     */
    private static final RawAnimation BS_SWING  = RawAnimation.begin().then("medic.bonesaw.swinging", Animation.LoopType.PLAY_ONCE);

    // Legs
    private static final RawAnimation LEGS_IDLE_1 = RawAnimation.begin().thenLoop("medic.idle.legs1");
    private static final RawAnimation LEGS_IDLE_2 = RawAnimation.begin().thenLoop("medic.idle.legs2");
    private static final RawAnimation LEGS_RUN  = RawAnimation.begin().thenLoop("medic.running.legs");

    // Dance
    private static final RawAnimation DANCE = RawAnimation.begin().thenLoop("medic.kazotsky_kick");

    /**
     * GeckoLib's per-entity animation cache, returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * While the tick count is positive, isHealSuppressed reports true; a watched target id of -1
     * means the suppression runs its full length without any entity check.
     */
    private int healSuppressTicksLeft = 0;
    private int healSuppressWatchedTargetId = -1;

    /**
     * The heal animation only plays when the patient is within 8 blocks, slightly inside the 8.25
     * used for Uber and the beam length.
     */
    private static final double HEAL_ANIM_RANGE = 8.0;

    /**
     * Weapon choices are synced as ordinals so clients can pick the matching model and animations;
     * fromOrdinal guards against bad values.
     */
    private static final EntityDataAccessor<Integer> DATA_PRIMARY_WEAPON =
            SynchedEntityData.defineId(AbstractMedicEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> DATA_SECONDARY_WEAPON =
            SynchedEntityData.defineId(AbstractMedicEntity.class, EntityDataSerializers.INT);

    /* =========================
       Ctor
       ========================= */

    protected AbstractMedicEntity(EntityType<? extends AbstractMedicEntity> type, Level level) {
        // Weapon and ammo setters run after super, since they write entity data that
        // defineSynchedData registers during the superclass construction.
        super(type, level);
        this.xpReward = 5;

        // The primary weapon must be set before the secondary ammo lines, and the secondary weapon
        // before its clip and reserve are filled, because clipSize and maxAmmo read the current
        // weapon to clamp.
        setActiveSlot(MercEntity.WeaponSlot.PRIMARY); // medigun phase
        setPrimaryWeapon(MedicPrimaryWeapon.MEDIGUN);
        setSecondaryWeapon(MedicSecondaryWeapon.SYRINGE_GUN);

        // Medigun has no ammo
        setAmmo(MercEntity.WeaponSlot.PRIMARY, 0);

        // Syringe reserve starts full; clip is default full too
        setAmmo(MercEntity.WeaponSlot.SECONDARY, MAX_RESERVE_SECONDARY_SYRINGE);
        // With the syringe gun chosen this fills the clip to 40; finalizeSpawn later resets both
        // weapons and refills to the new limits.
        setClipAmmo(MercEntity.WeaponSlot.SECONDARY, CLIP_SECONDARY_SYRINGE);

        // Replaces the vanilla move control with one that lets the body move while aiming freely,
        // which the strafing and orbiting combat goal relies on.
        this.moveControl = new FreeAimMoveControl(this);
    }

    /* =========================
       Attributes + Synced data
       ========================= */

    public static AttributeSupplier.Builder createAttributes() {
        // Base attributes; finalizeSpawn later overwrites MAX_HEALTH from config, so the 15.0 here
        // only applies to entities that never go through finalizeSpawn.
        return net.minecraft.world.entity.Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 15.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.18D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.1D)
                .add(Attributes.FOLLOW_RANGE, 40.0D)
                .add(Attributes.ATTACK_DAMAGE, 8.0D)
                .add(NeoForgeMod.SWIM_SPEED, 1.8D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults: no Uber charge, no heal target (-1), healing off, and Medigun with syringe gun
        // as ordinals.
        super.defineSynchedData(builder);
        builder.define(DATA_UBER_TICKS, 0);
        builder.define(DATA_HEAL_TARGET_ID, -1);
        builder.define(DATA_HEALING_ACTIVE, false);
        builder.define(DATA_PRIMARY_WEAPON, MedicPrimaryWeapon.MEDIGUN.ordinal());
        builder.define(DATA_SECONDARY_WEAPON, MedicSecondaryWeapon.SYRINGE_GUN.ordinal());
    }

    /**
     * Reads the synced ordinal, so it gives the same answer on client and server once data has
     * synced.
     */
    public MedicPrimaryWeapon getPrimaryWeapon() {
        return MedicPrimaryWeapon.fromOrdinal(this.entityData.get(DATA_PRIMARY_WEAPON));
    }

    public MedicPrimaryWeapon getPrimaryWeaponClient() {
        return getPrimaryWeapon();
    }

    /**
     * A null weapon is coerced to MEDIGUN, so the synced ordinal is always valid.
     */
    public void setPrimaryWeapon(MedicPrimaryWeapon weapon) {
        if (weapon == null) {
            weapon = MedicPrimaryWeapon.MEDIGUN;
        }
        this.entityData.set(DATA_PRIMARY_WEAPON, weapon.ordinal());
    }

    public MedicSecondaryWeapon getSecondaryWeapon() {
        return MedicSecondaryWeapon.fromOrdinal(this.entityData.get(DATA_SECONDARY_WEAPON));
    }

    public MedicSecondaryWeapon getSecondaryWeaponClient() {
        return getSecondaryWeapon();
    }

    /**
     * A null weapon becomes SYRINGE_GUN; the new ordinal is written first so the clamps below use
     * the new weapon's limits.
     */
    public void setSecondaryWeapon(MedicSecondaryWeapon weapon) {
        if (weapon == null) {
            weapon = MedicSecondaryWeapon.SYRINGE_GUN;
        }
        this.entityData.set(DATA_SECONDARY_WEAPON, weapon.ordinal());
        // Re-applying current values runs them through the new clamps: switching from syringe to
        // crossbow turns a 40-round clip into 1 and a 150 reserve into 38. Switching back does not
        // refill them.
        setClipAmmo(MercEntity.WeaponSlot.SECONDARY, getClipAmmo(MercEntity.WeaponSlot.SECONDARY));
        setAmmo(MercEntity.WeaponSlot.SECONDARY, getAmmo(MercEntity.WeaponSlot.SECONDARY));
    }

    public boolean isQuickFix() {
        return getPrimaryWeapon() == MedicPrimaryWeapon.QUICK_FIX;
    }

    public boolean isCrossbow() {
        return getSecondaryWeapon() == MedicSecondaryWeapon.CRUSADERS_CROSSBOW;
    }

    /* =========================
       Goals
       ========================= */

    @Override
    protected void registerGoals() {
        // --- Static/personality
        this.goalSelector.addGoal(0, new FloatGoal(this));

        // Goal priorities: lower numbers win when goals conflict, so the float, dance, emergency
        // resupply and reload goals at 0–1 preempt triage (2), crossbow healing (3) and beam
        // healing (4).
        this.goalSelector.addGoal(1, new KazotskyDanceGoal(this, 1.0, 28));

        this.goalSelector.addGoal(8, new WaterAvoidingRandomStrollGoal(this, 1.0));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0f));

        // --- Player orders
        this.moveOrderGoal = new MercOrderMoveToBlockGoal(this, 1.0);
        // The move-order goal is kept in a field so issueMoveOrderToBlock can hand it positions
        // from player commands.
        this.goalSelector.addGoal(5, this.moveOrderGoal);
        this.goalSelector.addGoal(7, new MercRaidMoveToBlockGoal(this, 1.0, 2.5, 20));
        this.goalSelector.addGoal(7, new MercOrderMoveGoal(this, 1.0, 6.0f, 4.5f));

        // --- Targeting
        this.targetSelector.addGoal(2, new MercOwnerHurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new MercOwnerHurtTargetGoal(this));

        // Target scan for any LivingEntity, with the tuning chained on the goal; which entities
        // count as hostile is decided inside that goal, not here.
        this.targetSelector.addGoal(2,
                new MercNearestAttackableTargetGoal<LivingEntity>(this, LivingEntity.class, true)
                        .setFrontOnly(true)
                        .setVerticalFactor(0.6D)
                        .setLockedRescanFactor(3.5D)
                        .setSwitchHysteresis(0.85D)
        );

        // --- Resupply
        this.goalSelector.addGoal(1, new EmergencyResupplyAtDispenserGoal<>(this));
        // Emergency resupply sits at priority 1 and routine resupply at 6, so a low-ammo Medic
        // drops most activities to restock while routine top-ups only run when nothing more urgent
        // holds the goal slots.
        this.goalSelector.addGoal(6, new RoutineResupplyAtDispenserGoal<>(this));

        this.goalSelector.addGoal(1, new ReloadGoal<>(
                this,
                0.9D,
                10,
                10,
                6.0D,
                9.0D,
                4.0D,
                1 * 60,
                2 * 60
        ));

        // --- Medic: medic call + triage + heal suppression
        this.goalSelector.addGoal(5, new CallMedicGoal<>(this));
        // Triage picks the patient, then crossbow healing, then beam healing; this order lets a
        // chosen crossbow shot take the turn ahead of the beam.
        this.goalSelector.addGoal(2, new MedicTriageGoal<>(this));
        this.goalSelector.addGoal(3, new MedicCrossbowHealGoal<>(this));
        this.goalSelector.addGoal(4, new MedicHealGoal<>(this));

        // --- Banner / team pressure
        this.goalSelector.addGoal(7, new NavigateToEnemyBannerGoal<>(this, 1.0D, 4.0D, 40));
        this.goalSelector.addGoal(7, new GuardTeamBannerGoal<>(this, 1.0D, 24.0D, 60));

        // --- Combat approach/backpedal/strafe
        this.goalSelector.addGoal(5, new CombatGoal<AbstractMedicEntity>(
                this,
                null,
                null,
                null,
                24.0D,
                16.0D,
                10.0D
        )
                .setSpeedModifier(1.0D)
                .setBackpedalPushFactor(5d)
                .setFocusDelayTicks(2)
                .setMeleeExtraReach(.5d)
                .setMeleeAttackInterval(9)
                .setFollowingTargetEvenIfNotSeen(true)
                .setOrbiting(true, 5.0D, 2.0D, 12, 20, 25, 40)
        );

        // --- Player "rally" follow (low priority)
        this.goalSelector.addGoal(6, new RallyApproachGoal<>(this, 1.0D, 2.5D));
    }

    /**
     * Assigned in registerGoals; it stays null until goals are registered, hence the null check
     * below.
     */
    private MercOrderMoveToBlockGoal moveOrderGoal;

    /**
     * Forwards a player move order to the registered goal; calls made before goal registration are
     * silently dropped.
     */
    public void issueMoveOrderToBlock(BlockPos pos, int ttlTicks) {
        if (this.moveOrderGoal != null) this.moveOrderGoal.issue(pos, ttlTicks);
    }

    /**
     * Only the crossbow changes engagement distances: start firing at 28, close in until 16 and
     * back off inside 12 blocks; all other cases use the inherited distances.
     */
    @Override
    public MercCombatDistances modifyCombatDistances(WeaponSlot slot, MercCombatDistances distances) {
        if (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == MedicSecondaryWeapon.CRUSADERS_CROSSBOW) {
            return distances.withStartFire(28.0D)
                    .withApproachUntil(16.0D)
                    .withBackpedalFrom(12.0D);
        }
        return super.modifyCombatDistances(slot, distances);
    }

    /**
     * Only the secondary weapon circles the target; the medigun and bonesaw fight without
     * orbiting.
     */
    @Override
    public boolean usesCombatOrbiting(WeaponSlot slot) {
        return slot == WeaponSlot.SECONDARY;
    }

    /* =========================
       Config helper (Medic)
       ========================= */

    /**
     * Effects in the Medic's cleanse/immune list can't be applied to the Medic.
     */
    @Override
    public boolean canBeAffected(MobEffectInstance instance) {
        // A null instance skips the immunity check and falls through to the inherited rule.
        if (instance != null && isEffectImmune(instance.getEffect())) {
            return false;
        }
        return super.canBeAffected(instance);
    }

    /**
     * Returns true if the given MobEffect is present in the Medic's cleanse/immune list.
     * - Works for both cleansing applied effects AND immunity checks.
     * - Compares config entries (case-insensitive) against the effect's registry id.
     */
    protected boolean isEffectConfigured(net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect) {
        // Resolves the effect to its registry id and compares it against the config list; a null
        // holder or unregistered effect never matches.
        if (effect == null) return false;

        var mobEffect = effect.value();
        ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getKey(mobEffect);
        if (id == null) return false;

        // An empty or missing list turns the feature off, so the Medic is immune to nothing and
        // removes nothing.
        List<? extends String> configured = ModCommonConfig.COMMON.mobs.medic.cleanseAndImmuneEffects.get();
        if (configured == null || configured.isEmpty()) return false;

        // Entries are trimmed and compared case-insensitively, so " Minecraft:Poison " matches
        // minecraft:poison; null entries are skipped.
        String key = id.toString();
        for (String s : configured) {
            if (s == null) continue;
            if (key.equalsIgnoreCase(s.trim())) return true;
        }
        return false;
    }

    /**
     * Default behaviour: Medic is immune to whatever is in cleanseAndImmuneEffects.
     * Subclasses can override to separate cleansing from immunity.
     */
    protected boolean isEffectImmune(net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect) {
        // Immunity and cleansing share the same list here; applyHealUtilityTick calls
        // isEffectConfigured directly, so overriding this method changes only immunity.
        return isEffectConfigured(effect);
    }

    /**
     * Fire ticks removed from the patient per heal tick; applyHealUtilityTick treats a negative
     * override as 0, which disables fire removal.
     */
    public int extinguishFireTicksPerHealTick(LivingEntity patient) {
        // tweak: 2 = very fast, 1 = slower
        return 2;
    }

    /**
     * Server-side per-tick work runs after the superclass tick, in a fixed order: countdowns
     * first, then the forced Uber check before the active Uber tick, so an Uber that becomes armed
     * this tick is consumed later by the medigun logic rather than here.
     */
    @Override
    public void tick() {
        super.tick();

        // All timers and regen are server-only; clients only see the synced fields.
        if (!level().isClientSide) {
            tickCombatMemoryServer();
            tickHealSuppressionServer();
            tickForcedUberRequest();   // <-- arms the uber at end of delay
            tickForcedPatientRequest();
            tickTriageRepickRequest();
            tickCrossbowHealTargetServer();
            tickCrossbowHealReloadLockoutServer();
            tickActiveUberServer();
            // Regen counts only while the Medic is alive and hurt; reaching full health or dying
            // resets the counter, so the next heal always takes a full 60 ticks.
            if (isAlive()) {
                if (getHealth() < getMaxHealth()) {
                    passiveRegenTicker++;
                    if (passiveRegenTicker >= PASSIVE_REGEN_INTERVAL_TICKS) {
                        this.heal(1.0F);
                        passiveRegenTicker = 0;
                    }
                } else {
                    passiveRegenTicker = 0;
                }
            } else {
                passiveRegenTicker = 0;
            }
        }
    }

    /**
     * Decays the sticky combat window; it never goes below zero.
     */
    private void tickCombatMemoryServer() {
        if (combatMemoryTicks > 0) combatMemoryTicks--;
    }

    /**
     * Per heal tick: burns down the patient's fire and removes configured effects.
     * Subclasses can override for extra behaviour.
     */
    public void applyHealUtilityTick(LivingEntity patient) {
        // Returns early for a missing or dead patient and on the client, so fire and effect
        // changes are made only by the server.
        if (patient == null || !patient.isAlive()) return;
        if (level().isClientSide) return;

        // Fire burns down by the per-tick amount: 5 fire ticks with the default of 2 go to 3, then
        // 1, then 0, and reaching 0 also calls clearFire.
        int fireTicks = patient.getRemainingFireTicks();
        if (fireTicks > 0) {
            int dec = Math.max(0, extinguishFireTicksPerHealTick(patient));
            if (dec > 0) {
                int newFire = Math.max(0, fireTicks - dec);
                patient.setRemainingFireTicks(newFire);
                if (newFire == 0) {
                    patient.clearFire();
                }
            }
        }

        // --- Remove configured effects (cleanse immunity list doubles as removal list)
        if (!patient.getActiveEffects().isEmpty()) {
            // Avoid concurrent modification
            var toRemove = new java.util.ArrayList<net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect>>();
            // Effects to remove are gathered first and removed in a second loop, because removing
            // while iterating the patient's active effects would modify the collection being
            // walked.
            for (var inst : patient.getActiveEffects()) {
                var eff = inst.getEffect();
                if (isEffectConfigured(eff)) toRemove.add(eff);
            }
            for (var eff : toRemove) {
                patient.removeEffect(eff);
            }
        }
    }

    /**
     * Starts a crossbow heal request; a null target or non-positive duration clears any existing
     * request instead. The fired flag is reset so a new request starts without a pending shot.
     */
    public void setCrossbowHealTarget(@Nullable LivingEntity target, int ticks) {
        if (this.level().isClientSide) return;

        if (target == null || ticks <= 0) {
            clearCrossbowHealTarget();
            return;
        }

        this.crossbowHealTargetId = target.getId();
        // Durations below 1 are raised to 1 so a valid target lasts at least one tick.
        this.crossbowHealTicks = Math.max(1, ticks);
        this.crossbowHealShotFired = false;
    }

    public void clearCrossbowHealTarget() {
        if (this.level().isClientSide) return;

        this.crossbowHealTargetId = -1;
        this.crossbowHealTicks = 0;
        this.crossbowHealShotFired = false;
    }

    /**
     * Resolves the stored id through the level each call; it returns null on the client, when no
     * request exists, or when the id no longer maps to a living entity.
     */
    @Nullable
    public LivingEntity getCrossbowHealTarget() {
        if (this.level().isClientSide || this.crossbowHealTargetId < 0) return null;

        net.minecraft.world.entity.Entity entity = this.level().getEntity(this.crossbowHealTargetId);
        return entity instanceof LivingEntity living ? living : null;
    }

    public boolean hasCrossbowHealTarget() {
        LivingEntity target = getCrossbowHealTarget();
        return target != null && target.isAlive();
    }

    /**
     * Read-and-clear: returns true once per heal bolt fired, then false until onShotFired marks
     * another.
     */
    public boolean consumeCrossbowHealShotFired() {
        if (this.level().isClientSide || !this.crossbowHealShotFired) return false;
        this.crossbowHealShotFired = false;
        return true;
    }

    /**
     * Expires the request when its ticks run out, otherwise counts down and drops it if the target
     * died, left the alliance, became unhealable or reached full health.
     */
    private void tickCrossbowHealTargetServer() {
        if (this.crossbowHealTicks <= 0) {
            this.crossbowHealTargetId = -1;
            this.crossbowHealShotFired = false;
            return;
        }
        // The decrement happens before validation, so a request set for 1 tick is checked once and
        // expires on the next tick.
        this.crossbowHealTicks--;

        LivingEntity target = getCrossbowHealTarget();
        if (target == null || !target.isAlive() || !this.isAlliedTo(target) || !isHealableAlly(target)) {
            clearCrossbowHealTarget();
            return;
        }

        // A fully healed target ends the request so the crossbow goes back to normal combat
        // targeting.
        if (target.getHealth() >= target.getMaxHealth()) {
            clearCrossbowHealTarget();
        }
    }

    /**
     * With the crossbow out and a live heal target, projectiles and aim go to the ally; otherwise
     * they go to the current attack target.
     */
    @Nullable
    protected LivingEntity getEffectiveProjectileTarget(WeaponSlot slot) {
        if (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == MedicSecondaryWeapon.CRUSADERS_CROSSBOW) {
            LivingEntity healTarget = getCrossbowHealTarget();
            if (healTarget != null && healTarget.isAlive()) {
                return healTarget;
            }
        }
        return getTarget();
    }

    /**
     * Counts down the lockout set by onShotFired; while positive, decideCombatSlot will not pick
     * the crossbow for another heal shot.
     */
    private void tickCrossbowHealReloadLockoutServer() {
        if (this.crossbowHealReloadLockoutTicks > 0) {
            this.crossbowHealReloadLockoutTicks--;
        }
    }

    public boolean isCrossbowHealReloadLocked() {
        return this.crossbowHealReloadLockoutTicks > 0;
    }

    /**
     * Base heal amount from config, clamped to 0–1 per tick.
     */
    public float healPerTick() {
        return (float) Mth.clamp(ModCommonConfig.COMMON.mobs.medic.healPerTick.get(), 0.0, 1.0);
    }

    /**
     * Only the Quick-Fix scales: with a base of 0.5 it heals 0.7 a tick on a patient not damaged
     * recently, and the base 0.5 on one who was. The Medigun always returns the base.
     */
    public float healPerTick(LivingEntity patient, boolean patientDamagedRecently) {
        float heal = healPerTick();
        if (getPrimaryWeapon() != MedicPrimaryWeapon.QUICK_FIX) return heal;
        return patientDamagedRecently ? heal : heal * 1.4F;
    }

    /**
     * The Medigun hands the amount to the shared overheal helper unchanged. The Quick-Fix caps
     * overheal at a quarter of max health: a 20-health patient with 4 overheal gaining 2 ends at
     * 5. A patient already above the cap is set down to it.
     */
    public void addOverhealForActivePrimary(LivingEntity patient, float amount) {
        if (patient == null || amount <= 0.0F) return;
        if (this.level().isClientSide) return;

        if (getPrimaryWeapon() != MedicPrimaryWeapon.QUICK_FIX) {
            OverhealHelper.addAndSync(patient, amount);
            return;
        }

        // The gain timestamp is touched and synced even when the cap stops any increase.
        IOverheal overheal = OverhealCapability.get(patient);
        float current = overheal.get();
        float cap = patient.getMaxHealth() * 0.25F;
        if (cap <= 0.0F) return;

        float next = Math.min(current + amount, cap);
        if (next != current) {
            overheal.set(next);
        }
        overheal.touchGain(patient.level().getGameTime());
        OverhealHelper.sync(patient, overheal.get());
    }

    /**
     * Returns the charge actually added. The Medigun adds one tick per call; the Quick-Fix adds
     * 1.1, keeping the 0.1 in a remainder, so about every tenth call adds a second tick.
     */
    public int addUberChargeForHealingTick() {
        if (this.level().isClientSide) return 0;

        // The integer part goes straight into the charge; only the fraction accumulates, and the
        // loop drains whole ticks from the remainder.
        float chargeGain = getPrimaryWeapon() == MedicPrimaryWeapon.QUICK_FIX ? 1.1F : 1.0F;
        int wholeTicks = (int) chargeGain;
        this.uberChargeRemainder += chargeGain - wholeTicks;

        while (this.uberChargeRemainder >= 1.0F) {
            wholeTicks += 1;
            this.uberChargeRemainder -= 1.0F;
        }

        return addUberChargeTicks(wholeTicks);
    }

    public SoundEvent healStartSound() {
        return getPrimaryWeapon() == MedicPrimaryWeapon.QUICK_FIX ? ModSounds.QUICKFIX_HEAL.get() : ModSounds.MEDIGUN_HEAL.get();
    }

    public SoundEvent uberStartSound() {
        return getPrimaryWeapon() == MedicPrimaryWeapon.QUICK_FIX ? ModSounds.QUICKFIX_UBER.get() : ModSounds.UBER_ON.get();
    }

    public net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> uberEffect() {
        return getPrimaryWeapon() == MedicPrimaryWeapon.QUICK_FIX ? ModEffects.QUICK_FIX_UBER : ModEffects.UBER;
    }

    public boolean isQuickFixUberActive() {
        return hasEffect(ModEffects.QUICK_FIX_UBER);
    }

    /**
     * True only between scheduling and the end of the delay; once the request arms or is
     * cancelled, the count is 0.
     */
    public boolean hasForcedUberPending() {
        return forcedUberDelayTicks > 0;
    }

    /**
     * Schedules an Uber on a patient after a delay. A delay of 0 or less becomes 1 tick, and a
     * second call while one is pending is ignored, keeping the first patient id.
     */
    public void scheduleForcedUber(int patientEntityId, int delayTicks) {
        if (this.level().isClientSide) return;

        // Clamp
        if (delayTicks <= 0) delayTicks = 1;

        // Don't reissue if already pending
        if (forcedUberDelayTicks > 0) return;

        forcedUberPatientId = patientEntityId;
        forcedUberDelayTicks = delayTicks;

        // Immediate feedback at toggle
        onForcedUberScheduled();
    }

    /**
     * Read-and-clear for the armed request, so the medigun logic acts on each armed Uber once.
     */
    public boolean consumeForcedUberTrigger() {
        if (this.level().isClientSide) return false;
        if (!forcedUberTrigger) return false;
        forcedUberTrigger = false;
        return true;
    }

    public int getForcedUberPatientId() {
        return forcedUberPatientId;
    }

    /**
     * Voice line played when a forced Uber is scheduled; subclasses can replace it.
     */
    protected void onForcedUberScheduled() {
        playAt(ModSounds.MEDIC_YES.get(), SoundSource.NEUTRAL, 0.6f, 1.0f);
    }

    public void onForcedUberActivated() {
        // Hook for Medic-specific behaviour on activation
    }

    public void onForcedUberCancelled() {
        playAt(ModSounds.MEDIC_NO.get(), SoundSource.NEUTRAL, 0.6f, 1.0f);
    }

    /**
     * Counts the delay down; on the tick it reaches zero the request either arms, if
     * canActivateUber allows it, or is cancelled, clearing the patient id and playing the refusal
     * line.
     */
    private void tickForcedUberRequest() {
        if (this.level().isClientSide) return;
        if (forcedUberDelayTicks <= 0) return;

        forcedUberDelayTicks--;
        if (forcedUberDelayTicks > 0) return;

        // Time elapsed: arm the request only if Uber can be activated
        boolean ok = canActivateUber();

        // A cancelled request leaves nothing pending or armed, so a new scheduleForcedUber call is
        // accepted straight away.
        if (!ok) {
            forcedUberDelayTicks = 0;
            forcedUberTrigger = false;
            forcedUberPatientId = -1;
            onForcedUberCancelled();
            return;
        }

        // Arm it
        forcedUberTrigger = true;
        forcedUberDelayTicks = 0;
    }

    /* =========================
       Forced Patient request
       ========================= */

    public boolean hasForcedPatient() {
        // Needs both a positive lifetime and a non-negative id.
        return forcedPatientTicks > 0 && forcedPatientId >= 0;
    }

    public int getForcedPatientId() {
        return forcedPatientId;
    }

    /**
     * Negative ids are rejected. Unlike the forced Uber, a new call replaces an existing forced
     * patient and restarts its lifetime.
     */
    public void scheduleForcedPatient(int patientEntityId, int validTicks) {
        if (this.level().isClientSide) return;
        if (patientEntityId < 0) return;

        this.forcedPatientId = patientEntityId;
        // A lifetime of 0 or less becomes 1 tick so the request is visible for at least one check.
        this.forcedPatientTicks = Math.max(1, validTicks);

        // Feedback on toggle
        onForcedPatientScheduled();
    }

    public void clearForcedPatient() {
        this.forcedPatientId = -1;
        this.forcedPatientTicks = 0;
    }

    protected void onForcedPatientScheduled() {
        playAt(ModSounds.MEDIC_YES.get(), SoundSource.NEUTRAL, 0.6f, 1.0f);
    }

    /**
     * When the lifetime hits zero the id is reset to -1, so hasForcedPatient turns false on the
     * same tick.
     */
    private void tickForcedPatientRequest() {
        if (this.level().isClientSide) return;
        if (forcedPatientTicks <= 0) return;

        forcedPatientTicks--;
        if (forcedPatientTicks <= 0) {
            forcedPatientId = -1;
        }
    }

    /* =========================
       Uber API (MedicLike)
       ========================= */

    @Override public int getUberChargeTicks() { return Mth.clamp(entityData.get(DATA_UBER_TICKS), 0, 400); }

    /**
     * Charge is kept within 0–400 ticks and only the server writes it; clearing to 0 also drops
     * the fractional Quick-Fix remainder so it cannot carry into the next charge.
     */
    @Override
    public void setUberChargeTicks(int ticks) {
        int v = Mth.clamp(ticks, 0, 400);
        if (!level().isClientSide) {
            entityData.set(DATA_UBER_TICKS, v);
            if (v == 0) uberChargeRemainder = 0f;
        }
    }

    /**
     * Returns the change actually applied after clamping: at 398, adding 5 stores 400 and returns
     * 2. A zero delta or a client call returns 0 without touching the data.
     */
    @Override
    public int addUberChargeTicks(int delta) {
        if (level().isClientSide || delta == 0) return 0;
        int cur = getUberChargeTicks();
        int next = Mth.clamp(cur + delta, 0, 400);
        if (next != cur) entityData.set(DATA_UBER_TICKS, next);
        return next - cur;
    }

    /**
     * Clears both the synced charge and the fractional remainder.
     */
    @Override
    public void clearUberCharge() {
        if (level().isClientSide) return;
        entityData.set(DATA_UBER_TICKS, 0);
        uberChargeRemainder = 0f;
    }

    public float getUberChargeFractionClient() {
        return getUberChargeFraction();
    }

    /**
     * Server-only view; the client always sees false because uberActive is not synced.
     */
    public boolean isUberActiveServer() {
        return !level().isClientSide && uberActive && uberTicksLeft > 0;
    }

    public int getUberTicksLeftServer() {
        return level().isClientSide ? 0 : Math.max(0, uberTicksLeft);
    }

    /**
     * Starts an Uber only once at a time and only when canActivateUber allows it. The full charge
     * is spent, the start sound plays, and the medigun is forced out because the Uber effect is
     * only refreshed while the primary slot is active.
     */
    public void activateUber() {
        if (level().isClientSide) return;
        if (uberActive) return;
        if (!canActivateUber()) return;

        uberActive = true;
        uberTicksLeft = UBER_DURATION_TICKS;
        setUberChargeTicks(0);

        playAt(uberStartSound(), this.getSoundSource(), 0.5F, 1.0F);
        setActiveSlot(MercEntity.WeaponSlot.PRIMARY);
    }

    /**
     * Ends an active Uber and plays the off sound; calling it while no Uber runs does nothing, so
     * it cannot play the sound twice.
     */
    private void stopUber() {
        if (level().isClientSide) return;
        if (!uberActive) return;

        uberActive = false;
        uberTicksLeft = 0;

        playAt(ModSounds.UBER_OFF.get(), this.getSoundSource(), 0.5F, 1.0F);
    }

    /**
     * Each tick of an Uber: refresh the effect on the Medic and, if in range, the patient, then
     * count down. The countdown continues even when another slot is active, so switching weapons
     * wastes Uber time.
     */
    private void tickActiveUberServer() {
        if (level().isClientSide) return;
        if (!uberActive) return;

        if (uberTicksLeft <= 0) {
            stopUber();
            return;
        }

        // The effect is applied with amplifier 0, ambient, no particles and a visible icon, for 10
        // ticks each time.
        if (getActiveSlot() == MercEntity.WeaponSlot.PRIMARY) {
            var effect = uberEffect();

            // Medic gets the Uber effect too
            addEffect(new net.minecraft.world.effect.MobEffectInstance(effect, UBER_REFRESH_TICKS, 0, true, false, true));

            LivingEntity patient = getHealTargetServerEntity();
            // The patient must be alive and on an allied team before range and sight are checked.
            if (patient != null && patient.isAlive() && Tf2Teams.areAllies(this, patient)) {
                double dist = this.distanceTo(patient);
                // Range 8.25 matches getBeamMaxLen, so a patient only receives Uber where the beam
                // can reach and line of sight holds.
                if (dist <= 8.25d && hasLineOfSight(patient)) {
                    patient.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                            effect,
                            UBER_REFRESH_TICKS,
                            0,
                            true,
                            false,
                            true
                    ));
                }
            }
        }

        // Stopping right after the decrement means a 160-tick Uber refreshes the effect exactly
        // 160 times.
        uberTicksLeft--;
        if (uberTicksLeft <= 0) stopUber();
    }

    /* =========================
       Healable targeting rules
       ========================= */

    public boolean isHealableAlly(Entity e) {
        // Order matters: a reanimator is healable only while active, before any other rule.
        // Buildings and banners never are, a spy with its invisibility watch active is skipped,
        // players count only outside creative and spectator, and everything else passes.
        if (e == null) return false;

        // Reanimator is only healable when active
        if (e instanceof com.pelmerio.tf2_mobs.common.world.entity.ReanimatorEntity reanimator) {
            return reanimator.isActive();
        }

        if (e instanceof com.pelmerio.tf2_mobs.common.world.entity.AbstractSentryEntity) return false;
        if (e instanceof AbstractDispenserEntity) return false;

        if (e instanceof com.pelmerio.tf2_mobs.common.world.entity.AbstractTeleporterEntity)
            return false;

        if (e instanceof com.pelmerio.tf2_mobs.common.world.entity.AbstractTeamBannerEntity)
            return false;

        // The spy check looks only at the watch state, so a visible spy of the right team is still
        // healable.
        if (e instanceof AbstractSpyEntity spy && spy.isInvisibilityWatchActive())
            return false;

        if (e instanceof Player p)
            return !p.isCreative() && !p.isSpectator();

        return true;
    }

    /**
     * Triage search radius in blocks; it matches the 40.0 follow range attribute.
     */
    public double medicTriageScanRadius() {
        return 40.0D;
    }

    /**
     * Flipping the special toggle drops the current beam and patient on the server and asks triage
     * to pick again within 40 ticks.
     */
    @Override
    public void setSpecialToggleOn(boolean on) {
        super.setSpecialToggleOn(on);
        if (!level().isClientSide) {
            setHealingActive(false);
            setHealTarget(null);
            requestTriageRepick(40);
        }
    }

    /**
     * In combat if the Medic has a valid target, or the patient is a mob with a target, or the
     * sticky window is still open. For a mercenary patient its own validity rules decide whether
     * its target counts. Any immediate hit refills the window to 80 ticks.
     */
    public boolean isInCombatNowSticky() {
        if (level().isClientSide) return false;

        boolean immediate = false;

        LivingEntity t = getTarget();
        if (t != null && isValidCombatTarget(t)) {
            immediate = true;
        }

        // The patient's fight only counts when the Medic itself has no valid target, since one
        // source is enough.
        if (!immediate) {
            LivingEntity patient = getHealTargetServerEntity();
            if (patient instanceof net.minecraft.world.entity.Mob mobPatient) {
                LivingEntity patientTarget = mobPatient.getTarget();
                if (patientTarget != null) {
                    if (patient instanceof com.pelmerio.tf2_mobs.common.world.entity.MercEntity mercPatient) {
                        immediate = mercPatient.isValidCombatTarget(patientTarget);
                    } else {
                        immediate = true;
                    }
                }
            }
        }

        // The window refreshes on every positive check, so 80 ticks are measured from the last
        // time combat was actually seen.
        if (immediate) {
            combatMemoryTicks = 80;
        }

        return immediate || combatMemoryTicks > 0;
    }

    /**
     * Server-only accessors return false or -1 on the client so shared goal code cannot misread
     * client state.
     */
    public boolean isHealingActiveServer() {
        if (level().isClientSide) return false;
        return entityData.get(DATA_HEALING_ACTIVE);
    }

    public int getHealTargetIdServer() {
        if (level().isClientSide) return -1;
        return entityData.get(DATA_HEAL_TARGET_ID);
    }

    /**
     * Keeps the longer of the pending and requested windows: pending 10 and a new 40 gives 40,
     * pending 50 and a new 40 stays 50. Zero or negative requests still open a 1-tick window.
     */
    public void requestTriageRepick(int ticks) {
        if (level().isClientSide) return;
        triageRepickRequestTicks = Math.max(triageRepickRequestTicks, Math.max(1, ticks));
    }

    /**
     * Returns true once per pending request and clears it, so only one caller acts on a repick.
     */
    public boolean consumeTriageRepickRequest() {
        if (level().isClientSide) return false;
        if (triageRepickRequestTicks <= 0) return false;
        triageRepickRequestTicks = 0;
        return true;
    }

    /**
     * Lets an unconsumed repick request lapse after its window.
     */
    public void tickTriageRepickRequest() {
        if (level().isClientSide) return;
        if (triageRepickRequestTicks > 0) triageRepickRequestTicks--;
    }

    /**
     * A max health below 1 is treated as 1 to avoid dividing by zero, and anything at or above 99%
     * counts as full: 19.9 of 20 gives 0.995, returned as 1.0.
     */
    public float normalizedHpFractionServer(LivingEntity e) {
        float max = Math.max(1.0f, e.getMaxHealth());
        float hp = e.getHealth();
        float frac = hp / max;
        return frac >= 0.99f ? 1.0f : frac;
    }

    /**
     * Looks up the synced heal target id in the level; returns null on the client, for -1, or when
     * the entity is gone or not living.
     */
    @Nullable
    public LivingEntity getHealTargetServerEntity() {
        if (level().isClientSide) return null;
        int id = entityData.get(DATA_HEAL_TARGET_ID);
        if (id < 0) return null;
        var e = level().getEntity(id);
        return (e instanceof LivingEntity le) ? le : null;
    }

    /**
     * When the Medic takes damage from a living attacker, its current patient turns on that
     * attacker. Mercenary patients also get it as a forced target; the MercEntity branch comes
     * first because mercenaries are also mobs and would otherwise take the plain mob branch.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean result = super.hurt(source, amount);

        if (!level().isClientSide && result) {
            Entity attackerEntity = source.getEntity();
            if (attackerEntity instanceof LivingEntity attacker) {
                LivingEntity patient = getHealTargetServerEntity();

                // Only damage that landed, with a living source, redirects the patient;
                // environmental damage changes nothing.
                if (patient instanceof MercEntity mercPatient) {
                    mercPatient.addForcedTarget(attacker);
                    mercPatient.setTarget(attacker);
                } else if (patient instanceof net.minecraft.world.entity.Mob mobPatient) {
                    mobPatient.setTarget(attacker);
                }
            }
        }

        return result;
    }

    public boolean isHealableAlly(LivingEntity e) {
        return isHealableAlly((Entity) e);
    }

    /**
     * Negative durations become 0, which ends suppression immediately. Passing a watched target
     * ties the suppression to that entity staying alive.
     */
    public void startHealSuppression(int ticks, @Nullable LivingEntity watchedTarget) {
        if (level().isClientSide) return;
        healSuppressTicksLeft = Math.max(0, ticks);
        healSuppressWatchedTargetId = watchedTarget != null ? watchedTarget.getId() : -1;
    }

    public boolean isHealSuppressed() {
        return healSuppressTicksLeft > 0;
    }

    /**
     * Counts down suppression, ending it early if the watched entity despawns or dies; once it
     * ends, the watched id is reset.
     */
    private void tickHealSuppressionServer() {
        if (healSuppressTicksLeft <= 0) return;

        // The watch check runs before the decrement, so a dead watched target ends suppression on
        // the same tick.
        if (healSuppressWatchedTargetId >= 0) {
            var e = level().getEntity(healSuppressWatchedTargetId);
            if (!(e instanceof LivingEntity le) || !le.isAlive()) {
                healSuppressTicksLeft = 0;
                healSuppressWatchedTargetId = -1;
                return;
            }
        }

        // A suppression of 1 tick is counted down once and ends here.
        healSuppressTicksLeft--;
        if (healSuppressTicksLeft <= 0) {
            healSuppressWatchedTargetId = -1;
        }
    }

    /**
     * A null or dead patient is stored as -1, so clients never get an id for a dead target.
     */
    public void setHealTarget(@Nullable LivingEntity patient) {
        if (level().isClientSide) return;
        entityData.set(DATA_HEAL_TARGET_ID, (patient != null && patient.isAlive()) ? patient.getId() : -1);
    }

    /**
     * The clamp folds any value below -1 into -1, keeping the "no target" check as a simple id >=
     * 0.
     */
    public int getHealTargetIdClient() {
        return Mth.clamp(entityData.get(DATA_HEAL_TARGET_ID), -1, Integer.MAX_VALUE);
    }

    /**
     * Client-side lookup of the synced patient, used by the heal animation; it returns null if the
     * id is -1 or the entity is not loaded.
     */
    @Nullable
    public LivingEntity getHealTargetClientEntity() {
        var lvl = level();
        if (lvl == null) return null;
        int id = getHealTargetIdClient();
        if (id < 0) return null;
        var e = lvl.getEntity(id);
        return (e instanceof LivingEntity le) ? le : null;
    }

    /**
     * Only the server writes the healing flag; clients read it through isHealingActiveClient.
     */
    public void setHealingActive(boolean on) {
        if (level().isClientSide) return;
        entityData.set(DATA_HEALING_ACTIVE, on);
    }

    public boolean isHealingActiveClient() {
        return entityData.get(DATA_HEALING_ACTIVE);
    }

    /* =========================
       BeamSourceLike (client)
       ========================= */

    @Override
    public boolean isBeamActiveClient() {
        // The beam shows only for a living, present Medic with healing on and a heal target set.
        if (!isAlive() || isRemoved()) return false;
        if (!isHealingActiveClient()) return false;
        return getHealTargetIdClient() >= 0;
    }

    @Override
    public @NotNull Set<Integer> getBeamRecipientIdsClient() {
        // At most one recipient: the current heal target, or an empty set when there is none.
        int id = getHealTargetIdClient();
        return (id >= 0) ? java.util.Collections.singleton(id) : java.util.Collections.emptySet();
    }

    /**
     * The beam starts at the muzzle, which for the primary slot is the medigun offset from
     * getMuzzleLocalOffset.
     */
    @Override
    public Vec3 getBeamFromWorldPos(float partialTick) {
        return getMuzzleWorldPos(partialTick);
    }

    @Override
    public Vec3 getBeamToWorldPos(LivingEntity target, float partialTick) {
        // Ends the beam 0.2 below the target's eyes, so it meets the upper body instead of the
        // face.
        return target.getEyePosition(partialTick).add(0.0, -0.2, 0.0);
    }

    @Override
    public double getBeamMaxLen() {
        // Same 8.25-block reach used for applying Uber to the patient.
        return 8.25d;
    }

    @Override
    public @NotNull Tf2Team getBeamTeam() {
        return Tf2Teams.getTeam(this);
    }

    /* =========================
       Slot decision
       ========================= */

    @Override
    public WeaponSlot decideCombatSlot() {
        // A pending crossbow heal wins over everything, but only with a bolt loaded and no reload
        // lockout. Otherwise a valid enemy gets the secondary while any ammo remains, then the
        // bonesaw, and with no enemy the Medic returns to the medigun.
        if (getSecondaryWeapon() == MedicSecondaryWeapon.CRUSADERS_CROSSBOW
                && hasCrossbowHealTarget()
                && getClipAmmo(WeaponSlot.SECONDARY) > 0
                && !isCrossbowHealReloadLocked()) {
            return WeaponSlot.SECONDARY;
        }

        // Secondary is chosen with either clip or reserve ammo, so an empty clip with reserve
        // still selects it and leaves the reload to the reload goal.
        LivingEntity t = getTarget();
        if (t != null && isValidCombatTarget(t) && hasSecondaryAnyAmmo()) return WeaponSlot.SECONDARY;
        if (t != null && isValidCombatTarget(t)) return WeaponSlot.MELEE;
        return WeaponSlot.PRIMARY; // medigun
    }

    /**
     * True if the clip or reserve has anything left; both empty drops the Medic to melee.
     */
    private boolean hasSecondaryAnyAmmo() {
        return getClipAmmo(WeaponSlot.SECONDARY) > 0 || getReserveAmmo(WeaponSlot.SECONDARY) > 0;
    }

    /* =========================
       Ammo rules
       ========================= */

    @Override
    public int maxAmmo(MercEntity.WeaponSlot slot) {
        // PRIMARY and MELEE carry no reserve; the SECONDARY cap follows the equipped gun, 38 for
        // the crossbow or 150 for syringes.
        return switch (slot) {
            case PRIMARY -> MAX_RESERVE_PRIMARY; // medigun = no ammo
            case SECONDARY -> getSecondaryWeapon() == MedicSecondaryWeapon.CRUSADERS_CROSSBOW
                    ? MAX_RESERVE_SECONDARY_CROSSBOW
                    : MAX_RESERVE_SECONDARY_SYRINGE;
            case MELEE -> 0;
        };
    }

    /**
     * Melee always succeeds, the medigun never fires ammo, and the secondary spends from the clip
     * only: a clip of 1 firing 1 drops to 0, while an empty clip refuses without touching reserve.
     */
    @Override
    public boolean tryConsumeAmmo(MercEntity.WeaponSlot slot, int amount) {
        if (slot == MercEntity.WeaponSlot.MELEE) return true;   // melee needs no ammo
        if (slot == MercEntity.WeaponSlot.PRIMARY) return false; // medigun has no ammo at all
        // A shot needing more than the clip holds is refused outright rather than partially spent.
        if (this.clipSecondary >= amount) {
            this.clipSecondary = Math.max(0, this.clipSecondary - amount);
            return true;
        }
        return false;
    }

    /* =========================
       Reload rules
       ========================= */

    @Override
    public ReloadMode reloadMode(MercEntity.WeaponSlot slot) {
        // Only the secondary reloads, refilling its magazine; the other slots report no reload at
        // all.
        return slot == MercEntity.WeaponSlot.SECONDARY ? ReloadMode.MAGAZINE : ReloadMode.NONE;
    }

    @Override
    public boolean hasAmmo(MercEntity.WeaponSlot slot) {
        return switch (slot) {
            // The medigun reports no ammo so ammo-based logic never treats it as a firearm, and
            // melee always has ammo.
            case PRIMARY -> false;
            case SECONDARY -> (getClipAmmo(slot) > 0) || (getReserveAmmo(slot) > 0);
            case MELEE -> true;
        };
    }

    @Override
    public int clipSize(MercEntity.WeaponSlot slot) {
        // Non-secondary slots have no clip; the secondary holds 1 bolt or 40 syringes.
        if (slot != MercEntity.WeaponSlot.SECONDARY) return 0;
        return getSecondaryWeapon() == MedicSecondaryWeapon.CRUSADERS_CROSSBOW
                ? CLIP_SECONDARY_CROSSBOW
                : CLIP_SECONDARY_SYRINGE;
    }

    @Override
    public int getClipAmmo(MercEntity.WeaponSlot slot) {
        // The clip lives in a local field here, not in the superclass ammo storage, which holds
        // the reserve.
        return slot == MercEntity.WeaponSlot.SECONDARY ? this.clipSecondary : 0;
    }

    @Override
    public void setClipAmmo(MercEntity.WeaponSlot slot, int value) {
        if (slot == MercEntity.WeaponSlot.SECONDARY) {
            // Clamped to 0 through the current clip size, so values set before a weapon switch can
            // exceed the new size only until setSecondaryWeapon re-applies them.
            this.clipSecondary = Mth.clamp(value, 0, clipSize(slot));
        }
    }

    @Override
    public int getReserveAmmo(MercEntity.WeaponSlot slot) {
        // Reserve for the secondary is the superclass ammo count; other slots report 0.
        return slot == MercEntity.WeaponSlot.SECONDARY ? getAmmo(MercEntity.WeaponSlot.SECONDARY) : 0;
    }

    @Override
    public void setReserveAmmo(MercEntity.WeaponSlot slot, int value) {
        if (slot == MercEntity.WeaponSlot.SECONDARY) {
            setAmmo(slot, value);
        }
    }

    // Keeps internal code like getAmmo()/setAmmo() meaningful for Medic too
    @Override
    public int getAmmo(MercEntity.WeaponSlot slot) {
        // PRIMARY and SECONDARY read stored values; MELEE reports Integer.MAX_VALUE so any shared
        // check of ammo sees it as unlimited.
        return switch (slot) {
            case PRIMARY, SECONDARY -> super.getAmmo(slot);   // returns stored; maxAmmo will define meaning
            case MELEE -> Integer.MAX_VALUE;
        };
    }

    @Override
    public void setAmmo(MercEntity.WeaponSlot slot, int value) {
        // The primary is pinned to 0 whatever value is passed; the secondary is clamped to its
        // weapon's reserve cap, and melee writes are ignored.
        if (slot == MercEntity.WeaponSlot.PRIMARY) {
            super.setAmmo(slot, 0);
            return;
        }
        if (slot == MercEntity.WeaponSlot.SECONDARY) {
            // With the crossbow, setting 150 stores 38.
            super.setAmmo(slot, Mth.clamp(value, 0, maxAmmo(slot)));
        }
    }

    @Override
    public int reloadStartTicks(MercEntity.WeaponSlot slot) {
        // Secondary reload timings: 3 ticks to start, a 9-tick cycle and 2 ticks to finish, with
        // no per-shell time since it is a magazine reload.
        return slot == MercEntity.WeaponSlot.SECONDARY ? 3 : 0;
    }

    @Override public int reloadPerShellTicks(MercEntity.WeaponSlot slot) { return 0; }

    /**
     * The cycle time is also used by onShotFired when sizing the crossbow heal lockout.
     */
    @Override
    public int reloadCycleTicks(MercEntity.WeaponSlot slot) {
        return slot == MercEntity.WeaponSlot.SECONDARY ? 9 : 0;
    }

    @Override
    public int reloadEndTicks(MercEntity.WeaponSlot slot) {
        return slot == MercEntity.WeaponSlot.SECONDARY ? 2 : 0;
    }

    @Override
    public boolean allowReloadWhileMoving(MercEntity.WeaponSlot slot) {
        return true;
    }

    /**
     * The large 1000-tick interval for the medigun and bonesaw keeps the generic firing loop from
     * acting on them. Syringes can fire every tick, the crossbow every 35.
     */
    @Override
    public int fireIntervalTicks(MercEntity.WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY -> 1000;
            case SECONDARY -> getSecondaryWeapon() == MedicSecondaryWeapon.CRUSADERS_CROSSBOW ? 35 : 1;
            case MELEE -> 1000;
        };
    }

    @Override
    public double keepVanillaKnockbackHorizontal(MercEntity.WeaponSlot slot) {
        // Secondary hits keep only a fraction of vanilla knockback, 0.2 horizontally and 0.1
        // vertically; other slots use the inherited values.
        if (slot == MercEntity.WeaponSlot.SECONDARY) return 0.2D;   // syringes are light
        return super.keepVanillaKnockbackHorizontal(slot);
    }

    @Override
    public double keepVanillaKnockbackVertical(MercEntity.WeaponSlot slot) {
        if (slot == MercEntity.WeaponSlot.SECONDARY) return 0.1D;
        return super.keepVanillaKnockbackVertical(slot);
    }

    /* =========================
       Crits (Syringe/secondary)
       ========================= */

    @Override
    public boolean critsEnabled(MercEntity.WeaponSlot s) {
        // A single config switch enables random crits for every slot.
        return com.pelmerio.tf2_mobs.common.config.ModCommonConfig.COMMON.general.allowRandomCrits.get();
    }

    @Override
    public MercEntity.CritMode critMode(MercEntity.WeaponSlot s) {
        // The crossbow rolls crits per hit, the syringe gun uses crit windows, and the medigun and
        // bonesaw roll per hit.
        if (s == MercEntity.WeaponSlot.SECONDARY
                && getSecondaryWeapon() == MedicSecondaryWeapon.CRUSADERS_CROSSBOW) {
            return MercEntity.CritMode.PER_HIT;
        }
        return (s == MercEntity.WeaponSlot.SECONDARY)
                ? MercEntity.CritMode.WINDOWED
                : MercEntity.CritMode.PER_HIT;
    }

    @Override
    public double critBaseChance(MercEntity.WeaponSlot s) {
        // The bonesaw has a flat 15% chance; ranged chances run from a 2% base to a 12% ceiling.
        if (s == MercEntity.WeaponSlot.MELEE) return 0.15D;
        return 0.02D; // 2%
    }

    @Override
    public double critMaxChance(MercEntity.WeaponSlot s) {
        if (s == MercEntity.WeaponSlot.MELEE) return 0.15D;
        return 0.12D; // 12%
    }

    /**
     * A syringe crit window lasts 40 ticks with 100 ticks of cooldown; only the WINDOWED mode uses
     * these.
     */
    @Override
    public int critWindowDurationTicks(MercEntity.WeaponSlot s) {
        return 40;
    }

    @Override
    public int critWindowCooldownTicks(MercEntity.WeaponSlot s) {
        return 100;
    }

    /* =========================
       Fire type (projectiles for secondary)
       ========================= */

    @Override
    public FireType fireType(WeaponSlot s) {
        // The secondary shoots projectiles; other slots are treated as hitscan, though the medigun
        // never fires through this path.
        return (s == WeaponSlot.SECONDARY) ? FireType.PROJECTILE : FireType.HITSCAN;
    }

    @Override public int projectilesPerShot(WeaponSlot s) { return 1; }

    @Override
    public double projectileSpeed(WeaponSlot s) {
        // Non-secondary slots have speed 0. Syringes fly at 1.3 and crossbow bolts at 1.3 × 1.5 =
        // 1.95.
        if (s != WeaponSlot.SECONDARY) return 0.0D;
        return getSecondaryWeapon() == MedicSecondaryWeapon.CRUSADERS_CROSSBOW
                ? 1.3D * CROSSBOW_SPEED_MULT
                : 1.3D;
    }

    @Override
    public double projectileInaccuracyDeg(WeaponSlot s) {
        if (s != WeaponSlot.SECONDARY) return 0.0D;
        // Crossbow bolts get half the random spread of syringes, 0.25 against 0.5 degrees.
        return getSecondaryWeapon() == MedicSecondaryWeapon.CRUSADERS_CROSSBOW ? 0.25D : 0.5D;
    }

    /**
     * Predictive aim applies to every secondary shot, leading by the full estimated travel time at
     * the actual projectile speed.
     */
    @Override
    public boolean usesPredictiveShot(WeaponSlot slot) {
        return slot == WeaponSlot.SECONDARY;
    }

    @Override
    public float predictiveShotChance(WeaponSlot slot) {
        return slot == WeaponSlot.SECONDARY ? 1.0F : 0.0F;
    }

    @Override
    public double predictiveShotLeadFactor(WeaponSlot slot) {
        return 1.0D;
    }

    @Override
    public double predictiveShotAimSpeed(WeaponSlot slot) {
        return projectileSpeed(slot);
    }

    /**
     * With the crossbow active and a heal target alive, tracking follows that ally's head, 0.1
     * above eye height, rather than the enemy target passed in.
     */
    @Override
    protected Vec3 getPredictiveTrackedTargetPos(LivingEntity target) {
        if (getActiveSlot() == WeaponSlot.SECONDARY
                && getSecondaryWeapon() == MedicSecondaryWeapon.CRUSADERS_CROSSBOW) {
            LivingEntity effective = getEffectiveProjectileTarget(WeaponSlot.SECONDARY);
            if (effective != null && effective.isAlive()) {
                return new Vec3(effective.getX(), effective.getEyeY() + 0.1D, effective.getZ());
            }
        }
        return super.getPredictiveTrackedTargetPos(target);
    }

    @Override
    protected Vec3 getPredictiveShotBaseAimPoint(WeaponSlot slot, LivingEntity target) {
        if (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == MedicSecondaryWeapon.CRUSADERS_CROSSBOW) {
            LivingEntity effective = getEffectiveProjectileTarget(slot);
            if (effective != null && effective.isAlive()) {
                return new Vec3(effective.getX(), effective.getEyeY() + 0.1D, effective.getZ());
            }
        }
        return super.getPredictiveShotBaseAimPoint(slot, target);
    }

    /**
     * For the crossbow, the heal target outranks the attack target when picking what to lead; the
     * target is returned even if dead, and the validity check below filters it.
     */
    @Nullable
    @Override
    protected LivingEntity getPredictiveTargetForSlot(WeaponSlot slot) {
        if (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == MedicSecondaryWeapon.CRUSADERS_CROSSBOW) {
            LivingEntity healTarget = getCrossbowHealTarget();
            if (healTarget != null) {
                return healTarget;
            }
        }
        return super.getPredictiveTargetForSlot(slot);
    }

    /**
     * A heal target is valid only while alive, allied and healable; any other target uses the
     * inherited rules.
     */
    @Override
    protected boolean isValidPredictiveTargetForSlot(WeaponSlot slot, LivingEntity target) {
        if (slot == WeaponSlot.SECONDARY
                && getSecondaryWeapon() == MedicSecondaryWeapon.CRUSADERS_CROSSBOW
                && getCrossbowHealTarget() == target) {
            return target.isAlive() && this.isAlliedTo(target) && isHealableAlly(target);
        }
        return super.isValidPredictiveTargetForSlot(slot, target);
    }

    /**
     * The heal target overrides tracking for any slot while a crossbow heal request exists, so the
     * Medic keeps facing the ally.
     */
    @Nullable
    @Override
    protected LivingEntity getPredictiveTrackingTarget() {
        LivingEntity healTarget = getCrossbowHealTarget();
        if (healTarget != null) {
            return healTarget;
        }
        return super.getPredictiveTrackingTarget();
    }

    @Override
    protected boolean isValidPredictiveTrackingTarget(LivingEntity target) {
        LivingEntity healTarget = getCrossbowHealTarget();
        if (healTarget == target) {
            return target.isAlive() && this.isAlliedTo(target) && isHealableAlly(target);
        }
        return super.isValidPredictiveTrackingTarget(target);
    }

    /**
     * Upward aim bias per block of distance and its cap; syringes arc more than bolts. At 20
     * blocks syringes lift 0.40 and bolts 0.12; at 40 blocks syringes cap at 0.62 and bolts at
     * 0.20.
     */
    protected double syringeLiftPerBlock() { return 0.020d; }
    protected double syringeLiftMax() { return 0.62d; }

    /**
     * The crossbow's smaller lift matches its faster, flatter bolt.
     */
    protected double crossbowLiftPerBlock() { return 0.006d; }
    protected double crossbowLiftMax() { return 0.20d; }

    /**
     * Only the secondary spawns projectiles; other slots return null. The aim direction is lifted
     * by distance to the effective target before the projectile is launched.
     */
    @Nullable
    @Override
    public net.minecraft.world.entity.projectile.Projectile createProjectile(WeaponSlot slot, Vec3 spawnPos, Vec3 initialVelocity, Tf2CritType critType) {
        if (slot != WeaponSlot.SECONDARY) return null;

        // A near-zero velocity would normalize to garbage, so the Medic's view direction is used
        // instead.
        Vec3 dir = initialVelocity.lengthSqr() > 1.0e-8 ? initialVelocity.normalize() : this.getViewVector(1.0F).normalize();

        // The lift is measured from the Medic's eyes to the target's bounding-box centre, and the
        // lifted vector is re-normalized so only the direction changes.
        LivingEntity target = getEffectiveProjectileTarget(slot);
        if (target != null && target.isAlive()) {
            Vec3 tc = target.getBoundingBox().getCenter();
            Vec3 from = this.getEyePosition();

            // Aim slightly higher the farther the target is
            double distance = from.distanceTo(tc);
            // Targets closer than 0.001 blocks get no lift.
            if (distance > 0.001) {
                double lift = (getSecondaryWeapon() == MedicSecondaryWeapon.CRUSADERS_CROSSBOW)
                        ? Mth.clamp(distance * crossbowLiftPerBlock(), 0.0d, crossbowLiftMax())
                        : Mth.clamp(distance * syringeLiftPerBlock(), 0.0d, syringeLiftMax());
                dir = new Vec3(dir.x, dir.y + lift, dir.z).normalize();
            }
        }

        // Speed and inaccuracy come from the same per-weapon values used by predictive aim,
        // keeping the lead estimate consistent with the real shot.
        float pSpeed = (float) projectileSpeed(slot);
        float pInacc = (float) projectileInaccuracyDeg(slot);

        // The crossbow launches a crossbow syringe entity and the syringe gun a standard syringe;
        // both take the same launch arguments.
        return (getSecondaryWeapon() == MedicSecondaryWeapon.CRUSADERS_CROSSBOW)
                ? com.pelmerio.tf2_mobs.common.world.entity.projectile.CrossbowProjectileEntity.launch(
                level(),
                ModEntities.CROSSBOW_SYRINGE_PROJECTILE.get(),
                this,
                spawnPos,
                dir,
                pSpeed,
                pInacc,
                critType
        )
                : com.pelmerio.tf2_mobs.common.world.entity.projectile.SyringeProjectileEntity.launch(
                level(),
                ModEntities.SYRINGE_PROJECTILE.get(),
                this,
                spawnPos,
                dir,
                pSpeed,
                pInacc,
                critType
        );
    }

    /**
     * After a crossbow heal bolt: mark the shot for the heal goal, cut the request to at most 2
     * more ticks, reload the bolt straight from reserve, and lock out further heal shots.
     */
    @Override
    public void onShotFired(MercEntity.WeaponSlot slot) {
        if (slot == MercEntity.WeaponSlot.SECONDARY
                && getSecondaryWeapon() == MedicSecondaryWeapon.CRUSADERS_CROSSBOW
                && hasCrossbowHealTarget()) {
            this.crossbowHealShotFired = true;
            // Shortening the window lets the request expire soon after the shot instead of firing
            // again at the same ally.
            this.crossbowHealTicks = Math.min(this.crossbowHealTicks, 2);

            // A heal shot refills the clip straight from reserve
            if (getReserveAmmo(MercEntity.WeaponSlot.SECONDARY) > 0) {
                // Spends 1 reserve to refill the 1-bolt clip; with an empty reserve the clip stays
                // empty.
                setReserveAmmo(MercEntity.WeaponSlot.SECONDARY, getReserveAmmo(MercEntity.WeaponSlot.SECONDARY) - 1);
                setClipAmmo(MercEntity.WeaponSlot.SECONDARY, clipSize(MercEntity.WeaponSlot.SECONDARY));
            }

            // Lockout is the longer of the fire interval and reload cycle plus end: for the
            // crossbow, max(35, 9 + 2) = 35 ticks.
            this.crossbowHealReloadLockoutTicks = Math.max(fireIntervalTicks(MercEntity.WeaponSlot.SECONDARY),
                    reloadCycleTicks(MercEntity.WeaponSlot.SECONDARY) + reloadEndTicks(MercEntity.WeaponSlot.SECONDARY));
        }
    }

    /* =========================
       Pellets
       ========================= */

    @Override public int pelletsPerShot(MercEntity.WeaponSlot s) { return 1; }
    /**
     * One syringe deals 1.0 and a bolt 5.0; other slots report 0 here.
     */
    @Override public double pelletDamage(MercEntity.WeaponSlot s) {
        if (s == MercEntity.WeaponSlot.SECONDARY) {
            return getSecondaryWeapon() == MedicSecondaryWeapon.CRUSADERS_CROSSBOW ? 5.0D : 1.0D;
        }
        return 0.0D;
    }
    @Override public double spreadDeg(MercEntity.WeaponSlot s) {
        if (s != MercEntity.WeaponSlot.SECONDARY) return 0.0D;
        return getSecondaryWeapon() == MedicSecondaryWeapon.CRUSADERS_CROSSBOW ? 0.10D : 0.5D;
    }
    /**
     * Secondary range is 28 for syringes and 32 for the crossbow; other slots get 3 blocks.
     */
    @Override public double maxRange(MercEntity.WeaponSlot s) {
        if (s == MercEntity.WeaponSlot.SECONDARY) {
            return getSecondaryWeapon() == MedicSecondaryWeapon.CRUSADERS_CROSSBOW ? 32.0D : 28.0D;
        }
        return 3.0D;
    }
    /**
     * Recoil is strongest for the bonesaw and medigun branch at 7.0; the secondary uses 1.2 for
     * syringes and 1.6 for the crossbow.
     */
    @Override public double recoilScale(MercEntity.WeaponSlot s) {
        if (s == MercEntity.WeaponSlot.SECONDARY) {
            return getSecondaryWeapon() == MedicSecondaryWeapon.CRUSADERS_CROSSBOW ? 1.6D : 1.2D;
        }
        return 7.0D;
    }
    @Override public double recoilVerticalScale(MercEntity.WeaponSlot s) {
        return (s == MercEntity.WeaponSlot.SECONDARY
                && getSecondaryWeapon() == MedicSecondaryWeapon.CRUSADERS_CROSSBOW)
                ? 1.0D
                : 1.2D;
    }

    /**
     * Secondary damage counts as projectile damage and everything else as melee.
     */
    @Override
    public DamageKind damageKind(MercEntity.WeaponSlot s) {
        return (s == MercEntity.WeaponSlot.SECONDARY) ? DamageKind.PROJECTILE : DamageKind.MELEE;
    }

    /**
     * Syringes fall off from full damage within 8 blocks to 85% at 16 and 70% at 24; the crossbow
     * keeps full damage out to 32.
     */
    @Override public double falloffCloseDist(MercEntity.WeaponSlot s) { return getSecondaryWeapon() == MedicSecondaryWeapon.CRUSADERS_CROSSBOW ? 28.0D : 8.0D; }
    @Override public double falloffMidDist(MercEntity.WeaponSlot s) { return getSecondaryWeapon() == MedicSecondaryWeapon.CRUSADERS_CROSSBOW ? 28.0D : 16.0D; }
    @Override public double falloffFarDist(MercEntity.WeaponSlot s) { return getSecondaryWeapon() == MedicSecondaryWeapon.CRUSADERS_CROSSBOW ? 32.0D : 24.0D; }
    @Override public double falloffCloseMult(MercEntity.WeaponSlot s) { return getSecondaryWeapon() == MedicSecondaryWeapon.CRUSADERS_CROSSBOW ? 1.0D : 1.0D; }
    @Override public double falloffMidMult(MercEntity.WeaponSlot s) { return getSecondaryWeapon() == MedicSecondaryWeapon.CRUSADERS_CROSSBOW ? 1.0D : 0.85D; }
    @Override public double falloffFarMult(MercEntity.WeaponSlot s) { return getSecondaryWeapon() == MedicSecondaryWeapon.CRUSADERS_CROSSBOW ? 1.0D : 0.7D; }

    /* =========================
       Animation (GeckoLib)
       ========================= */

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The main controller picks one clip per frame with a 2-tick blend, in priority order:
        // dance, reload, active healing, then the slot's own idle, run or swing.
        controllers.add(new AnimationController<>(this, "main", 2, state -> {
            boolean moving = isMovingEvenSlow();
            WeaponSlot slot = getActiveSlot();
            var ctrl = state.getController();

            // Dance override
            if (isKazotskyDancing()) {
                // The dance plays slightly faster than authored, at 1.12×.
                ctrl.setAnimationSpeed(1.12F);
                return state.setAndContinue(DANCE);
            }

            // Reloading overrides slot anims
            if (isReloading()) {
                // During a medigun reload state the medigun shows idle or run rather than the heal
                // pose; the syringe gun shows its reload clip; melee falls through to its normal
                // clips.
                switch (slot) {
                    case PRIMARY -> {
                        // Medigun can still play idle/run instead of healing
                        ctrl.setAnimationSpeed(1.0D);
                        return state.setAndContinue(moving ? MG_RUN : MG_IDLE);
                    }
                    case SECONDARY -> {
                        ctrl.setAnimationSpeed(1.0D);
                        return state.setAndContinue(moving ? SYR_RELOAD_RUN : SYR_RELOAD);
                    }
                    default -> {
                        // fallback to slot anim below
                    }
                }
            }

            // The heal pose needs a client-side patient within 8 blocks, alive, healing turned on
            // and the synced id matching that patient.
            if (slot == WeaponSlot.PRIMARY) {
                LivingEntity pat = getHealTargetClientEntity();
                // The range check comes before isAlive so a null patient short-circuits safely.
                boolean canReach = (pat != null && distanceTo(pat) <= HEAL_ANIM_RANGE);
                boolean healingNow = canReach
                        && pat.isAlive()
                        && isHealingActiveClient()
                        && getHealTargetIdClient() == pat.getId();

                if (healingNow) {
                    ctrl.setAnimationSpeed(1.0D);
                    return state.setAndContinue(moving ? MG_HEAL_RUN : MG_HEAL);
                }
            }

            // Fallback clips: medigun and syringe loop idle or run by movement; the bonesaw
            // handles its swing below.
            return switch (slot) {
                case PRIMARY -> {
                    ctrl.setAnimationSpeed(1.0D);
                    yield state.setAndContinue(moving ? MG_RUN : MG_IDLE);
                }
                case SECONDARY -> {
                    ctrl.setAnimationSpeed(1.0D);
                    yield state.setAndContinue(moving ? SYR_RUN : SYR_IDLE);
                }
                case MELEE -> {
                    // Swing takes priority, then idle/run.
                    if (this.swinging) {
                        // Starts the swing once; while it is already playing the controller is
                        // left to continue, and once it finishes the idle or run loop resumes even
                        // if swinging is still set.
                        if (!BS_SWING.equals(ctrl.getCurrentRawAnimation())) {
                            ctrl.setAnimationSpeed(1.0D);
                            yield state.setAndContinue(BS_SWING);
                        }
                        // Checked on frames after the swing clip is set, since the earlier branch
                        // returns on the frame that starts it.
                        if (ctrl.hasAnimationFinished()) {
                            ctrl.setAnimationSpeed(1.0D);
                            yield state.setAndContinue(moving ? BS_RUN : BS_IDLE);
                        }
                        ctrl.setAnimationSpeed(1.0D);
                        yield software.bernie.geckolib.animation.PlayState.CONTINUE;
                    }
                    ctrl.setAnimationSpeed(1.0D);
                    yield state.setAndContinue(moving ? BS_RUN : BS_IDLE);
                }
                default -> { ctrl.setAnimationSpeed(1.0D); yield state.setAndContinue(MG_IDLE); }
            };
        }));

        // The legs controller stops during the dance so the dance clip drives the whole body.
        controllers.add(new AnimationController<>(this, "legs", 2, state -> {
            if (isKazotskyDancing()) return software.bernie.geckolib.animation.PlayState.STOP;

            boolean moving = isMovingEvenSlow();
            WeaponSlot slot = getActiveSlot();
            var ctrl = state.getController();

            // Moving legs use the run loop with speed scaled to actual horizontal velocity.
            if (moving) {
                ctrl.setAnimationSpeed(animSpeedMulFromVelocity());
                return state.setAndContinue(LEGS_RUN);
            }

            ctrl.setAnimationSpeed(1.0D);
            // Standing legs use a different idle pose with the bonesaw out than with the ranged
            // weapons.
            return state.setAndContinue((slot == WeaponSlot.MELEE) ? LEGS_IDLE_2 : LEGS_IDLE_1);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    /**
     * Squared horizontal speed above 0.000025, which is a speed of 0.005 blocks per tick; vertical
     * motion is ignored.
     */
    protected boolean isMovingEvenSlow() {
        var v = getDeltaMovement();
        return (v.x * v.x + v.z * v.z) > 0.000025D;
    }

    /**
     * Leg speed is 80× horizontal speed, clamped to 0.35–1.6: 0.01 blocks per tick plays at 0.8,
     * 0.003 is raised to 0.35 and 0.03 is held at 1.6.
     */
    protected float animSpeedMulFromVelocity() {
        var v = getDeltaMovement();
        double horiz = Math.sqrt(v.x * v.x + v.z * v.z);
        float mul = (float) (horiz * 80.0D);
        return Mth.clamp(mul, 0.35f, 1.6f);
    }

    // ------------------------------------------------------------------------
    // SAVE
    // ------------------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Weapons are saved by string id rather than ordinal so saves survive changes to enum
        // order.
        super.addAdditionalSaveData(tag);

        tag.putString("MedicPrimaryWeapon", getPrimaryWeapon().id());
        tag.putString("MedicSecondaryWeapon", getSecondaryWeapon().id());

        // Secondary clip state
        tag.putInt("MedicClipSecondary", this.clipSecondary);
        // The reserve is read through super.getAmmo, bypassing this class's getAmmo override.
        tag.putInt("MedicSecondaryReserve", super.getAmmo(MercEntity.WeaponSlot.SECONDARY));

        tag.putInt("UberTicks", getUberChargeTicks());
        tag.putFloat("UberChargeRemainder", uberChargeRemainder);
        tag.putInt("HealTargetId", entityData.get(DATA_HEAL_TARGET_ID));
    }

    // ------------------------------------------------------------------------
    // LOAD
    // ------------------------------------------------------------------------

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        // Weapons load first so clipSize and maxAmmo below clamp against the loaded weapon;
        // missing keys fall back to Medigun and syringe gun.
        super.readAdditionalSaveData(tag);

        if (tag.contains("MedicPrimaryWeapon")) {
            setPrimaryWeapon(MedicPrimaryWeapon.fromId(tag.getString("MedicPrimaryWeapon")));
        } else {
            setPrimaryWeapon(MedicPrimaryWeapon.MEDIGUN);
        }

        if (tag.contains("MedicSecondaryWeapon")) {
            setSecondaryWeapon(MedicSecondaryWeapon.fromId(tag.getString("MedicSecondaryWeapon")));
        } else {
            setSecondaryWeapon(MedicSecondaryWeapon.SYRINGE_GUN);
        }

        // Secondary clip state
        if (tag.contains("MedicClipSecondary")) {
            // A saved clip larger than the weapon allows is clamped down; a missing clip loads as
            // full.
            this.clipSecondary = Mth.clamp(tag.getInt("MedicClipSecondary"), 0, clipSize(MercEntity.WeaponSlot.SECONDARY));
        } else {
            this.clipSecondary = clipSize(MercEntity.WeaponSlot.SECONDARY);
        }

        // A saved reserve is clamped to the weapon's cap; a missing one loads as a full reserve.
        if (tag.contains("MedicSecondaryReserve")) {
            super.setAmmo(MercEntity.WeaponSlot.SECONDARY,
                    Mth.clamp(tag.getInt("MedicSecondaryReserve"), 0, maxAmmo(MercEntity.WeaponSlot.SECONDARY)));
        } else {
            setAmmo(MercEntity.WeaponSlot.SECONDARY, maxAmmo(MercEntity.WeaponSlot.SECONDARY));
        }

        // Medic uber charge
        if (tag.contains("UberTicks")) {
            // Charge outside 0–400 is clamped; when the key is absent the synced charge keeps
            // whatever it held.
            int v = Mth.clamp(tag.getInt("UberTicks"), 0, 400);
            entityData.set(DATA_UBER_TICKS, v);
        }

        if (tag.contains("UberChargeRemainder")) {
            // Remainder is kept below 1 so loading never produces a whole tick of charge on its
            // own.
            uberChargeRemainder = Mth.clamp(tag.getFloat("UberChargeRemainder"), 0f, 0.999f);
        } else {
            uberChargeRemainder = 0f;
        }

        // Restore the synced heal target id
        if (tag.contains("HealTargetId")) {
            // The stored id is written back unchecked; getHealTargetServerEntity returns null if
            // no current entity has that id.
            entityData.set(DATA_HEAL_TARGET_ID, tag.getInt("HealTargetId"));
        }
    }

    /* =========================
       Sounds
       ========================= */

    @Nullable @Override
    public SoundEvent reloadCycleSound(MercEntity.WeaponSlot slot) {
        // Only the syringe or crossbow slot has a reload sound.
        return slot == MercEntity.WeaponSlot.SECONDARY ? ModSounds.SYRINGE_RELOAD.get() : null;
    }

    @Override public float reloadSoundVolume(MercEntity.WeaponSlot slot) {
        // Reload volume is 0.6 for the primary slot and 0.5 for every other slot.
        return slot == MercEntity.WeaponSlot.PRIMARY ? 0.6f : 0.5f;
    }
    @Override public float reloadSoundPitch(MercEntity.WeaponSlot slot) { return 1.0f; }

    /**
     * Fire sounds exist only for the secondary, with separate crit variants for crossbow and
     * syringe; other slots stay silent.
     */
    @Nullable @Override
    protected SoundEvent fireSound(MercEntity.WeaponSlot slot, boolean crit) {
        if (slot == MercEntity.WeaponSlot.SECONDARY) {
            if (getSecondaryWeapon() == MedicSecondaryWeapon.CRUSADERS_CROSSBOW) {
                return crit ? ModSounds.CROSSBOW_SHOOT_CRIT.get() : ModSounds.CROSSBOW_SHOOT.get();
            }
            return crit ? ModSounds.SYRINGE_FIRE_CRIT.get() : ModSounds.SYRINGE_FIRE.get();
        }
        return null;
    }

    /**
     * Secondary shots play at volume 1.6 and other slots at 0, matching the null sound above.
     */
    @Override protected float fireSoundVolume(MercEntity.WeaponSlot slot, boolean crit) {
        return slot == MercEntity.WeaponSlot.SECONDARY ? 1.6f : 0f;
    }

    @Override protected float getSoundVolume() { return 0.5f; }

    public float getVoicePitch() { return 1.0f; }

    @Override
    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }

    @Override protected SoundEvent getAmbientSound() { return ModSounds.MEDIC_BATTLECRY.get(); }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return ModSounds.MEDIC_HURT.get(); }
    @Override protected SoundEvent getDeathSound() { return ModSounds.MEDIC_DEATH.get(); }

    /**
     * Ambient chances come 1200–2199 ticks apart, and playAmbientSound then keeps only 30% of
     * them.
     */
    @Override
    public int getAmbientSoundInterval() {
        return 1200 + getRandom().nextInt(1000);
    }

    @Override
    public void playAmbientSound() {
        // Any roll of 0.30 or above skips the voice line.
        if (getRandom().nextFloat() >= 0.30f) return;
        super.playAmbientSound();
    }

    @Override
    protected @org.jetbrains.annotations.Nullable SoundEvent kazotskyDanceVoiceSound() {
        return ModSounds.MEDIC_DANCE.get();
    }

    /**
     * Server-only sound at the Medic's position; a null player argument means all nearby players
     * hear it, and a null event is ignored.
     */
    private void playAt(@Nullable SoundEvent evt, SoundSource src, float vol, float pitch) {
        if (evt == null) return;
        if (!level().isClientSide) {
            level().playSound(null, getX(), getY(), getZ(), evt, src, vol, pitch);
        }
    }

    @Override
    protected SoundEvent medicCallSoundEvent() { return ModSounds.MEDIC_MEDIC.get(); }
    @Override protected SoundEvent meleedareSoundEvent() { return ModSounds.MEDIC_MELEEDARE.get(); }
    @Override protected SoundEvent helpSoundEvent() { return ModSounds.MEDIC_HELPME.get(); }
    @Override protected SoundEvent negativeSoundEvent() { return ModSounds.MEDIC_NEGATIVE.get(); }
    @Override protected SoundEvent celebrateSoundEvent() { return ModSounds.MEDIC_CELEBRATE.get(); }
    @Override protected SoundEvent incomingSoundEvent() { return ModSounds.MEDIC_INCOMING.get(); }
    @Override protected SoundEvent incomingSpySoundEvent() { return ModSounds.MEDIC_SPY.get(); }
    @Override protected SoundEvent incomingSentrySoundEvent() { return ModSounds.MEDIC_SENTRY.get(); }

    @Override
    protected @Nullable SoundEvent reviveSoundEvent() {
        return ModSounds.MEDIC_RESURRECT.get();
    }

    @Override
    protected SoundEvent meleeAttackSound() {
        return ModSounds.CROWBAR_HIT.get();
    }

    /**
     * Kills with the medigun slot never count toward celebration; secondary and melee kills do.
     */
    @Override
    protected boolean celebrateCountsFor(WeaponSlot slot, DamageKind kind) {
        return slot != WeaponSlot.PRIMARY;
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        // Keeps the inherited body size but sets the eye height to 1.62, which also fixes where
        // getEyePosition aims and lifts shots from.
        return super.getDefaultDimensions(pose).withEyeHeight(1.62f);
    }

    // Team colour used for the medic's name
    protected abstract ChatFormatting getTeamNameColor();

    /**
     * Uses the custom name if one is set, otherwise the entity type name, and copies it before
     * styling so the shared component is not altered.
     */
    @Override
    public Component getName() {
        // Base name component (either custom name or the entity type name)
        Component base = hasCustomName()
                ? getCustomName()
                : super.getTypeName();

        // Apply coloured copy to TF2 team
        return base.copy()
                .withStyle(getTeamNameColor());
    }

    @Override
    public SpawnGroupData finalizeSpawn(
            ServerLevelAccessor level,
            DifficultyInstance difficulty,
            MobSpawnType reason,
            @Nullable SpawnGroupData spawnData
    ) {
        // On spawn both weapons are rerolled, then ammo is refilled to the rolled weapons' limits
        // and health is set from config.
        SpawnGroupData data = super.finalizeSpawn(level, difficulty, reason, spawnData);

        // Weapons must be set before refilling, since maxAmmo and clipSize depend on the equipped
        // secondary.
        setPrimaryWeapon(MedicPrimaryWeapon.random(random));
        setSecondaryWeapon(MedicSecondaryWeapon.random(random));

        // Reset weapon state on spawn/respawn
        setAmmo(MercEntity.WeaponSlot.PRIMARY, 0);
        // The crossbow refills to 38 reserve and 1 bolt; the syringe gun to 150 and 40.
        setAmmo(MercEntity.WeaponSlot.SECONDARY, maxAmmo(MercEntity.WeaponSlot.SECONDARY));
        setClipAmmo(MercEntity.WeaponSlot.SECONDARY, clipSize(MercEntity.WeaponSlot.SECONDARY));

        // Max health comes from config and current health is set to that value, so a new Medic
        // starts at full health under any configured maximum.
        AttributeInstance maxHealth = getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            maxHealth.setBaseValue(ModCommonConfig.COMMON.mobs.medic.maxHealth.get());
            this.setHealth((float) maxHealth.getBaseValue());
        }

        return data;
    }

    @Override
    public Vec3 getMuzzleLocalOffset(MercEntity.WeaponSlot slot) {
        // Local muzzle offsets per weapon: the medigun is used for the beam start, the crossbow
        // and syringe gun differ slightly, and melee uses the origin.
        if (slot == MercEntity.WeaponSlot.PRIMARY) {
            return new Vec3(-0.4, 0.4, 0.57);
        }

        if (slot == MercEntity.WeaponSlot.SECONDARY) {
            if (getSecondaryWeapon() == MedicSecondaryWeapon.CRUSADERS_CROSSBOW) {
                return new Vec3(-0.32, 0.35, 0.55);
            }
            return new Vec3(-0.3, 0.32, 0.5);
        }

        return Vec3.ZERO;
    }
}
