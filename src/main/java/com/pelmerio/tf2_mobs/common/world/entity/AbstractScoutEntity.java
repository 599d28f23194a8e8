/*
 * Defines a Scout mercenary mob: its weapon loadout, ammo, combat slot choice, reload behaviour,
 * Mad Milk throw, item pickup, animations, sounds and saving. The primary and secondary weapon
 * choices and the Mad Milk timers live in synced entity data, so the server's state drives the
 * GeckoLib controllers on the client; clip counts are plain fields, while reserve ammo goes
 * through the base class's setAmmo and getAmmo. Each server tick runs tickPrimaryReloadEscape,
 * tickScoutPickup and tickMadMilkTimersServer; decideCombatSlot and shouldInterruptReload then
 * read the escape state that the tick leaves behind. Most per-weapon stats are switches on the
 * synced weapon, so ammo and clip setters must run after the weapon is set, as the constructor,
 * finalizeSpawn and readAdditionalSaveData all do.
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
import com.pelmerio.tf2_mobs.common.ai.goals.RoutineResupplyAtDispenserGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.ScoutLeapGoal;
import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritType;
import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.world.entity.api.LeapUser;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.ThrownMadMilk;

import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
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
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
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
 * Subclasses supply the entity type and getFactionColor; everything else about weapons, ammo, AI
 * goals and animation is shared here.
 */
public abstract class AbstractScoutEntity extends MercEntity implements GeoEntity, LeapUser {

    //Shared Geckolib instance for mobs
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    //Reserve and clip defaults
    public static final int MAX_RESERVE_SCATTERGUN = 24;
    /**
     * The Force a Nature has no reserve constant of its own; maxAmmo gives it
     * MAX_RESERVE_SCATTERGUN.
     */
    public static final int MAX_RESERVE_SHORTSTOP = 32;
    public static final int MAX_RESERVE_PISTOL     = 36;

    // Clip sizes per weapon type
    public static final int CLIP_SCATTERGUN = 6;
    public static final int CLIP_SHORTSTOP = 4;
    public static final int CLIP_PISTOL = 12;
    /**
     * clipSize uses these per-weapon values, and setClipAmmo and readAdditionalSaveData clamp to
     * them, so changing one also changes how many rounds a saved or refilled clip can hold.
     */
    public static final int CLIP_FORCE_A_NATURE = 2;

    //Mad MILK cooldown length
    public static final int MAD_MILK_COOLDOWN_TICKS = 400; // 20s
    /**
     * Length of the synced throw window; while it is above zero, the main animation controller
     * plays BAT_SWING for a Scout holding Mad Milk.
     */
    public static final int MAD_MILK_THROW_TICKS = 12;

    //Force a Nature recoil cooldown
    public static final int FORCE_A_NATURE_RECOIL_COOLDOWN_TICKS = 40;

    //Current ammo (primary and secondary)
    protected int clipPrimary = CLIP_SCATTERGUN;
    /**
     * Clips are held only in these fields, not in synced data; they are written to NBT under
     * ScoutClipPrimary and ScoutClipSecondary, and setClipAmmo clamps them to the current weapon's
     * clip size.
     */
    protected int clipSecondary = CLIP_PISTOL;

    //Leap and Mad Milk timers
    protected int leapCooldownTicks = 0;
    /**
     * hurt rejects all damage while this is above zero; tick counts it down on both client and
     * server.
     */
    protected int leapInvulnTicks = 0;
    /**
     * Server-side copy of the Mad Milk cooldown; setMadMilkCooldownTicks and
     * tickMadMilkTimersServer always write it together with DATA_MAD_MILK_COOLDOWN so the client
     * sees the same value.
     */
    private int madMilkCooldownTicks = 0;
    private int madMilkThrowTicks = 0;

    //Force a Nature recoil cooldown
    protected int forceANatureRecoilCooldownTicks = 0;

    //Weapon types
    public enum ScoutPrimaryWeapon {
        /**
         * The ordinal is what goes into DATA_PRIMARY_WEAPON, and fromOrdinal decodes it, so
         * reordering these constants changes which weapon a synced int means; saves use the id
         * string and are not affected.
         */
        SCATTERGUN("scattergun"),
        FORCE_A_NATURE("force_a_nature"),
        SHORTSTOP("shortstop");

        private final String id;
        ScoutPrimaryWeapon(String id) { this.id = id; }
        public String id() { return id; }

        /**
         * Linear search over the ids; an unknown id, including one from a missing tag, falls back
         * to SCATTERGUN.
         */
        public static ScoutPrimaryWeapon fromId(String id) {
            for (ScoutPrimaryWeapon w : values()) if (w.id.equals(id)) return w;
            return SCATTERGUN; // default
        }

        /**
         * Bounds-checked decode of a synced ordinal; any value outside 0..2 becomes SCATTERGUN.
         */
        public static ScoutPrimaryWeapon fromOrdinal(int ord) {
            ScoutPrimaryWeapon[] vs = values();
            return (ord >= 0 && ord < vs.length) ? vs[ord] : SCATTERGUN;
        }

        /**
         * Uniform pick over all three primaries, used by finalizeSpawn.
         */
        public static ScoutPrimaryWeapon random(RandomSource r) {
            ScoutPrimaryWeapon[] vs = values();
            return vs[r.nextInt(vs.length)];
        }
    }

    /**
     * Same encoding as the primary enum: the ordinal is synced in DATA_SECONDARY_WEAPON and the id
     * is saved; unknown ids and ordinals fall back to PISTOL.
     */
    public enum ScoutSecondaryWeapon {
        PISTOL("pistol"),
        MAD_MILK("mad_milk");

        private final String id;
        ScoutSecondaryWeapon(String id) { this.id = id; }
        public String id() { return id; }

        public static ScoutSecondaryWeapon fromId(String id) {
            for (ScoutSecondaryWeapon w : values()) if (w.id.equals(id)) return w;
            return PISTOL; // default
        }

        public static ScoutSecondaryWeapon fromOrdinal(int ord) {
            ScoutSecondaryWeapon[] vs = values();
            return (ord >= 0 && ord < vs.length) ? vs[ord] : PISTOL;
        }

        public static ScoutSecondaryWeapon random(RandomSource r) {
            ScoutSecondaryWeapon[] vs = values();
            return vs[r.nextInt(vs.length)];
        }
    }

    /**
     * Holds the ScoutPrimaryWeapon ordinal, so the client-side animation controllers can choose
     * weapon-specific clips.
     */
    private static final EntityDataAccessor<Integer> DATA_PRIMARY_WEAPON =
            SynchedEntityData.defineId(AbstractScoutEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> DATA_SECONDARY_WEAPON =
            SynchedEntityData.defineId(AbstractScoutEntity.class, EntityDataSerializers.INT);

    //Let Mad Milk lockout sync to client
    private static final EntityDataAccessor<Integer> DATA_MAD_MILK_COOLDOWN =
            SynchedEntityData.defineId(AbstractScoutEntity.class, EntityDataSerializers.INT);

    //Let Mad Milk throw animation sync to client
    private static final EntityDataAccessor<Integer> DATA_MAD_MILK_THROW =
            SynchedEntityData.defineId(AbstractScoutEntity.class, EntityDataSerializers.INT);

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        // These defaults exist before the constructor body runs, so the getters return Scattergun
        // and Pistol even before any setter is called.
        b.define(DATA_PRIMARY_WEAPON, ScoutPrimaryWeapon.SCATTERGUN.ordinal());
        b.define(DATA_SECONDARY_WEAPON, ScoutSecondaryWeapon.PISTOL.ordinal());
        b.define(DATA_MAD_MILK_COOLDOWN, 0);
        b.define(DATA_MAD_MILK_THROW, 0);
    }

    public ScoutPrimaryWeapon getPrimaryWeapon() {
        // Used on both sides; it reads the synced ordinal, so the client gets whatever the server
        // last set.
        return ScoutPrimaryWeapon.fromOrdinal(this.entityData.get(DATA_PRIMARY_WEAPON));
    }

    /**
     * Returns the same synced value as getPrimaryWeapon; the animation code calls this name.
     */
    public ScoutPrimaryWeapon getPrimaryWeaponClient() {
        return getPrimaryWeapon();
    }

    public void setPrimaryWeapon(ScoutPrimaryWeapon type) {
        // Null is treated as the default weapon rather than rejected.
        if (type == null) type = ScoutPrimaryWeapon.SCATTERGUN;
        this.entityData.set(DATA_PRIMARY_WEAPON, type.ordinal());
    }

    public ScoutSecondaryWeapon getSecondaryWeapon() {
        return ScoutSecondaryWeapon.fromOrdinal(this.entityData.get(DATA_SECONDARY_WEAPON));
    }

    public ScoutSecondaryWeapon getSecondaryWeaponClient() {
        return getSecondaryWeapon();
    }

    public void setSecondaryWeapon(ScoutSecondaryWeapon type) {
        // Null maps to PISTOL, matching the synced default.
        if (type == null) type = ScoutSecondaryWeapon.PISTOL;
        this.entityData.set(DATA_SECONDARY_WEAPON, type.ordinal());
    }

    public int getMadMilkCooldownTicks() {
        // clamp to avoid negative junk from packets
        return Math.max(0, this.entityData.get(DATA_MAD_MILK_COOLDOWN));
    }

    /**
     * On the server this tracks madMilkCooldownTicks, because every write to that field also
     * writes the synced value.
     */
    public boolean isMadMilkOnCooldown() {
        return getMadMilkCooldownTicks() > 0;
    }

    /**
     * Ticks left in the throw animation window, clamped at zero; read by the main animation
     * controller.
     */
    public int getMadMilkThrowTicksClient() {
        return Math.max(0, this.entityData.get(DATA_MAD_MILK_THROW));
    }

