/*
 * Defines a robot scout mob that fights as one of two synced loadouts, a scattergun with a
 * six-shell clip plus reserve ammo, or a bat with melee only. The synced variant id drives nearly
 * every weapon query, so ammo, reload, pellet, falloff, sound and animation answers all branch on
 * it at call time. setScoutVariant, the save reader and the spawn hook each rebuild the clip,
 * reserve and active slot to match the variant. Leap state is two counters counted down in the
 * per-call update, one gating the leap and one refusing incoming damage.
 */
package com.pelmerio.tf2_mobs.common.world.entity.robots;

import com.pelmerio.tf2_mobs.common.ai.FreeAimMoveControl;
import com.pelmerio.tf2_mobs.common.ai.goals.EmergencyResupplyAtDispenserGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.MercNearestAttackableTargetGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.MercOrderMoveGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.MercOrderMoveToBlockGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.MercOwnerHurtByTargetGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.MercOwnerHurtTargetGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.NavigateToEnemyBannerGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.RallyApproachGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.ReloadGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.RoutineResupplyAtDispenserGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.ScoutLeapGoal;
import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.api.LeapUser;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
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

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * GeckoLib animatable robot merc that also implements LeapUser, so a leap goal can read and set
 * its cooldown and grant it short damage immunity.
 */
public class RobotScoutEntity extends RobotMercEntity implements GeoEntity, LeapUser {

    /**
     * Loadout choice; its id is what is stored in synced entity data and in the save tag.
     */
    public enum ScoutVariant {
        SCATTERGUN(0),
        BAT(1);

        public final int id;
        ScoutVariant(int id) { this.id = id; }

        /**
         * Any id other than BAT's 1 maps to SCATTERGUN, so unknown or corrupt saved values fall
         * back to the gun loadout, e.g. 7 gives SCATTERGUN.
         */
        public static ScoutVariant fromId(int id) {
            return id == BAT.id ? BAT : SCATTERGUN;
        }
    }

    /**
     * Unscaled reserve size; maxAmmo passes it through scaleRobotAmmo before use.
     */
    public static final int MAX_RESERVE_PRIMARY = 24;
    public static final int CLIP_PRIMARY = 6;
    /**
     * Shells loaded in the scattergun, kept only on the server-side object and in the save tag,
     * not in synced data; the bat loadout holds it at 0.
     */
    protected int clipPrimary = CLIP_PRIMARY;
    /**
     * Counts down once per update call while positive; isLeapOnCooldown is true until it reaches
     * 0.
     */
    protected int leapCooldownTicks = 0;
    /**
     * While positive, the damage override refuses every hit; it is not written to the save tag.
     */
    protected int leapInvulnTicks = 0;

    /**
     * Synced integer holding ScoutVariant.id, so clients can see the variant when choosing
     * animations.
     */
    private static final EntityDataAccessor<Integer> DATA_SCOUT_VARIANT =
            SynchedEntityData.m_135353_(RobotScoutEntity.class, EntityDataSerializers.f_135028_);

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    private static final RawAnimation SG_IDLE = RawAnimation.begin().thenLoop("scout.scattergun.idle");
    private static final RawAnimation SG_RUN  = RawAnimation.begin().thenLoop("scout.scattergun.running");

    private static final RawAnimation BAT_IDLE  = RawAnimation.begin().thenLoop("scout.bat.idle");
    private static final RawAnimation BAT_RUN   = RawAnimation.begin().thenLoop("scout.bat.running");
    private static final RawAnimation BAT_SWING = RawAnimation.begin().then("scout.bat.swinging", Animation.LoopType.PLAY_ONCE);

    private static final RawAnimation SG_RELOAD_IDLE = RawAnimation.begin().thenLoop("scout.scattergun.reloading");
    private static final RawAnimation SG_RELOAD_RUN  = RawAnimation.begin().thenLoop("scout.scattergun.running.reloading");
    private static final RawAnimation DANCE=RawAnimation.begin().thenLoop("scout.kazotsky_kick");
    private MercOrderMoveToBlockGoal moveOrderGoal;

