/*
 * Provides the shared base for a heavy-gunner mercenary mob that carries one of four primary guns
 * and one of three secondary items, rolled at spawn and synced to clients as enum ordinals. The
 * parent MercEntity queries the many per-slot overrides here for ammo, reload, warmup, fire rate,
 * pellets, falloff, crits, recoil and sounds. The server tick keeps a per-target revved flag in
 * DATA_REVVED_UP. That flag shortens warmupTicks, keeps the movement slowdown on and gates the
 * Huo-Long fire ring. The client reads the same synced flags to drive looping gun audio and two
 * GeckoLib controllers. The primary draws straight from reserve ammo, while a shotgun secondary
 * fires from clipSecondary and reloads shell by shell from reserve.
 */
package com.pelmerio.tf2_mobs.common.world.entity;

import com.pelmerio.tf2_mobs.client.sound.MinigunLoopSound;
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
import com.pelmerio.tf2_mobs.common.ai.goals.RunAndEatSandvichGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.ShareSandvichGoal;
import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritType;
import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.world.entity.api.SandvichUser;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.FlameProjectileEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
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
 * Subclasses only have to supply getFactionColor; everything else about loadout, combat tuning,
 * audio and animation is fixed here and can be refined by overriding the protected hooks.
 */
public abstract class AbstractHeavyEntity extends MercEntity implements GeoEntity, SandvichUser {

    /**
     * The id is what gets written to NBT, while the ordinal is what travels through synced entity
     * data. Several switch expressions below list every constant with no default, so adding a
     * weapon means extending each of them.
     */
    public enum HeavyPrimaryWeapon {
        MINIGUN("minigun", "minigun"),
        NATASCHA("natascha", "natascha"),
        TOMISLAV("tomislav", "tomislav"),
        HUO_LONG_HEATER("huo_long_heater", "huo_long_heater");

        private final String id;
        private final String visualKey;

        HeavyPrimaryWeapon(String id, String visualKey) {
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
         * Falls back to MINIGUN when nothing matches, so an unknown saved id such as "rocket" or a
         * null id loads as the minigun instead of failing.
         */
        public static HeavyPrimaryWeapon fromId(String id) {
            for (HeavyPrimaryWeapon value : values()) {
                if (value.id.equals(id)) {
                    return value;
                }
            }
            return MINIGUN;
        }

        /**
         * Out-of-range ordinals such as -1 or 4 decode as MINIGUN, which keeps getPrimaryWeapon
         * total even for a bad synced value.
         */
        public static HeavyPrimaryWeapon fromOrdinal(int ordinal) {
            HeavyPrimaryWeapon[] values = values();
            if (ordinal < 0 || ordinal >= values.length) {
                return MINIGUN;
            }
            return values[ordinal];
        }

        /**
         * Uniform pick, so each of the four primaries has a 1 in 4 chance at spawn.
         */
        public static HeavyPrimaryWeapon random(RandomSource random) {
            HeavyPrimaryWeapon[] values = values();
            return values[random.nextInt(values.length)];
        }
    }

    /**
     * Same id/ordinal split as the primary enum; the ordinal is synced and the id is saved.
     */
    public enum HeavySecondaryWeapon {
        SANDVICH("sandvich", "sandvich"),
        SHOTGUN("shotgun", "shotgun"),
        PANIC_ATTACK("panic_attack", "panic_attack");

        /**
         * Backing array for randomShotgun; it must list exactly the shotgun-type constants for the
         * spawn odds to hold.
         */
        private static final HeavySecondaryWeapon[] SHOTGUNS = new HeavySecondaryWeapon[]{SHOTGUN, PANIC_ATTACK};

        private final String id;
        private final String visualKey;

        HeavySecondaryWeapon(String id, String visualKey) {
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
         * Anything other than SANDVICH counts as a shotgun, so a new non-shotgun constant would
         * need this check widened.
         */
        public boolean isShotgun() {
            return this != SANDVICH;
        }

        /**
         * Unknown or null ids load as SANDVICH.
         */
        public static HeavySecondaryWeapon fromId(String id) {
            for (HeavySecondaryWeapon value : values()) {
                if (value.id.equals(id)) {
                    return value;
                }
            }
            return SANDVICH;
        }

        public static HeavySecondaryWeapon fromOrdinal(int ordinal) {
            HeavySecondaryWeapon[] values = values();
            if (ordinal < 0 || ordinal >= values.length) {
                return SANDVICH;
            }
            return values[ordinal];
        }

        public static HeavySecondaryWeapon randomShotgun(RandomSource random) {
            return SHOTGUNS[random.nextInt(SHOTGUNS.length)];
        }

        public static HeavySecondaryWeapon random(RandomSource random) {
            // SANDVICH on a true coin flip (50%); otherwise randomShotgun splits the other half,
            // giving SHOTGUN and PANIC_ATTACK 25% each.
            return random.nextBoolean() ? SANDVICH : randomShotgun(random);
        }
    }

    // ---------- Tunables ----------
    public static final int WARMUP_TICKS_PRIMARY = 16;
    /**
     * Primary reserve cap. The constructor, refillSpawnWeaponAmmo and the clamp on load all
     * restore or limit primary ammo to this value.
     */
    public static final int MAX_AMMO_PRIMARY = 200;
    /**
     * Secondary reserve cap, only reported by maxAmmo when a shotgun is equipped; with SANDVICH
     * the secondary reserve is kept at 0.
     */
    public static final int MAX_AMMO_SECONDARY_SHOTGUN = 24;
    /**
     * Shotgun clip size. With reloadPerShellTicks at 5 and start/cycle/end at 0, refilling an
     * empty clip takes 6 × 5 = 30 ticks of per-shell time.
     */
    public static final int CLIP_SECONDARY_SHOTGUN = 6;

    /** Hold the "revved" state for a few ticks after LOS is lost. */
    private static final int REVVED_HOLD_ON_LOS_LOSS_TICKS = 8;