    // Server-only setter
    protected void setMadMilkCooldownTicks(int ticks) {
        // Negative input becomes 0; the field and the synced value are always updated together.
        this.madMilkCooldownTicks = Math.max(0, ticks);
        this.entityData.set(DATA_MAD_MILK_COOLDOWN, this.madMilkCooldownTicks);
    }

    protected void setMadMilkThrowTicks(int ticks) {
        this.madMilkThrowTicks = Math.max(0, ticks);
        // Sync the clamped value so the client's BAT_SWING play lasts as long as the server's
        // window.
        this.entityData.set(DATA_MAD_MILK_THROW, this.madMilkThrowTicks);
    }

    //Animations
    //Primary Weapon Animations
    private static final RawAnimation SG_IDLE = RawAnimation.begin().thenLoop("scout.scattergun.idle"); //Scattergun stationary animation
    private static final RawAnimation SG_RUN = RawAnimation.begin().thenLoop("scout.scattergun.running"); //Scattergun running animation
    private static final RawAnimation PST_IDLE = RawAnimation.begin().thenLoop("scout.pistol.idle"); //Pistol stationary animation
    private static final RawAnimation PST_RUN = RawAnimation.begin().thenLoop("scout.pistol.running"); //Pistol running animation
    private static final RawAnimation BAT_IDLE = RawAnimation.begin().thenLoop("scout.bat.idle"); //Bat stationary animation
    private static final RawAnimation BAT_RUN = RawAnimation.begin().thenLoop("scout.bat.running"); //Bat running animation
    /**
     * BAT_SWING plays once per setAndContinue, and it is shared by the melee swing and the Mad
     * Milk throw.
     */
    private static final RawAnimation BAT_SWING = RawAnimation.begin().then("scout.bat.swinging", Animation.LoopType.PLAY_ONCE); //Bat swinging one-shot animation - now also Mad Milk throw

    //Shared Reload overrides
    private static final RawAnimation SG_RELOAD_IDLE = RawAnimation.begin().thenLoop("scout.scattergun.reloading"); //Scattergun reloading stationary animation
    private static final RawAnimation SG_RELOAD_RUN = RawAnimation.begin().thenLoop("scout.scattergun.running.reloading"); //Scattergun reloading running animation
    /**
     * HOLD_ON_LAST_FRAME keeps the last pose after the clip ends; the pistol reload branch checks
     * hasAnimationFinished to stop it.
     */
    private static final RawAnimation PST_RELOAD_IDLE = RawAnimation.begin().then("scout.pistol.reloading", Animation.LoopType.HOLD_ON_LAST_FRAME); //Pistol reloading stationary animation
    private static final RawAnimation PST_RELOAD_RUN = RawAnimation.begin().then("scout.pistol.running.reloading", Animation.LoopType.HOLD_ON_LAST_FRAME); //Pistol reloading running animation
    private static final RawAnimation SS_RELOAD_IDLE = RawAnimation.begin().then("scout.shortstop.reloading", Animation.LoopType.HOLD_ON_LAST_FRAME); //Shortstop reloading stationary animation
    private static final RawAnimation SS_RELOAD_RUN = RawAnimation.begin().then("scout.shortstop.running.reloading", Animation.LoopType.HOLD_ON_LAST_FRAME); //Shortstop reloading running animation

    //Throwable (Mad Milk) animations
    private static final RawAnimation THROWABLE_IDLE = RawAnimation.begin().thenLoop("scout.throwable.idle");
    private static final RawAnimation THROWABLE_RUN = RawAnimation.begin().thenLoop("scout.throwable.running");

    //Force a Nature reload overrides
    private static final RawAnimation FAN_RELOAD_IDLE = RawAnimation.begin().then("scout.force-a-nature.reloading", Animation.LoopType.HOLD_ON_LAST_FRAME);
    private static final RawAnimation FAN_RELOAD_RUN = RawAnimation.begin().then("scout.force-a-nature.running.reloading", Animation.LoopType.HOLD_ON_LAST_FRAME);

    //Dance and legs
    private static final RawAnimation DANCE = RawAnimation.begin().thenLoop("scout.kazotsky_kick"); //Kazotsky dance animation
    private static final RawAnimation LEGS_IDLE = RawAnimation.begin().thenLoop("scout.idle.legs"); //Stationary animation
    private static final RawAnimation LEGS_RUN = RawAnimation.begin().thenLoop("scout.running.legs"); //Running animation

    //Goals: Order Move + Raid Move + Wander + Look
    private MercOrderMoveToBlockGoal moveOrderGoal;

    protected AbstractScoutEntity(EntityType<? extends AbstractScoutEntity> type, Level level) {
        super(type, level);
        // Experience dropped on death.
        this.xpReward = 5;

        // default activeSlot
        this.setActiveSlot(MercEntity.WeaponSlot.PRIMARY);

        // default weapons (randomized later in finalizeSpawn)
        this.setPrimaryWeapon(ScoutPrimaryWeapon.SCATTERGUN);
        this.setSecondaryWeapon(ScoutSecondaryWeapon.PISTOL);

        // reserve
        this.setAmmo(MercEntity.WeaponSlot.PRIMARY, MAX_RESERVE_SCATTERGUN);
        this.setAmmo(MercEntity.WeaponSlot.SECONDARY, MAX_RESERVE_PISTOL);

        // clip, current ammo
        this.setClipAmmo(MercEntity.WeaponSlot.PRIMARY, CLIP_SCATTERGUN);
        this.setClipAmmo(MercEntity.WeaponSlot.SECONDARY, CLIP_PISTOL);

        // Replaces the default movement controller with FreeAimMoveControl.
        this.moveControl = new FreeAimMoveControl(this);
    }

