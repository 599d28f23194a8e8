/*
 * A robot heavy mob armed only with a minigun, covering its stats, AI goals, ballistics tuning,
 * sounds and animations. Each server tick, tickRevvedStateServer sets a synced revved-up flag from
 * the current target, line of sight and whether the gun has fired. That flag feeds warmupTicks (no
 * warmup once primed), applyMovementSlowdown (the speed penalty stays while revved), and on the
 * client the looping sound and the animation choice. Giant mode swaps health, speed, knockback
 * resistance, pellet damage, muzzle offset and leg animation speed. applyRobotHeavyStats reapplies
 * these on spawn, on load and when the giant flag changes.
 */
package com.pelmerio.tf2_mobs.common.world.entity.robots;

import com.pelmerio.tf2_mobs.client.sound.MinigunLoopSound;
import com.pelmerio.tf2_mobs.common.ai.FreeAimMoveControl;
import com.pelmerio.tf2_mobs.common.ai.goals.EmergencyResupplyAtDispenserGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.MercNearestAttackableTargetGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.MercOrderMoveGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.MercOrderMoveToBlockGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.MercOwnerHurtByTargetGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.MercOwnerHurtTargetGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.NavigateToEnemyBannerGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.RallyApproachGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.RoutineResupplyAtDispenserGoal;
import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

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
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.ForgeMod;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class RobotHeavyEntity extends RobotMercEntity implements GeoEntity {

    /**
     * Spin-up delay before the first shot; warmupTicks returns 0 instead once the gun is primed
     * and revved.
     */
    public static final int WARMUP_TICKS_PRIMARY = 16;
    /**
     * Base capacity only: maxAmmo passes it through scaleRobotAmmo, so the real cap can differ
     * from 200.
     */
    public static final int MAX_AMMO_PRIMARY = 200;

    /**
     * Used only as the attribute default in createAttributes; applyRobotHeavyStats takes non-giant
     * max health from the common config instead.
     */
    public static final double NORMAL_HEALTH = 30.0;
    public static final double GIANT_HEALTH  = 500.0;

    public static final double NORMAL_MOVEMENT_SPEED = 0.100;
    public static final double GIANT_MOVEMENT_SPEED  = 0.075;

    public static final double NORMAL_KNOCKBACK_RESISTANCE = 0.50;
    public static final double GIANT_KNOCKBACK_RESISTANCE  = 1.00;

    public static final double NORMAL_MINIGUN_DAMAGE = 0.60;
    /**
     * 1.5 times the normal pellet damage, so a giant four-pellet shot deals 3.6 before falloff
     * against 2.4 for a normal heavy.
     */
    public static final double GIANT_MINIGUN_DAMAGE  = 0.8999999999999999;

    /**
     * Multiplies leg clip speed for giants in legsAnimSpeed, so a base speed of 1.0 plays at 0.62.
     */
    public static final float GIANT_LEGS_ANIM_SPEED_MULT = 0.62f;

    /**
     * Countdown set to at least REVVED_HOLD_ON_LOS_LOSS_TICKS when sight is lost after firing; it
     * only decreases while the target is visible again.
     */
    private int revvedHoldTicks = 0;
    private static final int REVVED_HOLD_ON_LOS_LOSS_TICKS = 8;
    /**
     * True once the minigun has fired at the current valid target. Any reset in
     * tickRevvedStateServer clears it, and warmupTicks needs it to skip warmup.
     */
    private boolean spinPrimed = false;

    /**
     * Written only through setRevvedUpServer; the client reads it to pick sounds and animations.
     */
    private static final EntityDataAccessor<Boolean> DATA_REVVED_UP =
            SynchedEntityData.m_135353_(RobotHeavyEntity.class, EntityDataSerializers.f_135035_);

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    private static final RawAnimation GUN_IDLE =
            RawAnimation.begin().thenLoop("heavy_minigun_idle");
    private static final RawAnimation GUN_RUN =
            RawAnimation.begin().thenLoop("heavy_minigun_running");
    private static final RawAnimation GUN_SPINUP =
            RawAnimation.begin().thenLoop("heavy_minigun_spinup");
    private static final RawAnimation GUN_FIRE_STAND =
            RawAnimation.begin().thenLoop("heavy_minigun_fire_stand");
    private static final RawAnimation GUN_FIRE_WALK =
            RawAnimation.begin().thenLoop("heavy_minigun_fire_walk");

    /**
     * Leg variants, driven by the separate "legs" controller so the lower body can play at a
     * different speed from the gun clips.
     */
    private static final RawAnimation GUN_IDLE_LEGS =
            RawAnimation.begin().thenLoop("heavy_minigun_idle.legs");
    private static final RawAnimation GUN_RUN_LEGS =
            RawAnimation.begin().thenLoop("heavy_minigun_running.legs");
    private static final RawAnimation GUN_FIRE_WALK_LEGS =
            RawAnimation.begin().thenLoop("heavy_minigun_fire_walk.legs");

    public RobotHeavyEntity(EntityType<? extends RobotHeavyEntity> type, Level level) {
        super(type, level);

        this.f_21364_ = 5;

        // The heavy has no other usable weapon, so it starts with a full primary and that slot
        // active.
        setAmmo(WeaponSlot.PRIMARY, maxAmmo(WeaponSlot.PRIMARY));
        setActiveSlot(WeaponSlot.PRIMARY);

        this.f_21342_ = new FreeAimMoveControl(this);
    }

    /**
     * Default attributes; applyRobotHeavyStats later overwrites health, speed and knockback
     * resistance with the giant or configured values.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, NORMAL_HEALTH)
                .m_22268_(Attributes.f_22279_, NORMAL_MOVEMENT_SPEED)
                .m_22268_(Attributes.f_22278_, NORMAL_KNOCKBACK_RESISTANCE)
                .m_22268_(Attributes.f_22277_, 40.0D)
                .m_22268_(Attributes.f_22281_, 8.0D)
                .m_22268_(ForgeMod.SWIM_SPEED.get(), 1.8D);
    }

    /**
     * Runs only on the server. healToMax is true on spawn and on a giant change, and false on load
     * so damage taken before saving is kept. Health is clamped to the new max in both cases; for
     * example, a loaded health of 40 with a configured max of 30 ends at 30.
     */
    protected void applyRobotHeavyStats(boolean healToMax) {
        if (this.m_9236_().f_46443_) return;

        boolean giant = isGiantRobot();

        var hp = this.m_21051_(Attributes.f_22276_);
        if (hp != null) {
            hp.m_22100_(giant ? GIANT_HEALTH : ModCommonConfig.COMMON.mobs.heavy.maxHealth.get());
        }

        var ms = this.m_21051_(Attributes.f_22279_);
        if (ms != null) {
            ms.m_22100_(giant ? GIANT_MOVEMENT_SPEED : NORMAL_MOVEMENT_SPEED);
        }

        var kb = this.m_21051_(Attributes.f_22278_);
        if (kb != null) {
            kb.m_22100_(giant ? GIANT_KNOCKBACK_RESISTANCE : NORMAL_KNOCKBACK_RESISTANCE);
        }

        float max = this.m_21233_();
        if (healToMax) {
            this.m_21153_(max);
        } else if (this.m_21223_() > max) {
            this.m_21153_(max);
        }
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_REVVED_UP, false);
    }

    @Override
    protected void m_8099_() {
        // Goals that share a priority number can run together; lower numbers are preferred when
        // goals compete.
        this.f_21345_.m_25352_(0, new FloatGoal(this));

        this.f_21345_.m_25352_(1, new EmergencyResupplyAtDispenserGoal<>(this));
        this.f_21345_.m_25352_(3, new MercOrderMoveGoal(this, 1.0, 6.0F, 4.5F));
        // Kept in a field so issueMoveOrderToBlock can hand orders to this same goal instance.
        this.moveOrderGoal = new MercOrderMoveToBlockGoal(this, 1.0);
        this.f_21345_.m_25352_(3, this.moveOrderGoal);
        this.f_21345_.m_25352_(4, new RoutineResupplyAtDispenserGoal<>(this));

        this.f_21345_.m_25352_(4, new RallyApproachGoal<>(this, 1.0, 2.5));

        this.f_21345_.m_25352_(6, new NavigateToEnemyBannerGoal<>(this, 1.0, 4.0, 40));
        this.f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 1.0));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 8.0F));

        // The second selector receives the targeting goals; the owner-defence goals and the
        // nearest-target scan share priority 2.
        this.f_21346_.m_25352_(2, new MercOwnerHurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new MercOwnerHurtTargetGoal(this));

        this.f_21346_.m_25352_(2, new MercNearestAttackableTargetGoal<>(this, LivingEntity.class, true)
                .setFrontOnly(true)
                .setVerticalFactor(0.5)
                .setLockedRescanFactor(4.0)
                .setSwitchHysteresis(0.85)
        );
    }

    /**
     * Assigned in the goal registration above and null until it runs, hence the null check in
     * issueMoveOrderToBlock.
     */
    private MercOrderMoveToBlockGoal moveOrderGoal;

    @Override
    public void issueMoveOrderToBlock(BlockPos pos, int ttlTicks) {
        // Orders that arrive before goal registration are dropped silently.
        if (moveOrderGoal != null) moveOrderGoal.issue(pos, ttlTicks);
    }

    @Override
    public WeaponSlot decideCombatSlot() {
        // Always the minigun; together with canSwitchAwayFromEmptyWeapon returning false, the
        // heavy never changes weapon, even when empty.
        return WeaponSlot.PRIMARY;
    }

    @Override
    protected boolean canSwitchAwayFromEmptyWeapon(WeaponSlot slot) {
        return false;
    }

    @Override
    public int maxAmmo(WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY -> scaleRobotAmmo(MAX_AMMO_PRIMARY);
            // Secondary and melee slots have no ammo capacity.
            case SECONDARY, MELEE -> 0;
        };
    }

    @Override
    public int warmupTicks(WeaponSlot slot) {
        if (slot == WeaponSlot.PRIMARY) {
            // Both conditions are needed. isRevvedUpServer is false on the client, so client-side
            // callers always get the full 16 ticks.
            if (spinPrimed && isRevvedUpServer()) return 0;
            return WARMUP_TICKS_PRIMARY;
        }
        return super.warmupTicks(slot);
    }

    @Override
    public int fireIntervalTicks(WeaponSlot slot) {
        return switch (slot) {
            // One shot every 2 ticks of 4 pellets at 0.6 damage gives 2.4 per shot, or 1.2 per
            // tick before falloff, for a normal heavy.
            case PRIMARY -> 2;
            default -> 1000;
        };
    }

    @Override
    public double falloffCloseDist(WeaponSlot slot) {
        return switch (slot) {
            // The primary bands are 8, 16 and 24 blocks, next to multipliers 1.2, 0.8 and 0.4;
            // maxRange still allows hits out to 32.
            case PRIMARY -> 8.0;
            default -> 3.0;
        };
    }

    @Override
    public double falloffMidDist(WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY -> 16.0;
            default -> 3.0;
        };
    }

    @Override
    public double falloffFarDist(WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY -> 24.0;
            default -> 3.0;
        };
    }

    @Override
    public double falloffCloseMult(WeaponSlot slot) {
        // Unlike the other falloff values, this one is the same 1.2 for every slot.
        return 1.2;
    }

    @Override
    public double falloffMidMult(WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY -> 0.80;
            default -> 1.0;
        };
    }

    @Override
    public double falloffFarMult(WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY -> 0.40;
            default -> 1.0;
        };
    }

    @Override
    public double recoilVerticalScale(WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY -> 3.0;
            default -> 1.0;
        };
    }

    @Override
    public int pelletsPerShot(WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY -> 4;
            default -> 0;
        };
    }

    @Override
    public double pelletDamage(WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY -> isGiantRobot() ? GIANT_MINIGUN_DAMAGE : NORMAL_MINIGUN_DAMAGE;
            default -> 0.0;
        };
    }

    @Override
    public double spreadDeg(WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY -> 2.0;
            default -> 0.0;
        };
    }

    @Override
    public double maxRange(WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY -> 32.0;
            default -> 3.0;
        };
    }

    @Override
    public double recoilScale(WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY -> 2.5;
            default -> 7.0;
        };
    }

    @Override
    public DamageKind damageKind(WeaponSlot slot) {
        return (slot == WeaponSlot.PRIMARY) ? DamageKind.PROJECTILE : DamageKind.MELEE;
    }

    /**
     * Scales the primary muzzle offset for giants: (-0.35, 0.80, 0.30) times 1.85 gives (-0.6475,
     * 1.48, 0.555).
     */
    protected double giantMuzzleOffsetScale() { return 1.85; }

    @Override
    public Vec3 getMuzzleLocalOffset(WeaponSlot slot) {
        if (slot != WeaponSlot.PRIMARY) return Vec3.f_82478_;

        Vec3 o = new Vec3(-0.35, 0.80, 0.30);
        return isGiantRobot() ? o.m_82490_(giantMuzzleOffsetScale()) : o;
    }

    @Override
    protected double barrelSpinSpeedRadPerTick(WeaponSlot slot, boolean warmingUp, boolean firing) {
        if (slot != WeaponSlot.PRIMARY) return 0.0;
        // Firing spins the barrel half a turn per tick; warming spins it a quarter turn per tick.
        if (firing) return Math.PI;
        if (warmingUp) return Math.PI / 2.0;
        return 0.0;
    }

    @Override
    protected double moveSlowPercent(WeaponSlot slot, boolean warming, boolean firing) {
        // Only the warming and firing flags are considered here; applyMovementSlowdown below adds
        // the revved flag for the primary slot.
        if (slot == WeaponSlot.PRIMARY && (warming || firing)) return 0.55;
        return 0.0;
    }

    @Override
    protected void applyMovementSlowdown() {
        // Runs only on the server, which owns the attribute modifier.
        if (this.m_9236_().f_46443_) return;

        WeaponSlot slot = getActiveSlot();

        // Other slots fall back to the superclass slowdown logic.
        if (slot != WeaponSlot.PRIMARY) {
            super.applyMovementSlowdown();
            return;
        }

        boolean warming = this.f_19804_.m_135370_(DATA_WEAPON_WARMING);
        boolean firing = this.f_19804_.m_135370_(DATA_WEAPON_FIRING);
        boolean revved = this.f_19804_.m_135370_(DATA_REVVED_UP);

        // The revved flag keeps the 55% slowdown through the line-of-sight hold, even when the gun
        // is neither warming nor firing.
        boolean slowActive = warming || firing || revved;
        double slowPct = slowActive ? 0.55 : 0.0;

        var inst = this.m_21051_(Attributes.f_22279_);
        if (inst == null) return;

        // Removing first means repeated calls leave at most one modifier under MOVE_SLOW_UUID
        // instead of stacking penalties.
        inst.m_22120_(MOVE_SLOW_UUID);

        if (slowPct > 0.0) {
            // MULTIPLY_TOTAL with -0.55 keeps 45% of the speed: 0.100 becomes 0.045 for a normal
            // heavy and 0.075 becomes 0.03375 for a giant.
            var mod = new AttributeModifier(
                    MOVE_SLOW_UUID,
                    "robot_heavy_revved_slow",
                    -slowPct,
                    AttributeModifier.Operation.MULTIPLY_TOTAL
            );
            inst.m_22118_(mod);
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        // The server decides the revved state; the client only reacts to the synced flags with
        // sounds.
        if (!this.m_9236_().f_46443_) {
            tickRevvedStateServer();
        } else {
            clientMinigunSoundTick();
        }
    }

    // Keeps the minigun spinning for a short while after line of sight is lost, once it has fired.
    protected void tickRevvedStateServer() {
        if (this.m_9236_().f_46443_) return;

        // Any failed precondition (liveness check, active slot not primary, or no primary ammo)
        // clears the hold, the priming and the synced flag together.
        if (!m_6084_() || getActiveSlot() != WeaponSlot.PRIMARY || !hasAmmo(WeaponSlot.PRIMARY)) {
            revvedHoldTicks = 0;
            spinPrimed = false;
            setRevvedUpServer(false);
            return;
        }

        LivingEntity t = m_5448_();
        boolean validTarget = (t != null && isValidCombatTarget(t));

        if (!validTarget) {
            revvedHoldTicks = 0;
            spinPrimed = false;
            setRevvedUpServer(false);
            return;
        }

        // Priming can happen on any tick the server reports firing, whether or not the target is
        // visible.
        if (isFiringActive()) {
            spinPrimed = true;
        }

        boolean hasLOS = this.m_142582_(t);
        // With sight, this method never sets the flag on, only off. Example: sight is lost with
        // the hold at 8, then regained; the hold counts 7 down to 0, and on that tick the flag
        // drops unless the gun is firing.
        if (hasLOS) {
            if (revvedHoldTicks > 0) revvedHoldTicks--;
            if (revvedHoldTicks <= 0 && !isFiringActive()) {
                setRevvedUpServer(false);
            }
            return;
        }

        // While sight stays lost and the gun is primed, the hold is topped back up to at least 8
        // each tick, so the flag stays on for as long as the target stays valid.
        if (spinPrimed) {
            revvedHoldTicks = Math.max(revvedHoldTicks, REVVED_HOLD_ON_LOS_LOSS_TICKS);
            setRevvedUpServer(true);
        } else {
            revvedHoldTicks = 0;
            setRevvedUpServer(false);
        }
    }

    /**
     * Owns the currently playing loop. Switching always stops the old instance before starting a
     * new one, so no more than one loop from this field plays at a time.
     */
    private MinigunLoopSound loopSound = null;
    private boolean prevWarming = false;
    private boolean prevFiring = false;
    private boolean prevRevved = false;
    /**
     * Last tick's combined warming, firing or revved state, used to play the spindown sound only
     * on the falling edge.
     */
    private boolean prevEngaged = false;

    /**
     * Keeps the crit loop chosen for 10 ticks after the crit flag clears, so a brief flicker does
     * not restart the fire loop twice.
     */
    private int critHoldTicks = 0;

    @OnlyIn(Dist.CLIENT)
    private void clientMinigunSoundTick() {
        boolean warming = isWarmingUpClient();
        boolean firing = isFiringActiveClient();
        boolean revved = isRevvedUpClient();

        boolean engagedNow = warming || firing || revved;

        boolean critNow = this.f_19804_.m_135370_(DATA_CRIT_ACTIVE);
        // Example: the flag drops after being on, so the counter goes 10, 9 … 1 and the crit loop
        // is wanted on those ticks, then switches off at 0.
        if (critNow) critHoldTicks = 10;
        else if (critHoldTicks > 0) critHoldTicks--;

        boolean wantCritLoop = (critHoldTicks > 0);

        // Plays the spin-up sound only on the tick warming starts, not on every tick of warmup.
        if (warming && !prevWarming) {
            ((ClientLevel) this.m_9236_()).m_7785_(
                    this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    ModSounds.MINIGUN_SPINUP.get(),
                    SoundSource.NEUTRAL,
                    0.3f, 1.0f,
                    false
            );
        }

        // Fire loop takes priority over the spin loop, which takes priority over silence. A fire
        // loop is rebuilt when its kind or its crit variant no longer matches.
        if (firing) {
            boolean needNewLoop = false;

            if (loopSound == null) {
                needNewLoop = true;
            } else if (loopSound.getKind() != MinigunLoopSound.Kind.FIRE) {
                Minecraft.m_91087_().m_91106_().m_120399_(loopSound);
                loopSound = null;
                needNewLoop = true;
            } else if (loopSound.isCrit() != wantCritLoop) {
                Minecraft.m_91087_().m_91106_().m_120399_(loopSound);
                loopSound = null;
                needNewLoop = true;
            }

            if (needNewLoop) {
                loopSound = new MinigunLoopSound(this, MinigunLoopSound.Kind.FIRE, wantCritLoop);
                Minecraft.m_91087_().m_91106_().m_120367_(loopSound);
            }

        } else if (revved) {
            // Revved without firing uses the spin loop, which is always the non-crit variant; an
            // existing spin loop is kept as is.
            boolean needSpin = false;

            if (loopSound == null) {
                needSpin = true;
            } else if (loopSound.getKind() != MinigunLoopSound.Kind.SPIN) {
                Minecraft.m_91087_().m_91106_().m_120399_(loopSound);
                loopSound = null;
                needSpin = true;
            }

            if (needSpin) {
                loopSound = new MinigunLoopSound(this, MinigunLoopSound.Kind.SPIN, false);
                Minecraft.m_91087_().m_91106_().m_120367_(loopSound);
            }

        } else {
            if (loopSound != null) {
                Minecraft.m_91087_().m_91106_().m_120399_(loopSound);
                loopSound = null;
            }
        }

        // Spindown plays once when all three states go off together, after the loop has been
        // stopped above.
        if (prevEngaged && !engagedNow) {
            ((ClientLevel) this.m_9236_()).m_7785_(
                    this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    ModSounds.MINIGUN_SPINDOWN.get(),
                    SoundSource.NEUTRAL,
                    0.3f, 1.0f,
                    false
            );
        }
        prevWarming = warming;
        prevFiring = firing;
        prevRevved = revved;
        prevEngaged = engagedNow;
    }

    public boolean isRevvedUpClient() {
        return this.f_19804_.m_135370_(DATA_REVVED_UP);
    }

    protected boolean isRevvedUpServer() {
        // Always false on the client, whatever the synced value.
        return !this.m_9236_().f_46443_ && this.f_19804_.m_135370_(DATA_REVVED_UP);
    }

    protected void setRevvedUpServer(boolean on) {
        // Client calls are ignored, so only the server ever changes the synced flag.
        if (this.m_9236_().f_46443_) return;
        this.f_19804_.m_135381_(DATA_REVVED_UP, on);
    }

    @Override
    protected boolean celebrateCountsFor(WeaponSlot slot, DamageKind kind) {
        // Only primary-weapon kills count, whatever the damage kind.
        return slot == WeaponSlot.PRIMARY;
    }

    @Override
    protected SoundEvent incomingSoundEvent() { return ModSounds.HEAVY_INCOMING.get(); }
    @Override
    protected SoundEvent incomingSpySoundEvent() { return ModSounds.HEAVY_SPY.get(); }
    @Override
    protected SoundEvent incomingSentrySoundEvent() { return ModSounds.HEAVY_SENTRY.get(); }

    @Override
    protected float m_6121_() { return 0.5F; }

    @Override
    public float m_6100_() { return robotVoicePitchMultiplier(); }

    @Override
    public SoundSource m_5720_() { return SoundSource.NEUTRAL; }

    @Override
    protected SoundEvent m_7515_() { return ModSounds.HEAVY_BATTLECRY.get(); }

    @Override
    protected SoundEvent m_7975_(DamageSource source) { return ModSounds.HEAVY_HURT.get(); }

    @Override
    protected SoundEvent robotDeathVoiceSound() { return ModSounds.HEAVY_DEATH.get(); }

    @Override
    public int m_8100_() {
        // Adds a random amount bounded by 1000 to a base of 1200.
        return 1200 + this.m_217043_().m_188503_(1000);
    }

    @Override
    public void m_8032_() {
        // Lets only about 30% of calls through to the superclass, so most calls play nothing.
        if (this.m_217043_().m_188501_() >= 0.30F) {
            return;
        }
        super.m_8032_();
    }

    @Override
    protected SoundEvent medicCallSoundEvent() { return ModSounds.HEAVY_MEDIC.get(); }

    /**
     * Null, since the heavy has no melee dare line.
     */
    @Override
    protected SoundEvent meleedareSoundEvent() { return null; }

    @Override
    protected SoundEvent helpSoundEvent() { return ModSounds.HEAVY_HELPME.get(); }

    @Override
    protected SoundEvent negativeSoundEvent() { return ModSounds.HEAVY_NEGATIVE.get(); }

    @Override
    protected SoundEvent celebrateSoundEvent() { return ModSounds.HEAVY_CELEBRATE.get(); }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {

        // Each frame picks one gun clip. Spin-up shows only while warming and not yet revved;
        // firing or revved shows a firing clip. Walking clips play at the velocity-based speed,
        // standing clips at 1.0.
        controllers.add(new AnimationController<>(this, "move", 2, state -> {

            boolean shootingActive = isFiringActiveClient() || isRevvedUpClient();
            boolean warming = isWarmingUpClient();
            boolean moving = isMovingEvenSlow();

            float clipSpeed = animSpeedMulFromVelocity();
            boolean revved = isRevvedUpClient();

            // Once revved, a fresh warmup shows the firing clip directly instead of replaying
            // spin-up.
            if (warming && !revved) {
                state.getController().setAnimationSpeed(1.0);
                return state.setAndContinue(GUN_SPINUP);
            }

            if (shootingActive) {
                state.getController().setAnimationSpeed(moving ? clipSpeed : 1.0);
                return state.setAndContinue(moving ? GUN_FIRE_WALK : GUN_FIRE_STAND);
            }

            state.getController().setAnimationSpeed(moving ? clipSpeed : 1.0);
            return state.setAndContinue(moving ? GUN_RUN : GUN_IDLE);
        }));

        // Spin-up and firing share the same leg clips, so legs walk with the fire-walk gait
        // whenever the gun is engaged. Every branch applies the giant leg slowdown through
        // legsAnimSpeed.
        controllers.add(new AnimationController<>(this, "legs", 2, state -> {

            boolean shootingActive = isFiringActiveClient() || isRevvedUpClient();
            boolean warming = isWarmingUpClient();
            boolean moving = isMovingEvenSlow();

            float clipSpeed = animSpeedMulFromVelocity();
            float legSpeed = legsAnimSpeed(moving ? clipSpeed : 1.0f);
            boolean revved = isRevvedUpClient();

            if (warming && !revved) {
                state.getController().setAnimationSpeed(legSpeed);
                return state.setAndContinue(moving ? GUN_FIRE_WALK_LEGS : GUN_IDLE_LEGS);
            }

            if (shootingActive) {
                state.getController().setAnimationSpeed(legSpeed);
                return state.setAndContinue(moving ? GUN_FIRE_WALK_LEGS : GUN_IDLE_LEGS);
            }

            state.getController().setAnimationSpeed(legSpeed);
            return state.setAndContinue(moving ? GUN_RUN_LEGS : GUN_IDLE_LEGS);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }

    protected float legsAnimSpeed(float baseSpeed) {
        return isGiantRobot() ? (baseSpeed * GIANT_LEGS_ANIM_SPEED_MULT) : baseSpeed;
    }

    protected boolean isMovingEvenSlow() {
        Vec3 v = m_20184_();
        double hx = v.f_82479_;
        double hz = v.f_82481_;
        double speed2 = hx * hx + hz * hz;
        // Squared horizontal speed against 0.005 squared, which avoids a square root; vertical
        // motion is ignored so falling alone does not count as moving.
        return speed2 > (0.005 * 0.005);
    }

    protected float animSpeedMulFromVelocity() {
        Vec3 v = m_20184_();
        double hx = v.f_82479_;
        double hz = v.f_82481_;
        double sp = Math.sqrt(hx * hx + hz * hz);
        // Horizontal speed times 80, clamped to 0.35–1.60: 0.01 gives 0.8, 0.002 is raised to 0.35
        // and 0.03 (2.4) is capped at 1.6.
        return Mth.m_14036_((float)(sp * 80.0), 0.35f, 1.60f);
    }

    @Override
    protected float m_6431_(Pose pose, EntityDimensions size) {
        // The base 1.62 is passed through scaleRobotEyeHeight, so giant scaling can change the eye
        // height.
        return scaleRobotEyeHeight(1.62f);
    }

    @Override
    protected void m_7355_(BlockPos pos, BlockState block) {
        // Plays the same quiet sound at volume 0.2 for every block, ignoring the block state.
        this.m_5496_(SoundEvents.f_12614_, 0.20F, 1.0F);
    }

    @Override
    public int m_8132_() {
        return 180;
    }


    @Override
    public void m_6667_(DamageSource cause) {
        super.m_6667_(cause);
    }

    @Override
    protected void onGiantRobotChanged(boolean giant) {
        // Switching giant mode fully heals to the new max and refills ammo, since scaleRobotAmmo
        // may give a different cap.
        super.onGiantRobotChanged(giant);
        if (!this.m_9236_().f_46443_) {
            applyRobotHeavyStats(true);
            setAmmo(WeaponSlot.PRIMARY, maxAmmo(WeaponSlot.PRIMARY));
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        // The giant flag is applied before the superclass reads the tag. Stats are then reapplied
        // without healing, so loaded health is only clamped to the new max.
        if (tag.m_128441_("RobotGiant")) {
            setGiantRobot(tag.m_128471_("RobotGiant"));
        }
        super.m_7378_(tag);

        if (!this.m_9236_().f_46443_) {
            applyRobotHeavyStats(false);
        }
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                  MobSpawnType reason, SpawnGroupData spawnData, CompoundTag tag) {
        SpawnGroupData data = super.m_6518_(level, difficulty, reason, spawnData, tag);
        if (!this.m_9236_().f_46443_) {
            applyRobotHeavyStats(true);
        }
        // Refilled outside the server check, so the count always matches the possibly giant-scaled
        // cap after spawn setup.
        setAmmo(WeaponSlot.PRIMARY, maxAmmo(WeaponSlot.PRIMARY));
        return data;
    }

    protected ChatFormatting getFactionColor() {
        // Teams other than BLU, RED and ROBOTS get white.
        return switch (Tf2Teams.getTeam(this)) {
            case BLU -> ChatFormatting.BLUE;
            case RED -> ChatFormatting.RED;
            case ROBOTS -> ChatFormatting.DARK_GRAY;
            default -> ChatFormatting.WHITE;
        };
    }

    @Override
    public Component m_7755_() {
        // A custom name is used when present, otherwise the superclass name; either way it is
        // colored by faction.
        Component base = m_8077_() ? m_7770_() : super.m_5677_();
        return base.m_6881_().m_130940_(getFactionColor());
    }
}