    /**
     * Calls setScoutVariant with SCATTERGUN so a new instance starts with a full clip and reserve
     * and PRIMARY active, and installs FreeAimMoveControl in place of the default move control.
     */
    public RobotScoutEntity(EntityType<? extends RobotScoutEntity> type, Level level) {
        super(type, level);
        this.f_21364_ = 5;
        this.setScoutVariant(ScoutVariant.SCATTERGUN);
        this.f_21342_ = new FreeAimMoveControl(this);
    }

    /**
     * The first attribute set here, f_22276_, is the same one whose base value is replaced from
     * config at spawn time.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 12.5D)
                .m_22268_(Attributes.f_22279_, 0.20D)
                .m_22268_(Attributes.f_22278_, 0.0D)
                .m_22268_(Attributes.f_22277_, 40.0D)
                .m_22268_(Attributes.f_22281_, 4.0D)
                .m_22268_(net.minecraftforge.common.ForgeMod.SWIM_SPEED.get(), 1.8D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_SCOUT_VARIANT, ScoutVariant.SCATTERGUN.id);
    }

    public ScoutVariant getScoutVariant() {
        return ScoutVariant.fromId(this.f_19804_.m_135370_(DATA_SCOUT_VARIANT));
    }

    public boolean isScattergunScout() {
        return getScoutVariant() == ScoutVariant.SCATTERGUN;
    }

    public boolean isBatScout() {
        return getScoutVariant() == ScoutVariant.BAT;
    }

    /**
     * Null falls back to SCATTERGUN. BAT empties both clip and reserve and switches to MELEE;
     * SCATTERGUN loads six shells, fills reserve to maxAmmo and switches to PRIMARY. The synced id
     * is written first because maxAmmo reads the variant back.
     */
    public void setScoutVariant(ScoutVariant variant) {
        if (variant == null) variant = ScoutVariant.SCATTERGUN;

        this.f_19804_.m_135381_(DATA_SCOUT_VARIANT, variant.id);

        if (variant == ScoutVariant.BAT) {
            this.clipPrimary = 0;
            this.setAmmo(WeaponSlot.PRIMARY, 0);
            this.setActiveSlot(WeaponSlot.MELEE);
        } else {
            this.clipPrimary = CLIP_PRIMARY;
            this.setAmmo(WeaponSlot.PRIMARY, maxAmmo(WeaponSlot.PRIMARY));
            this.setActiveSlot(WeaponSlot.PRIMARY);
        }
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));

        this.f_21345_.m_25352_(1, new EmergencyResupplyAtDispenserGoal<>(this));
        this.f_21345_.m_25352_(1, new ReloadGoal<>(this, 0.9, 8, 50, 5.0, 8.5, 4.0, 60, 100));

        this.f_21345_.m_25352_(2, new ScoutLeapGoal<>(this));

        this.f_21345_.m_25352_(3, new MercOrderMoveGoal(this, 1.0D, 6.0F, 4.5F));
        // The block-move goal is kept in a field so issueMoveOrderToBlock can hand orders to it
        // directly.
        this.moveOrderGoal = new MercOrderMoveToBlockGoal(this, 1.0D);
        this.f_21345_.m_25352_(3, moveOrderGoal);

        this.f_21345_.m_25352_(4, new RoutineResupplyAtDispenserGoal<>(this));

        this.f_21345_.m_25352_(4, new RallyApproachGoal<>(this, 1.0D, 2.5D));

        this.f_21345_.m_25352_(6, new NavigateToEnemyBannerGoal<>(this, 1.0D, 4.0, 40));

        this.f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 1.1D));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 8.0F));

        this.f_21346_.m_25352_(2, new MercOwnerHurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new MercOwnerHurtTargetGoal(this));

        this.f_21346_.m_25352_(2,
                new MercNearestAttackableTargetGoal<>(this, LivingEntity.class, true)
                        .setFrontOnly(true)
                        .setVerticalFactor(0.5)
                        .setLockedRescanFactor(4.0)
                        .setSwitchHysteresis(0.85)
        );
    }

    @Override
    public void issueMoveOrderToBlock(BlockPos pos, int ttlTicks) {
        // Orders given before goals are registered find the field null and are dropped.
        if (moveOrderGoal != null) moveOrderGoal.issue(pos, ttlTicks);
    }


    @Override
    public WeaponSlot decideCombatSlot() {
        return (isBatScout() ? WeaponSlot.MELEE : WeaponSlot.PRIMARY);
    }

    @Override
    protected boolean canSwitchAwayFromEmptyWeapon(WeaponSlot slot) {
        // Returns false for every slot, whatever ammo it holds.
        return false;
    }

    /**
     * Melee never runs out; the primary counts as loaded if either the clip or the reserve has
     * shells; every other case, including a bat scout's primary, reports no ammo.
     */
    @Override
    public boolean hasAmmo(WeaponSlot slot) {
        if (slot == WeaponSlot.MELEE) return true;

        if (slot == WeaponSlot.PRIMARY && isScattergunScout()) {
            return this.clipPrimary > 0 || getReserveAmmo(WeaponSlot.PRIMARY) > 0;
        }
        return false;
    }

    @Override
    public int maxAmmo(WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY -> (isScattergunScout() ? scaleRobotAmmo(MAX_RESERVE_PRIMARY) : 0);
            case SECONDARY, MELEE -> 0;
        };
    }

    /**
     * Draws only from the clip, never from reserve, and is all-or-nothing: with 2 shells and
     * amount 3 it returns false and the clip stays at 2. Melee always succeeds without spending
     * anything.
     */
    @Override
    public boolean tryConsumeAmmo(WeaponSlot slot, int amount) {
        if (slot == WeaponSlot.MELEE) return true;

        if (slot == WeaponSlot.PRIMARY && isScattergunScout()) {
            if (this.clipPrimary >= amount) {
                this.clipPrimary -= amount;
                if (this.clipPrimary < 0) this.clipPrimary = 0;
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public ReloadMode reloadMode(WeaponSlot slot) {
        // PER_SHELL applies only to the scattergun primary; every other slot reports NONE.
        if (slot == WeaponSlot.PRIMARY && isScattergunScout()) return ReloadMode.PER_SHELL;
        return ReloadMode.NONE;
    }

    @Override
    public int clipSize(WeaponSlot slot) {
        return (slot == WeaponSlot.PRIMARY && isScattergunScout()) ? CLIP_PRIMARY : 0;
    }

    @Override
    public int getClipAmmo(WeaponSlot slot) {
        // Returns the clip for PRIMARY regardless of variant; a bat scout reads 0 because every
        // variant switch to BAT zeroes it.
        return (slot == WeaponSlot.PRIMARY) ? this.clipPrimary : 0;
    }

    @Override
    public void setClipAmmo(WeaponSlot slot, int value) {
        if (slot == WeaponSlot.PRIMARY) {
            this.clipPrimary = Mth.m_14045_(value, 0, clipSize(slot));
        }
    }

    /**
     * With infinite ammo the reserve always reports the scaled maximum, e.g. 24 after scaling,
     * whatever is stored.
     */
    @Override
    public int getReserveAmmo(WeaponSlot slot) {
        if (slot == WeaponSlot.PRIMARY && isScattergunScout()) {
            if (hasInfiniteAmmo()) return maxAmmo(slot);
            return getAmmo(WeaponSlot.PRIMARY);
        }
        return 0;
    }

    /**
     * Writes are dropped for any non-scattergun slot and while ammo is infinite, which keeps the
     * stored reserve unchanged in that mode.
     */
    @Override
    public void setReserveAmmo(WeaponSlot slot, int value) {
        if (slot != WeaponSlot.PRIMARY || !isScattergunScout()) return;
        if (hasInfiniteAmmo()) return;
        setAmmo(slot, value);
    }

    @Override
    public int reloadStartTicks(WeaponSlot slot) { return 0; }

    @Override
    public int reloadPerShellTicks(WeaponSlot slot) {
        return (slot == WeaponSlot.PRIMARY && isScattergunScout()) ? 5 : 0;
    }

    @Override
    public int reloadCycleTicks(WeaponSlot slot) { return 0; }

    @Override
    public int reloadEndTicks(WeaponSlot slot) { return 0; }

    @Override
    public int fireIntervalTicks(WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY -> (isScattergunScout() ? 14 : 1000);
            case SECONDARY -> 1000;
            case MELEE -> 1000;
        };
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (leapCooldownTicks > 0) leapCooldownTicks--;
        if (leapInvulnTicks > 0) leapInvulnTicks--;
    }

    @Override
    public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) {
        // During leap invulnerability the hit is refused without reaching super, so no damage
        // handling runs.
        if (leapInvulnTicks > 0) return false;
        return super.m_6469_(source, amount);
    }

    @Override
    public void grantLeapInvulnerability(int ticks) {
        int t = Math.max(1, ticks);
        leapInvulnTicks = Math.max(leapInvulnTicks, t);
    }

    @Override public boolean isLeapOnCooldown() { return leapCooldownTicks > 0; }
    /**
     * Negative cooldowns are stored as 0, i.e. no cooldown.
     */
    @Override public void setLeapCooldown(int ticks) { leapCooldownTicks = Math.max(0, ticks); }

    @Override
    public int pelletsPerShot(WeaponSlot slot) {
        return (slot == WeaponSlot.PRIMARY && isScattergunScout()) ? 10 : 0;
    }

    @Override
    public double pelletDamage(WeaponSlot slot) {
        return (slot == WeaponSlot.PRIMARY && isScattergunScout()) ? 0.60 : 0.0;
    }

    @Override
    public double spreadDeg(WeaponSlot slot) {
        return (slot == WeaponSlot.PRIMARY && isScattergunScout()) ? 4.5 : 0.0;
    }

    @Override
    public double maxRange(WeaponSlot slot) {
        // 24 blocks for the scattergun; 3.0 for every other slot, including the bat.
        return (slot == WeaponSlot.PRIMARY && isScattergunScout()) ? 24.0 : 3.0;
    }

    @Override
    public double recoilScale(WeaponSlot slot) {
        return (slot == WeaponSlot.PRIMARY && isScattergunScout()) ? 1.5 : 4.0;
    }

    @Override
    public double recoilVerticalScale(WeaponSlot slot) {
        return (slot == WeaponSlot.PRIMARY && isScattergunScout()) ? 2.0 : 1.0;
    }

    @Override
    public DamageKind damageKind(WeaponSlot slot) {
        return (slot == WeaponSlot.MELEE ? DamageKind.MELEE : DamageKind.PROJECTILE);
    }

    @Override
    public double falloffCloseDist(WeaponSlot slot) {
        return (slot == WeaponSlot.PRIMARY && isScattergunScout()) ? 6.0 : 3.0;
    }

    @Override
    public double falloffMidDist(WeaponSlot slot) {
        return (slot == WeaponSlot.PRIMARY && isScattergunScout()) ? 14.0 : 3.0;
    }

    @Override
    public double falloffFarDist(WeaponSlot slot) {
        return (slot == WeaponSlot.PRIMARY && isScattergunScout()) ? 18.0 : 3.0;
    }

    @Override
    public double falloffCloseMult(WeaponSlot slot) {
        return (slot == WeaponSlot.PRIMARY && isScattergunScout()) ? 1.8 : 1.0;
    }

    @Override
    public double falloffMidMult(WeaponSlot slot) {
        return (slot == WeaponSlot.PRIMARY && isScattergunScout()) ? 1.0 : 1.0;
    }

    @Override
    public double falloffFarMult(WeaponSlot slot) {
        return (slot == WeaponSlot.PRIMARY && isScattergunScout()) ? 0.5 : 1.0;
    }

    @Override
    public boolean allowReloadWhileMoving(WeaponSlot slot) {
        return true;
    }

    @Override
    public Vec3 getMuzzleLocalOffset(WeaponSlot slot) {
        // Muzzle point in the entity's local frame for the scattergun; every other slot returns
        // the shared Vec3 constant instead.
        if (slot == WeaponSlot.PRIMARY && isScattergunScout()) return new Vec3(-0.30, 0.55, 0.35);
        return Vec3.f_82478_;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Checked in strict order with a 2-tick transition: dance, then per-shell reloading, then
        // bat swing, run or idle, then gun run or idle. Any non-melee slot that is not reloading,
        // including SECONDARY, ends on the scattergun clips.
        controllers.add(new AnimationController<>(this, "main", 2, state -> {
            boolean moving = isMovingEvenSlow();
            float moveSpeed = animSpeedMulFromVelocity();
            WeaponSlot slot = getActiveSlot();
            if (isKazotskyDancingClient()) {
                state.getController().setAnimationSpeed(1.12f);
                return state.setAndContinue(DANCE);
            }
            if (slot == WeaponSlot.PRIMARY && isReloading() && reloadMode(slot) == ReloadMode.PER_SHELL) {
                state.getController().setAnimationSpeed(1.0);
                return state.setAndContinue(moving ? SG_RELOAD_RUN : SG_RELOAD_IDLE);
            }

            if (slot == WeaponSlot.MELEE) {
                // Swing plays at fixed speed while f_20911_ is set, ahead of the movement clips.
                if (this.f_20911_) {
                    state.getController().setAnimationSpeed(1.0);
                    return state.setAndContinue(BAT_SWING);
                }
                // Running clips play faster or slower with horizontal speed; idle always plays at
                // 1.0.
                state.getController().setAnimationSpeed(moving ? moveSpeed : 1.0);
                return state.setAndContinue(moving ? BAT_RUN : BAT_IDLE);
            }

            state.getController().setAnimationSpeed(moving ? moveSpeed : 1.0);
            return state.setAndContinue(moving ? SG_RUN : SG_IDLE);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }

    /**
     * Compares squared horizontal speed to 0.000025, i.e. a speed above 0.005 counts as moving;
     * vertical motion is ignored.
     */
    protected boolean isMovingEvenSlow() {
        Vec3 v = this.m_20184_();
        return (v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_) > 0.000025D;
    }

    /**
     * Horizontal speed times 80, clamped to 0.35..1.60: a speed of 0.01 gives 0.8, 0.003 gives
     * 0.24 and rises to 0.35, and 0.05 gives 4.0 and is capped at 1.60.
     */
    protected float animSpeedMulFromVelocity() {
        Vec3 v = this.m_20184_();
        double horiz = Math.sqrt(v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_);
        float mul = (float)(horiz * 80.0D); // 0.00625→0.5, 0.05→4.0
        return Mth.m_14036_(mul, 0.35F, 1.60F);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("RobotScoutVariant", getScoutVariant().id);
        tag.m_128405_("RobotScoutClipPrimary", this.clipPrimary);
        tag.m_128405_("RobotScoutLeapCooldown", this.leapCooldownTicks);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);

        ScoutVariant variant = ScoutVariant.SCATTERGUN;
        if (tag.m_128441_("RobotScoutVariant")) {
            variant = ScoutVariant.fromId(tag.m_128451_("RobotScoutVariant"));
        }

        this.f_19804_.m_135381_(DATA_SCOUT_VARIANT, variant.id);

        // BAT ignores any saved clip and forces clip, reserve and MELEE. A scattergun clamps the
        // saved clip to 0..6 and defaults to a full 6 when the key is absent.
        if (variant == ScoutVariant.BAT) {
            this.clipPrimary = 0;
            this.setAmmo(WeaponSlot.PRIMARY, 0);
            this.setActiveSlot(WeaponSlot.MELEE);
        } else {
            this.clipPrimary = tag.m_128441_("RobotScoutClipPrimary")
                    ? Mth.m_14045_(tag.m_128451_("RobotScoutClipPrimary"), 0, CLIP_PRIMARY)
                    : CLIP_PRIMARY;
            this.setActiveSlot(WeaponSlot.PRIMARY);
        }

        // Without this key the cooldown keeps its current value; negative saved values become 0.
        if (tag.m_128441_("RobotScoutLeapCooldown")) {
            this.leapCooldownTicks = Math.max(0, tag.m_128451_("RobotScoutLeapCooldown"));
        }
    }

    @Nullable @Override public SoundEvent reloadStartSound(WeaponSlot slot) { return null; }
    @Nullable @Override public SoundEvent reloadInsertSound(WeaponSlot slot) {
        // Only the scattergun has an insert sound, played per shell; every other reload phase and
        // slot is silent.
        if (slot == WeaponSlot.PRIMARY && isScattergunScout()) return ModSounds.SCATTERGUN_RELOAD.get();
        return null;
    }
    @Nullable @Override public SoundEvent reloadCycleSound(WeaponSlot slot) { return null; }
    @Nullable @Override public SoundEvent reloadEndSound(WeaponSlot slot) { return null; }
    @Override public float reloadSoundVolume(WeaponSlot slot) { return 0.6f; }
    @Override public float reloadSoundPitch(WeaponSlot slot) { return 1.0f; }

    @Override
    @Nullable
    protected SoundEvent fireSound(WeaponSlot slot, boolean isCrit) {
        if (slot == WeaponSlot.PRIMARY && isScattergunScout()) {
            return isCrit ? ModSounds.SCATTERGUN_FIRE_CRIT.get() : ModSounds.SCATTERGUN_FIRE.get();
        }
        return null;
    }

    @Override
    protected float fireSoundVolume(WeaponSlot slot, boolean isCrit) {
        // Returns 2.0 for every slot, though only the scattergun has a non-null fire sound.
        return 2.0F;
    }

    @Override protected float m_6121_() { return 0.5F; }

    @Override
    public float m_6100_() { return robotVoicePitchMultiplier(); }

    @Override
    public SoundSource m_5720_() {
        return SoundSource.NEUTRAL;
    }

    @Override protected SoundEvent m_7515_() { return ModSounds.SCOUT_BATTLECRY.get(); }
    @Override protected SoundEvent m_7975_(@Nullable DamageSource src) { return ModSounds.SCOUT_HURT.get(); }

    @Override
    protected SoundEvent robotDeathVoiceSound() { return ModSounds.SCOUT_DEATH.get(); }

    /**
     * Base interval of 1200 plus a random amount bounded by 1000.
     */
    @Override public int m_8100_() { return 1200 + this.m_217043_().m_188503_(1000); }
    @Override
    public void m_8032_() {
        if (this.m_217043_().m_188501_() >= 0.3f) return; // 30% 几率播
        super.m_8032_();
    }



    @Override protected SoundEvent medicCallSoundEvent() { return ModSounds.SCOUT_MEDIC.get(); }
    /**
     * Only the bat loadout has a melee-dare line; the scattergun returns null.
     */
    @Override protected SoundEvent meleedareSoundEvent() { return isBatScout() ? ModSounds.SCOUT_MELEEDARE.get() : null; }
    @Override protected SoundEvent helpSoundEvent() { return ModSounds.SCOUT_HELPME.get(); }
    @Override protected SoundEvent negativeSoundEvent() { return ModSounds.SCOUT_NEGATIVE.get(); }
    @Override protected SoundEvent celebrateSoundEvent() { return ModSounds.SCOUT_CELEBRATE.get(); }
    @Override protected SoundEvent incomingSoundEvent() { return ModSounds.SCOUT_INCOMING.get(); }
    @Override protected SoundEvent incomingSpySoundEvent() { return ModSounds.SCOUT_SPY.get(); }
    @Override protected SoundEvent incomingSentrySoundEvent() { return ModSounds.SCOUT_SENTRY.get(); }

    @Override
    protected boolean celebrateCountsFor(WeaponSlot slot, DamageKind kind) {
        return isBatScout() ? (slot == WeaponSlot.MELEE) : (slot == WeaponSlot.PRIMARY);
    }

    @Override
    protected float m_6431_(Pose pose, EntityDimensions size) {
        return scaleRobotEyeHeight(1.62F);
    }

    @Override protected void m_7355_(BlockPos pos, BlockState block) { this.m_5496_(SoundEvents.f_12614_, 0.2F, 1.0F); }
    @Override public int m_8132_() { return 180; }

    @Override
    public void m_6667_(net.minecraft.world.damagesource.DamageSource cause) {
        super.m_6667_(cause);
        this.clipPrimary = Mth.m_14045_(this.clipPrimary, 0, CLIP_PRIMARY);
    }

    @Override
    protected void onGiantRobotChanged(boolean on) {
        super.onGiantRobotChanged(on);
        // Runs only when the level flag f_46443_ is false, and only for the scattergun. It refills
        // the reserve to the current maxAmmo, which passes through scaleRobotAmmo.
        if (!this.m_9236_().f_46443_ && isScattergunScout()) {
            this.setAmmo(WeaponSlot.PRIMARY, maxAmmo(WeaponSlot.PRIMARY));
        }
    }

    @Override
    public boolean m_142535_(float fallDistance, float multiplier, net.minecraft.world.damagesource.DamageSource src) {
        // Scales the incoming multiplier by 0.6, so a multiplier of 1.0 reaches super as 0.6.
        return super.m_142535_(fallDistance, multiplier * 0.60f, src);
    }

    @Override
    @Nullable
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                  @Nullable SpawnGroupData spawnData, @Nullable CompoundTag tag) {

        SpawnGroupData data = super.m_6518_(level, difficulty, reason, spawnData, tag);

        // Natural spawns keep the variant they already have. Other spawn types use the tag's
        // variant when present, otherwise a random choice between the two.
        if (reason != MobSpawnType.NATURAL) {
            if (tag != null && tag.m_128441_("RobotScoutVariant")) {
                setScoutVariant(ScoutVariant.fromId(tag.m_128451_("RobotScoutVariant")));
            } else {
                boolean pickFirst = this.m_217043_().m_188499_();
                setScoutVariant(pickFirst ? ScoutVariant.SCATTERGUN : ScoutVariant.BAT);
            }
        }

        // Replaces the max-health base value with the configured scout value, then sets current
        // health to the resulting attribute value so the mob spawns at full health.
        var inst = this.m_21051_(Attributes.f_22276_);
        if (inst != null) {
            inst.m_22100_(ModCommonConfig.COMMON.mobs.scout.maxHealth.get());
            this.m_21153_((float) inst.m_22115_());
        }

        // Fills the scattergun reserve to maxAmmo but reloads the clip only when it is empty; a
        // bat scout is left with no clip or reserve.
        if (isScattergunScout()) {
            this.setAmmo(WeaponSlot.PRIMARY, maxAmmo(WeaponSlot.PRIMARY));
            if (this.clipPrimary <= 0) this.clipPrimary = CLIP_PRIMARY;
        } else {
            this.setAmmo(WeaponSlot.PRIMARY, 0);
            this.clipPrimary = 0;
        }

        return data;
    }

    protected net.minecraft.ChatFormatting getFactionColor() {
        // RED, BLU and ROBOTS get fixed colours; any other team value falls to WHITE.
        var team = Tf2Teams.getTeam(this);
        return switch (team) {
            case RED -> net.minecraft.ChatFormatting.RED;
            case BLU -> net.minecraft.ChatFormatting.BLUE;
            case ROBOTS -> net.minecraft.ChatFormatting.DARK_GRAY;
            default -> net.minecraft.ChatFormatting.WHITE;
        };
    }

    @Override
    public net.minecraft.network.chat.Component m_7755_() {
        // Uses the custom name when present, otherwise super's type name, then styles it with the
        // faction colour.
        net.minecraft.network.chat.Component base = this.m_8077_() ? this.m_7770_() : super.m_5677_();
        return base.m_6881_().m_130940_(getFactionColor());
    }

}