    /**
     * MAX_HEALTH here is only the attribute's starting value; finalizeSpawn overwrites it with the
     * configured Scout health.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 12.5)
                .add(Attributes.MOVEMENT_SPEED, 0.20)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(NeoForgeMod.SWIM_SPEED, 1.80);
    }

    /**
     * In the goal selector a lower number means higher priority, so swimming (0) comes before
     * dancing, emergency resupply and reloading, which share priority 1, then combat and leaping
     * (2), calling a medic (3), move orders and resupply (4–5), and wandering or banner goals (6);
     * the target selector is a separate list.
     */
    @Override
    protected void registerGoals() {
        // [0] Basic survival
        this.goalSelector.addGoal(0, new FloatGoal(this)); // swim

        // [1] Dancing
        this.goalSelector.addGoal(1, new KazotskyDanceGoal(this, 1.0, 28));

        // [6] Idle wander/look low priority
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 1.10));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0f));

        // [4–5] Movement priorities: Move-to-block then owner move order (sneak-left-click)
        this.moveOrderGoal = new MercOrderMoveToBlockGoal(this, 1.0);
        // Registers the same instance that was stored in moveOrderGoal, so orders given through
        // issueMoveOrderToBlock reach the running goal.
        this.goalSelector.addGoal(4, moveOrderGoal);
        this.goalSelector.addGoal(5, new MercRaidMoveToBlockGoal(this, 1.0, 2.5, 20));
        this.goalSelector.addGoal(5, new MercOrderMoveGoal(this, 1.0, 6.0f, 4.5f));

        // [2] Targeting: owner retaliation + acquisition
        this.targetSelector.addGoal(2, new MercOwnerHurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new MercOwnerHurtTargetGoal(this));
        // Target acquisition searches LivingEntity; the builder settings shape which target is
        // picked and when it is replaced.
        this.targetSelector.addGoal(2, new MercNearestAttackableTargetGoal<>(this, LivingEntity.class, true)
                .setFrontOnly(true)           // front cone only
                .setVerticalFactor(0.5)       // keep vertical checks reasonable
                .setLockedRescanFactor(4.0)   // when locked, rescan less often
                .setSwitchHysteresis(0.85));  // only switch for clearly better targets

        // [1] Pre-emptive gearing: low reserve and empty clip → head back now
        this.goalSelector.addGoal(1, new EmergencyResupplyAtDispenserGoal<>(this));

        // [4] Routine resupply when idle and missing some ammo
        this.goalSelector.addGoal(4, new RoutineResupplyAtDispenserGoal<>(this));

        // [1] Top priority when empty: dive to cover, then resume moving
        this.goalSelector.addGoal(1, new ReloadGoal<>(
                this,
                0.9,   // reloadSpeedMod
                8,     // seekSearchMin
                10,    // seekSearchMax
                5.0,   // maxSpreadRadius
                8.5,   // maxChaseDistancePlayer
                4.0,   // coverSearchDistance
                20,    // reloadTimeoutTicks
                40     // coverCooldownTicks
        ));

        // [3] Move to call Medic
        this.goalSelector.addGoal(3, new CallMedicGoal<>(this));

        // [6] Long-range banner seeking if no other orders/targets
        this.goalSelector.addGoal(6, new NavigateToEnemyBannerGoal<>(this, /*speed*/1.0, /*arrive*/4.0, /*refresh*/40));
        this.goalSelector.addGoal(6, new GuardTeamBannerGoal<>(this,      1.0, 24.0, 60));

        // [2] Combat
        this.goalSelector.addGoal(2, new CombatGoal<>(this,
                /*attackRadius*/14.0, /*attackMinRange*/6.5, /*hysteresis*/6.0,
                /*chaseRange*/22.0, /*giveupRange*/12.0, /*keepDistance*/8.0)
                .setSpeedModifier(1.0)
                .setBackpedalPushFactor(7.0)
                .setFocusDelayTicks(2)
                .setMeleeExtraReach(0.30)
                .setMeleeAttackInterval(5)
                .setFollowingTargetEvenIfNotSeen(true)
                .setOrbiting(true, 8.0, 3.5, 4, 8, 20, 30));

        // [2] Mobility: Scout leap
        this.goalSelector.addGoal(2,  new ScoutLeapGoal<>(this));

        // [4] Soft follow toward a rally banner when nothing else to do
        this.goalSelector.addGoal(4, new RallyApproachGoal<>(this, 1.0, 2.5));
    }

    // Move orders
    @Override public void issueMoveOrderToBlock(BlockPos pos, int ttlTicks) {
        // Orders given before registerGoals has run are silently dropped.
        if (moveOrderGoal != null) moveOrderGoal.issue(pos, ttlTicks);
    }

    // Scout-only inventory storage
    private final SimpleContainer scoutStorage = new SimpleContainer(27);
    /**
     * Ticks to wait before the next pickup attempt; set to 2 after each item taken.
     */
    private int scoutPickupCooldown = 0;

    public Container getScoutStorage() {
        return this.scoutStorage;
    }

    /**
     * Pickup happens only for a hired Scout whose special toggle is off; tickScoutPickup checks
     * this every server tick.
     */
    protected boolean canPickupItemsNow() {
        return isHired() && !isSpecialToggleOn();
    }

    // Lets Scout escape a primary reload by switching to pistol or melee when a target gets close.
    private enum PrimaryReloadEscapeMode { NONE, SECONDARY, MELEE }
    /**
     * Escape state written by tickPrimaryReloadEscape and read by decideCombatSlot and
     * shouldInterruptReload; it is not saved, so a reloaded world starts at NONE.
     */
    private PrimaryReloadEscapeMode primaryReloadEscapeMode = PrimaryReloadEscapeMode.NONE;
    /**
     * One-shot flag: set when a pistol escape ends, and consumed by the next decideCombatSlot call
     * so that call prefers the primary.
     */
    private boolean forcePrimaryAfterSecondaryEscape = false;

    /**
     * Checks run in a fixed order: a ready Mad Milk throw, then an active reload escape, then the
     * post-escape primary preference, then Hold-mode rules, then the normal
     * primary-then-pistol-then-melee fallback; the first check that matches decides the slot.
     */
    @Override
    public WeaponSlot decideCombatSlot() {
        LivingEntity t = getTarget();
        boolean targetValid = (t != null) && isValidCombatTarget(t);
        // distanceTo gives plain distance in blocks; without a valid target it is infinity, so
        // every range check below fails. The Mad Milk check comes first, so with the weapon off
        // cooldown and a target at 20 blocks or less it wins even in Hold mode.
        double dist2 = targetValid ? this.distanceTo(t) : Double.POSITIVE_INFINITY;

        // Throw Mad Milk whenever it's ready and the target is within throw range
        if (targetValid
                && this.getSecondaryWeapon() == ScoutSecondaryWeapon.MAD_MILK
                && !isMadMilkOnCooldown()
                && dist2 <= 20.0) {
            return WeaponSlot.SECONDARY;
        }

        if (primaryReloadEscapeMode == PrimaryReloadEscapeMode.SECONDARY) {
            // A pistol escape keeps the secondary only while the pistol clip still has rounds.
            if (secondaryCanEscapePrimaryReload()) {
                return WeaponSlot.SECONDARY;
            }
            // If the pistol ran dry, stop escaping and let the reload finish.
            primaryReloadEscapeMode = PrimaryReloadEscapeMode.NONE;
        }

        if (primaryReloadEscapeMode == PrimaryReloadEscapeMode.MELEE) {
            // The melee escape holds until tickPrimaryReloadEscape clears it.
            return WeaponSlot.MELEE;
        }

        // Right after the pistol run, let the primary reserve actually matter.
        if (forcePrimaryAfterSecondaryEscape) {
            // The flag is cleared before the check so the preference applies to exactly one call,
            // even when the primary turns out to be empty.
            forcePrimaryAfterSecondaryEscape = false;

            if (getReserveAmmo(WeaponSlot.PRIMARY) > 0 || getClipAmmo(WeaponSlot.PRIMARY) > 0) {
                return WeaponSlot.PRIMARY;
            }
        }

        // Hold mode counts clip plus reserve, so a weapon that only needs a reload still counts as
        // usable.
        if (getOrderMode() == OrderMode.HOLD) {
            boolean primaryHasAmmo =
                    getClipAmmo(WeaponSlot.PRIMARY) > 0 || getReserveAmmo(WeaponSlot.PRIMARY) > 0;

            // A Mad Milk secondary never counts as pistol ammo, so a Mad Milk Scout on Hold uses
            // the primary or melee.
            boolean pistolHasAmmo =
                    getSecondaryWeapon() == ScoutSecondaryWeapon.PISTOL
                            && (getClipAmmo(WeaponSlot.SECONDARY) > 0 || getReserveAmmo(WeaponSlot.SECONDARY) > 0);

            if (!primaryHasAmmo && !pistolHasAmmo) {
                return WeaponSlot.MELEE;
            }

            // With no pistol ammo, the primary is used if it has any clip or reserve; otherwise
            // melee.
            if (!pistolHasAmmo) {
                return primaryHasAmmo ? WeaponSlot.PRIMARY : WeaponSlot.MELEE;
            }

            // On Hold, prefer the pistol for mid/far targets
            // But if the target is under ~5 blocks, use primary
            if (dist2 <= 5.0) {
                return primaryHasAmmo ? WeaponSlot.PRIMARY : WeaponSlot.SECONDARY;
            }

            return WeaponSlot.SECONDARY;
        }

        // 1) Normal behavior: use primary if loaded
        if (clipPrimary > 0) return WeaponSlot.PRIMARY;

        // 2) Primary dry → pistol if available
        if (getSecondaryWeapon() == ScoutSecondaryWeapon.PISTOL && clipSecondary > 0) {
            // Reached only when the primary clip is empty and the pistol clip is loaded.
            return WeaponSlot.SECONDARY;
        }

        // 3) If either still has reserve, stick to ranged and let ReloadGoal do its thing
        boolean anyRanged =
                getReserveAmmo(WeaponSlot.PRIMARY) > 0
                        || (getSecondaryWeapon() == ScoutSecondaryWeapon.PISTOL
                        && getReserveAmmo(WeaponSlot.SECONDARY) > 0);

        // With both clips empty and no usable reserve, switch straight to the bat instead of
        // waiting for a reload.
        if (!anyRanged) return WeaponSlot.MELEE;

        // Prefer primary reserve; otherwise pistol
        if (getReserveAmmo(WeaponSlot.PRIMARY) > 0) return WeaponSlot.PRIMARY;
        // Choosing a slot that has reserve but an empty clip leaves the refill to the reload
        // logic.
        if (getSecondaryWeapon() == ScoutSecondaryWeapon.PISTOL && getReserveAmmo(WeaponSlot.SECONDARY) > 0) {
            return WeaponSlot.SECONDARY;
        }

        // 4) Out of all ammo → finish off with melee
        return WeaponSlot.MELEE;
    }

    // Custom Reload logic
    @Override
    public boolean shouldInterruptReload(WeaponSlot slot, @Nullable LivingEntity target) {
        // Only primary reloads can be interrupted; pistol reloads always finish.
        if (slot != WeaponSlot.PRIMARY) return false;

        // Force a Nature never escapes its reload.
        if (getPrimaryWeapon() == ScoutPrimaryWeapon.FORCE_A_NATURE) {
            // The Force a Nature reload always finishes, and tickPrimaryReloadEscape never starts
            // an escape for it.
            return false;
        }

        // Interrupt the primary reload only while an escape is active
        return primaryReloadEscapeMode != PrimaryReloadEscapeMode.NONE;
    }

    /**
     * Runs each server tick. Hysteresis: a pistol escape starts at 4 blocks or closer and ends
     * only past 8.5 blocks or when the pistol clip is empty; a melee escape starts at 3 blocks and
     * ends past 4.5 blocks or once the pistol is ready. For example, a target at 6 blocks keeps a
     * running pistol escape going but cannot start a new one.
     */
    private void tickPrimaryReloadEscape() {
        if (getPrimaryWeapon() == ScoutPrimaryWeapon.FORCE_A_NATURE) {
            // Clears any leftover escape state after a switch to the Force a Nature, so it cannot
            // carry over.
            primaryReloadEscapeMode = PrimaryReloadEscapeMode.NONE;
            forcePrimaryAfterSecondaryEscape = false;
            return;
        }

        LivingEntity t = getTarget();
        boolean targetValid = (t != null) && isValidCombatTarget(t);

        if (!targetValid) {
            // Losing the target ends every escape and drops the pending primary preference.
            primaryReloadEscapeMode = PrimaryReloadEscapeMode.NONE;
            forcePrimaryAfterSecondaryEscape = false;
            return;
        }

        boolean secondaryReady = secondaryCanEscapePrimaryReload();
        double dist2 = this.distanceTo(t);

        // While the primary reloads, decide whether to escape it.
        if (isReloading() && getActiveSlot() == WeaponSlot.PRIMARY) {
            // Close target: stop the reload immediately.
            if (secondaryReady && dist2 <= 4.0) {
                // The slot changes immediately, and shouldInterruptReload now returns true for the
                // primary, so the reload gives way on the same tick.
                primaryReloadEscapeMode = PrimaryReloadEscapeMode.SECONDARY;
                setActiveSlot(WeaponSlot.SECONDARY);
                return;
            }

            // Reached only when the pistol cannot fire, because a ready pistol at 4 blocks or
            // closer was handled just above.
            if (dist2 <= 3.0) {
                primaryReloadEscapeMode = PrimaryReloadEscapeMode.MELEE;
                setActiveSlot(WeaponSlot.MELEE);
                return;
            }

            // A target beyond these ranges lets the reload go on.
            primaryReloadEscapeMode = PrimaryReloadEscapeMode.NONE;
            return;
        }

        // Keep the pistol selected while the target is still close.
        if (primaryReloadEscapeMode == PrimaryReloadEscapeMode.SECONDARY) {
            // quickGap is true while the pistol can still fire and the target is within 8.5
            // blocks; the wider exit range keeps the slot from flicking back and forth.
            boolean quickGap = secondaryReady && dist2 <= 8.5;

            if (!quickGap) {
                // Once it's safe, end the escape.
                primaryReloadEscapeMode = PrimaryReloadEscapeMode.NONE;

                // Importantly: the very next slot check cannot loop straight back to secondary.
                // Use primary reserve if Scout still has any.
                if (getReserveAmmo(WeaponSlot.PRIMARY) > 0 || getClipAmmo(WeaponSlot.PRIMARY) > 0) {
                    // Without this flag, decideCombatSlot's normal fallback could choose the
                    // pistol again straight away while the primary clip is still empty.
                    forcePrimaryAfterSecondaryEscape = true;

                    if (getActiveSlot() != WeaponSlot.PRIMARY) {
                        setActiveSlot(WeaponSlot.PRIMARY);
                    }
                }
            } else {
                if (getActiveSlot() != WeaponSlot.SECONDARY) {
                    setActiveSlot(WeaponSlot.SECONDARY);
                }
            }
            return;
        }

        // Keep melee selected until the pistol is ready or Scout gets breathing room.
        if (primaryReloadEscapeMode == PrimaryReloadEscapeMode.MELEE) {
            // Melee gives way to a loaded pistol or to a 4.5-block gap; after that the normal slot
            // logic takes over.
            if (secondaryReady || dist2 > 4.5) {
                primaryReloadEscapeMode = PrimaryReloadEscapeMode.NONE;
            } else if (getActiveSlot() != WeaponSlot.MELEE) {
                setActiveSlot(WeaponSlot.MELEE);
            }
        }
    }

    /**
     * Only a loaded pistol clip counts; reserve rounds would need a reload, which defeats the
     * escape, and Mad Milk never qualifies.
     */
    private boolean secondaryCanEscapePrimaryReload() {
        return getSecondaryWeapon() == ScoutSecondaryWeapon.PISTOL
                && getClipAmmo(WeaponSlot.SECONDARY) > 0;
    }

    /**
     * For any slot other than PRIMARY this reads clipSecondary, but getReserveAmmo returns 0 for
     * MELEE, so melee never needs a reload.
     */
    protected boolean needsReload(WeaponSlot slot) {
        int clip = (slot == WeaponSlot.PRIMARY) ? clipPrimary : clipSecondary;
        return clip <= 0 && getReserveAmmo(slot) > 0;
    }

    //Fire & Scatter logic
    protected double forceANatureSelfKnockback() {
        // Size of the push, in velocity units, that applyForceANatureAirRecoil adds against the
        // aim direction; subclasses can override it.
        return 0.65;
    }

    /**
     * Pushes the Scout backward along its view vector when it fires in the air, at most once every
     * 40 ticks. Example: looking level along +X adds (-0.65, 0, 0) to the current velocity.
     */
    protected void applyForceANatureAirRecoil() {
        if (onGround()) return; // only in the air
        if (forceANatureRecoilCooldownTicks > 0) return;

        Vec3 shotDirection = this.getViewVector(1.0f);

        // A near-zero view vector cannot be normalized, so no push is applied.
        if (shotDirection.lengthSqr() <= 1.0E-6) return; // no usable aim direction

        Vec3 impulse = shotDirection.normalize().scale(-forceANatureSelfKnockback());

        // push opposite the shot
        setDeltaMovement(getDeltaMovement().add(impulse));
        // These flags make the changed velocity take effect and reach clients instead of being
        // lost in movement handling.
        this.hasImpulse = true;
        this.hurtMarked = true;

        // start cooldown
        forceANatureRecoilCooldownTicks = FORCE_A_NATURE_RECOIL_COOLDOWN_TICKS;
    }

    /**
     * Reserve limit used by setAmmo; the Force a Nature shares the Scattergun's 24, and Mad Milk
     * has no reserve.
     */
    @Override public int  maxAmmo(WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY -> (getPrimaryWeapon() == ScoutPrimaryWeapon.SHORTSTOP) ? MAX_RESERVE_SHORTSTOP : MAX_RESERVE_SCATTERGUN;
            case SECONDARY -> (getSecondaryWeapon() == ScoutSecondaryWeapon.PISTOL) ? MAX_RESERVE_PISTOL : 0;
            case MELEE -> 0;
        };
    }

    /**
     * Mad Milk spends nothing and is gated only by its cooldown, which onShotFired then starts.
     * Clips are spent only when they hold the whole amount; a 1-round clip asked for 2 returns
     * false and is left unchanged.
     */
    @Override public boolean tryConsumeAmmo(WeaponSlot slot, int amount) {
        if (slot == WeaponSlot.MELEE) return true;

        if (slot == WeaponSlot.SECONDARY
                && getSecondaryWeapon() == ScoutSecondaryWeapon.MAD_MILK) {
            return !isMadMilkOnCooldown();
        }

        if (slot == WeaponSlot.PRIMARY) {
            if (clipPrimary >= amount) { clipPrimary -= amount; if (clipPrimary < 0) clipPrimary = 0; return true; }
            return false;
        }
        if (slot == WeaponSlot.SECONDARY) {
            if (clipSecondary >= amount) { clipSecondary -= amount; if (clipSecondary < 0) clipSecondary = 0; return true; }
            return false;
        }
        return false;
    }

    /**
     * The mode picks the reload flow and the animation branch: the Scattergun loads shell by
     * shell, while the Force a Nature, Shortstop and pistol reload the whole magazine.
     */
    @Override public ReloadMode   reloadMode(WeaponSlot slot) {
        if (slot == WeaponSlot.PRIMARY) return switch (getPrimaryWeapon()) {
            case SCATTERGUN -> ReloadMode.PER_SHELL; // shotgun-style
            case FORCE_A_NATURE, SHORTSTOP -> ReloadMode.MAGAZINE; // use controller overrides
        };
        if (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == ScoutSecondaryWeapon.PISTOL) {
            return ReloadMode.MAGAZINE; // clip = 12
        }
        return ReloadMode.NONE;
    }

    /**
     * Mad Milk and melee have clip size 0, so setClipAmmo forces those clips to 0.
     */
    @Override public int          clipSize(WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY -> switch (getPrimaryWeapon()) {
                case SCATTERGUN -> CLIP_SCATTERGUN;
                case SHORTSTOP -> CLIP_SHORTSTOP;
                case FORCE_A_NATURE -> CLIP_FORCE_A_NATURE;
            };
            case SECONDARY -> (getSecondaryWeapon() == ScoutSecondaryWeapon.PISTOL) ? CLIP_PISTOL : 0;
            case MELEE -> 0;
        };
    }

    @Override public int getClipAmmo(WeaponSlot slot) {
        // Melee has no clip and always reads 0.
        return slot == WeaponSlot.PRIMARY ? clipPrimary : slot == WeaponSlot.SECONDARY ? clipSecondary : 0;
    }

    @Override public void setClipAmmo(WeaponSlot slot, int value) {
        // Example: a value of 6 after switching to the Shortstop is stored as 4, and a negative
        // value as 0.
        int v = Mth.clamp(value, 0, clipSize(slot));
        if (slot == WeaponSlot.PRIMARY) clipPrimary = v;
        else if (slot == WeaponSlot.SECONDARY) clipSecondary = v;
    }

    /**
     * Clamps before passing to the base class, so a Mad Milk secondary always ends up with 0
     * reserve; writes to melee are ignored.
     */
    @Override public void setAmmo(WeaponSlot slot, int value) {
        if (slot == WeaponSlot.MELEE) return;
        super.setAmmo(slot, Mth.clamp(value, 0, maxAmmo(slot)));
    }

    // compat shims expected by base
    @Override public int getReserveAmmo(WeaponSlot slot) {
        // Reserve ammo is the base class's per-slot ammo store; melee always reads 0.
        return slot == WeaponSlot.PRIMARY ? getAmmo(WeaponSlot.PRIMARY) :
                slot == WeaponSlot.SECONDARY ? getAmmo(WeaponSlot.SECONDARY) : 0;
    }
    /**
     * Goes through setAmmo, so the same clamp to maxAmmo applies.
     */
    @Override public void setReserveAmmo(WeaponSlot slot, int value) { setAmmo(slot, value); }

    // timings per mode
    @Override public int reloadStartTicks(WeaponSlot slot) {
        // No start delay for any slot.
        if (slot == WeaponSlot.PRIMARY) return 0;
        if (slot == WeaponSlot.SECONDARY) return 0;
        return 0;
    }
    @Override public int reloadPerShellTicks(WeaponSlot slot) {
        // Only the Scattergun has a per-shell time, 5 ticks per shell; other weapons rely on
        // reloadCycleTicks.
        return (slot == WeaponSlot.PRIMARY && getPrimaryWeapon() == ScoutPrimaryWeapon.SCATTERGUN) ? 5 : 0;
    }
    @Override public int reloadCycleTicks(WeaponSlot slot) {
        // Magazine reload lengths: 14 ticks for the Force a Nature, 15 for the Shortstop and 10
        // for the pistol; the Scattergun uses per-shell timing instead.
        if (slot == WeaponSlot.PRIMARY) {
            return switch (getPrimaryWeapon()) {
                case SCATTERGUN     -> 0;
                case FORCE_A_NATURE -> 14;
                case SHORTSTOP      -> 15;
            };
        }
        if (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == ScoutSecondaryWeapon.PISTOL) return 10;
        return 0;
    }
    /**
     * No finishing delay for any slot.
     */
    @Override public int reloadEndTicks(WeaponSlot slot) { return 0; }

    /**
     * Ticks between shots; Mad Milk's 400 matches MAD_MILK_COOLDOWN_TICKS.
     */
    @Override public int fireIntervalTicks(WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY -> switch (getPrimaryWeapon()) {
                case SCATTERGUN -> 14;
                case SHORTSTOP, FORCE_A_NATURE -> 7;
            };
            case SECONDARY -> (getSecondaryWeapon() == ScoutSecondaryWeapon.MAD_MILK) ? 400 : 3;
            case MELEE -> 1000; // BAT no per-swing interval here (goal has timing)
        };
    }

    @Override
    public void tick() {
        super.tick();
        // The escape, pickup, Mad Milk timers and recoil cooldown run only on the server; the Mad
        // Milk values reach the client through synced data.
        if (!level().isClientSide) {
            tickPrimaryReloadEscape();
            tickScoutPickup();
            tickMadMilkTimersServer();

            // Add cooldown timer
            if (forceANatureRecoilCooldownTicks > 0) {
                forceANatureRecoilCooldownTicks--;
            }
        }
        // The leap timers count down on both sides, since they sit outside the server check.
        if (this.leapCooldownTicks > 0) this.leapCooldownTicks--;
        if (this.leapInvulnTicks > 0) this.leapInvulnTicks--;
    }

    /**
     * Each timer counts down one step per tick and is re-synced only while positive, so the final
     * write sets 0 and then stops. Example: a 400-tick cooldown clears after 20 seconds.
     */
    protected void tickMadMilkTimersServer() {
        // server-authoritative ticking + sync to client
        if (madMilkCooldownTicks > 0) {
            madMilkCooldownTicks--;
            this.entityData.set(DATA_MAD_MILK_COOLDOWN, madMilkCooldownTicks);
        }
        if (madMilkThrowTicks > 0) {
            madMilkThrowTicks--;
            this.entityData.set(DATA_MAD_MILK_THROW, madMilkThrowTicks);
        }
    }

    /**
     * Takes at most one item entity within 2 blocks every few ticks. The closest eligible item is
     * tried first, and whatever does not fit stays on the ground.
     */
    private void tickScoutPickup() {
        if (!this.isAlive()) return;
        if (!canPickupItemsNow()) return;

        if (scoutPickupCooldown > 0) {
            scoutPickupCooldown--;
            return;
        }

        // Pickup range
        AABB box = this.getBoundingBox().inflate(2.0D);
        // Only live entities with a non-empty stack count.
        List<ItemEntity> items = level().getEntitiesOfClass(
                ItemEntity.class,
                box,
                e -> e.isAlive() && !e.getItem().isEmpty()
        );

        if (items.isEmpty()) return;

        // Take the closest eligible item
        items.sort(Comparator.comparingDouble(e -> e.distanceToSqr(this)));

        // The list is sorted nearest first, so the first item that passes canTakeItemEntity is the
        // one taken.
        for (ItemEntity it : items) {
            if (!canTakeItemEntity(it)) continue;

            ItemStack stack = it.getItem();
            // Returns what did not fit; the stack on the ground is handled from that leftover.
            ItemStack rest = insertIntoScoutStorage(stack);

            if (rest.isEmpty()) {
                // A stack taken in full removes the item entity; otherwise the entity keeps only
                // the leftover.
                it.discard();
            } else {
                it.setItem(rest);
            }

            // Simple spam control
            scoutPickupCooldown = 2;
            // Only one item per attempt, even if others are close by.
            return;
        }
    }

    /**
     * Refuses an item while its pickup delay is running or while a nearby player has first claim
     * on it.
     */
    private boolean canTakeItemEntity(ItemEntity it) {
        // If the item entity is still in post drop suppression window, let players grab it
        if (it.hasPickUpDelay()) return false;

        // Item just spawned or was just tossed, let player priority grabbing happen first
        if (hasNearbyEligiblePlayerForPriority(it)) return false;

        return true;
    }

    /**
     * A player gets first claim for the item's first 20 ticks when they are alive, not a
     * spectator, not in creative, and within 2 blocks of it.
     */
    private boolean hasNearbyEligiblePlayerForPriority(ItemEntity it) {
        // once the item is older than 1 second, players no longer get priority
        if (it.getAge() > 20) return false;

        AABB near = it.getBoundingBox().inflate(2.0D);
        List<Player> players = level().getEntitiesOfClass(
                Player.class,
                near,
                p -> p.isAlive() && !p.isSpectator()
        );

        if (players.isEmpty()) return false;

        // If any nearby player could grab it, we block Scout pickup briefly
        for (Player p : players) {
            if (p.isCreative()) continue;
            // Compares squared distance with 4.0, i.e. 2 blocks.
            if (p.distanceToSqr(it) <= (2.0D * 2.0D)) return true;
        }

        return false;
    }

    /**
     * Works on a copy of the input, first topping up matching stacks and then filling empty slots.
     * Example: 40 items with a 50-item stack of the same kind and a limit of 64 adds 14 to that
     * stack and puts 26 in the first empty slot. Returns EMPTY when everything fit.
     */
    private ItemStack insertIntoScoutStorage(ItemStack input) {
        if (input.isEmpty()) return ItemStack.EMPTY;

        ItemStack stack = input.copy();

        // 1) Merge into existing stacks
        for (int i = 0; i < scoutStorage.getContainerSize(); i++) {
            ItemStack current = scoutStorage.getItem(i);
            if (current.isEmpty()) continue;

            // A stack merges only with one of the same item and the same components.
            if (!ItemStack.isSameItemSameComponents(current, stack)) continue;

            // The limit is the smaller of the item's own stack size and the container's cap.
            int max = Math.min(current.getMaxStackSize(), scoutStorage.getMaxStackSize());
            int space = max - current.getCount();
            if (space <= 0) continue;

            int move = Math.min(space, stack.getCount());
            current.grow(move);
            stack.shrink(move);
            scoutStorage.setChanged();

            if (stack.isEmpty()) return ItemStack.EMPTY;
        }

        // 2) Place into empty slots
        for (int i = 0; i < scoutStorage.getContainerSize(); i++) {
            if (!scoutStorage.getItem(i).isEmpty()) continue;

            int max = Math.min(stack.getMaxStackSize(), scoutStorage.getMaxStackSize());
            // split removes up to max items from stack and returns them, so a large leftover can
            // spread over several empty slots.
            scoutStorage.setItem(i, stack.split(max));
            scoutStorage.setChanged();

            if (stack.isEmpty()) return ItemStack.EMPTY;
        }

        // 3) Storage full, return leftover
        return stack;
    }

    @Override
    public boolean hurt(DamageSource src, float amt) {
        // Leap invulnerability blocks every damage source, not just some types.
        if (this.leapInvulnTicks > 0) return false;
        return super.hurt(src, amt);
    }

    @Override
    public void grantLeapInvulnerability(int ticks) {
        // Never shortens a running window and always grants at least 1 tick. Example: 5 ticks left
        // and a grant of 3 keeps 5; a grant of 0 when nothing is left gives 1.
        this.leapInvulnTicks = Math.max(this.leapInvulnTicks, Math.max(1, ticks));
    }

    @Override
    public boolean isLeapOnCooldown() {
        return this.leapCooldownTicks > 0;
    }

    @Override
    public void setLeapCooldown(int ticks) {
        // Negative cooldowns are stored as 0.
        this.leapCooldownTicks = Math.max(0, ticks);
    }

    //Melee crit behavior
    @Override
    public boolean critsEnabled(WeaponSlot s) { return ModCommonConfig.COMMON.general.allowRandomCrits.get(); }
    /**
     * Crits are on or off for every slot through one config value; melee and primary roll each
     * hit, while the secondary uses the windowed mode.
     */
    @Override
    public CritMode critMode(WeaponSlot s) { return (s == WeaponSlot.MELEE || s == WeaponSlot.PRIMARY) ? CritMode.PER_HIT : CritMode.WINDOWED; }
    /**
     * Melee's base and max are both 0.15, so its chance is fixed; the other slots go from 0.02 up
     * to 0.12.
     */
    @Override
    public double   critBaseChance(WeaponSlot s) { return (s == WeaponSlot.MELEE) ? 0.15 : 0.02;}
    @Override
    public double   critMaxChance(WeaponSlot s) { return (s == WeaponSlot.MELEE) ? 0.15 : 0.12;}
    /**
     * These window timings, 40 ticks on and 100 off, are returned for every slot.
     */
    @Override
    public int      critWindowDurationTicks(WeaponSlot s) { return 40; }
    @Override
    public int      critWindowCooldownTicks(WeaponSlot s) { return 100; }

    // Pellet / damage
    @Override public int pelletsPerShot(WeaponSlot slot) {
        // With every pellet hitting, a Scattergun shot deals 10 × 0.60 = 6.0 base damage, a Force
        // a Nature shot 12 × 0.54 = 6.48, and a Shortstop shot 4 × 1.20 = 4.8, before falloff and
        // crits.
        if (slot == WeaponSlot.PRIMARY) {
            return switch (getPrimaryWeapon()) {
                case SCATTERGUN     -> 10;
                case FORCE_A_NATURE -> 12;
                case SHORTSTOP      -> 4;
            };
        }
        // A single pistol bullet; Mad Milk and melee fire no pellets.
        if (slot == WeaponSlot.SECONDARY) return (getSecondaryWeapon() == ScoutSecondaryWeapon.PISTOL) ? 1 : 0;
        return 0;
    }

    @Override public double pelletDamage(WeaponSlot slot) {
        if (slot == WeaponSlot.PRIMARY) {
            return switch (getPrimaryWeapon()) {
                case SCATTERGUN     -> 0.60;
                case FORCE_A_NATURE -> 0.54;
                case SHORTSTOP      -> 1.20;
            };
        }
        // Pistol damage per bullet; every other secondary or melee gets 0 from this method.
        if (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == ScoutSecondaryWeapon.PISTOL) return 1.5;
        return 0.0;
    }

    @Override public double spreadDeg(WeaponSlot slot) {
        // kept for pellet spread, even if we won't use vanilla bullets
        if (slot == WeaponSlot.PRIMARY) return (getPrimaryWeapon() == ScoutPrimaryWeapon.SHORTSTOP) ? 3.2 : 4.5;
        if (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == ScoutSecondaryWeapon.PISTOL) return 1.0;
        return 0.0;
    }

    /**
     * Melee falls through to 3.0; Mad Milk's 20.0 is the same range that decideCombatSlot uses to
     * choose the throw.
     */
    @Override public double maxRange(WeaponSlot slot) {
        if (slot == WeaponSlot.PRIMARY) return (getPrimaryWeapon() == ScoutPrimaryWeapon.SHORTSTOP) ? 28.0 : 24.0;
        if (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == ScoutSecondaryWeapon.PISTOL) return 30.0;
        if (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == ScoutSecondaryWeapon.MAD_MILK) return 20.0;
        return 3.0;
    }

    // Camera recoil
    @Override
    public double recoilScale(WeaponSlot slot) { return (slot == WeaponSlot.PRIMARY) ? switch (getPrimaryWeapon()) {case SCATTERGUN -> 1.5;case FORCE_A_NATURE -> 2.25;case SHORTSTOP -> 0.9;} : (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == ScoutSecondaryWeapon.PISTOL) ? 0.60 : 4.0;}
    /**
     * Vertical recoil for the primary follows the same ranking as recoilScale, with the Force a
     * Nature strongest; every other slot uses 1.0.
     */
    @Override
    public double recoilVerticalScale(WeaponSlot slot) { return (slot == WeaponSlot.PRIMARY) ? switch (getPrimaryWeapon()) {case SCATTERGUN -> 2.0;case FORCE_A_NATURE -> 3.0;case SHORTSTOP -> 1.2;} : 1.0;}

    @Override
    public MercEntity.DamageKind damageKind(WeaponSlot slot) {
        // Everything except melee, Mad Milk included, counts as projectile damage.
        return (slot == WeaponSlot.MELEE) ? MercEntity.DamageKind.MELEE : MercEntity.DamageKind.PROJECTILE;
    }

    // Tiered falloff: primary vs. other slots
    @Override
    public double falloffCloseDist(WeaponSlot s)  { return (s==WeaponSlot.PRIMARY)? 6.0 : 12.0;}
    /**
     * The primary's tiers are 6, 14 and 18 blocks with multipliers 1.80, 1.00 and 0.50, which
     * favour point-blank shots; other slots use 12, 18 and 30 blocks with 1.00, 0.85 and 0.65.
     */
    @Override
    public double falloffMidDist(WeaponSlot s)    { return (s==WeaponSlot.PRIMARY)? 14.0 : 18.0;}
    @Override
    public double falloffFarDist(WeaponSlot s)    { return (s==WeaponSlot.PRIMARY)? 18.0 : 30.0;}
    @Override
    public double falloffCloseMult(WeaponSlot s)  { return (s==WeaponSlot.PRIMARY)? 1.80 : 1.00;}
    @Override
    public double falloffMidMult(WeaponSlot s)    { return (s==WeaponSlot.PRIMARY)? 1.00 : 0.85;}
    @Override
    public double falloffFarMult(WeaponSlot s)    { return (s==WeaponSlot.PRIMARY)? 0.50 : 0.65;}

    // Allow reloading while chasing target
    @Override
    public boolean allowReloadWhileMoving(WeaponSlot slot) {
        // Lets the Scout keep moving while it reloads, for every slot.
        return true;
    }

    @Override
    public MercCombatDistances modifyCombatDistances(WeaponSlot slot, MercCombatDistances d) {
        // Force a Nature: short range, backpedal more than others, start firing at 10
        if (slot == WeaponSlot.PRIMARY && getPrimaryWeapon() == ScoutPrimaryWeapon.FORCE_A_NATURE) {
            // Force a Nature: starts firing at 10 blocks, closes in to 5, and backs off below 4;
            // the other base distances stay unchanged.
            return d.withStartFire(10.0).withApproachUntil(5.0).withBackpedalFrom(4.0);
        }
        // Shortstop: start firing at 18
        if (slot == WeaponSlot.PRIMARY && getPrimaryWeapon() == ScoutPrimaryWeapon.SHORTSTOP) {
            return d.withStartFire(18.0);
        }
        // Scattergun / default: base defaults are fine
        return super.modifyCombatDistances(slot, d);
    }

    // Per-slot ranged orbit toggle
    @Override
    public boolean usesCombatOrbiting(WeaponSlot slot) {
        // Melee does not orbit the target; both ranged slots do.
        return slot == WeaponSlot.PRIMARY || slot == WeaponSlot.SECONDARY;
    }

    // Mad milk projectile firing behavior
    @Override
    public FireType fireType(WeaponSlot slot) {
        // Only Mad Milk spawns a real projectile; every other weapon, the Force a Nature included,
        // fires hitscan.
        if (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == ScoutSecondaryWeapon.MAD_MILK) {
            return FireType.PROJECTILE;
        }
        return FireType.HITSCAN;
    }

    @Override
    public int projectilesPerShot(WeaponSlot slot) {
        // One bottle per throw; other weapons keep the base value.
        if (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == ScoutSecondaryWeapon.MAD_MILK) return 1;
        return super.projectilesPerShot(slot);
    }

    @Override
    public double projectileSpeed(WeaponSlot slot) {
        // Launch speed passed to shoot in createProjectile.
        if (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == ScoutSecondaryWeapon.MAD_MILK) return 1.5;
        return super.projectileSpeed(slot);
    }

    @Override
    public double projectileInaccuracyDeg(WeaponSlot slot) {
        // Spread in degrees passed to shoot for the bottle.
        if (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == ScoutSecondaryWeapon.MAD_MILK) return 1.0;
        return super.projectileInaccuracyDeg(slot);
    }

    // Upward lift applied to the throw direction inside createProjectile
    protected double madMilkLiftPerBlock() { return 0.008; }
    /**
     * Lift grows by 0.008 per block of distance, reaches the 0.24 cap at 30 blocks, and is added
     * to the normalized direction's y before it is normalized again.
     */
    protected double madMilkLiftMax() { return 0.24; }

    /**
     * For Mad Milk, only the direction of initialVelocity is used; the speed comes from
     * projectileSpeed. The bottle is spawned into the level here and then returned. Other slots
     * use the base implementation.
     */
    @Override
    public @Nullable Projectile createProjectile(WeaponSlot slot, Vec3 spawnPos, Vec3 initialVelocity, Tf2CritType crit) {
        if (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == ScoutSecondaryWeapon.MAD_MILK) {
            // Base shot direction, normalized so lift scaling is stable
            Vec3 dir = (initialVelocity.lengthSqr() > 1.0E-6) ? initialVelocity.normalize() : this.getViewVector(1.0f).normalize();

            // Lift depends on distance to the target's bounding-box center measured from the eyes;
            // without a valid target a fixed arc is used instead.
            LivingEntity t = this.getTarget();
            if (t != null && isValidCombatTarget(t)) {
                Vec3 tc = t.getBoundingBox().getCenter();
                Vec3 from = this.getEyePosition();

                double dist = from.distanceTo(tc);
                // A target less than 0.001 blocks away adds no lift.
                if (dist > 0.001) {
                    // lift grows with distance (linear), clamped to a sane max
                    double lift = Mth.clamp(dist * madMilkLiftPerBlock(), 0.0, madMilkLiftMax());
                    // Example: aim (1, 0, 0) at a target 10 blocks away adds 0.08 lift, giving
                    // about (0.997, 0.080, 0) after normalizing.
                    dir = new Vec3(dir.x, dir.y + lift, dir.z).normalize();
                }
            } else {
                // Fallback: gentle arc
                dir = new Vec3(dir.x, dir.y + 0.12, dir.z).normalize();
            }

            // The Scout is passed as the thrower, and the bottle starts at spawnPos.
            ThrownMadMilk milk = new ThrownMadMilk(ModEntities.THROWN_MAD_MILK.get(), level(), this);
            milk.setPos(spawnPos.x, spawnPos.y, spawnPos.z);

            milk.shoot(
                    dir.x, dir.y, dir.z,
                    (float) projectileSpeed(slot),
                    (float) projectileInaccuracyDeg(slot)
            );

            // The bottle is added to the level here, before it is returned to the caller.
            level().addFreshEntity(milk);
            return milk;
        }

        return super.createProjectile(slot, spawnPos, initialVelocity, crit);
    }

    /**
     * Runs after each shot. A Force a Nature shot returns after the recoil check; a Mad Milk throw
     * starts the 400-tick cooldown and the 12-tick animation window, both synced to the client.
     */
    @Override
    public void onShotFired(WeaponSlot slot) {
        // Force a Nature self-impulse recoil after firing to help air combat
        if (slot == WeaponSlot.PRIMARY && getPrimaryWeapon() == ScoutPrimaryWeapon.FORCE_A_NATURE) {
            applyForceANatureAirRecoil();
            return;
        }
        // Mad Milk cooldown (Server sets madMilkCooldownTicks; sync it so client screen can show lockout)
        if (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == ScoutSecondaryWeapon.MAD_MILK) {
            setMadMilkCooldownTicks(MAD_MILK_COOLDOWN_TICKS);
            setMadMilkThrowTicks(MAD_MILK_THROW_TICKS);
        }
    }

    /**
     * Muzzle offsets in the mob's local space; the Shortstop and pistol share one point, and melee
     * uses the origin.
     */
    @Override
    public Vec3 getMuzzleLocalOffset(WeaponSlot slot) {
        if (slot == WeaponSlot.PRIMARY) {
            if (getPrimaryWeapon() == ScoutPrimaryWeapon.SHORTSTOP) return new Vec3(-0.30, 0.20, 0.35);
            return new Vec3(-0.30, 0.55, 0.35); // scattergun, fan, fallback
        }
        if (slot == WeaponSlot.SECONDARY) {
            if (getSecondaryWeapon() == ScoutSecondaryWeapon.MAD_MILK) {
                return new Vec3(-0.28, 0.45, 0.45); // throw hand-ish
            }
            return new Vec3(-0.30, 0.20, 0.35); // pistol
        }
        return Vec3.ZERO;
    }

    /**
     * Two controllers with 2-tick transitions. "main" chooses, in order: dance, reload clip, Mad
     * Milk throw, then the weapon's idle or run loop. "legs" runs a separate idle or run loop,
     * scaled to speed.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        //Main Body
        controllers.add(new AnimationController(this, "main", 2, state -> {
            final boolean moving = isMovingEvenSlow();
            animSpeedMulFromVelocity();
            final WeaponSlot slot = getActiveSlot();

            if (isKazotskyDancing()) {
                // The dance plays slightly faster than normal speed.
                state.getController().setAnimationSpeed(1.12f);
                return state.setAndContinue(DANCE);
            }

            // Priority: reload first
            if (isReloading()) {
                // reloadMode reads synced weapon data, so client and server pick the same branch.
                ReloadMode mode = reloadMode(slot);

                if (slot == WeaponSlot.PRIMARY) {
                    if (this.getPrimaryWeaponClient() == ScoutPrimaryWeapon.FORCE_A_NATURE && mode == ReloadMode.MAGAZINE) {
                        AnimationController<AbstractScoutEntity> ctrl = state.getController();
                        // setAnimation is used here instead of setAndContinue, so the
                        // hold-on-last-frame reload clip is set directly on the controller.
                        ctrl.setAnimation(moving ? FAN_RELOAD_RUN : FAN_RELOAD_IDLE);
                        ctrl.setAnimationSpeed(1.0);
                        return PlayState.CONTINUE;
                    }
                    if (this.getPrimaryWeaponClient() == ScoutPrimaryWeapon.SHORTSTOP && mode == ReloadMode.MAGAZINE) {
                        AnimationController<AbstractScoutEntity> ctrl = state.getController();
                        ctrl.setAnimation(moving ? SS_RELOAD_RUN : SS_RELOAD_IDLE);
                        ctrl.setAnimationSpeed(1.0);
                        return PlayState.CONTINUE;
                    }
                    // The Scattergun's looping reload clip runs as long as the reload lasts.
                    if (this.getPrimaryWeaponClient() == ScoutPrimaryWeapon.SCATTERGUN && mode == ReloadMode.PER_SHELL) {
                        state.getController().setAnimationSpeed(1.0);
                        return state.setAndContinue(moving ? SG_RELOAD_RUN : SG_RELOAD_IDLE);
                    }
                }

                // The pistol reload returns STOP once its held clip has finished, so the
                // controller does not restart it while the reload flag is still set.
                if (slot == WeaponSlot.SECONDARY && mode == ReloadMode.MAGAZINE) {
                    state.getController().setAnimationSpeed(1.0);
                    // HOLD_ON_LAST_FRAME — auto-stop after it finishes
                    AnimationController<AbstractScoutEntity> ctrl = state.getController();
                    if (ctrl.hasAnimationFinished()) return PlayState.STOP;
                    ctrl.setAnimation(moving ? PST_RELOAD_RUN : PST_RELOAD_IDLE);
                    return PlayState.CONTINUE;
                }
            }

            // Mad Milk ONE-SHOT play when server has set throwTicks (synced)
            if (slot == WeaponSlot.SECONDARY
                    && this.getSecondaryWeaponClient() == ScoutSecondaryWeapon.MAD_MILK
                    && this.getMadMilkThrowTicksClient() > 0) {

                // Plays the swing for the 12 synced throw ticks; after that the throwable idle or
                // run loop takes over.
                state.getController().setAnimationSpeed(1.0);
                return state.setAndContinue(BAT_SWING);
            }

            switch (slot) {
                case PRIMARY -> {
                    state.getController().setAnimationSpeed(1.0);
                    // The Shortstop borrows the pistol's idle and run poses.
                    if (this.getPrimaryWeaponClient() == ScoutPrimaryWeapon.SHORTSTOP)
                        return state.setAndContinue(moving ? PST_RUN : PST_IDLE);
                    return state.setAndContinue(moving ? SG_RUN : SG_IDLE);
                }
                case SECONDARY -> {
                    state.getController().setAnimationSpeed(1.0);
                    if (this.getSecondaryWeaponClient() == ScoutSecondaryWeapon.MAD_MILK) {
                        return state.setAndContinue(moving ? THROWABLE_RUN : THROWABLE_IDLE);
                    }
                    return state.setAndContinue(moving ? PST_RUN : PST_IDLE);
                }
                case MELEE -> {
                    // The bat swing follows the vanilla swinging flag.
                    if (isMeleeSwinging()) {
                        state.getController().setAnimationSpeed(1.0);
                        return state.setAndContinue(BAT_SWING);
                    }
                    state.getController().setAnimationSpeed(1.0);
                    return state.setAndContinue(moving ? BAT_RUN : BAT_IDLE);
                }
            }

            // Only reached for a reloading slot that matched no branch above.
            return PlayState.CONTINUE;
        }));

        //Legs / Movement
        controllers.add(new AnimationController(this, "legs", 2, state -> {
            // Stopping the legs during the dance leaves the whole body to the main controller's
            // dance.
            if (isKazotskyDancing()) return PlayState.STOP;
            boolean moving = isMovingEvenSlow();
            // Leg speed is 80 times horizontal speed, clamped to 0.35–1.6. Example: 0.01 blocks
            // per tick plays at 0.8, and 0.025 would be 2.0, capped at 1.6.
            state.getController().setAnimationSpeed(moving ? animSpeedMulFromVelocity() : 1.0);
            return state.setAndContinue(moving ? LEGS_RUN : LEGS_IDLE);
        }));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }

    // --------- Animation helpers ---------
    protected boolean isMeleeSwinging() { return this.swinging; }
    protected boolean isMovingEvenSlow() {
        var v = this.getDeltaMovement();
        // The threshold compares squared speed, so anything above about 0.005 blocks per tick
        // horizontally counts as moving.
        return v.x * v.x + v.z * v.z > 2.5e-5;
    }
    protected float animSpeedMulFromVelocity() {
        var v = this.getDeltaMovement();
        double h = Math.sqrt(v.x * v.x + v.z * v.z);
        return Mth.clamp((float)(h * 80.0), 0.35f, 1.6f);
    }

    // SAVE Scout Weapons to Persistent NBT Data
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Weapons are saved by id string, not ordinal; the throw window is not saved and
        // readAdditionalSaveData resets it to 0.
        super.addAdditionalSaveData(tag);
        tag.putString("ScoutPrimaryWeapon", getPrimaryWeapon().id());
        tag.putString("ScoutSecondaryWeapon", getSecondaryWeapon().id());
        tag.putInt("MadMilkCooldown", madMilkCooldownTicks);

        tag.putInt("ScoutClipPrimary", clipPrimary);
        tag.putInt("ScoutClipSecondary", clipSecondary);

        tag.putInt("ScoutLeapCooldown", leapCooldownTicks); // cooldown should persist

        // Save Scout storage
        NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);
        // Copies all 27 slots into a fixed-size list for ContainerHelper.
        for (int i = 0; i < 27; i++) {
            items.set(i, this.scoutStorage.getItem(i));
        }

        CompoundTag invTag = new CompoundTag();
        // The registry access is passed so item components can be encoded.
        ContainerHelper.saveAllItems(invTag, items, this.registryAccess());
        tag.put("ScoutStorage", invTag);
    }

    // LOAD Scout Weapons from Persistent NBT Data
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        // Weapons are restored before clips because clipSize reads them; a missing clip tag keeps
        // the field's current value. Example: a saved id that no longer matches becomes the
        // Scattergun, and a stored clip above 6 is cut to 6.
        super.readAdditionalSaveData(tag);

        if (tag.contains("ScoutPrimaryWeapon")) {
            setPrimaryWeapon(ScoutPrimaryWeapon.fromId(tag.getString("ScoutPrimaryWeapon")));
        } else {
            setPrimaryWeapon(ScoutPrimaryWeapon.SCATTERGUN);
        }

        if (tag.contains("ScoutSecondaryWeapon")) {
            setSecondaryWeapon(ScoutSecondaryWeapon.fromId(tag.getString("ScoutSecondaryWeapon")));
        } else {
            setSecondaryWeapon(ScoutSecondaryWeapon.PISTOL);
        }

        if (tag.contains("ScoutClipPrimary")) {
            clipPrimary = Mth.clamp(tag.getInt("ScoutClipPrimary"), 0, clipSize(WeaponSlot.PRIMARY));
        }
        if (tag.contains("ScoutClipSecondary")) {
            clipSecondary = Mth.clamp(tag.getInt("ScoutClipSecondary"), 0, clipSize(WeaponSlot.SECONDARY));
        }

        if (tag.contains("MadMilkCooldown")) {
            // Goes through the setter so the loaded cooldown is also synced to the client.
            setMadMilkCooldownTicks(tag.getInt("MadMilkCooldown"));
        }
        // Clears the throw window so a loaded Scout does not replay a swing.
        setMadMilkThrowTicks(0);

        if (tag.contains("ScoutLeapCooldown")) {
            this.leapCooldownTicks = Math.max(0, tag.getInt("ScoutLeapCooldown"));
        }

        // Load Scout storage
        if (tag.contains("ScoutStorage", 10)) {
            // Reached only when ScoutStorage is a compound tag, which is type id 10.
            CompoundTag invTag = tag.getCompound("ScoutStorage");
            NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);
            ContainerHelper.loadAllItems(invTag, items, this.registryAccess());

            for (int i = 0; i < 27; i++) {
                this.scoutStorage.setItem(i, items.get(i));
            }
        } else {
            // New spawn or old save without inventory
            for (int i = 0; i < 27; i++) {
                // With no saved storage, every slot is cleared to empty.
                this.scoutStorage.setItem(i, ItemStack.EMPTY);
            }
        }
    }

    // Reload and weapon sound effects
    @Override public @Nullable SoundEvent reloadStartSound(WeaponSlot slot) { return null; }
    @Override public @Nullable SoundEvent reloadInsertSound(WeaponSlot slot) {
        // Only the Scattergun plays a per-shell insert sound.
        if (slot == WeaponSlot.PRIMARY && getPrimaryWeapon() == ScoutPrimaryWeapon.SCATTERGUN) {
            return ModSounds.SCATTERGUN_RELOAD.get();
        }
        return null;
    }
    @Override public @Nullable SoundEvent reloadCycleSound(WeaponSlot slot) {
        // Magazine reloads play their sound on the cycle: Force a Nature, Shortstop or pistol.
        if (slot == WeaponSlot.PRIMARY) {
            if (getPrimaryWeapon() == ScoutPrimaryWeapon.FORCE_A_NATURE) {
                return ModSounds.FAN_RELOAD.get();
            }
            if (getPrimaryWeapon() == ScoutPrimaryWeapon.SHORTSTOP) {
                return ModSounds.SHORTSTOP_RELOAD.get();
            }
        }
        if (slot == WeaponSlot.SECONDARY && getSecondaryWeapon() == ScoutSecondaryWeapon.PISTOL) {
            return ModSounds.PISTOL_RELOAD.get();
        }
        return null;
    }
    /**
     * Crit variants exist for each gun; the Mad Milk throw uses one sound whether it crits or not.
     */
    @Override protected @Nullable net.minecraft.sounds.SoundEvent fireSound(WeaponSlot slot, boolean crit) {
        if (slot == WeaponSlot.PRIMARY) {
            if (getPrimaryWeapon() == ScoutPrimaryWeapon.FORCE_A_NATURE) {
                return crit ? ModSounds.FAN_SHOOT_CRIT.get() : ModSounds.FAN_SHOOT.get();
            }
            if (getPrimaryWeapon() == ScoutPrimaryWeapon.SHORTSTOP) {
                return crit ? ModSounds.SHORTSTOP_SHOOT_CRIT.get() : ModSounds.SHORTSTOP_SHOOT.get();
            }
            return crit ? ModSounds.SCATTERGUN_FIRE_CRIT.get() : ModSounds.SCATTERGUN_FIRE.get();
        }
        if (slot == WeaponSlot.SECONDARY) {
            // Mad Milk throw sound
            if (getSecondaryWeapon() == ScoutSecondaryWeapon.MAD_MILK) {
                return ModSounds.SCOUT_THROW.get();
            }
            // default pistol
            return crit ? ModSounds.PISTOL_FIRE_CRIT.get() : ModSounds.PISTOL_FIRE.get();
        }
        return null;
    }
    @Override public @Nullable SoundEvent reloadEndSound(WeaponSlot slot) { return null; }
    @Override public float reloadSoundVolume(WeaponSlot slot) {
        // Primary reload sounds play at 0.6 volume, all others at 0.5.
        return (slot == WeaponSlot.PRIMARY ? 0.6f : 0.5f);
    }
    @Override public float reloadSoundPitch(WeaponSlot slot) { return 1.0f; }

    @Override protected float fireSoundVolume(WeaponSlot slot, boolean crit) {
        // Every weapon sound uses the same volume, whatever the slot or crit.
        return 2.00f; //200% volume for weapons
    }

    @Override protected float getSoundVolume() {
        return 0.5f; //50% general volume for Scout voicelines/shrugs/etc
    }
    @Override public float getVoicePitch() {
        return 1.0f; // fixed, non-randomized pitch
    }

    // Loopable effects pitch and volume
    @Override
    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    // TF2 Voicelines
    @Override
    protected SoundEvent getAmbientSound() {
        return ModSounds.SCOUT_BATTLECRY.get();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return ModSounds.SCOUT_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return ModSounds.SCOUT_DEATH.get();
    }

    // Voice frequency
    @Override
    public int getAmbientSoundInterval() {
        // nextInt(1000) returns 0 to 999, so the interval is 1200 to 2199 ticks.
        return 1200 + this.getRandom().nextInt(1000); // 60-110 seconds
    }

    /**
     * Any roll of 0.30 or more returns before super, so about 7 in 10 ambient calls stay silent.
     */
    @Override
    public void playAmbientSound() {
        // only speak 30% of the time
        if (this.getRandom().nextFloat() >= 0.30f) return;
        super.playAmbientSound();
    }

    @Override
    protected SoundEvent kazotskyDanceVoiceSound() {
        return ModSounds.SCOUT_DANCE.get();
    }

    // TF2 Voicelines for callouts
    @Override protected SoundEvent medicCallSoundEvent()     { return ModSounds.SCOUT_MEDIC.get(); }
    @Override protected SoundEvent meleedareSoundEvent() { return ModSounds.SCOUT_MELEEDARE.get(); }

    @Override protected SoundEvent helpSoundEvent()          {
        return ModSounds.SCOUT_HELPME.get();
    }
    @Override protected SoundEvent negativeSoundEvent()      { return ModSounds.SCOUT_NEGATIVE.get(); }
    @Override protected SoundEvent celebrateSoundEvent()     { return ModSounds.SCOUT_CELEBRATE.get(); }
    @Override protected SoundEvent incomingSoundEvent()      { return ModSounds.SCOUT_INCOMING.get(); }
    @Override protected SoundEvent incomingSpySoundEvent()   { return ModSounds.SCOUT_SPY.get(); }
    @Override protected SoundEvent incomingSentrySoundEvent(){
        return ModSounds.SCOUT_SENTRY.get();
    }
    @Override protected @Nullable SoundEvent reviveSoundEvent() { return ModSounds.SCOUT_RESURRECT.get(); }

    @Override
    protected SoundEvent meleeAttackSound() {
        return ModSounds.BAT_HIT.get();
    }

    // PRIMARY GATES CELEBRATION
    @Override
    protected boolean celebrateCountsFor(WeaponSlot slot, DamageKind kind) {
        // Only primary-weapon kills count toward a celebration; the damage kind is ignored.
        return slot == WeaponSlot.PRIMARY;
    }

    // Sizing
    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        // Keeps the base size and sets the eye height to 1.62; createProjectile aims the Mad Milk
        // lift from this eye position.
        return super.getDefaultDimensions(pose)
                .withEyeHeight(1.62f);
    }

    // Custom behaviors
    @Override
    public void die(DamageSource cause) {
        // Storage is dropped and then cleared on the server after the base death handling;
        // clearing it keeps the same items from being saved or dropped again.
        super.die(cause);

        if (!this.level().isClientSide) {
            Containers.dropContents(this.level(), this.blockPosition(), this.scoutStorage);
            for (int i = 0; i < 27; i++) this.scoutStorage.setItem(i, ItemStack.EMPTY);
        }

        // Keeps both clips within the current weapon's clip size after death.
        clipPrimary = Mth.clamp(clipPrimary, 0, clipSize(WeaponSlot.PRIMARY));
        clipSecondary = Mth.clamp(clipSecondary, 0, clipSize(WeaponSlot.SECONDARY));
    }

    @Override
    public boolean causeFallDamage(float dist, float mult, DamageSource src) {
        // Scales the fall-damage multiplier to 60%; for example, a multiplier of 1.0 becomes 0.6.
        return super.causeFallDamage(dist, mult * 0.6f, src);
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level,
                                        DifficultyInstance difficulty,
                                        MobSpawnType reason,
                                        @Nullable SpawnGroupData spawnData) {
        // The constructor's default Scattergun and Pistol are replaced here by random picks.
        SpawnGroupData data = super.finalizeSpawn(level, difficulty, reason, spawnData);

        // Randomly generate the Scout's weapons
        this.setPrimaryWeapon(ScoutPrimaryWeapon.random(this.random));
        this.setSecondaryWeapon(ScoutSecondaryWeapon.random(this.random));

        // Reset ammo (mobs should spawn combat-ready)
        setAmmo(WeaponSlot.PRIMARY, maxAmmo(WeaponSlot.PRIMARY));
        setAmmo(WeaponSlot.SECONDARY, maxAmmo(WeaponSlot.SECONDARY));
        setClipAmmo(WeaponSlot.PRIMARY, clipSize(WeaponSlot.PRIMARY));
        setClipAmmo(WeaponSlot.SECONDARY, clipSize(WeaponSlot.SECONDARY));

        // Apply HP from config
        AttributeInstance inst = this.getAttribute(Attributes.MAX_HEALTH);
        if (inst != null) {
            inst.setBaseValue(ModCommonConfig.COMMON.mobs.scout.maxHealth.get()); // Scout base health from config
            this.setHealth((float) inst.getBaseValue()); // "Spawn with full health"
        }

        return data;
    }

    // Faction color should be defined by the subclass override
    protected abstract ChatFormatting getFactionColor();

    // Nametag faction colors
    @Override
    public Component getName() {
        // Uses the custom name if set, otherwise the type name, and styles a copy in the faction
        // color, leaving the stored name component untouched.
        Component base = this.hasCustomName() ? this.getCustomName() : super.getTypeName();
        return base.copy().withStyle(getFactionColor());
    }
}