    // ---------- Data ----------
    private static final EntityDataAccessor<Boolean> DATA_EATING_SANDVICH =
            SynchedEntityData.defineId(AbstractHeavyEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Written only on the server through setRevvedUpServer and read on the client for the loop
     * sounds and the animation choice.
     */
    private static final EntityDataAccessor<Boolean> DATA_REVVED_UP =
            SynchedEntityData.defineId(AbstractHeavyEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Holds HeavyPrimaryWeapon.ordinal(); always read back through fromOrdinal so a bad value
     * decodes to MINIGUN.
     */
    private static final EntityDataAccessor<Integer> DATA_PRIMARY_WEAPON =
            SynchedEntityData.defineId(AbstractHeavyEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SECONDARY_WEAPON =
            SynchedEntityData.defineId(AbstractHeavyEntity.class, EntityDataSerializers.INT);

    /**
     * GeckoLib needs one instance cache per animatable; getAnimatableInstanceCache hands out this
     * one.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    // Revved (spun-up) tracking: hold spin via tracking + short LOS-loss hold window.
    private int revvedHoldTicks = 0;
    /**
     * -1 marks that no target is tracked. A target whose getId() differs from this value triggers
     * beginRevvedTargetMemory.
     */
    private int revvedTargetId = -1; // entity ID of the target being tracked
    /**
     * Set once the tracked target has been seen and reset together with the rest of the target
     * memory.
     */
    private boolean hadLosThisTarget = false;

    // Spin-up cancellation tracking
    private boolean spunUpThisTarget = false; // have we fired at the current target?
    /**
     * When true and the revved flag is on, warmupTicks returns 0 for the primary. Cleared whenever
     * the target changes, is lost, or the hold expires.
     */
    private boolean spinPrimed = false;       // set after first real shot; used to bypass warmup in fights

    // Sandvich state
    private int sandvichCooldownTicks = 0;
    /**
     * Stored through setSandvichEatingTicks, which clamps negatives to 0, and zeroed on load and
     * on death.
     */
    private int sandvichEatTicks = 0;

    /**
     * Kept only on the server side of this object, not synced. It is saved as HeavyClipSecondary
     * and clamped to 0..6 wherever it is written.
     */
    private int clipSecondary = CLIP_SECONDARY_SHOTGUN;

    /**
     * Filled in by registerGoals. It has no field initializer, so the value assigned during the
     * Mob constructor is not overwritten afterwards. On the client, registerGoals does not run and
     * this stays null.
     */
    private MercOrderMoveToBlockGoal moveOrderGoal;

    // ===== Minigun spin sound state (client-side) =====
    private MinigunLoopSound loopSound = null; // generic loop player reused for spin + fire
    /**
     * Previous-tick copies used by clientMinigunSoundTick to detect rising and falling edges for
     * the one-shot spinup and spindown sounds.
     */
    private boolean prevWarming = false;
    private boolean prevFiring = false;
    private boolean prevRevved = false;
    private boolean prevEngaged = false; // (warming || firing || revved)

    private int critHoldTicks = 0; // keeps the crit loop alive ~10 ticks after last crit

    public AbstractHeavyEntity(EntityType<? extends AbstractHeavyEntity> type, Level level) {
        super(type, level);
        this.xpReward = 5;

        // HEAVY starts with 200 primary; secondary unused
        this.setAmmo(WeaponSlot.PRIMARY, MAX_AMMO_PRIMARY);
        this.setAmmo(WeaponSlot.SECONDARY, 0);
        this.setActiveSlot(WeaponSlot.PRIMARY);
        // These setters write synced data. That already works inside the constructor because the
        // entity data is built in the Entity constructor before this body runs.
        this.setPrimaryWeapon(HeavyPrimaryWeapon.MINIGUN);
        this.setSecondaryWeapon(HeavySecondaryWeapon.SANDVICH);

        // Replaces the Mob default move control for every Heavy instance.
        this.moveControl = new FreeAimMoveControl(this);
    }

    /**
     * Base maximum health is 30, but finalizeSpawn replaces it with the configured value. Movement
     * speed 0.10 drops to 0.10 × (1 − 0.55) = 0.045 while applyMovementSlowdown's modifier is on.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.MOVEMENT_SPEED, 0.10D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.5)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.ATTACK_DAMAGE, 8.0)
                .add(NeoForgeMod.SWIM_SPEED, 1.8);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        // Defaults mirror the constructor's loadout, so a client sees MINIGUN/SANDVICH and not
        // revved or eating until the server sends its values.
        b.define(DATA_EATING_SANDVICH, false);
        b.define(DATA_REVVED_UP, false);
        b.define(DATA_PRIMARY_WEAPON, HeavyPrimaryWeapon.MINIGUN.ordinal());
        b.define(DATA_SECONDARY_WEAPON, HeavySecondaryWeapon.SANDVICH.ordinal());
    }

    public HeavyPrimaryWeapon getPrimaryWeapon() {
        // Same decode on either side, since the ordinal is synced; the ...Client variants below
        // simply delegate here.
        return HeavyPrimaryWeapon.fromOrdinal(this.entityData.get(DATA_PRIMARY_WEAPON));
    }

    public HeavyPrimaryWeapon getPrimaryWeaponClient() {
        return getPrimaryWeapon();
    }

    public String getPrimaryWeaponVisualKeyClient() {
        return getPrimaryWeaponClient().visualKey();
    }

    /**
     * Null is coerced to MINIGUN so the synced ordinal is always valid.
     */
    public void setPrimaryWeapon(HeavyPrimaryWeapon weapon) {
        if (weapon == null) {
            weapon = HeavyPrimaryWeapon.MINIGUN;
        }
        this.entityData.set(DATA_PRIMARY_WEAPON, weapon.ordinal());
        // Switching to any other primary zeroes the ring cooldown; switching to HUO_LONG_HEATER
        // leaves any pending cooldown in place.
        if (weapon != HeavyPrimaryWeapon.HUO_LONG_HEATER) {
            this.huoLongRingCooldownTicks = 0;
        }
    }

    /**
     * Gate used by nearly every secondary-slot override: when false, the secondary reports no
     * ammo, no clip, no reload and no pellets.
     */
    protected boolean hasShotgunSecondary() {
        return getSecondaryWeapon().isShotgun();
    }

    public HeavySecondaryWeapon getSecondaryWeapon() {
        return HeavySecondaryWeapon.fromOrdinal(this.entityData.get(DATA_SECONDARY_WEAPON));
    }

    public HeavySecondaryWeapon getSecondaryWeaponClient() {
        return getSecondaryWeapon();
    }

    public String getSecondaryWeaponVisualKeyClient() {
        return getSecondaryWeaponClient().visualKey();
    }

    /**
     * Only the synced weapon changes here; secondary reserve and clipSecondary are left as they
     * are, and refillSpawnWeaponAmmo is what matches them to the item at spawn.
     */
    public void setSecondaryWeapon(HeavySecondaryWeapon weapon) {
        if (weapon == null) {
            weapon = HeavySecondaryWeapon.SANDVICH;
        }
        this.entityData.set(DATA_SECONDARY_WEAPON, weapon.ordinal());
    }

    // ---------- NBT ----------
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the cooldown is saved from the sandvich state; readAdditionalSaveData clears eating
        // ticks and the eating flag instead of restoring them.
        tag.putInt("SandvichCooldown", sandvichCooldownTicks);
        // Weapons are saved by id, not ordinal, so saved data does not depend on the order of enum
        // constants.
        tag.putString("HeavyPrimaryWeapon", getPrimaryWeapon().id());
        tag.putString("HeavySecondaryWeapon", getSecondaryWeapon().id());
        tag.putInt("HeavyAmmoPrimary", getAmmo(WeaponSlot.PRIMARY));
        tag.putInt("HeavyAmmoSecondary", getAmmo(WeaponSlot.SECONDARY));
        tag.putInt("HeavyClipSecondary", clipSecondary);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        // Missing weapon keys reset to the default loadout. Missing ammo or clip keys keep the
        // constructor values of 200, 0 and 6.
        super.readAdditionalSaveData(tag);
        if (tag.contains("SandvichCooldown")) {
            sandvichCooldownTicks = Math.max(0, tag.getInt("SandvichCooldown"));
        }
        if (tag.contains("HeavyPrimaryWeapon")) {
            setPrimaryWeapon(HeavyPrimaryWeapon.fromId(tag.getString("HeavyPrimaryWeapon")));
        } else {
            setPrimaryWeapon(HeavyPrimaryWeapon.MINIGUN);
        }
        if (tag.contains("HeavySecondaryWeapon")) {
            setSecondaryWeapon(HeavySecondaryWeapon.fromId(tag.getString("HeavySecondaryWeapon")));
        } else {
            setSecondaryWeapon(HeavySecondaryWeapon.SANDVICH);
        }
        if (tag.contains("HeavyAmmoPrimary")) {
            // Saved ammo is clamped on load: 350 becomes 200 and -5 becomes 0.
            setAmmo(WeaponSlot.PRIMARY, Mth.clamp(tag.getInt("HeavyAmmoPrimary"), 0, MAX_AMMO_PRIMARY));
        }
        if (tag.contains("HeavyAmmoSecondary")) {
            // Clamped to the shotgun cap even when the loaded secondary is SANDVICH.
            setAmmo(WeaponSlot.SECONDARY, Mth.clamp(tag.getInt("HeavyAmmoSecondary"), 0, MAX_AMMO_SECONDARY_SHOTGUN));
        }
        if (tag.contains("HeavyClipSecondary")) {
            clipSecondary = Mth.clamp(tag.getInt("HeavyClipSecondary"), 0, CLIP_SECONDARY_SHOTGUN);
        }
        // A reloaded entity always starts not eating with zero eat ticks, whatever it was doing
        // when saved.
        setSandvichEatingTicks(0);
        setEatingSandvich(false);
    }

    // ---------- Goals ----------
    @Override
    protected void registerGoals() {
        // In a GoalSelector a lower number means higher priority. Dance, emergency resupply,
        // sandvich eating, reload and medic calls all sit at 1, above combat at 2, and they
        // contend through their goal flags.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new KazotskyDanceGoal(this, 1.0, 28));
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 1.0));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 8.0f));

        this.goalSelector.addGoal(3, new ShareSandvichGoal<>(this));
        this.goalSelector.addGoal(5, new MercRaidMoveToBlockGoal(this, 1.0, 2.5, 20));
        this.goalSelector.addGoal(5, new MercOrderMoveGoal(this, 1.0, 6.0f, 4.5f));

        // Kept in a field, not just registered, so issueMoveOrderToBlock can pass orders straight
        // to this goal.
        this.moveOrderGoal = new MercOrderMoveToBlockGoal(this, 1.0);
        this.goalSelector.addGoal(3, this.moveOrderGoal);

        this.targetSelector.addGoal(2, new MercOwnerHurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new MercOwnerHurtTargetGoal(this));
        this.targetSelector.addGoal(2, new MercNearestAttackableTargetGoal<>(this, LivingEntity.class, true)
                .setFrontOnly(true)
                .setVerticalFactor(0.5)
                .setLockedRescanFactor(4.0)
                .setSwitchHysteresis(0.85));

        this.goalSelector.addGoal(1, new EmergencyResupplyAtDispenserGoal<>(this));
        this.goalSelector.addGoal(4, new RoutineResupplyAtDispenserGoal<>(this));
        this.goalSelector.addGoal(1, new RunAndEatSandvichGoal<>(this));

        this.goalSelector.addGoal(1, new ReloadGoal<>(
                this,
                0.90,
                12,
                10,
                5.0,
                8.5,
                2.0,
                60,
                100
        ));

        this.goalSelector.addGoal(2, new CombatGoal<>(this,
                24.0, 8.0, 5.0, 16.0, 8.0, 5.0)
                .setSpeedModifier(1.0)
                .setBackpedalPushFactor(8.0)
                .setFocusDelayTicks(4)
                .setMeleeExtraReach(0.1)
                .setMeleeAttackInterval(10)
                .setFollowingTargetEvenIfNotSeen(true)
                .setOrbiting(true, 5.0, 4.0, 5, 8, 24, 32));

        this.goalSelector.addGoal(6, new NavigateToEnemyBannerGoal<>(this, 1.0, 4.0, 40));
        this.goalSelector.addGoal(6, new GuardTeamBannerGoal<>(this, 1.0, 24.0, 60));
        this.goalSelector.addGoal(1, new CallMedicGoal<>(this));
        this.goalSelector.addGoal(4, new RallyApproachGoal<>(this, 1.0, 2.5));
    }

    // ---------- Combat config ----------
    @Override
    public MercCombatDistances modifyCombatDistances(WeaponSlot slot, MercCombatDistances distances) {
        // Per-primary tuning of the distances from the parent: MINIGUN and NATASCHA keep them,
        // TOMISLAV starts firing from 28, and HUO_LONG_HEATER closes to 5 and backs off inside 4.
        // The switch has no default, so a new primary must be added here.
        if (slot == WeaponSlot.PRIMARY) {
            return switch (getPrimaryWeapon()) {
                case MINIGUN, NATASCHA -> distances;
                case TOMISLAV -> distances.withStartFire(28.0);
                case HUO_LONG_HEATER -> distances.withApproachUntil(5.0).withBackpedalFrom(4.0);
            };
        }

        // Both shotgun secondaries share one profile of 24, 8 and 5. A SANDVICH secondary and the
        // melee slot fall through to the parent.
        if (slot == WeaponSlot.SECONDARY && hasShotgunSecondary()) {
            return distances
                    .withStartFire(24.0)
                    .withApproachUntil(8.0)
                    .withBackpedalFrom(5.0);
        }

        return super.modifyCombatDistances(slot, distances);
    }

    @Override
    public void issueMoveOrderToBlock(BlockPos pos, int ttlTicks) {
        // Null on the client and before goals are registered, in which case the order is dropped.
        if (moveOrderGoal != null) moveOrderGoal.issue(pos, ttlTicks);
    }

    @Override
    public WeaponSlot decideCombatSlot() {
        // Slot choice runs in strict order: emergency sandvich, then primary, then shotgun, then
        // fists.
        LivingEntity t = getTarget();

        // Eat mini-heal when very low even if there's a target (close-quarters safety)
        if (getSecondaryWeapon() == HeavySecondaryWeapon.SANDVICH
                && getHealth() <= getMaxHealth() * 0.33333334f
                && !isSandvichOnCooldown()
                && !isBeingHealed()) {
            // With 30 maximum health the sandvich is chosen at 10.0 health or below, and only if
            // it is off cooldown and no medic is already healing.
            return WeaponSlot.SECONDARY;
        }

        if (t != null && isValidCombatTarget(t) && hasAmmo(WeaponSlot.PRIMARY)) return WeaponSlot.PRIMARY;

        // The primary is picked whenever it has reserve ammo, with or without a target, so the
        // shotgun is used only once the 200 rounds are gone.
        if (hasAmmo(WeaponSlot.PRIMARY)) return WeaponSlot.PRIMARY;

        // Melee is the last resort when the primary is empty and the secondary is a sandvich or a
        // shotgun with neither clip nor reserve left.
        if (hasShotgunSecondary() && hasUsableSecondaryAmmo()) return WeaponSlot.SECONDARY;

        return WeaponSlot.MELEE;
    }

    /**
     * A shotgun with an empty clip but reserve left still counts, for example clip 0 and reserve
     * 3, so the slot stays usable while it reloads.
     */
    protected boolean hasUsableSecondaryAmmo() {
        return hasShotgunSecondary() && (clipSecondary > 0 || getAmmo(WeaponSlot.SECONDARY) > 0);
    }

    @Override public int maxAmmo(WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY -> MAX_AMMO_PRIMARY;
            case SECONDARY -> hasShotgunSecondary() ? MAX_AMMO_SECONDARY_SHOTGUN : 0;
            default -> 0;
        };
    }
    @Override public int getReserveAmmo(WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY -> getAmmo(WeaponSlot.PRIMARY);
            case SECONDARY -> hasShotgunSecondary() ? getAmmo(WeaponSlot.SECONDARY) : 0;
            default -> 0;
        };
    }
    /**
     * Secondary writes are ignored while a sandvich is equipped, which keeps its reserve at
     * whatever it already holds.
     */
    @Override public void setReserveAmmo(WeaponSlot slot, int value)  {
        if (slot == WeaponSlot.PRIMARY) setAmmo(WeaponSlot.PRIMARY, value);
        else if (slot == WeaponSlot.SECONDARY && hasShotgunSecondary()) setAmmo(WeaponSlot.SECONDARY, value);
    }

    @Override
    public boolean tryConsumeAmmo(WeaponSlot slot, int amount) {
        // Melee costs nothing. The primary spends directly from reserve, since it has no clip,
        // while the shotgun spends only from clipSecondary, and reserve reaches the clip only
        // through reloading.
        if (slot == WeaponSlot.MELEE) return true;
        if (slot == WeaponSlot.PRIMARY) {
            int r = getAmmo(WeaponSlot.PRIMARY);
            if (r >= amount) { setAmmo(WeaponSlot.PRIMARY, r - amount); return true; }
            return false;
        }
        if (slot == WeaponSlot.SECONDARY && hasShotgunSecondary()) {
            // With clip 1 a request for 1 succeeds and leaves 0; with clip 0 it fails without
            // touching reserve. A SANDVICH secondary always fails here.
            if (clipSecondary >= amount) {
                clipSecondary = Mth.clamp(clipSecondary - amount, 0, CLIP_SECONDARY_SHOTGUN);
                return true;
            }
            return false;
        }
        return false;
    }

    // ---------- Reload policy ----------
    @Override public ReloadMode reloadMode(WeaponSlot slot) {
        // Only a shotgun secondary reloads, one shell at a time; the primary feeds from reserve,
        // so it reports NONE.
        return (slot == WeaponSlot.SECONDARY && hasShotgunSecondary()) ? ReloadMode.PER_SHELL : ReloadMode.NONE;
    }
    @Override public int clipSize(WeaponSlot slot) {
        return (slot == WeaponSlot.SECONDARY && hasShotgunSecondary()) ? CLIP_SECONDARY_SHOTGUN : 0;
    }
    @Override public int getClipAmmo(WeaponSlot slot) {
        return (slot == WeaponSlot.SECONDARY && hasShotgunSecondary()) ? clipSecondary : 0;
    }
    @Override public void setClipAmmo(WeaponSlot slot, int v) {
        if (slot == WeaponSlot.SECONDARY && hasShotgunSecondary()) clipSecondary = Mth.clamp(v, 0, CLIP_SECONDARY_SHOTGUN);
    }
    @Override public int reloadStartTicks(WeaponSlot s) { return 0; }
    /**
     * Each shell takes 5 ticks; all other reload phases are zero.
     */
    @Override public int reloadPerShellTicks(WeaponSlot s) { return (s == WeaponSlot.SECONDARY && hasShotgunSecondary()) ? 5 : 0; }
    @Override public int reloadCycleTicks(WeaponSlot s) { return 0; }
    @Override public int reloadEndTicks(WeaponSlot s) { return 0; }
    @Override public boolean allowReloadWhileMoving(WeaponSlot s) { return s == WeaponSlot.SECONDARY && hasShotgunSecondary(); }

    // ----- Warmups / cadence -----
    @Override
    public int warmupTicks(WeaponSlot slot) {
        // Only the server can skip the warmup, because isRevvedUpServer is always false on the
        // client.
        if (slot == WeaponSlot.PRIMARY) {
            // Spin-up cancellation:
            // If we've already primed the wheels this fight (spinPrimed) and we're currently revved,
            // we can start firing immediately (no warmup) even after LOS loss.
            if (spinPrimed && isRevvedUpServer()) return 0;
            return switch (getPrimaryWeapon()) {
                case MINIGUN, HUO_LONG_HEATER -> WARMUP_TICKS_PRIMARY;
                // NATASCHA warms for round(16 × 1.3) = round(20.8) = 21 ticks and TOMISLAV for
                // round(16 × 0.8) = round(12.8) = 13 ticks; the other two use the base 16.
                case NATASCHA -> Math.round(WARMUP_TICKS_PRIMARY * 1.3f);
                case TOMISLAV -> Math.round(WARMUP_TICKS_PRIMARY * 0.8f);
            };
        }
        return super.warmupTicks(slot);
    }

    @Override
    public int fireIntervalTicks(WeaponSlot slot) {
        // Every primary fires each tick except TOMISLAV, which fires every second tick. With 4
        // pellets per shot that is 4 pellet spawns per tick for the minigun and 4 every other tick
        // for the Tomislav.
        if (slot == WeaponSlot.PRIMARY) {
            return switch (getPrimaryWeapon()) {
                case MINIGUN, NATASCHA, HUO_LONG_HEATER -> 1;
                case TOMISLAV -> 2;
            };
        }
        if (slot == WeaponSlot.SECONDARY) {
            return switch (getSecondaryWeapon()) {
                // A 1000-tick interval for the SANDVICH keeps the fire cadence from ever firing it
                // as a weapon.
                case SANDVICH -> 1000;
                case SHOTGUN -> 14;
                case PANIC_ATTACK -> 11;
            };
        }
        return 1000;
    }

    // ----- Projectile pellet tuning -----
    @Override public double falloffCloseDist(WeaponSlot s) { return s == WeaponSlot.PRIMARY ? 6.0 : (s == WeaponSlot.SECONDARY && hasShotgunSecondary() ? 6.0 : 3.0); }
    @Override public double falloffMidDist  (WeaponSlot s) { return s == WeaponSlot.PRIMARY ? 16.0 : (s == WeaponSlot.SECONDARY && hasShotgunSecondary() ? 14.0 : 3.0); }
    @Override public double falloffFarDist  (WeaponSlot s) { return s == WeaponSlot.PRIMARY ? 24.0 : (s == WeaponSlot.SECONDARY && hasShotgunSecondary() ? 18.0 : 3.0); }
    @Override public double falloffCloseMult(WeaponSlot s) { return hasShotgunSecondary() && s == WeaponSlot.SECONDARY ? 1.5 : 1.2; }
    @Override public double falloffMidMult  (WeaponSlot s) { return s == WeaponSlot.PRIMARY ? 0.8 : 1.0; }
    @Override public double falloffFarMult  (WeaponSlot s) { return s == WeaponSlot.PRIMARY ? 0.4 : (s == WeaponSlot.SECONDARY && hasShotgunSecondary() ? 0.6 : 1.0); }

    /**
     * The config switch applies to every slot at once; there is no per-weapon crit toggle.
     */
    @Override public boolean critsEnabled(WeaponSlot s) { return ModCommonConfig.COMMON.general.allowRandomCrits.get(); }
    /**
     * Shotguns and fists roll per hit, while the primary uses a windowed crit whose length comes
     * from critWindowDurationTicks.
     */
    @Override public CritMode critMode(WeaponSlot s) {
        return (s == WeaponSlot.SECONDARY && hasShotgunSecondary())
                ? CritMode.PER_HIT
                : (s == WeaponSlot.MELEE ? CritMode.PER_HIT : CritMode.WINDOWED);
    }
    /**
     * Melee uses a flat 15% for both base and maximum; the guns start at 2% and are capped at 12%.
     */
    @Override public double critBaseChance(WeaponSlot s) { return (s == WeaponSlot.MELEE) ? 0.15 : 0.02; }
    @Override public double critMaxChance (WeaponSlot s) { return (s == WeaponSlot.MELEE) ? 0.15 : 0.12; }
    /**
     * The primary crit window is 40 ticks, which is 2 seconds at 20 ticks per second; other slots
     * report 0.
     */
    @Override public int critWindowDurationTicks(WeaponSlot s) { return (s == WeaponSlot.PRIMARY) ? 20 * 2 : 0; }

    @Override
    public int pelletsPerShot(WeaponSlot slot) {
        // All four primaries fire 4 pellets per shot; the shotgun fires 6 and the Panic Attack 9.
        if (slot == WeaponSlot.PRIMARY) return 4;
        if (slot == WeaponSlot.SECONDARY) {
            return switch (getSecondaryWeapon()) {
                case SANDVICH -> 0;
                case SHOTGUN -> 6;
                case PANIC_ATTACK -> 9;
            };
        }
        return 0;
    }

    @Override
    public double pelletDamage(WeaponSlot slot) {
        if (slot == WeaponSlot.PRIMARY) {
            // Per-pellet values for the primaries are 0.6 for MINIGUN and TOMISLAV, 0.45 for
            // NATASCHA and 0.54 for HUO_LONG_HEATER, before modifyDamageBeforeHurt adjusts them.
            return switch (getPrimaryWeapon()) {
                case MINIGUN, TOMISLAV -> 0.6;
                case NATASCHA -> 0.45;
                case HUO_LONG_HEATER -> 0.54;
            };
        }
        if (slot == WeaponSlot.SECONDARY) {
            return switch (getSecondaryWeapon()) {
                case SANDVICH -> 0.0;
                case SHOTGUN -> 1.0;
                case PANIC_ATTACK -> 0.8;
            };
        }
        return 0.0;
    }

    @Override
    public double spreadDeg(WeaponSlot slot) {
        if (slot == WeaponSlot.PRIMARY) {
            // The Tomislav is tighter at 2.0 degrees; the other primaries use 2.5.
            return getPrimaryWeapon() == HeavyPrimaryWeapon.TOMISLAV ? 2.0 : 2.5;
        }
        if (slot == WeaponSlot.SECONDARY) {
            if (getSecondaryWeapon() == HeavySecondaryWeapon.PANIC_ATTACK) {
                // The health fraction is clamped to 0..1 so overhealing cannot shrink the spread
                // below 3.5 degrees. At half health the result is 3.5 × (1 + 0.5 × 0.5) = 4.375,
                // and near zero health it approaches 5.25.
                double healthFraction = Mth.clamp(getHealth() / getMaxHealth(), 0.0f, 1.0f);
                double missingHealthFraction = 1.0 - healthFraction;
                return 3.5 * (1.0 + 0.5 * missingHealthFraction);
            }
            if (getSecondaryWeapon() == HeavySecondaryWeapon.SHOTGUN) return 3.5;
        }
        return 0.0;
    }

    @Override public double maxRange(WeaponSlot slot) {
        // Primary reaches 42 and a shotgun 30; melee and the sandvich report 3.
        return slot == WeaponSlot.PRIMARY ? 42.0 : (slot == WeaponSlot.SECONDARY && hasShotgunSecondary() ? 30.0 : 3.0);
    }

    @Override public double recoilScale(WeaponSlot slot) {
        // Shotgun kick is 1.2 horizontal and 2.0 vertical, against 1.0 and 1.6 for the primary;
        // the fallback branch covers melee and the sandvich.
        return slot == WeaponSlot.PRIMARY ? 1.0 : (slot == WeaponSlot.SECONDARY && hasShotgunSecondary() ? 1.2 : 6.0);
    }
    @Override public double recoilVerticalScale(WeaponSlot slot) {
        return slot == WeaponSlot.PRIMARY ? 1.6 : (slot == WeaponSlot.SECONDARY && hasShotgunSecondary() ? 2.0 : 1.0);
    }

    @Override public DamageKind damageKind(WeaponSlot slot) {
        return slot == WeaponSlot.MELEE ? DamageKind.MELEE : DamageKind.PROJECTILE;
    }

    /**
     * Muzzle offsets are local to the entity; slots with no gun get Vec3.ZERO.
     */
    @Override public Vec3 getMuzzleLocalOffset(WeaponSlot slot) {
        if (slot == WeaponSlot.PRIMARY) {
            return new Vec3(-0.35, 0.80, 0.30);
        }
        if (slot == WeaponSlot.SECONDARY && hasShotgunSecondary()) {
            return new Vec3(-0.30, 0.58, 0.30);
        }
        return Vec3.ZERO;
    }

    /**
     * The arm kick flash lasts 2 ticks for a shotgun and is off for everything else.
     */
    @Override protected int armKickFlashTicks() {
        return getActiveSlot() == WeaponSlot.SECONDARY && hasShotgunSecondary() ? 2 : 0;
    }

    @Override
    protected double modifyDamageBeforeHurt(
            WeaponSlot slot,
            LivingEntity target,
            Vec3 from,
            Vec3 hitPos,
            double damage,
            Tf2CritType critType
    ) {
        double result = super.modifyDamageBeforeHurt(slot, target, from, hitPos, damage, critType);
        // The Natascha slow is applied on every primary hit that passes through here, before the
        // damage lands.
        if (slot == WeaponSlot.PRIMARY && getPrimaryWeapon() == HeavyPrimaryWeapon.NATASCHA) {
            applyNataschaSlowOnHit(target);
        }
        // Burning targets take 25% more from the Huo-Long primary, for example a 0.54 result
        // becomes 0.675.
        if (slot == WeaponSlot.PRIMARY
                && getPrimaryWeapon() == HeavyPrimaryWeapon.HUO_LONG_HEATER
                && (target.isOnFire() || target.getRemainingFireTicks() > 0)) {
            result *= 1.25d;
        }
        return result;
    }

    /**
     * Read by hurt: true only while the Natascha is active on the primary, firing, and below half
     * health, for example under 15 of 30.
     */
    protected boolean isNataschaDamageResistanceActive() {
        return getActiveSlot() == WeaponSlot.PRIMARY
                && getPrimaryWeapon() == HeavyPrimaryWeapon.NATASCHA
                && isFiringActive()
                && getHealth() < getMaxHealth() * 0.5f;
    }

    protected void applyNataschaSlowOnHit(LivingEntity target) {
        if (target == null || !target.isAlive()) return;
        // Slowness I (amplifier 0) for 20 ticks, not ambient, no particles but with an icon. Each
        // hit replaces or extends it, so sustained fire keeps the target slowed.
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20, 0, false, false, true));
    }

    /**
     * Counts down in tickHuoLongFireRingServer and is reset to 0 by setPrimaryWeapon when another
     * primary is chosen.
     */
    private int huoLongRingCooldownTicks = 0;

    /**
     * The ring is built from overridable hooks. With defaults, one ring every 10 ticks costs 2
     * primary ammo, so a full 200 rounds spent only on rings lasts 100 rings, or 1000 ticks.
     */
    protected int huoLongRingIntervalTicks() {
        return 10;
    }

    protected int huoLongRingAmmoCost() {
        return 2;
    }

    /**
     * Twelve flames are spread evenly, 360 / 12 = 30 degrees apart.
     */
    protected int huoLongRingProjectileCount() {
        return 12;
    }

    protected float huoLongRingProjectileSpeed() {
        return 1.45F;
    }

    protected float huoLongRingProjectileInaccuracy() {
        return 0.0F;
    }

    protected double huoLongRingSpawnYOffset() {
        return 0.2D;
    }

    protected double huoLongRingSpawnRadius() {
        return 0.35D;
    }

    protected void tickHuoLongFireRingServer() {
        if (level().isClientSide) return;
        // The cooldown keeps counting down even on ticks where the ring cannot fire, so a ring can
        // go out on the first eligible tick after a pause.
        if (huoLongRingCooldownTicks > 0) huoLongRingCooldownTicks--;
        if (!canEmitHuoLongFireRing()) return;
        if (huoLongRingCooldownTicks > 0) return;

        int cost = huoLongRingAmmoCost();
        // With only 1 round left no ring is emitted and no ammo is spent, since the cost is taken
        // as a whole.
        if (getAmmo(WeaponSlot.PRIMARY) < cost) return;

        setAmmo(WeaponSlot.PRIMARY, getAmmo(WeaponSlot.PRIMARY) - cost);
        emitHuoLongFireRing();
        huoLongRingCooldownTicks = huoLongRingIntervalTicks();
    }

    /**
     * All of these must hold: alive, Huo-Long equipped and active, not eating, ammo left, and
     * either revved or firing.
     */
    protected boolean canEmitHuoLongFireRing() {
        if (!this.isAlive()) return false;
        if (getPrimaryWeapon() != HeavyPrimaryWeapon.HUO_LONG_HEATER) return false;
        if (getActiveSlot() != WeaponSlot.PRIMARY) return false;
        if (isEatingSandvich()) return false;
        if (!hasAmmo(WeaponSlot.PRIMARY)) return false;
        // Because of the revved check, the ring keeps firing during the revved hold after line of
        // sight is lost, not only while shots are going out.
        return isRevvedUpServer() || isFiringActive();
    }

    protected void emitHuoLongFireRing() {
        // Clamped to at least 1 so an override returning 0 cannot divide by zero in the step
        // angle.
        int count = Math.max(1, huoLongRingProjectileCount());
        double step = (Math.PI * 2.0D) / count;
        // A random starting angle rotates each ring, so the gaps between flames fall in different
        // places every time.
        double baseAngle = this.getRandom().nextDouble() * Math.PI * 2.0D;
        Vec3 center = new Vec3(this.getX(), this.getY() + huoLongRingSpawnYOffset(), this.getZ());
        float speed = huoLongRingProjectileSpeed();
        float inaccuracy = huoLongRingProjectileInaccuracy();

        for (int i = 0; i < count; i++) {
            double angle = baseAngle + step * i;
            // The y component is 0, so flames travel flat in all directions around the Heavy
            // whatever its aim.
            Vec3 dir = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle)).normalize();
            Vec3 spawnPos = center.add(dir.scale(huoLongRingSpawnRadius()));
            // Ring flames never crit.
            FlameProjectileEntity.launch(
                    level(),
                    ModEntities.FLAME_PROJECTILE.get(),
                    this,
                    spawnPos,
                    dir,
                    speed,
                    inaccuracy,
                    Tf2CritType.NONE
            );
        }
    }

    @Override
    public void onShotFired(WeaponSlot slot) {
        super.onShotFired(slot);
        if (slot == WeaponSlot.PRIMARY && !level().isClientSide) {
            // The first real primary shot primes the spin on the server, letting warmupTicks
            // return 0 while the revved flag stays on.
            spinPrimed = true;
        }
    }

    // ---------- Audio ----------
    @Override protected SoundEvent incomingSoundEvent() { return ModSounds.HEAVY_INCOMING.get(); }
    @Override protected SoundEvent incomingSpySoundEvent() { return ModSounds.HEAVY_SPY.get(); }
    @Override protected SoundEvent incomingSentrySoundEvent() { return ModSounds.HEAVY_SENTRY.get(); }

    /**
     * Only primary-weapon kills and damage count toward the celebrate voice line.
     */
    @Override protected boolean celebrateCountsFor(WeaponSlot s, DamageKind kind) {
        return s == WeaponSlot.PRIMARY;
    }

    @Override
    public boolean usesCombatOrbiting(WeaponSlot slot) {
        // Orbiting around the target is only used with a shotgun out.
        return slot == WeaponSlot.SECONDARY && hasShotgunSecondary();
    }

    // ---------- FX hooks ----------
    @Override
    protected double barrelSpinSpeedRadPerTick(WeaponSlot slot, boolean warmingUp, boolean firing) {
        // At π radians per tick the barrel makes half a turn each tick, or 10 turns per second at
        // 20 ticks per second; warming spins it at half that rate.
        if (slot != WeaponSlot.PRIMARY) return 0.0;
        if (firing) return Math.PI;
        if (warmingUp) return Math.PI / 2.0;
        return 0.0;
    }

    // ---------- Slowdown ----------
    @Override
    protected double moveSlowPercent(WeaponSlot slot, boolean warming, boolean firing) {
        // A 55% slowdown while warming or firing the primary; applyMovementSlowdown widens this to
        // include the revved state.
        return (slot == WeaponSlot.PRIMARY && (warming || firing)) ? 0.55 : 0.0;
    }

    @Override
    protected void applyMovementSlowdown() {
        // The server owns the speed attribute; other slots defer to the parent logic.
        if (level().isClientSide) return;
        WeaponSlot slot = getActiveSlot();
        if (slot != WeaponSlot.PRIMARY) {
            super.applyMovementSlowdown();
            return;
        }

        // The synced flags are read directly instead of calling moveSlowPercent, so the revved
        // hold can be included.
        boolean warming = this.entityData.get(DATA_WEAPON_WARMING);
        boolean firing  = this.entityData.get(DATA_WEAPON_FIRING);
        boolean revved  = this.entityData.get(DATA_REVVED_UP);

        // Any spin-up/fire state, including the 8-tick revved hold, keeps the same movement penalty.
        double slowPct = (warming || firing || revved) ? 0.55 : 0.0;

        AttributeInstance moveAttr = this.getAttribute(Attributes.MOVEMENT_SPEED);
        if (moveAttr == null) return;

        // The modifier is removed before it is re-added, so there is never more than one with
        // MOVE_SLOW_ID, and it is gone as soon as all three flags are off.
        moveAttr.removeModifier(MOVE_SLOW_ID);
        if (slowPct > 0.0) {
            // ADD_MULTIPLIED_TOTAL with -0.55 multiplies the final speed by 0.45.
            moveAttr.addTransientModifier(new AttributeModifier(
                    MOVE_SLOW_ID, -slowPct, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    // ---------- Sandvich / cooldown ----------
    @Override
    public void tick() {
        // The sandvich cooldown is a plain field and ticks down on whichever side runs this code.
        super.tick();
        if (sandvichCooldownTicks > 0) sandvichCooldownTicks--;

        // Minigun audio state machine (spinup → fire → spindown). Client-only work.
        if (level().isClientSide) clientMinigunSoundTick();

        // Track "revved" and the Huo-Long fire ring server-side.
        if (!level().isClientSide) tickRevvedStateServer();
        // Revved state is updated before the ring tick, so canEmitHuoLongFireRing sees this tick's
        // flag.
        if (!level().isClientSide) tickHuoLongFireRingServer();
    }

    /**
     * Server-side: maintains the DATA_REVVED_UP flag. It stays ON briefly after LOS is lost if we already
     * fired at the target, and is cleared when the target is invalid, we are eating, out of primary ammo,
     * or not on the primary slot.
     */
    protected void tickRevvedStateServer() {
        if (level().isClientSide) return;

        // Leaving the primary, eating, running dry or dying drops all target memory, so the next
        // fight needs a full warmup.
        if (!isAlive() || getActiveSlot() != WeaponSlot.PRIMARY
                || isEatingSandvich() || !hasAmmo(WeaponSlot.PRIMARY)) {
            clearRevvedTargetMemory();
            return;
        }

        LivingEntity t = getTarget();
        final boolean validTarget = t != null && isValidCombatTarget(t);

        // No valid target → clear.
        if (!validTarget) {
            clearRevvedTargetMemory();
            return;
        }

        // New target → reset our spin-until-I-lose-them memory.
        if (t.getId() != revvedTargetId) {
            // A new target clears priming and the hold, so switching targets costs a full warmup
            // again.
            beginRevvedTargetMemory(t);
        }

        // If we are currently firing, we are definitely revved — and we can bypass warmup later.
        if (isFiringActive()) {
            // Firing primes the spin and marks this target as spun up, which is what later lets
            // the hold and the no-warmup path apply.
            spinPrimed = true;
            spunUpThisTarget = true;
        }

        boolean hasLOS = hasLineOfSight(t);
        // The visibility fire-block state is refreshed here so the isTargetVisibilityFireBlocked
        // check below uses this tick's value.
        updateTargetVisibilityFireBlock(t, hasLOS);
        // Remember that we saw this target.
        if (hasLOS) hadLosThisTarget = true;

        // While line of sight stays lost, the hold is pinned at 8 and does not count down, so the
        // flag stays on for the whole blackout after firing.
        if (!hasLOS) {
            // Only keep the short hold if we already fired at this target, or we’re firing now.
            if (spunUpThisTarget || isFiringActive()) {
                // Example: after firing, losing sight for 20 ticks keeps the hold at 8 throughout;
                // once sight returns without firing it counts 8 down to 0 over eight ticks and
                // then the flag drops.
                revvedHoldTicks = Math.max(revvedHoldTicks, REVVED_HOLD_ON_LOS_LOSS_TICKS);
                setRevvedUpServer(true);
            } else {
                // We never really spun for this target — cancel any spin-up attempt.
                revvedHoldTicks = 0;
                // A target lost before any shot was fired cancels the spin outright, and the next
                // attempt needs the full warmup.
                spinPrimed = false;
                setRevvedUpServer(false);
            }
            return;
        }

        // We have LOS — run down the short LOS-loss hold.
        if (revvedHoldTicks > 0) revvedHoldTicks--;

        // Firing is blocked by target visibility: stay revved only if we had already spun up.
        if (isTargetVisibilityFireBlocked()) {
            // Blocked fire keeps the flag only for a Heavy that has already spun up; otherwise the
            // flag is cleared.
            if (spinPrimed || spunUpThisTarget || isFiringActive()) {
                setRevvedUpServer(true);
            } else {
                setRevvedUpServer(false);
            }
            return;
        }

        // If the hold has expired and we’re not firing, drop the flag.
        if (revvedHoldTicks <= 0 && !isFiringActive()) {
            // With sight, no block and firing active, the flag is left as it is; only the
            // lost-sight and blocked branches ever turn it on.
            spunUpThisTarget = false;
            spinPrimed = false;
            setRevvedUpServer(false);
        }
    }

    /**
     * Stores the new target's id and resets every spin field, including the synced flag.
     */
    private void beginRevvedTargetMemory(LivingEntity target) {
        revvedTargetId = target.getId();
        hadLosThisTarget = false;
        spunUpThisTarget = false;
        spinPrimed = false; // fresh fight → warmup required again
        revvedHoldTicks = 0;
        setRevvedUpServer(false);
    }

    /**
     * Like beginRevvedTargetMemory, but it also forgets the target id, so the same target later
     * counts as new.
     */
    private void clearRevvedTargetMemory() {
        revvedHoldTicks = 0;
        revvedTargetId = -1;
        hadLosThisTarget = false;
        spunUpThisTarget = false;
        spinPrimed = false;
        setRevvedUpServer(false);
    }

    // ===================================================================
    // ========================== TF2 AUDIO =============================
    // ===================================================================

    @OnlyIn(Dist.CLIENT)
    private void clientMinigunSoundTick() {
        // Leaving the primary stops any loop and clears the edge memory, so coming back while
        // warming plays the spinup sound again.
        if (getActiveSlot() != WeaponSlot.PRIMARY) {
            resetMinigunSoundStateClient();
            return;
        }

        final boolean warming = isWarmingUpClient();
        final boolean firing  = isFiringActiveClient();
        final boolean revved  = isRevvedUpClient();
        final boolean engagedNow = (warming || firing || revved);
        // Each tick the crit flag is on refills the hold to 10, so the crit fire loop outlasts the
        // last crit by about 10 ticks instead of flickering.
        if (this.entityData.get(MercEntity.DATA_CRIT_ACTIVE)) {
            critHoldTicks = 10;
        } else if (critHoldTicks > 0) {
            critHoldTicks--;
        }
        final boolean wantCritLoop = critHoldTicks > 0;

        // 1) Spinup one-shot on warmup start.
        if (warming && !prevWarming) {
            ((ClientLevel) level())
                    .playLocalSound(getX(), getY(), getZ(), minigunSpinupSoundClient(), SoundSource.NEUTRAL, 0.3f, 1.0f, false);
        }

        // 2) Fire loop while firing.
        if (firing) {
            // The fire loop restarts when the current loop is a spin loop or its crit variant no
            // longer matches, so at most one loop sound plays at a time.
            boolean needNewLoop = false;
            if (loopSound == null) {
                needNewLoop = true;
            } else if (loopSound.getKind() != MinigunLoopSound.Kind.FIRE) {
                Minecraft.getInstance().getSoundManager().stop(loopSound);
                loopSound = null;
                needNewLoop = true;
            } else if (loopSound.isCrit() != wantCritLoop) {
                Minecraft.getInstance().getSoundManager().stop(loopSound);
                loopSound = null;
                needNewLoop = true;
            }

            if (needNewLoop) {
                loopSound = new MinigunLoopSound(this, MinigunLoopSound.Kind.FIRE, wantCritLoop);
                Minecraft.getInstance().getSoundManager().play(loopSound);
            }
        }
        // 3) Spin loop during revved hold (not firing yet) — subtle idle motor.
        else if (revved && shouldPlayMinigunSpinLoopClient()) {
            // The spin loop plays only while revved and not firing, and never for the Tomislav,
            // which falls through to the stop branch.
            boolean needSpin = false;
            if (loopSound == null) {
                needSpin = true;
            } else if (loopSound.getKind() != MinigunLoopSound.Kind.SPIN) {
                Minecraft.getInstance().getSoundManager().stop(loopSound);
                loopSound = null;
                needSpin = true;
            }
            if (needSpin) {
                loopSound = new MinigunLoopSound(this, MinigunLoopSound.Kind.SPIN, false);
                Minecraft.getInstance().getSoundManager().play(loopSound);
            }
        }
        // 4) Not engaged — ensure no loop is playing.
        else {
            // Warming alone also lands here, since the spinup is a one-shot; any loop left from
            // firing or spinning is stopped.
            if (loopSound != null) {
                Minecraft.getInstance().getSoundManager().stop(loopSound);
                loopSound = null;
            }
        }

        // 5) Spindown one-shot when engaged → disengaged.
        if (prevEngaged && !engagedNow) {
            ((ClientLevel) level())
                    .playLocalSound(getX(), getY(), getZ(), minigunSpindownSoundClient(), SoundSource.NEUTRAL, 0.3f, 1.0f, false);
        }

        // Save states.
        prevWarming = warming;
        prevFiring  = firing;
        prevRevved  = revved;
        // The flags are stored after all comparisons so the next tick sees this tick's values as
        // the previous state.
        prevEngaged = engagedNow;
    }

    @OnlyIn(Dist.CLIENT)
    private void resetMinigunSoundStateClient() {
        // Stops the loop through the sound manager and drops the reference, so the next engaged
        // tick starts a fresh loop.
        if (loopSound != null) {
            Minecraft.getInstance().getSoundManager().stop(loopSound);
            loopSound = null;
        }
        prevWarming = false;
        prevFiring  = false;
        prevRevved  = false;
        prevEngaged = false;
        critHoldTicks = 0;
    }

    @OnlyIn(Dist.CLIENT)
    protected SoundEvent minigunSpinupSoundClient() {
        // Each primary has its own spinup and spindown one-shots, chosen from the synced weapon.
        return switch (getPrimaryWeaponClient()) {
            case MINIGUN -> ModSounds.MINIGUN_SPINUP.get();
            case NATASCHA -> ModSounds.NATASCHA_SPINUP.get();
            case TOMISLAV -> ModSounds.TOMISLAV_SPINUP.get();
            case HUO_LONG_HEATER -> ModSounds.HUO_LONG_SPINUP.get();
        };
    }

    @OnlyIn(Dist.CLIENT)
    protected SoundEvent minigunSpindownSoundClient() {
        return switch (getPrimaryWeaponClient()) {
            case MINIGUN -> ModSounds.MINIGUN_SPINDOWN.get();
            case NATASCHA -> ModSounds.NATASCHA_SPINDOWN.get();
            case TOMISLAV -> ModSounds.TOMISLAV_SPINDOWN.get();
            case HUO_LONG_HEATER -> ModSounds.HUO_LONG_SPINDOWN.get();
        };
    }

    @OnlyIn(Dist.CLIENT)
    protected boolean shouldPlayMinigunSpinLoopClient() {
        // The Tomislav plays no idle motor loop while revved, only its spinup, fire and spindown
        // sounds.
        return getPrimaryWeaponClient() != HeavyPrimaryWeapon.TOMISLAV;
    }

    // ---------- Sandvich SPI ----------
    @Override public boolean isSandvichOnCooldown() { return sandvichCooldownTicks > 0; }
    /**
     * Negative cooldowns are stored as 0, and isSandvichOnCooldown then reads false.
     */
    @Override public void setSandvichCooldown(int ticks) { sandvichCooldownTicks = Math.max(0, ticks); }
    /**
     * The eating flag is synced, so the client animation can show the eating pose.
     */
    @Override public boolean isEatingSandvich() { return this.entityData.get(DATA_EATING_SANDVICH); }
    @Override public void setEatingSandvich(boolean value) { this.entityData.set(DATA_EATING_SANDVICH, value); }
    @Override public void setSandvichEatingTicks(int ticks) { sandvichEatTicks = Math.max(0, ticks); }

    /** Heavy speaks at 0.5 volume. */
    @Override protected float getSoundVolume() { return 0.5f; }
    @Override public float getVoicePitch() { return 1.0f; }
    @Override public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }

    @Override protected SoundEvent getAmbientSound() { return ModSounds.HEAVY_BATTLECRY.get(); }
    @Override protected SoundEvent getHurtSound(DamageSource ds) { return ModSounds.HEAVY_HURT.get(); }
    protected SoundEvent getDeathSound() { return ModSounds.HEAVY_DEATH.get(); }

    /** Slightly longer interval between ambient battlecries. */
    public int getAmbientSoundInterval() {
        // The interval is 1200 plus 0 to 999, so 1200 to 2199 ticks between ambient attempts.
        return 1200 + this.getRandom().nextInt(1000);
    }

    /** 30% chance to actually play the ambient each interval. */
    @Override
    public void playAmbientSound() {
        // Plays only when the roll is below 0.3; the other 70% of attempts are silent.
        if (this.getRandom().nextFloat() >= 0.3f) return;
        super.playAmbientSound();
    }

    @Override
    protected SoundEvent kazotskyDanceVoiceSound() {
        return ModSounds.HEAVY_DANCE.get();
    }

    // --- VO events ---
    @Override protected SoundEvent medicCallSoundEvent() { return ModSounds.HEAVY_MEDIC.get(); }
    @Override protected SoundEvent meleedareSoundEvent() { return ModSounds.HEAVY_MELEEDARE.get(); }
    @Override protected SoundEvent helpSoundEvent()      { return ModSounds.HEAVY_HELPME.get(); }
    @Override protected SoundEvent negativeSoundEvent()  { return ModSounds.HEAVY_NEGATIVE.get(); }
    @Override protected SoundEvent celebrateSoundEvent() { return ModSounds.HEAVY_CELEBRATE.get(); }
    @Override protected @Nullable SoundEvent reviveSoundEvent() { return ModSounds.HEAVY_RESURRECT.get(); }
    /**
     * The fists impact sound is used for melee hits.
     */
    @Override protected SoundEvent meleeAttackSound() { return ModSounds.FISTS_IMPACT.get(); }

    @Override
    public @Nullable SoundEvent reloadInsertSound(WeaponSlot slot) {
        // Only a shotgun has a shell-insert sound; other slots return null.
        if (slot == WeaponSlot.SECONDARY && hasShotgunSecondary()) return ModSounds.SHOTGUN_RELOAD.get();
        return null;
    }

    @Override protected SoundEvent fireSound(WeaponSlot slot, boolean crit) {
        // The primary returns null here because its sound comes from the loop logic in
        // clientMinigunSoundTick.
        if (slot != WeaponSlot.SECONDARY) return null;
        return switch (getSecondaryWeapon()) {
            case SANDVICH -> null;
            case SHOTGUN -> crit ? ModSounds.SHOTGUN_FIRE_CRIT.get() : ModSounds.SHOTGUN_FIRE.get();
            case PANIC_ATTACK -> crit ? ModSounds.PANIC_ATTACK_SHOOT_CRIT.get() : ModSounds.PANIC_ATTACK_SHOOT.get();
        };
    }

    @Override
    protected float fireSoundVolume(WeaponSlot slot, boolean crit) {
        // Shotgun shots play at volume 2.0; everything else uses the parent volume.
        if (slot == WeaponSlot.SECONDARY && hasShotgunSecondary()) return 2.0f;
        return super.fireSoundVolume(slot, crit);
    }

    // ===================================================================
    // ============================= GECKOLIB ============================
    // ===================================================================

    private static final RawAnimation GUN_IDLE = RawAnimation.begin().thenLoop("heavy_minigun_idle");
    private static final RawAnimation GUN_RUN = RawAnimation.begin().thenLoop("heavy_minigun_running");
    /**
     * HOLD_ON_LAST_FRAME keeps the spinup pose when the warmup runs longer than the clip, instead
     * of restarting it.
     */
    private static final RawAnimation GUN_SPINUP = RawAnimation.begin()
            .then("heavy_minigun_spinup", Animation.LoopType.HOLD_ON_LAST_FRAME);
    private static final RawAnimation GUN_FIRE_STAND = RawAnimation.begin().thenLoop("heavy_minigun_fire_stand");
    private static final RawAnimation GUN_FIRE_WALK = RawAnimation.begin().thenLoop("heavy_minigun_fire_walk");

    private static final RawAnimation SAND_IDLE = RawAnimation.begin().thenLoop("heavy_sandvich_idle");
    private static final RawAnimation SAND_RUN = RawAnimation.begin().thenLoop("heavy_sandvich_running");
    private static final RawAnimation SAND_EAT = RawAnimation.begin().thenLoop("heavy_sandvich_eating");

    private static final RawAnimation SHOTGUN_IDLE = RawAnimation.begin().thenLoop("heavy_shotgun_idle");
    private static final RawAnimation SHOTGUN_RUN = RawAnimation.begin().thenLoop("heavy_shotgun_running");
    private static final RawAnimation SHOTGUN_RELOAD = RawAnimation.begin().thenLoop("heavy_shotgun_reloading");
    private static final RawAnimation SHOTGUN_RELOAD_RUN = RawAnimation.begin().thenLoop("heavy_shotgun_reloading_running");

    private static final RawAnimation MELEE_IDLE = RawAnimation.begin().thenLoop("heavy_melee_idle");
    private static final RawAnimation MELEE_RUN = RawAnimation.begin().thenLoop("heavy_melee_running");
    /**
     * The punch plays once per swing; isMeleePunching decides when it is chosen.
     */
    private static final RawAnimation MELEE_PUNCH = RawAnimation.begin()
            .then("heavy_melee_punching", Animation.LoopType.PLAY_ONCE);

    private static final RawAnimation DANCE = RawAnimation.begin().thenLoop("heavy.kazotsky_kick");

    // Legs-only variants
    private static final RawAnimation SAND_RUN_LEGS = RawAnimation.begin().thenLoop("heavy_sandvich_running.legs");
    /**
     * These clips drive only the legs controller, layered under the move controller's full-body
     * choice.
     */
    private static final RawAnimation SHOTGUN_IDLE_LEGS = RawAnimation.begin().thenLoop("heavy_shotgun_idle.legs");
    private static final RawAnimation SHOTGUN_RUN_LEGS = RawAnimation.begin().thenLoop("heavy_shotgun_running.legs");
    private static final RawAnimation MELEE_IDLE_LEGS = RawAnimation.begin().thenLoop("heavy_melee_idle.legs");
    private static final RawAnimation MELEE_RUN_LEGS = RawAnimation.begin().thenLoop("heavy_melee_running.legs");

    private static final RawAnimation GUN_IDLE_LEGS = RawAnimation.begin().thenLoop("heavy_minigun_idle.legs");
    private static final RawAnimation GUN_RUN_LEGS = RawAnimation.begin().thenLoop("heavy_minigun_running.legs");
    private static final RawAnimation GUN_FIRE_WALK_LEGS = RawAnimation.begin().thenLoop("heavy_minigun_fire_walk.legs");

    /**
     * Uses the vanilla arm-swing flag, so any swing on the melee slot shows the punch.
     */
    private boolean isMeleePunching() {
        return this.swinging;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The move controller picks one full-body clip each frame, with a 2-tick transition. The
        // dance takes over everything, then the active slot decides.
        controllers.add(new AnimationController<>(this, "move", 2, state -> {
            boolean moving = isMovingEvenSlow();
            float clipSpeed = animSpeedMulFromVelocity();

            if (isKazotskyDancing()) {
                // The dance runs at 1.12 times speed regardless of movement.
                state.getController().setAnimationSpeed(1.12d);
                return state.setAndContinue(DANCE);
            }

            switch (getActiveSlot()) {
                case SECONDARY -> {
                    if (getSecondaryWeaponClient().isShotgun()) {
                        // For a shotgun, reloading outranks the idle and run clips, and it plays
                        // at fixed speed so its timing is not scaled by walk speed.
                        if (isReloading()) {
                            state.getController().setAnimationSpeed(1.0d);
                            return state.setAndContinue(moving ? SHOTGUN_RELOAD_RUN : SHOTGUN_RELOAD);
                        }
                        state.getController().setAnimationSpeed(moving ? clipSpeed : 1.0d);
                        return state.setAndContinue(moving ? SHOTGUN_RUN : SHOTGUN_IDLE);
                    }
                    // Eating is only checked once the secondary is known not to be a shotgun, so
                    // it applies to the sandvich alone.
                    if (isEatingSandvich()) {
                        state.getController().setAnimationSpeed(1.0d);
                        return state.setAndContinue(SAND_EAT);
                    }
                    state.getController().setAnimationSpeed(moving ? clipSpeed : 1.0d);
                    return state.setAndContinue(moving ? SAND_RUN : SAND_IDLE);
                }
                case MELEE -> {
                    if (isMeleePunching()) {
                        state.getController().setAnimationSpeed(1.0d);
                        return state.setAndContinue(MELEE_PUNCH);
                    }
                    state.getController().setAnimationSpeed(moving ? clipSpeed : 1.0d);
                    return state.setAndContinue(moving ? MELEE_RUN : MELEE_IDLE);
                }
                case PRIMARY -> {
                    boolean revved = isRevvedUpClient();
                    // Spinup shows only before the revved flag is set. Once revved the fire clip
                    // is used even with no shots going out, so the revved hold looks the same as
                    // firing.
                    if (isWarmingUpClient() && !revved) {
                        state.getController().setAnimationSpeed(1.0d);
                        return state.setAndContinue(GUN_SPINUP);
                    }
                    if (!isFiringActiveClient() && !revved) {
                        state.getController().setAnimationSpeed(moving ? clipSpeed : 1.0d);
                        return state.setAndContinue(moving ? GUN_RUN : GUN_IDLE);
                    }
                    state.getController().setAnimationSpeed(moving ? clipSpeed : 1.0d);
                    return state.setAndContinue(moving ? GUN_FIRE_WALK : GUN_FIRE_STAND);
                }
            }
            // Reached for any slot the switch does not list.
            return state.setAndContinue(GUN_IDLE);
        }));

        // The legs controller returns STOP while dancing, while eating, and while standing still
        // with a sandvich, leaving those poses to the move controller alone.
        controllers.add(new AnimationController<>(this, "legs", 2, state -> {
            boolean moving = isMovingEvenSlow();
            float clipSpeed = animSpeedMulFromVelocity();
            if (isKazotskyDancing()) return PlayState.STOP;

            switch (getActiveSlot()) {
                case SECONDARY -> {
                    if (getSecondaryWeaponClient().isShotgun()) {
                        state.getController().setAnimationSpeed(moving ? clipSpeed : 1.0d);
                        return state.setAndContinue(moving ? SHOTGUN_RUN_LEGS : SHOTGUN_IDLE_LEGS);
                    }
                    if (isEatingSandvich()) return PlayState.STOP;
                    if (moving) {
                        state.getController().setAnimationSpeed(clipSpeed);
                        return state.setAndContinue(SAND_RUN_LEGS);
                    }
                    return PlayState.STOP;
                }
                case MELEE -> {
                    state.getController().setAnimationSpeed(moving ? clipSpeed : 1.0d);
                    return state.setAndContinue(moving ? MELEE_RUN_LEGS : MELEE_IDLE_LEGS);
                }
                case PRIMARY -> {
                    boolean revved = isRevvedUpClient();
                    boolean spinup = isWarmingUpClient() && !revved;
                    boolean firingOrRevved = isFiringActiveClient() || revved;

                    // Spinup and fire/revved choose the same leg clips; only idle running uses the
                    // plain run legs.
                    if (spinup) {
                        state.getController().setAnimationSpeed(moving ? clipSpeed : 1.0d);
                        return state.setAndContinue(moving ? GUN_FIRE_WALK_LEGS : GUN_IDLE_LEGS);
                    }
                    if (firingOrRevved) {
                        state.getController().setAnimationSpeed(moving ? clipSpeed : 1.0d);
                        return state.setAndContinue(moving ? GUN_FIRE_WALK_LEGS : GUN_IDLE_LEGS);
                    }
                    state.getController().setAnimationSpeed(moving ? clipSpeed : 1.0d);
                    return state.setAndContinue(moving ? GUN_RUN_LEGS : GUN_IDLE_LEGS);
                }
            }
            return PlayState.STOP;
        }));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }

    /**
     * The squared horizontal speed is compared with 2.5e-5, which is a speed of 0.005 per tick.
     */
    protected boolean isMovingEvenSlow() {
        Vec3 v = this.getDeltaMovement();
        return (v.x*v.x + v.z*v.z) > 2.5e-5;
    }
    protected float animSpeedMulFromVelocity() {
        Vec3 v = this.getDeltaMovement();
        // The clip speed is 80 times the horizontal speed, clamped: 0.01 per tick gives 0.8, 0.003
        // gives 0.24 raised to 0.35, and 0.025 gives 2.0 lowered to 1.6.
        double horiz = Math.sqrt(v.x * v.x + v.z * v.z);
        return Mth.clamp((float)(horiz * 80.0), 0.35f, 1.6f);
    }

    /**
     * Reads the synced flag and works on either side despite the name.
     */
    public boolean isRevvedUpClient() { return this.entityData.get(DATA_REVVED_UP); }

    // Server-side helpers for the revved flag
    protected boolean isRevvedUpServer() { return !level().isClientSide && this.entityData.get(DATA_REVVED_UP); }
    /**
     * The getter returns false on the client and the setter does nothing there, so only server
     * logic can use or change the revved state.
     */
    protected void setRevvedUpServer(boolean on) { if (!level().isClientSide) this.entityData.set(DATA_REVVED_UP, on); }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        // Keeps the parent's box size but places the eyes at 1.62.
        return super.getDefaultDimensions(pose).withEyeHeight(1.62F);
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState block) {
        // A quiet, slightly lowered zombie step stands in for footsteps.
        this.playSound(SoundEvents.ZOMBIE_STEP, 0.20f, 0.95f);
    }

    @Override
    public int getMaxHeadXRot() {
        // Allows a 180-degree head pitch limit, wider than the Mob default.
        return 180;
    }

    @Override
    public boolean medicAdditionalGate() {
        // No medic call while eating, while the sandvich is on cooldown, or while decideCombatSlot
        // would reach for the sandvich, which with a sandvich happens only in its low-health
        // branch.
        if (isEatingSandvich()) return false;
        if (getSecondaryWeapon() == HeavySecondaryWeapon.SANDVICH && isSandvichOnCooldown()) return false;
        if (getSecondaryWeapon() == HeavySecondaryWeapon.SANDVICH
                && decideCombatSlot() == WeaponSlot.SECONDARY) return false;
        return true;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The resistance is applied only on the server: 10 incoming damage becomes 8 while
        // isNataschaDamageResistanceActive holds.
        if (!level().isClientSide && isNataschaDamageResistanceActive()) {
            amount *= 0.8f;
        }
        return super.hurt(source, amount);
    }

    @Override
    public void die(DamageSource cause) {
        // Eating is cleared after the parent death handling so the synced flag goes false on the
        // corpse too.
        super.die(cause);
        // Stop any sandvich eating on death
        setSandvichEatingTicks(0);
        setEatingSandvich(false);
        clipSecondary = Mth.clamp(clipSecondary, 0, CLIP_SECONDARY_SHOTGUN);
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType reason, @Nullable SpawnGroupData spawnData) {
        // Only spawns that pass through finalizeSpawn get a random loadout; entities loaded from
        // NBT keep their saved weapons.
        SpawnGroupData data = super.finalizeSpawn(level, difficulty, reason, spawnData);
        setPrimaryWeapon(HeavyPrimaryWeapon.random(this.random));
        setSecondaryWeapon(HeavySecondaryWeapon.random(this.random));
        // This must come after setSecondaryWeapon, because refillSpawnWeaponAmmo branches on
        // hasShotgunSecondary.
        refillSpawnWeaponAmmo();
        AttributeInstance maxHp = this.getAttribute(Attributes.MAX_HEALTH);
        if (maxHp != null) {
            // Maximum health comes from config and the Heavy spawns at full health, replacing the
            // 30 from createAttributes.
            maxHp.setBaseValue(ModCommonConfig.COMMON.mobs.heavy.maxHealth.get());
            this.setHealth((float) maxHp.getBaseValue());
        }
        return data;
    }

    /**
     * The primary is always full, at 200. A shotgun gets 24 reserve and a full clip of 6, while a
     * sandvich gets 0 for both so no stray shotgun ammo remains.
     */
    protected void refillSpawnWeaponAmmo() {
        setAmmo(WeaponSlot.PRIMARY, MAX_AMMO_PRIMARY);
        if (hasShotgunSecondary()) {
            setAmmo(WeaponSlot.SECONDARY, MAX_AMMO_SECONDARY_SHOTGUN);
            clipSecondary = CLIP_SECONDARY_SHOTGUN;
        } else {
            setAmmo(WeaponSlot.SECONDARY, 0);
            clipSecondary = 0;
        }
    }

    /**
     * Supplies the colour used by getName, which lets each faction subclass tint the displayed
     * name.
     */
    protected abstract ChatFormatting getFactionColor();

    @Override
    public Component getName() {
        Component base = this.hasCustomName() ? this.getCustomName() : super.getTypeName();
        // The name is copied before styling so the faction colour does not change the custom name
        // or type name it came from.
        return base.copy().withStyle(getFactionColor());
    }
}
