/*
 * Runs a boss mob whose server-side tick drives a set of timed attacks: a four-step punch combo, a
 * charged heavy punch with a forward shock wave, a flying sweeping charge, ballistic brave jumps
 * and a mighty slam. Each attack keeps its own counter, -1 or 0 when idle, and the try-start
 * methods check the other counters so only compatible attacks overlap. The server publishes phase,
 * animation and readiness flags through synched entity data, which the client's two animation
 * controllers and particle code read. The hurt, actuallyHurt and setDeltaMovement overrides
 * reduce, cap and dampen incoming damage and knockback. Airplane spawns land with a slam, play a
 * frozen intro and despawn after a long stretch with no target.
 */
package com.pelmerio.tf2_mobs.common.world.entity;

import com.pelmerio.tf2_mobs.client.particle.CritParticleOptions;
import com.pelmerio.tf2_mobs.common.advancement.ModCriteriaTriggers;
import com.pelmerio.tf2_mobs.common.ai.FreeAimMoveControl;
import com.pelmerio.tf2_mobs.common.ai.goals.SaxtonCombatGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.SaxtonTargetGoal;
import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.registry.ModSounds;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.EventHooks;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Geckolib-animated monster; its own tick methods hold every attack phase, so goal classes only
 * call the public try-start methods and read the ready and active queries.
 */
public class SaxtonHaleEntity extends Monster implements GeoEntity {

    // Intro lock
    private static final int INTRO_TOTAL_TICKS = 110;
    /**
     * The intro counts down from INTRO_TOTAL_TICKS; elapsed ticks are 110 minus the remaining
     * count, and the start sound fires once, at the first tick with elapsed at or above 15.
     */
    private static final int INTRO_SOUND_TICK = 15;

    // Airplane despawn
    private static final int AIRPLANE_DESPAWN_NO_TARGET_TICKS = 800;

    // Intro knuckle cracks
    private static final int INTRO_KNUCKLE_CRACK_TICK_1 = 60;
    /**
     * Checked with exact equality against elapsed ticks, so each crack plays exactly once as the
     * countdown passes 60 and 80.
     */
    private static final int INTRO_KNUCKLE_CRACK_TICK_2 = 80;

    // Bonus damage and non-melee damage reduction
    private static final float BONUS_DAMAGE_FRACTION = 0.025F;
    /**
     * Applied in actuallyHurt to projectile, merc, fire, magic or explosion damage from living
     * sources, and to hits from more than 6 blocks away; it halves the amount before the per-hit
     * cap.
     */
    private static final float NON_MELEE_REDUCTION_MULT = 0.5F;
    /**
     * Squared distance, so 36 means a dealer more than 6 blocks away counts as a ranged attacker.
     */
    private static final double FAR_ATTACK_DIST_SQR = 36.0;

    // Basic punch timings
    private static final int BASIC_PUNCH_INTERVAL_TICKS = 18;
    /**
     * Within one 18-tick punch cycle the hit lands when the counter reaches 8; the interval is
     * also the cooldown set at start, so punches chain back to back at most every 18 ticks.
     */
    private static final int BASIC_PUNCH_IMPACT_TICK = 8;
    /**
     * comboResetTicks is refilled to this at each punch; if 60 ticks pass with no new punch the
     * combo returns to its first step.
     */
    private static final int BASIC_PUNCH_COMBO_RESET_TICKS = 60;

    // Saxton Punch (charge FIRST then hit)
    private static final int SAXTON_PUNCH_CHARGE_TICKS = 20 * 20;
    /**
     * 400 ticks, counted only on ticks where a living target exists, before the heavy punch
     * becomes ready.
     */
    private static final int SAXTON_PUNCH_TOTAL_TICKS = 16;
    /**
     * The impact lands on tick 10 of the 16-tick cast; the remaining ticks are recovery.
     */
    private static final int SAXTON_PUNCH_IMPACT_TICK = 10;

    // Prevent brave jump right after Saxton Punch
    private static final int POST_SAXTON_PUNCH_BRAVE_JUMP_LOCK_TICKS = 16;
    /**
     * Set only when the heavy punch actually connects; both brave jump starters refuse while it is
     * above zero.
     */
    private int postSaxtonPunchBraveJumpLockTicks = 0;

    // Sweeping Charge
    private static final int SWEEP_COOLDOWN_CHARGE_TICKS = 10 * 20;
    /**
     * Charge counts up to 200 ticks while a target exists before the next sweep can start.
     */
    private static final int SWEEP_MIN_DURATION_TICKS = 20;
    /**
     * Windup and flight share one duration: round(distance * 2) clamped to 20..60, so a target 15
     * blocks away gives 30 ticks of each, 5 blocks gives 20, and 40 blocks gives 60.
     */
    private static final int SWEEP_MAX_DURATION_TICKS = 60;
    /**
     * Base sweep hit damage; the victim-based bonus is added on top.
     */
    private static final float SWEEP_IMPACT_DAMAGE = 16.0F;
    /**
     * Half extent of the cube around the body centre, so the sweep hits and breaks blocks inside a
     * 2.5-block cube.
     */
    private static final double SWEEP_BOX_HALF = 1.25;
    /**
     * Horizontal push applied through push(), scaled by the victim's knockback factor from
     * saxtonKnockbackScale.
     */
    private static final double SWEEP_KB_STRENGTH = 2.5;
    private static final double SWEEP_KB_UP = 0.8;


    /**
     * Flight velocity per tick; over a 30-tick flight this covers up to about 33 blocks.
     */
    private static final double SWEEP_SPEED = 1.1;
    /**
     * Consecutive ungrounded, non-liquid, non-sweep ticks needed before DATA_AIRBORNE turns on;
     * markSpawnedFromAirplane preloads the counter to this value so the flag is set at once.
     */
    private static final int AIRBORNE_ENTER_TICKS = 40;

    // Brave Jump (dynamic distance)
    private static final int BRAVE_JUMP_COOLDOWN_TICKS = 100;
    /**
     * Upper bound for computed jump heights; computeBraveJumpVelocity uses 90 percent of it, 28.8
     * blocks.
     */
    private static final double BRAVE_MAX_HEIGHT = 32.0;

    // Mighty Slam
    private static final int SLAM_COOLDOWN_TICKS = 300;
    /**
     * A slam that never touches the ground ends after 100 ticks without the landing blast.
     */
    private static final int SLAM_MAX_FALL_TICKS = 100;
    /**
     * Half extent of the cube swept while falling, giving a 4.8-block cube around the body centre.
     */
    private static final double SLAM_FALL_BOX_HALF = 2.4;
    private static final float SLAM_FALL_DAMAGE = 18.0F;
    /**
     * The landing blast box is 12 blocks wide on X and Z and 6 tall, built from the feet upward.
     */
    private static final double SLAM_LAND_HALF_XZ = 6.0;
    private static final double SLAM_LAND_HALF_Y = 3.0;
    private static final float SLAM_LAND_DAMAGE = 12.0F;

    // Punch anim durations (client)
    private static final int PUNCH_ANIM_CENTER_TICKS = 13;
    /**
     * Client animation lengths; startPunchAnimServer raises any value below 9 to 9.
     */
    private static final int PUNCH_ANIM_UPPERCUT_TICKS = 13;
    /**
     * The left hook reuses the centre punch length.
     */
    private static final int PUNCH_ANIM_LEFT_TICKS = PUNCH_ANIM_CENTER_TICKS;

    /**
     * If the combat goal has not reported via markCombatGoalTicked for this many ticks,
     * isStunnedLikeServer treats the mob as stunned.
     */
    private static final int STUN_HEARTBEAT_TIMEOUT_TICKS = 6;

    // Stunned burst
    private static final int STUN_DAMAGE_WINDOW_TICKS = 40;
    /**
     * A stun burst needs at least 3 recorded hits inside the 40-tick window.
     */
    private static final int STUN_MIN_HITS = 3;
    /**
     * The same window must also hold damage of at least 10 percent of max health; with 330 max
     * health that is 33.
     */
    private static final float STUN_MIN_MAXHP_FRAC = 0.10F;
    /**
     * After a burst, stun damage is neither recorded nor checked for 240 ticks.
     */
    private static final int STUN_BURST_COOLDOWN_TICKS = 240;

    // Explosion KB reduce
    private static final double EXPLOSION_KB_MULT = 0.35;

    // Airborne gravity modifiers
    private static final ResourceLocation GRAVITY_BRAVE_JUMP_ID =
            ResourceLocation.fromNamespaceAndPath("tf2_mobs", "saxton_brave_jump_gravity");
    /**
     * Both gravity modifiers are removed together by clearGravityModifiers, so at most one of them
     * is on the attribute at a time.
     */
    private static final ResourceLocation GRAVITY_SLAM_ID =
            ResourceLocation.fromNamespaceAndPath("tf2_mobs", "saxton_slam_gravity");

    // HP speed phases
    private static final ResourceLocation SPEED_PHASE_ID =
            ResourceLocation.fromNamespaceAndPath("tf2_mobs", "saxton_speed_phase");


    /**
     * Turned into a -0.15 ADD_MULTIPLIED_TOTAL modifier, so a base gravity of 0.08 becomes 0.068
     * during a brave jump.
     */
    private static final double BRAVE_JUMP_GRAVITY_MULT = 0.85;
    /**
     * Turned into a +1.0 ADD_MULTIPLIED_TOTAL modifier, doubling 0.08 to 0.16 while slamming.
     */
    private static final double SLAM_GRAVITY_MULT = 2.0;

    // Sweep windup fist particles
    private static final double SWEEP_WINDUP_FIST_RIGHT = -0.38;
    /**
     * Offsets from the eye along the right, forward and up axes built in getSweepWindupFistPos.
     */
    private static final double SWEEP_WINDUP_FIST_BACK = 0.05;
    private static final double SWEEP_WINDUP_FIST_UP = -0.0;
    /**
     * Windup particles appear on a shell between these two radii around the fist point.
     */
    private static final double SWEEP_WINDUP_SPAWN_RADIUS_MIN = 0.35;
    private static final double SWEEP_WINDUP_SPAWN_RADIUS_MAX = 0.6;
    private static final double SWEEP_WINDUP_PARTICLE_SPEED = 0.14;
    /**
     * With one particle per spawn and a spawn every second windup tick, a 30-tick windup emits 15
     * particles.
     */
    private static final int SWEEP_WINDUP_PARTICLES_PER_TICK = 1;
    private static final int SWEEP_WINDUP_SPAWN_EVERY_TICKS = 2;

    // Prevent sweep right after brave jump
    private static final int POST_BRAVE_JUMP_SWEEP_LOCK_TICKS = 16;
    /**
     * Set by both brave jump starters; the sweep lock query reads it, and tick decrements it.
     */
    private int postBraveJumpSweepLockTicks = 0;

    // ===== Client-side state IDs =====
    public enum PunchAnim {
        /**
         * Each constant's ordinal is the int stored in DATA_PUNCH_ANIM, so server and client must
         * agree on this order.
         */
        NONE,
        CENTER1,
        CENTER2,
        UPPERCUT,
        LEFT1,
        SAXTON_PUNCH;


        /**
         * Clamps rather than throws, so an out-of-range id maps to an end constant: 9 gives
         * SAXTON_PUNCH and -1 gives NONE.
         */
        public static PunchAnim fromId(int id) {
            int i = Mth.clamp(id, 0, values().length - 1);
            return values()[i];
        }

        public int id() {
            return this.ordinal();
        }
    }

    /**
     * Sweep phase shown on the client: CHARGE during windup, RELEASE during flight; ids are
     * ordinals clamped in fromId as with PunchAnim.
     */
    public enum SweepAnim {
        NONE,
        CHARGE,
        RELEASE;

        public static SweepAnim fromId(int id) {
            int i = Mth.clamp(id, 0, values().length - 1);
            return values()[i];
        }

        public int id() {
            return this.ordinal();
        }
    }

    /**
     * Synched entity data: the server writes these values and both sides read them, the client in
     * its animation controllers, readiness getters and particle code.
     */
    private static final EntityDataAccessor<Boolean> DATA_INTRO_ACTIVE =
            SynchedEntityData.defineId(SaxtonHaleEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Remaining intro ticks, counted down on the server from 110 to 0.
     */
    private static final EntityDataAccessor<Integer> DATA_INTRO_TICKS =
            SynchedEntityData.defineId(SaxtonHaleEntity.class, EntityDataSerializers.INT);

    /**
     * Persisted in NBT; enables the landing sequence and the no-target despawn.
     */
    private static final EntityDataAccessor<Boolean> DATA_SPAWNED_FROM_AIRPLANE =
            SynchedEntityData.defineId(SaxtonHaleEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * PunchAnim ordinal plus a countdown; tickPunchAnimServer returns the id to NONE when the
     * countdown reaches zero.
     */
    private static final EntityDataAccessor<Integer> DATA_PUNCH_ANIM =
            SynchedEntityData.defineId(SaxtonHaleEntity.class, EntityDataSerializers.INT);

    /**
     * Remaining ticks of the current punch animation; the upper controller plays the punch only
     * while this is above zero.
     */
    private static final EntityDataAccessor<Integer> DATA_PUNCH_ANIM_TICKS =
            SynchedEntityData.defineId(SaxtonHaleEntity.class, EntityDataSerializers.INT);

    /**
     * SweepAnim ordinal, paired with its own countdown just below.
     */
    private static final EntityDataAccessor<Integer> DATA_SWEEP_ANIM =
            SynchedEntityData.defineId(SaxtonHaleEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> DATA_SWEEP_ANIM_TICKS =
            SynchedEntityData.defineId(SaxtonHaleEntity.class, EntityDataSerializers.INT);

    /**
     * True when the sweep windup began off the ground; the legs controller then shows the rider
     * pose during CHARGE too.
     */
    private static final EntityDataAccessor<Boolean> DATA_SWEEP_AIR_START =
            SynchedEntityData.defineId(SaxtonHaleEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Set after 40 ungrounded ticks by tickAirborneState, or at once for airplane spawns.
     */
    private static final EntityDataAccessor<Boolean> DATA_AIRBORNE =
            SynchedEntityData.defineId(SaxtonHaleEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Brave jump rider state; cleared on landing, by a punch while airborne, or when a slam
     * starts.
     */
    private static final EntityDataAccessor<Boolean> DATA_BRAVE_JUMP =
            SynchedEntityData.defineId(SaxtonHaleEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Mirrors whether a slam is running so the client plays the slam pose.
     */
    private static final EntityDataAccessor<Boolean> DATA_SLAM_ACTIVE =
            SynchedEntityData.defineId(SaxtonHaleEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Readiness flags recomputed each server tick and written only when they change, avoiding
     * redundant sync.
     */
    private static final EntityDataAccessor<Boolean> DATA_SAXTON_PUNCH_READY =
            SynchedEntityData.defineId(SaxtonHaleEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Client-side mirror of isSweepingChargeReady, updated together with the punch flag in tick.
     */
    private static final EntityDataAccessor<Boolean> DATA_SWEEP_CHARGE_READY =
            SynchedEntityData.defineId(SaxtonHaleEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Set to 20 when the heavy punch is cast and decremented by one each server tick.
     */
    private static final EntityDataAccessor<Integer> DATA_SAXTON_PUNCH_GLOW_TICKS =
            SynchedEntityData.defineId(SaxtonHaleEntity.class, EntityDataSerializers.INT);

    // Animations
    private static final RawAnimation INTRO = RawAnimation.begin().then("saxton.intro", Animation.LoopType.PLAY_ONCE);

    /**
     * The upper and legs controllers play separate layers, so each pose exists as an upper and a
     * legs animation.
     */
    private static final RawAnimation UPPER_IDLE = RawAnimation.begin().thenLoop("saxton.upper.idle");
    private static final RawAnimation LEGS_IDLE = RawAnimation.begin().thenLoop("saxton.legs.idle");

    private static final RawAnimation UPPER_RUN = RawAnimation.begin().thenLoop("saxton.upper.running");
    private static final RawAnimation LEGS_RUN = RawAnimation.begin().thenLoop("saxton.legs.running");

    /**
     * The upper body loops during a brave jump while the legs below hold their final frame.
     */
    private static final RawAnimation UPPER_BRAVE_JUMP = RawAnimation.begin().thenLoop("saxton.upper.brave_jump");
    /**
     * Holding the last frame keeps the legs in the rider pose for as long as a brave jump or sweep
     * flight lasts.
     */
    private static final RawAnimation LEGS_BRAVE_JUMP =
            RawAnimation.begin().then("saxton.legs.brave_jump", Animation.LoopType.HOLD_ON_LAST_FRAME);

    private static final RawAnimation UPPER_AIRBORNE = RawAnimation.begin().thenLoop("saxton.upper.airborne");
    private static final RawAnimation LEGS_AIRBORNE = RawAnimation.begin().thenLoop("saxton.legs.airborne");

    /**
     * Both sweep animations loop because their length varies with the 20..60-tick duration.
     */
    private static final RawAnimation SWEEP_CHARGE = RawAnimation.begin().thenLoop("saxton.sweeping_charge.charge");
    private static final RawAnimation SWEEP_RELEASE = RawAnimation.begin().thenLoop("saxton.sweeping_charge.release");

    /**
     * The slam loops for the whole fall; the legs controller stops during it.
     */
    private static final RawAnimation SLAM = RawAnimation.begin().thenLoop("saxton.slam");

    private static final RawAnimation SAXTON_PUNCH =
            RawAnimation.begin().then("saxton.saxton_punch!", Animation.LoopType.PLAY_ONCE);

    private static final RawAnimation PUNCH_CENTER_1 =
            RawAnimation.begin().then("saxton.punch.center1", Animation.LoopType.PLAY_ONCE);

    private static final RawAnimation PUNCH_CENTER_2 =
            RawAnimation.begin().then("saxton.punch.center2", Animation.LoopType.PLAY_ONCE);

    private static final RawAnimation PUNCH_UPPERCUT =
            RawAnimation.begin().then("saxton.punch.uppercut", Animation.LoopType.PLAY_ONCE);

    private static final RawAnimation PUNCH_LEFT_1 =
            RawAnimation.begin().then("saxton.punch.left1", Animation.LoopType.PLAY_ONCE);

    /**
     * Geckolib animation state for this instance, returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Installed as the move control in the constructor with free aim off.
     */
    private final FreeAimMoveControl freeAimMove;
    /**
     * Only the server builds a boss bar; on the client this is null, so every use checks it.
     */
    private final ServerBossEvent bossEvent;

    // Airplane / Intro
    private boolean airplaneLandingHandled = false;
    /**
     * Saved to NBT so a reload partway through the intro does not replay the start sound.
     */
    private boolean introSoundPlayed = false;
    /**
     * Ticks in a row without a living target; reset by startIntro, markSpawnedFromAirplane and any
     * tick with a target.
     */
    private int noTargetDespawnTicks = 0;

    // True invulnerability after taking damage (server only)
    private int postHitTrueInvulTicks = 0;
    /**
     * Set in hurt when damage lands; the next server tick turns it into 3 ticks of
     * postHitTrueInvulTicks, during which hurt rejects everything.
     */
    private boolean enablePostHitTrueInvulNextTick = false;

    // Combat timers/state (server)
    private int basicPunchCooldownTicks = 0;
    /**
     * -1 when idle; counts from 0 up to BASIC_PUNCH_INTERVAL_TICKS during a punch.
     */
    private int basicPunchTicks = -1;
    /**
     * Guards the impact so the hit is applied once per punch.
     */
    private boolean basicPunchHitApplied = false;

    /**
     * 0..3, choosing CENTER1, CENTER2, UPPERCUT, LEFT1 in that order, then wrapping.
     */
    private int comboIndex = 0;
    /**
     * Counts down after each punch; comboIndex goes back to 0 when it reaches zero.
     */
    private int comboResetTicks = 0;

    /**
     * Facing captured when the punch starts; the impact 8 ticks later uses it instead of the
     * current rotation.
     */
    private float lastAttackYaw = 0.0F;
    /**
     * Combo step captured at start, because comboIndex advances immediately and would be wrong by
     * impact time.
     */
    private int lastPunchStep = 0;

    // Saxton Punch state (charge -> cast -> impact)
    private int saxtonPunchChargeTicks = 0;
    /**
     * -1 when idle; counts 0..16 during the heavy punch cast.
     */
    private int saxtonPunchTicks = -1;
    /**
     * Ensures the impact at tick 10 fires once per cast.
     */
    private boolean saxtonPunchImpactApplied = false;
    /**
     * Yaw captured at cast time for the impact boxes and the wave direction.
     */
    private float saxtonPunchYaw = 0.0F;

    // Sweeping state (charge -> flight)
    private int sweepChargeTicks = 0;

    /**
     * Windup and flight counters are never both at or above zero; isSweepingActive checks both.
     */
    private int sweepWindupTicks = -1;    // >=0 during charge
    private int sweepFlightTicks = -1;    // >=0 during flight

    /**
     * Both are set to the same distance-based duration when a sweep starts.
     */
    private int sweepWindupMaxTicks = 0;
    private int sweepFlightMaxTicks = 0;

    /**
     * Every 20 flight ticks sweepHitIds is cleared, so one victim can be hit at most once per
     * 20-tick stretch.
     */
    private int sweepHitResetCounter = 0;

    /**
     * Position captured at sweep start; each windup tick snaps the mob back to it.
     */
    @Nullable
    private Vec3 sweepHoldPos = null;
    /**
     * Unit heading during flight, Vec3.ZERO otherwise; updated every flight tick and exposed
     * through getSweepDir.
     */
    private Vec3 sweepDir = Vec3.ZERO;
    /**
     * Entity ids already hit in the current 20-tick stretch of flight.
     */
    private final HashSet<Integer> sweepHitIds = new HashSet<>();

    // Airborne state (server)
    private int airborneCounterTicks = 0;

    // Brave jump state (server)
    private int braveJumpCooldownTicks = 0;
    /**
     * travel keeps horizontal speed at no less than 90 percent of this during a brave jump; zero
     * disables that floor.
     */
    private double braveJumpTargetHorizSpeed = 0.0;

    // Mighty slam state (server)
    private int slamCooldownTicks = 0;
    /**
     * -1 when no slam; counts fall ticks up to SLAM_MAX_FALL_TICKS.
     */
    private int slamTicks = -1;
    /**
     * Makes doMightySlamLanding run once; reset when the slam stops or the intro starts.
     */
    private boolean slamLandingDone = false;
    /**
     * Ids hit by the falling box this slam; add() returning false skips repeats.
     */
    private final HashSet<Integer> slamHitIds = new HashSet<>();

    // HP speed phase tracking (server)
    private float lastSpeedPhase = 1.0F;

    // Explosion KB reduce (server)
    private long pendingExplosionKbTick = -1L;

    // Stunned burst tracking (server)
    private long lastCombatGoalTick = -999999L;
    /**
     * While above zero, no new stun damage is recorded and no burst check runs.
     */
    private int stunBurstCooldownTicks = 0;
    /**
     * Set to 40 on each successful hit from a living attacker; stun tracking clears itself once it
     * runs out.
     */
    private int recentAttackedTicks = 0;

    /**
     * One recorded hit: game time t and damage amount a.
     */
    private static final class StunDmgSample {
        final long t;
        final float a;

        StunDmgSample(long t, float a) {
            this.t = t;
            this.a = a;
        }
    }

    /**
     * Ordered oldest first, because hurt always appends with the current game time;
     * pruneStunDamage removes from the front.
     */
    private final ArrayDeque<StunDmgSample> stunDamage = new ArrayDeque<>();
    /**
     * Running sum of the amounts in stunDamage, kept in step by add and prune.
     */
    private float stunDamageTotal = 0.0F;
    /**
     * Number of samples in the window, tracked alongside the sum.
     */
    private int stunHitCount = 0;

    /**
     * The move control and boss bar are created here because they depend on the level side.
     */
    public SaxtonHaleEntity(EntityType<? extends SaxtonHaleEntity> type, Level level) {
        super(type, level);
        // FreeAimMoveControl replaces the default move control; free aim starts disabled.
        this.freeAimMove = new FreeAimMoveControl(this);
        this.freeAimMove.setFreeAim(false);
        this.moveControl = this.freeAimMove;

        // Experience dropped on death.
        this.xpReward = 200;

        // Boss bar exists only on the server; players are added and removed in startSeenByPlayer
        // and stopSeenByPlayer.
        if (!level.isClientSide) {
            this.bossEvent = new ServerBossEvent(
                    this.getDisplayName(),
                    BossEvent.BossBarColor.YELLOW,
                    BossEvent.BossBarOverlay.PROGRESS
            );
            this.bossEvent.setVisible(true);
        } else {
            this.bossEvent = null;
        }
    }

    /**
     * Knockback resistance 1.0 and 330 health are defaults; finalizeSpawn replaces max health with
     * the config value, and the gravity modifiers scale the 0.08 base.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 330.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.21D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.FOLLOW_RANGE, 48.0D)
                .add(Attributes.ATTACK_DAMAGE, 8.5D)
                .add(Attributes.ARMOR, 6.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 2.0D)
                .add(Attributes.STEP_HEIGHT, 1.0D)
                .add(Attributes.GRAVITY, 0.08D)
                .add(NeoForgeMod.SWIM_SPEED, 2.0D);
    }

    /**
     * Initial synched values: no intro, no animations, nothing ready; these must be defined before
     * any get or set.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_INTRO_ACTIVE, false);
        builder.define(DATA_INTRO_TICKS, 0);
        builder.define(DATA_SPAWNED_FROM_AIRPLANE, false);

        builder.define(DATA_PUNCH_ANIM, PunchAnim.NONE.id());
        builder.define(DATA_PUNCH_ANIM_TICKS, 0);

        builder.define(DATA_SWEEP_ANIM, SweepAnim.NONE.id());
        builder.define(DATA_SWEEP_ANIM_TICKS, 0);
        builder.define(DATA_SWEEP_AIR_START, false);

        builder.define(DATA_AIRBORNE, false);
        builder.define(DATA_BRAVE_JUMP, false);
        builder.define(DATA_SLAM_ACTIVE, false);

        builder.define(DATA_SAXTON_PUNCH_READY, false);
        builder.define(DATA_SWEEP_CHARGE_READY, false);
        builder.define(DATA_SAXTON_PUNCH_GLOW_TICKS, 0);
    }

    /**
     * The combat goal at priority 2 outranks strolling and looking; on the target side,
     * retaliation at 1 runs before SaxtonTargetGoal at 2.
     */
    @Override
    protected void registerGoals() {
        // Priority 0 keeps the mob afloat in water ahead of all other goals.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 1.0D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 10.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));

        // HurtByTargetGoal is checked before SaxtonTargetGoal, so attackers are answered first.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new SaxtonTargetGoal(this));

        // SaxtonCombatGoal is the goal that calls the public try-start methods.
        this.goalSelector.addGoal(2, new SaxtonCombatGoal(this, 1.2D, 24.0D, 2.6D));
    }

    /**
     * Vanilla tick, which runs AI goals, comes first, so attacks started by goals this tick are
     * advanced by the timer methods below in the same tick.
     */
    @Override
    public void tick() {
        super.tick();

        // The landing check runs before tickIntro, so an intro started on the landing tick also
        // counts its first tick here.
        if (!this.level().isClientSide) {
            tickAirplaneSpawnSequence();

            // Counts down the intro and plays its sounds; the intro check below decides whether
            // combat runs.
            tickIntro();
            // Leaves around the body are cleared every server tick, including during the intro.
            destroyLeavesAround();

            // During the intro the server only refreshes the boss bar and skips every combat
            // timer.
            if (isIntroActive()) {
                if (bossEvent != null) {
                    float pct = this.getHealth() / this.getMaxHealth();
                    bossEvent.setProgress(Mth.clamp(pct, 0.0F, 1.0F));
                }
                return;
            }

            // airplane no-combat despawn (server)
            tickAirplaneNoCombatDespawn();
            // The despawn check may have discarded the mob; nothing else should run after that.
            if (!this.isAlive() || this.isRemoved()) return;
        }

        // These run on both sides; the ones that must stay on the server return early on the
        // client themselves.
        tickCombatTimers();

        tickBasicPunch();
        tickPunchAnimServer();
        tickSweepAnimServer();

        tickSaxtonPunchCharge();
        tickSaxtonPunch();

        tickSweepingChargeRecharge();
        tickSweepingCharge();

        tickAirborneState();

        tickMightySlamCooldown();
        tickMightySlam();

        // Plain cooldown and lock countdowns, all floored at zero.
        if (!this.level().isClientSide) {
            if (braveJumpCooldownTicks > 0) braveJumpCooldownTicks--;
            if (stunBurstCooldownTicks > 0) stunBurstCooldownTicks--;
            if (recentAttackedTicks > 0) recentAttackedTicks--;

            if (postSaxtonPunchBraveJumpLockTicks > 0) postSaxtonPunchBraveJumpLockTicks--;
            if (postSweepPunchLockTicks > 0) postSweepPunchLockTicks--;
            if (postBraveJumpSweepLockTicks > 0) postBraveJumpSweepLockTicks--;

            // A hit taken on one tick arms the flag; the next tick sets 3 ticks of full immunity,
            // which count down to 0 over the following ticks. Hits landing before this tick runs
            // still pass.
            if (enablePostHitTrueInvulNextTick) {
                postHitTrueInvulTicks = 3;
                enablePostHitTrueInvulNextTick = false;
            } else if (postHitTrueInvulTicks > 0) {
                postHitTrueInvulTicks--;
            }

            // Runs after recentAttackedTicks was decremented above, so a hit's 40-tick window
            // closes exactly on time.
            tickStunBurstPassive();

            // Touching the ground ends a brave jump; either way gravity modifiers are cleared
            // unless a jump or slam is still active.
            if (this.onGround() && this.entityData.get(DATA_BRAVE_JUMP)) {
                this.entityData.set(DATA_BRAVE_JUMP, false);
                resetGravityIfIdle();
            } else if (this.onGround()) {
                resetGravityIfIdle();
            }

            // Same conditions as isSaxtonPunchReady and isSweepingChargeReady, mirrored to the
            // client for rendering.
            boolean spReady = (saxtonPunchChargeTicks >= SAXTON_PUNCH_CHARGE_TICKS) && (saxtonPunchTicks < 0);
            boolean swReady = (sweepChargeTicks >= SWEEP_COOLDOWN_CHARGE_TICKS) && !isSweepingActive();

            if (this.entityData.get(DATA_SAXTON_PUNCH_READY) != spReady) this.entityData.set(DATA_SAXTON_PUNCH_READY, spReady);
            if (this.entityData.get(DATA_SWEEP_CHARGE_READY) != swReady) this.entityData.set(DATA_SWEEP_CHARGE_READY, swReady);

            // Glow countdown decremented here rather than on the client, so all viewers see the
            // same value.
            int g = this.entityData.get(DATA_SAXTON_PUNCH_GLOW_TICKS);
            if (g > 0) this.entityData.set(DATA_SAXTON_PUNCH_GLOW_TICKS, g - 1);

            // Boss bar shows health fraction clamped to 0..1.
            if (bossEvent != null) {
                float pct = this.getHealth() / this.getMaxHealth();
                bossEvent.setProgress(Mth.clamp(pct, 0.0F, 1.0F));
            }

            // Update HP speed phase
            updateSpeedPhase();

        } else {
            // Client-only visuals: the sweep sphere during flight and phase flames below 75
            // percent health.
            spawnSweepBlueSphereClient();

            // Phase particles (client)
            spawnEnrageParticlesClient();
        }
    }

    // =========================
    // Airplane despawn (no combat)
    // =========================
    private void tickAirplaneNoCombatDespawn() {
        // Only airplane-spawned mobs despawn, and only after the intro has finished.
        if (this.level().isClientSide) return;
        if (!wasSpawnedFromAirplane()) return;
        if (isIntroActive()) return;

        // A dead or missing target counts as no target; any living target resets the count.
        LivingEntity target = this.getTarget();
        boolean hasCombatTarget = target != null && target.isAlive();

        if (hasCombatTarget) {
            noTargetDespawnTicks = 0;
            return;
        }

        // At 800 consecutive ticks, 40 seconds at 20 ticks per second, the mob bails out.
        noTargetDespawnTicks++;

        // The bailout sound is played first because discard removes the mob immediately.
        if (noTargetDespawnTicks >= AIRPLANE_DESPAWN_NO_TARGET_TICKS) {
            // Play bailout sound right before despawning
            playBailoutSoundForNearbyPlayers();
            this.discard();
        }
    }


    //Intro
    public boolean isIntroActive() {
        // Read from synched data so client controllers and server logic agree on the intro state.
        return this.entityData.get(DATA_INTRO_ACTIVE);
    }

    /**
     * Clamped at zero for callers that use it as a remaining-time value.
     */
    public int getIntroTicksClient() {
        return Math.max(0, this.entityData.get(DATA_INTRO_TICKS));
    }

    /**
     * Synched and saved flag, used by the landing sequence and the despawn timer.
     */
    public boolean wasSpawnedFromAirplane() {
        return this.entityData.get(DATA_SPAWNED_FROM_AIRPLANE);
    }

    /**
     * Server-only; arms the landing sequence by clearing airplaneLandingHandled and marks the mob
     * airborne at once through the preloaded counter.
     */
    public void markSpawnedFromAirplane() {
        if (this.level().isClientSide) return;

        noTargetDespawnTicks = 0;

        // Also written to NBT, so a reload mid-fall still triggers the landing.
        this.entityData.set(DATA_SPAWNED_FROM_AIRPLANE, true);
        this.entityData.set(DATA_AIRBORNE, true);
        // Preloading to the threshold means tickAirborneState keeps the flag on while falling
        // instead of waiting 40 ticks.
        this.airborneCounterTicks = AIRBORNE_ENTER_TICKS;

        airplaneLandingHandled = false;
        introSoundPlayed = false;
    }

    /**
     * Freezes the mob and wipes every attack in progress so nothing resumes after the intro; the
     * charge timers for sweep and slam are left as they are.
     */
    private void startIntro() {
        if (this.level().isClientSide) return;

        noTargetDespawnTicks = 0;

        this.entityData.set(DATA_INTRO_ACTIVE, true);
        this.entityData.set(DATA_INTRO_TICKS, INTRO_TOTAL_TICKS);

        // Resetting the cooldown and counters means the first punch after the intro has no
        // leftover delay.
        basicPunchCooldownTicks = 0;
        basicPunchTicks = -1;
        basicPunchHitApplied = false;

        saxtonPunchTicks = -1;
        saxtonPunchImpactApplied = false;
        saxtonPunchChargeTicks = 0;

        sweepWindupTicks = -1;
        sweepFlightTicks = -1;
        sweepHoldPos = null;
        sweepDir = Vec3.ZERO;
        sweepHitIds.clear();
        sweepHitResetCounter = 0;

        slamTicks = -1;
        slamLandingDone = false;
        slamHitIds.clear();

        // clear airborne flags during intro
        this.entityData.set(DATA_BRAVE_JUMP, false);
        this.entityData.set(DATA_SLAM_ACTIVE, false);
        this.entityData.set(DATA_AIRBORNE, false);

        // Velocity and navigation are cleared here and again on every intro tick.
        this.setDeltaMovement(Vec3.ZERO);
        this.setNoGravity(false);
        this.getNavigation().stop();

        // Runs after the jump and slam state were cleared, so the gravity modifiers are actually
        // removed.
        resetGravityIfIdle();

        // Prevents the landing sequence from firing again after the intro ends.
        airplaneLandingHandled = true;
        introSoundPlayed = false;
    }

    /**
     * Ends the intro; hurt, travel and canBeSeenAsEnemy return to normal behaviour.
     */
    private void stopIntro() {
        if (this.level().isClientSide) return;
        this.entityData.set(DATA_INTRO_ACTIVE, false);
        this.entityData.set(DATA_INTRO_TICKS, 0);
    }

    /**
     * Traced from 110 remaining: elapsed 0 on the first tick, sound at elapsed 15, cracks at 60
     * and 80; on the tick that reads 1 the count drops to 0 and stopIntro runs, 110 ticks in all.
     */
    private void tickIntro() {
        if (this.level().isClientSide) return;
        if (!isIntroActive()) return;

        this.setDeltaMovement(Vec3.ZERO);
        this.getNavigation().stop();

        // Elapsed is computed before the decrement, so it runs from 0 to 109.
        int t = this.entityData.get(DATA_INTRO_TICKS);
        int elapsed = INTRO_TOTAL_TICKS - t;

        // Uses at-or-above rather than equality, so a reload that skipped tick 15 still plays the
        // sound once.
        if (!introSoundPlayed && elapsed >= INTRO_SOUND_TICK) {
            introSoundPlayed = true;
            playIntroStartSoundForNearbyPlayers();
        }

        // Plays at the mob's block position for everyone nearby, unlike the start sound which is
        // placed per player.
        if (elapsed == INTRO_KNUCKLE_CRACK_TICK_1 || elapsed == INTRO_KNUCKLE_CRACK_TICK_2) {
            this.level().playSound(null, this.blockPosition(), ModSounds.KNUCKLE_CRACK.get(), SoundSource.NEUTRAL, 1.0F, 1.0F);
        }

        // The decrement is written back to synched data so the client sees intro progress.
        if (t > 0) {
            t--;
            this.entityData.set(DATA_INTRO_TICKS, t);
        }

        // Also catches a count already at zero, for example one loaded as 0 with the intro flag
        // set.
        if (t <= 0) stopIntro();
    }

    /**
     * For each player within 256 blocks, the sound is placed 14 blocks from the player in the
     * horizontal direction of the mob, so it is heard from the mob's side at a fixed, audible
     * distance.
     */
    private void playIntroStartSoundForNearbyPlayers() {
        if (!(this.level() instanceof ServerLevel server)) return;

        final double maxNotifyDist = 256.0;
        final double placeDist = 14.0;

        // A player standing directly above or below the mob uses their own look direction, or +Z
        // if looking straight up or down.
        for (ServerPlayer player : server.players()) {
            if (player.distanceToSqr(this) > maxNotifyDist * maxNotifyDist) continue;

            Vec3 fromPlayer = this.position().subtract(player.position());
            Vec3 flat = new Vec3(fromPlayer.x, 0.0, fromPlayer.z);

            Vec3 dir;
            if (flat.lengthSqr() < 1.0e-6) {
                dir = player.getLookAngle();
                dir = new Vec3(dir.x, 0.0, dir.z);
                if (dir.lengthSqr() < 1.0e-6) dir = new Vec3(0.0, 0.0, 1.0);
                else dir = dir.normalize();
            } else {
                dir = flat.normalize();
            }

            // Same height as the player, since the direction is flattened.
            Vec3 soundPos = player.position().add(dir.scale(placeDist));

            server.playSound(null,
                    soundPos.x, soundPos.y, soundPos.z,
                    ModSounds.SAXTON_START.get(),
                    SoundSource.NEUTRAL,
                    0.5F, 1.0F
            );
        }
    }

    /**
     * Same per-player placement as the intro start sound, 14 blocks toward the mob, within 256
     * blocks.
     */
    private void playBailoutSoundForNearbyPlayers() {
        if (!(this.level() instanceof ServerLevel server)) return;

        final double maxNotifyDist = 256.0;
        final double placeDist = 14.0;

        for (ServerPlayer player : server.players()) {
            if (player.distanceToSqr(this) > maxNotifyDist * maxNotifyDist) continue;

            Vec3 toSaxton = this.position().subtract(player.position());
            Vec3 flat = new Vec3(toSaxton.x, 0.0, toSaxton.z);

            Vec3 dir;
            if (flat.lengthSqr() < 1.0e-6) {
                dir = player.getLookAngle();
                dir = new Vec3(dir.x, 0.0, dir.z);
                if (dir.lengthSqr() < 1.0e-6) dir = new Vec3(0.0, 0.0, 1.0);
                else dir = dir.normalize();
            } else {
                dir = flat.normalize();
            }

            Vec3 soundPos = player.position().add(dir.scale(placeDist));

            server.playSound(null,
                    soundPos.x, soundPos.y, soundPos.z,
                    ModSounds.SAXTON_BAILOUT.get(),
                    SoundSource.NEUTRAL,
                    0.5F, 1.0F
            );
        }
    }

    /**
     * Runs once per airplane spawn: the first grounded tick after markSpawnedFromAirplane triggers
     * the slam landing and then the intro.
     */
    private void tickAirplaneSpawnSequence() {
        if (this.level().isClientSide) return;
        if (!wasSpawnedFromAirplane()) return;
        if (isIntroActive()) return;
        if (airplaneLandingHandled) return;

        // onGround alone can lag one tick behind a collision; verticalCollision and the block
        // probe below the box catch the landing sooner.
        boolean grounded = this.onGround() || this.verticalCollision || this.isActuallyGrounded();
        if (!grounded) return;

        // Landing: instant slam, then intro
        this.entityData.set(DATA_AIRBORNE, false);
        this.entityData.set(DATA_BRAVE_JUMP, false);

        // The landing blast runs even though no slam was started; slamLandingDone is false at this
        // point, so it is not skipped.
        doMightySlamLanding();

        // startIntro sets airplaneLandingHandled, closing this sequence.
        startIntro();
    }

    /**
     * Entry point for airplane spawning code; does nothing on the client.
     */
    public void finalizeSpawnFromAirplane() {
        if (this.level().isClientSide) return;
        markSpawnedFromAirplane();
    }

    // =========================
    // Combat timers
    // =========================
    private void tickCombatTimers() {
        // Runs before tickBasicPunch each tick, so the cooldown set at start reaches 0 on the same
        // tick the punch counter reaches 18.
        if (basicPunchCooldownTicks > 0) basicPunchCooldownTicks--;

        // comboIndex resets only when the countdown crosses from 1 to 0, not while it stays idle
        // at 0.
        if (comboResetTicks > 0) {
            comboResetTicks--;
            if (comboResetTicks == 0) comboIndex = 0;
        }
    }

    /**
     * Works only on a victim actively using an item that can shield-block: use is stopped, and
     * players also get an item cooldown (20 ticks for punches, 100 for sweeps, 160 for the heavy
     * punch).
     */
    private void disableVictimShield(LivingEntity victim, int ticks) {
        if (victim == null) return;
        if (!victim.isUsingItem()) return;

        ItemStack use = victim.getUseItem();
        if (use.isEmpty()) return;
        // Items that cannot block are left in use.
        if (!use.canPerformAction(ItemAbilities.SHIELD_BLOCK)) return;

        victim.stopUsingItem();

        if (victim instanceof Player player) {
            Item item = use.getItem();
            // Non-player victims only have their use stopped, with no cooldown.
            player.getCooldowns().addCooldown(item, ticks);
        }
    }

    /**
     * Knockback resistance softens this mob's knockback only partly: scale = 1 - 0.35 *
     * resistance, so 0.5 resistance gives 0.825 and full resistance still takes 0.65.
     */
    private double saxtonKnockbackScale(LivingEntity victim) {
        var attr = victim.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        // A missing attribute is treated as no resistance.
        double resist = (attr != null) ? Mth.clamp(attr.getValue(), 0.0, 1.0) : 0.0;
        return 1.0 - (resist * 0.35);
    }

    // =========================
    // Basic Punch
    // =========================
    public void tryStartBasicPunch(LivingEntity target, Vec3 focusPos) {
        // Public entry called by the combat goal; every check below must pass or the call does
        // nothing.
        if (isIntroActive()) return;
        if (target == null || !target.isAlive()) return;

        // A ready heavy punch blocks basic punches, so the charged attack is used first; a ready
        // sweep does the same below.
        if (isSaxtonPunchReady() || isSaxtonPunchActive()) return;
        if (basicPunchCooldownTicks > 0) return;
        if (basicPunchTicks >= 0) return;

        // A heavy punch in progress also blocks this, alongside the active check above.
        if (saxtonPunchTicks >= 0) return;

        // A ready sweep charge or a sweep in progress blocks punching.
        if (isSweepingActive() || isSweepingChargeReady()) return;
        if (isMightySlamActive()) return;

        // basic punch cancels brave jump
        cancelBraveJumpIfAirborne();

        // A punch started in the air also cancels the rider state via the call just above.
        startBasicPunch(focusPos);
    }

    /**
     * Sets the 18-tick cooldown and cycle, faces the focus point, picks the animation from the
     * combo step and advances the combo.
     */
    private void startBasicPunch(Vec3 focusPos) {
        basicPunchCooldownTicks = BASIC_PUNCH_INTERVAL_TICKS;
        basicPunchTicks = 0;
        basicPunchHitApplied = false;

        this.level().playSound(null, this.blockPosition(),
                ModSounds.BOXING_GLOVES_SWING.get(),
                SoundSource.NEUTRAL,
                0.30F,
                1.2F
        );

        // Each punch extends the combo window to 60 ticks.
        comboResetTicks = BASIC_PUNCH_COMBO_RESET_TICKS;

        // Facing is set instantly on yaw, head and body, and stored for the impact boxes.
        float yaw = yawToPos(focusPos);
        setYawAll(yaw);
        lastAttackYaw = yaw;

        // Step snapshot; trace: comboIndex 2 gives UPPERCUT now and impact type 2 later, while
        // comboIndex becomes 3.
        int step = comboIndex;
        lastPunchStep = step;

        if (!this.level().isClientSide) {
            if (step == 0) startPunchAnimServer(PunchAnim.CENTER1, PUNCH_ANIM_CENTER_TICKS);
            else if (step == 1) startPunchAnimServer(PunchAnim.CENTER2, PUNCH_ANIM_CENTER_TICKS);
            else if (step == 2) startPunchAnimServer(PunchAnim.UPPERCUT, PUNCH_ANIM_UPPERCUT_TICKS);
            else startPunchAnimServer(PunchAnim.LEFT1, PUNCH_ANIM_LEFT_TICKS);
        }

        // Wraps 3 back to 0, so the combo is center, center, uppercut, left hook, repeating.
        comboIndex = (comboIndex + 1) % 4;
    }

    /**
     * Trace: the counter goes 1, 2, ... each tick; at 8 the hit lands, at 18 the punch ends with
     * the counter at -1.
     */
    private void tickBasicPunch() {
        if (basicPunchTicks < 0) return;

        basicPunchTicks++;

        // The flag and the exact tick check together guarantee one hit per punch.
        if (!basicPunchHitApplied && basicPunchTicks == BASIC_PUNCH_IMPACT_TICK) {
            doBasicPunchHit(lastPunchStep);
            basicPunchHitApplied = true;
        }

        // Ending resets the hit flag for the next punch.
        if (basicPunchTicks >= BASIC_PUNCH_INTERVAL_TICKS) {
            basicPunchTicks = -1;
            basicPunchHitApplied = false;
        }
    }

    /**
     * Hits everything in a box ahead of the mob with attack damage; steps 2 and 3 add a second box
     * to one side, and the knockback style depends on the step.
     */
    private void doBasicPunchHit(int type) {
        float yaw = lastAttackYaw;

        double baseDmg = this.getAttributeValue(Attributes.ATTACK_DAMAGE);
        HashSet<LivingEntity> victims = new HashSet<>();

        // Main box centre 0.95 blocks ahead and 1 up, half size 1.2 wide and 3.4 tall; the HashSet
        // removes entities caught by both boxes.
        victims.addAll(gatherInPunchBox(yaw, 0.95, 0.0, 1.0, 1.2, 3.4));

        // Uppercut adds a box offset +1.2 along the side axis of gatherInPunchBox; the left hook
        // adds one at -1.2, the side its knockback pushes toward.
        if (type == 2) {
            victims.addAll(gatherInPunchBox(yaw, 0.70, 1.2, 1.0, 1.2, 3.4));
        } else if (type == 3) {
            victims.addAll(gatherInPunchBox(yaw, 0.70, -1.2, 1.0, 1.15, 3.4));
        }

        Vec3 dir = forwardFromYaw(yaw);
        boolean uppercut = (type == 2);
        boolean left1 = (type == 3);

        // Horizontal perpendicular to the facing, the opposite of gatherInPunchBox's side axis.
        Vec3 left = new Vec3(dir.z, 0.0, -dir.x);
        if (left.lengthSqr() < 1.0e-6) left = new Vec3(1.0, 0.0, 0.0);
        left = left.normalize();

        for (LivingEntity e : victims) {
            if (!e.isAlive() || e == this) continue;

            // Knockback and shield disable apply when the hit connects, which includes blocked
            // hits and invulnerable victims.
            if (dealBoxDamageOrConnect(e, baseDmg)) {
                disableVictimShield(e, 20);

                if (uppercut) applyPunchKnockback(e, dir, true);
                else if (left1) applyLeftPunchKnockback(e, dir, left);
                else applyPunchKnockback(e, dir, false);
            }
        }
    }

    /**
     * Adds forward knockback to the victim's current velocity; the uppercut lifts to at least 0.7
     * times the knockback scale and pushes 1.2 forward, plain punches push 0.85 forward with a
     * small lift.
     */
    private void applyPunchKnockback(LivingEntity victim, Vec3 dir, boolean uppercut) {
        Vec3 v = victim.getDeltaMovement();

        this.level().playSound(null, this.blockPosition(),
                ModSounds.FISTS_IMPACT.get(),
                SoundSource.NEUTRAL,
                0.40F,
                1.0F
        );

        // With full knockback resistance the scale is 0.65, so the uppercut lift becomes 0.455.
        double kb = saxtonKnockbackScale(victim);

        // The uppercut takes the higher of current and launch vertical speed, so a victim already
        // rising keeps its speed.
        if (uppercut) {
            double up = 0.70 * kb;
            double fwd = 1.20 * kb;
            victim.setDeltaMovement(v.x + dir.x * fwd, Math.max(v.y, up), v.z + dir.z * fwd);
        } else {
            double fwd = 0.85 * kb;
            victim.setDeltaMovement(v.x + dir.x * fwd, v.y + (0.05 * kb), v.z + dir.z * fwd);
        }

        // Marking the victim hurt makes the server send the changed velocity to the client.
        victim.hasImpulse = true;
        victim.hurtMarked = true;
    }

    /**
     * Left hook knockback: mostly sideways (1.6) with a little forward (0.45) and a small lift
     * (0.10), all scaled by knockback resistance.
     */
    private void applyLeftPunchKnockback(LivingEntity victim, Vec3 dir, Vec3 left) {
        Vec3 v = victim.getDeltaMovement();

        this.level().playSound(null, this.blockPosition(),
                ModSounds.FISTS_IMPACT.get(),
                SoundSource.NEUTRAL,
                0.40F,
                1.0F
        );

        double kb = saxtonKnockbackScale(victim);

        // With a scale of 1 and facing +Z, the side vector is +X, so the victim gains 1.6 on X,
        // 0.45 on Z and 0.1 up.
        double fwd = 0.45 * kb;
        double side = 1.60 * kb;
        double up = 0.10 * kb;

        victim.setDeltaMovement(
                v.x + dir.x * fwd + left.x * side,
                v.y + up,
                v.z + dir.z * fwd + left.z * side
        );

        victim.hasImpulse = true;
        victim.hurtMarked = true;
    }

    // =========================
    // Saxton Punch
    // =========================
    private void tickSaxtonPunchCharge() {
        // Server-only charge; it pauses during a cast, so the 400 ticks always count from the last
        // cast.
        if (this.level().isClientSide) return;
        if (saxtonPunchTicks >= 0) return;

        // Ticks without a living target do not count toward the charge.
        LivingEntity t = this.getTarget();
        if (t == null || !t.isAlive()) return;

        // Capped at the threshold so the counter never grows past ready.
        if (saxtonPunchChargeTicks < SAXTON_PUNCH_CHARGE_TICKS) {
            saxtonPunchChargeTicks++;
        }
    }

    /**
     * Ready once fully charged and not mid-cast.
     */
    public boolean isSaxtonPunchReady() {
        return saxtonPunchChargeTicks >= SAXTON_PUNCH_CHARGE_TICKS && saxtonPunchTicks < 0;
    }

    public boolean isSaxtonPunchActive() {
        return saxtonPunchTicks >= 0;
    }

    /**
     * Public entry for the combat goal; the cast takes one basic punch cooldown slot, faces the
     * focus point, starts the glow and the 16-tick animation.
     */
    public void tryStartSaxtonPunch(LivingEntity target, @Nullable Vec3 focusPos) {
        if (isIntroActive()) return;
        if (target == null || !target.isAlive()) return;

        if (!isSaxtonPunchReady()) return;
        if (saxtonPunchTicks >= 0) return;

        if (isSweepingActive() || isSweepingChargeReady()) return;
        if (isMightySlamActive()) return;

        // Saxton punch cancels brave jump
        cancelBraveJumpIfAirborne();

        // Cannot cast while a basic punch is cooling down or swinging.
        if (basicPunchCooldownTicks > 0) return;
        if (basicPunchTicks >= 0) return;

        // Consumes a full basic punch cooldown, so no basic punch follows within 18 ticks.
        basicPunchCooldownTicks = BASIC_PUNCH_INTERVAL_TICKS;
        basicPunchTicks = -1;
        basicPunchHitApplied = false;

        // Without a focus point the target's eye position is used.
        Vec3 fp = (focusPos != null) ? focusPos : target.getEyePosition();

        // Resetting the charge here starts the next 400-tick charge; tickSaxtonPunchCharge stays
        // paused until the cast ends.
        saxtonPunchChargeTicks = 0;
        saxtonPunchTicks = 0;
        saxtonPunchImpactApplied = false;

        // The yaw is stored twice: for the impact and wave, and as the last attack yaw.
        float yaw = yawToPos(fp);
        saxtonPunchYaw = yaw;
        lastAttackYaw = yaw;
        setYawAll(yaw);

        this.level().playSound(null, this.blockPosition(),
                ModSounds.FISTS_SWING_CRIT.get(),
                SoundSource.NEUTRAL,
                0.5F,
                1.0F
        );

        // 20 ticks of glow, counted down in tick.
        this.entityData.set(DATA_SAXTON_PUNCH_GLOW_TICKS, 20);

        // 16 ticks exceeds the 11-tick minimum for this animation, so the value passes unchanged.
        if (!this.level().isClientSide) startPunchAnimServer(PunchAnim.SAXTON_PUNCH, SAXTON_PUNCH_TOTAL_TICKS);
    }

    /**
     * Trace: impact fires when the counter reaches 10; at 16 the cast ends and the counter returns
     * to -1.
     */
    private void tickSaxtonPunch() {
        if (saxtonPunchTicks < 0) return;

        saxtonPunchTicks++;

        // The flag and the exact tick check together apply the impact once per cast.
        if (!saxtonPunchImpactApplied && saxtonPunchTicks == SAXTON_PUNCH_IMPACT_TICK) {
            doSaxtonPunchImpact(saxtonPunchYaw);
            saxtonPunchImpactApplied = true;
        }

        // Ending the cast lets the charge counter resume on the next tick.
        if (saxtonPunchTicks >= SAXTON_PUNCH_TOTAL_TICKS) {
            saxtonPunchTicks = -1;
            saxtonPunchImpactApplied = false;
        }
    }

    /**
     * Two side-by-side boxes 1.9 blocks ahead deal the heavy hit; if anything was caught, a wave
     * follows for those not already hit, a brave jump lock is set and the impact sounds play.
     */
    private void doSaxtonPunchImpact(float yawDeg) {
        Vec3 dir = forwardFromYaw(yawDeg);

        HashSet<LivingEntity> main = new HashSet<>();
        // Boxes centred 0.2 and 1.3 along the negative side axis, with widths 1.3 and 1.5 and
        // height 3.6 each way.
        main.addAll(gatherInPunchBox(yawDeg, 1.90, -0.20, 1.0, 1.30, 3.6));
        main.addAll(gatherInPunchBox(yawDeg, 1.90, -1.30, 1.0, 1.50, 3.6));

        // Set for every entity in the boxes, whether or not the damage went through.
        boolean anyHit = false;
        HashSet<Integer> alreadyHitIds = new HashSet<>();

        for (LivingEntity e : main) {
            if (!e.isAlive() || e == this) continue;

            // Damage is twice attack damage plus 15 percent of victim max health; with 8.5 attack
            // and a 20-health victim that is 17 + 3 = 20, plus 0.5 bonus inside the damage helper.
            double base = this.getAttributeValue(Attributes.ATTACK_DAMAGE);
            double dmg = (base * 2.0) + (e.getMaxHealth() * 0.15);

            // Unlike basic punches, shield disable and knockback here are applied whatever the
            // damage call returns.
            dealBoxDamageOrConnect(e, dmg);

            disableVictimShield(e, 160);
            applySaxtonPunchKnockback(e, dir, false);

            // Recorded so the wave does not hit the same entity twice.
            alreadyHitIds.add(e.getId());
            anyHit = true;
        }

        // Wave, lock and sounds happen only when the main boxes held at least one entity.
        if (anyHit) {
            doSaxtonPunchWave(yawDeg, dir, alreadyHitIds);

            // Max keeps any longer lock already running.
            postSaxtonPunchBraveJumpLockTicks =
                    Math.max(postSaxtonPunchBraveJumpLockTicks, POST_SAXTON_PUNCH_BRAVE_JUMP_LOCK_TICKS);

            this.level().playSound(null, this.blockPosition(),
                    ModSounds.DIRECTHIT_EXPLODE.get(),
                    SoundSource.NEUTRAL,
                    1.8F,
                    0.90F
            );

            this.level().playSound(null, this.blockPosition(),
                    ModSounds.ROCKET_FIRE_CRIT.get(),
                    SoundSource.NEUTRAL,
                    1.8F,
                    0.90F
            );

            this.level().playSound(null, this.blockPosition(),
                    ModSounds.SAXTON_PUNCH.get(),
                    SoundSource.NEUTRAL,
                    1.8F,
                    1.0F
            );
        }
    }

    /**
     * Gathers five overlapping 10-by-8-by-10 boxes centred 1 to 5 blocks ahead, drops anything
     * behind the mob or already hit, then deals attack damage plus 10 percent of max health with
     * wave knockback.
     */
    private void doSaxtonPunchWave(float yawDeg, Vec3 dir, Set<Integer> alreadyHitIds) {
        HashSet<LivingEntity> wave = new HashSet<>();

        // The boxes are axis-aligned and overlap heavily; the HashSet removes duplicates between
        // them.
        for (int i = 1; i <= 5; i++) {
            wave.addAll(gatherWaveSegment(yawDeg, i, 1.0, 5.0, 4.0));
        }

        // The particle fan is spawned once, before damage, at the mob's feet position.
        Vec3 origin = this.position();
        spawnCritWave(origin, dir, 0.35F, 70);

        for (LivingEntity e : wave) {
            if (!e.isAlive() || e == this) continue;
            // Entities hit by the main punch are skipped entirely, including knockback.
            if (alreadyHitIds.contains(e.getId())) continue;

            Vec3 to = e.position().subtract(origin);
            // The horizontal dot product with the facing keeps only entities in front; one at the
            // exact origin (dot 0) is skipped.
            double dot = (to.x * dir.x + to.z * dir.z);
            if (dot <= 0.0) continue;

            double base = this.getAttributeValue(Attributes.ATTACK_DAMAGE);
            // With 8.5 attack and a 20-health victim: 8.5 + 2 = 10.5, plus the 0.5 bonus added
            // later.
            double dmg = (base + (e.getMaxHealth() * 0.10));

            if (dealBoxDamageOrConnect(e, dmg)) {
                disableVictimShield(e, 160);
                applySaxtonPunchKnockback(e, dir, true);
            }
        }
    }

    // =========================
    // Hit boxes
    // =========================
    private List<LivingEntity> gatherInPunchBox(float yawDeg, double fwd, double right, double yOff,
                                                double halfXZ, double halfY) {
        // Box centre = feet + yOff up + fwd along the facing + right along the side axis; the box
        // itself is axis-aligned and does not rotate with yaw.
        Vec3 dir = forwardFromYaw(yawDeg);
        // Side axis for yaw 0 (facing +Z) is -X; positive right values move the box that way.
        Vec3 rightV = new Vec3(-dir.z, 0.0, dir.x);
        Vec3 center = this.position()
                .add(0.0, yOff, 0.0)
                .add(dir.scale(fwd))
                .add(rightV.scale(right));

        // halfXZ applies to both X and Z, so the box is square in plan.
        AABB box = new AABB(
                center.x - halfXZ, center.y - halfY, center.z - halfXZ,
                center.x + halfXZ, center.y + halfY, center.z + halfXZ
        );

        // The caller receives only living entities other than this mob.
        return this.level().getEntitiesOfClass(LivingEntity.class, box, e -> e.isAlive() && e != this);
    }

    /**
     * Same construction as gatherInPunchBox without the sideways offset, with separate width and
     * height.
     */
    private List<LivingEntity> gatherWaveSegment(float yawDeg, double fwd, double yOff,
                                                 double halfWidth, double halfHeight) {
        Vec3 dir = forwardFromYaw(yawDeg);
        Vec3 center = this.position().add(0.0, yOff, 0.0).add(dir.scale(fwd));

        AABB box = new AABB(
                center.x - halfWidth, center.y - halfHeight, center.z - halfWidth,
                center.x + halfWidth, center.y + halfHeight, center.z + halfWidth
        );

        return this.level().getEntitiesOfClass(LivingEntity.class, box, e -> e.isAlive() && e != this);
    }

    /**
     * Clears the victim's hurt cooldown so back-to-back hits land, and restores the old value if
     * hurt refuses so a failed hit does not open the victim to other damage.
     */
    private boolean dealBoxDamage(LivingEntity victim, double dmg) {
        DamageSource src = this.level().damageSources().mobAttack(this);

        // invulnerableTime is the victim's post-hit cooldown; zeroing it is what lets rapid box
        // hits each apply.
        int prev = victim.invulnerableTime;
        victim.invulnerableTime = 0;

        float finalDmg = (float) (dmg + bonusDamage(victim));
        boolean ok = victim.hurt(src, finalDmg);

        // Only a refused hit needs the old cooldown restored; a landed hit has set a fresh one.
        if (!ok) {
            victim.invulnerableTime = prev;
            return false;
        }
        return true;
    }

    /**
     * Returns true when the hit connects: damage dealt, a shield blocked it, or the victim is
     * invulnerable to it; callers use this to decide on knockback and shield disabling.
     */
    private boolean dealBoxDamageOrConnect(LivingEntity victim, double dmg) {
        DamageSource src = this.level().damageSources().mobAttack(this);

        boolean blocked = false;
        boolean invuln = false;

        // Creative and spectator players are excluded before anything, so they never count as
        // connected.
        if (victim instanceof Player p && (p.isCreative() || p.isSpectator())) {
            return false;
        }

        // Any exception from these probes leaves the flag false instead of aborting the attack.
        try { blocked = victim.isDamageSourceBlocked(src); } catch (Throwable ignored) {}
        try { invuln = victim.isInvulnerableTo(src); } catch (Throwable ignored) {}

        // Cooldown cleared for this hit and restored only if hurt refuses, as in dealBoxDamage.
        int prev = victim.invulnerableTime;
        victim.invulnerableTime = 0;

        float finalDmg = (float) (dmg + bonusDamage(victim));
        boolean damaged = victim.hurt(src, finalDmg);

        if (!damaged) {
            victim.invulnerableTime = prev;
        }

        // A blocked hit still counts, which is how shield-breaking works against blocking victims.
        return damaged || blocked || invuln;
    }

    /**
     * Launch along the facing tilted upward, added to current velocity; the main hit uses 4.5
     * forward and 0.26 tilt, the wave 3.0 and 0.18.
     */
    private void applySaxtonPunchKnockback(LivingEntity victim, Vec3 dir, boolean wave) {
        Vec3 v = victim.getDeltaMovement();

        double kb = saxtonKnockbackScale(victim);

        // Both forward and lift scale with the victim's knockback factor.
        double fwd = (wave ? 3.0 : 4.5) * kb;
        double up = (wave ? 0.70 : 0.95) * kb;

        double tilt = wave ? 0.18 : 0.26;
        // Trace, facing +Z, main hit, scale 1: normalise (0, 0.26, 1) to about (0, 0.252, 0.968).
        Vec3 d = new Vec3(dir.x, tilt, dir.z).normalize();

        // Continuing that trace from rest: z gains 4.5 * 0.968 = 4.36 and y becomes 0.95 + 4.5 *
        // 0.252, about 2.08.
        victim.setDeltaMovement(v.x + d.x * fwd, Math.max(v.y, up) + d.y * fwd, v.z + d.z * fwd);
        victim.hasImpulse = true;
        victim.hurtMarked = true;
    }

    /**
     * Spawns count crit particles fanned across plus and minus 75 degrees around the horizontal
     * facing, all starting 1.1 blocks above the centre and moving outward at about 1.05 per tick.
     */
    private void spawnCritWave(Vec3 center, Vec3 baseDir, float baseSize, int count) {
        if (!(this.level() instanceof ServerLevel server)) return;
        if (count <= 0) return;

        // The vertical part is dropped below, so only the horizontal facing sets the fan.
        Vec3 dirN = baseDir.normalize();

        Vec3 baseH = new Vec3(dirN.x, 0.0, dirN.z);
        if (baseH.lengthSqr() < 1.0e-6) baseH = new Vec3(0.0, 0.0, 1.0);
        baseH = baseH.normalize();

        Vec3 right = new Vec3(-baseH.z, 0.0, baseH.x);

        // Half of the 150-degree fan.
        double halfArc = Math.toRadians(75.0);

        RandomSource rnd = this.getRandom();

        double posJitterXZ = 0.10;

        double yLift = 1.1;
        double speedBase = 1.05;
        double speedJitter = 0.10;

        for (int i = 0; i < count; i++) {
            // Stratified sampling: particle i lands at a random spot inside its own 1/count slice,
            // so the fan is evenly covered without gaps.
            double u = (i + rnd.nextDouble()) / (double) count;
            double yaw = Mth.lerp((float) u, (float) -halfArc, (float) halfArc);

            // Up to 1.5 degrees of extra jitter either way.
            yaw += (rnd.nextDouble() - 0.5) * Math.toRadians(3.0);

            double cos = Math.cos(yaw);
            double sin = Math.sin(yaw);

            Vec3 outDir = baseH.scale(cos).add(right.scale(sin));
            Vec3 outDirFlat = new Vec3(outDir.x, 0.0, outDir.z);

            // outDir is already horizontal and unit length; the fallback covers a degenerate
            // result.
            if (outDirFlat.lengthSqr() < 1.0e-6) outDirFlat = baseH;
            outDirFlat = outDirFlat.normalize();

            double jx = (rnd.nextDouble() * 2.0 - 1.0) * posJitterXZ;
            double jz = (rnd.nextDouble() * 2.0 - 1.0) * posJitterXZ;

            Vec3 spawnPos = new Vec3(
                    center.x + jx,
                    center.y + yLift,
                    center.z + jz
            );

            // Speed ranges over 0.95..1.15 and is floored at zero.
            double speed = speedBase + (rnd.nextDouble() * 2.0 - 1.0) * speedJitter;
            speed = Math.max(0.0, speed);

            // Size is 1.5 to 1.8 times the base; with 0.35 that gives 0.525 to 0.63.
            float size = baseSize * (1.5F + rnd.nextFloat() * 0.3F);

            CritParticleOptions wave = new CritParticleOptions(
                    1.0F, 0.1F, 0.1F,
                    size,
                    true,
                    6.0F,
                    0.0F
            );

            // With a count of 0 the three offset values are sent as a direction and the last
            // argument as its speed, so each particle flies outward along its own fan direction.
            server.sendParticles(
                    wave,
                    spawnPos.x, spawnPos.y, spawnPos.z,
                    0,
                    outDirFlat.x, 0.0, outDirFlat.z,
                    speed
            );
        }
    }

    // =========================
    // Sweeping Charge
    // =========================
    public boolean isSweepingChargeReady() {
        // Needs the full 200-tick charge and no sweep phase in progress.
        return sweepChargeTicks >= SWEEP_COOLDOWN_CHARGE_TICKS && !isSweepingActive();
    }

    public boolean isSweepingActive() {
        // Windup or flight; also true during the windup tick that switches into flight.
        return sweepWindupTicks >= 0 || sweepFlightTicks >= 0;
    }

    /**
     * Server-only; charges while not sweeping and a living target exists, capped at 200.
     */
    private void tickSweepingChargeRecharge() {
        if (this.level().isClientSide) return;
        if (isSweepingActive()) return;

        LivingEntity t = this.getTarget();
        if (t == null || !t.isAlive()) return;

        if (sweepChargeTicks < SWEEP_COOLDOWN_CHARGE_TICKS) {
            sweepChargeTicks++;
        }
    }

    /**
     * Public entry for the combat goal; sets a distance-based duration, pins the current position,
     * turns gravity off, and starts the CHARGE animation for the windup.
     */
    public void tryStartSweepingCharge(LivingEntity target, @Nullable Vec3 focusPos) {
        if (isIntroActive()) return;
        if (target == null || !target.isAlive()) return;

        if (!isSweepingChargeReady()) return;
        if (isSweepingActive()) return;

        if (isMightySlamActive()) return;

        if (basicPunchTicks >= 0) return;
        if (saxtonPunchTicks >= 0) return;

        // Sweep recovery -> basic punch cooldown
        basicPunchCooldownTicks = Math.max(basicPunchCooldownTicks, BASIC_PUNCH_INTERVAL_TICKS);

        // The focus point only sets the facing; flight steers at the target's eyes.
        Vec3 fp = (focusPos != null) ? focusPos : target.getEyePosition();

        // Duration is distance times two, rounded, then clamped; 15 blocks gives 30 ticks each for
        // windup and flight.
        double dist = this.distanceTo(target);
        int duration = (int) Math.round(dist * 2.0);
        duration = Mth.clamp(duration, SWEEP_MIN_DURATION_TICKS, SWEEP_MAX_DURATION_TICKS);

        // Charge is spent at the start, so the next sweep needs another 200 ticks after this one
        // ends.
        sweepChargeTicks = 0;
        sweepWindupTicks = 0;
        sweepFlightTicks = -1;

        sweepWindupMaxTicks = duration;
        sweepFlightMaxTicks = duration;

        sweepHitResetCounter = 0;
        // Hold position for the windup; the mob is snapped back here every windup tick.
        sweepHoldPos = this.position();
        sweepHitIds.clear();

        float yaw = yawToPos(fp);
        setYawAll(yaw);

        this.setDeltaMovement(Vec3.ZERO);
        // Gravity stays off through windup and flight and is restored when the flight ends.
        this.setNoGravity(true);

        // Recorded so the legs controller shows the rider pose for an airborne windup.
        boolean airStart = !this.onGround();
        startSweepAnimServer(SweepAnim.CHARGE, sweepWindupMaxTicks, airStart);
    }

    /**
     * Server-only; windup holds still and emits fist particles, then switches to flight, which
     * steers toward the target at constant speed and hits anything in a box around the body.
     */
    private void tickSweepingCharge() {
        if (this.level().isClientSide) return;

        if (sweepWindupTicks >= 0) {
            // Snapping to the held position cancels any push received during the windup.
            if (sweepHoldPos != null) this.setPos(sweepHoldPos.x, sweepHoldPos.y, sweepHoldPos.z);

            // Spawns on even windup ticks only: 0, 2, 4 and so on.
            if (sweepWindupTicks % SWEEP_WINDUP_SPAWN_EVERY_TICKS == 0) {
                spawnSweepWindupFistParticlesServer();
            }

            this.setDeltaMovement(Vec3.ZERO);
            this.setNoGravity(true);
            this.hasImpulse = true;

            sweepWindupTicks++;
            // When the windup reaches its duration, flight begins at once with a fresh hit window
            // and the RELEASE animation.
            if (sweepWindupTicks >= sweepWindupMaxTicks) {
                sweepWindupTicks = -1;
                sweepFlightTicks = 0;
                sweepHitResetCounter = 0;

                // Reuses the air-start flag saved at windup so the legs pose stays consistent.
                startSweepAnimServer(SweepAnim.RELEASE, sweepFlightMaxTicks,
                        this.entityData.get(DATA_SWEEP_AIR_START));

                // Initial heading points at the target's eyes, or along the facing if there is no
                // target or the vector is tiny.
                LivingEntity t = this.getTarget();
                Vec3 desired = (t != null && t.isAlive())
                        ? t.getEyePosition().subtract(this.getEyePosition())
                        : forwardFromYaw(this.getYRot());

                if (desired.lengthSqr() < 1.0e-6) desired = forwardFromYaw(this.getYRot());
                sweepDir = desired.normalize();
            }
            return;
        }

        // Each flight tick blends the heading toward the target, clamps how steep it may go, sets
        // velocity, applies hits, and ends the sweep when the duration runs out.
        if (sweepFlightTicks >= 0) {
            this.setNoGravity(true);

            LivingEntity t = this.getTarget();
            boolean hasTarget = t != null && t.isAlive();

            // Without a living target the current heading is kept.
            Vec3 desiredDir = hasTarget ? (t.getEyePosition().subtract(this.getEyePosition())) : sweepDir;
            if (desiredDir.lengthSqr() < 1.0e-6) desiredDir = forwardFromYaw(this.getYRot());
            desiredDir = desiredDir.normalize();

            // Horizontal target heading, with fallbacks to the current heading and then +Z when
            // the desired direction is straight up or down.
            Vec3 desH = new Vec3(desiredDir.x, 0.0, desiredDir.z);
            if (desH.lengthSqr() < 1.0e-6) desH = new Vec3(sweepDir.x, 0.0, sweepDir.z);
            if (desH.lengthSqr() < 1.0e-6) desH = new Vec3(0.0, 0.0, 1.0);
            desH = desH.normalize();

            Vec3 curH = new Vec3(sweepDir.x, 0.0, sweepDir.z);
            if (curH.lengthSqr() < 1.0e-6) curH = desH;
            curH = curH.normalize();

            // Horizontal heading moves 8 percent of the way toward the target heading per tick,
            // giving a gradual turn rather than instant homing.
            final double TURN = 0.08;
            Vec3 newH = curH.lerp(desH, TURN);
            if (newH.lengthSqr() < 1.0e-6) newH = desH;
            newH = newH.normalize();

            // Vertical component is taken from the target direction directly, clamped to 0.98;
            // horizontal speed fades out as it grows steeper.
            final double Y_CLAMP = 0.98;
            final double Y_START = 0.25;
            final double Y_END = 1.00;

            double y = Mth.clamp(desiredDir.y, -Y_CLAMP, Y_CLAMP);
            double absY = Math.abs(y);

            // Throttle is 1 up to |y| = 0.25 and falls linearly to 0 at 1.0; for y = 0.625 it is 1
            // - 0.375/0.75 = 0.5 before normalising.
            double hThrottle = 1.0 - Mth.clamp((absY - Y_START) / (Y_END - Y_START), 0.0, 1.0);

            Vec3 d = new Vec3(newH.x * hThrottle, y, newH.z * hThrottle);

            // A zero vector means a straight vertical sweep, in the sign of y, or up when y is 0.
            if (d.lengthSqr() < 1.0e-6) {
                double sy = Math.signum(y) == 0.0 ? 1.0 : Math.signum(y);
                d = new Vec3(0.0, sy, 0.0);
            }

            d = d.normalize();
            sweepDir = d;

            // Velocity is replaced each tick, not added, so speed stays at 1.1.
            this.setDeltaMovement(sweepDir.scale(SWEEP_SPEED));
            this.hasImpulse = true;

            // Hits are checked after the velocity is set and before the counters advance.
            doSweepImpactBoxTick();

            // Every 20 ticks the hit set is cleared, letting victims be hit again.
            sweepHitResetCounter++;
            if (sweepHitResetCounter >= 20) {
                sweepHitResetCounter = 0;
                sweepHitIds.clear();
            }

            sweepFlightTicks++;
            // End of flight: state is cleared, gravity returns, a sound plays and basic punches
            // are locked for 10 ticks.
            if (sweepFlightTicks >= sweepFlightMaxTicks) {
                sweepFlightTicks = -1;
                sweepHoldPos = null;
                sweepDir = Vec3.ZERO;
                sweepHitIds.clear();
                sweepHitResetCounter = 0;

                this.setNoGravity(false);

                this.level().playSound(null, this.blockPosition(),
                        ModSounds.CRITS_OFF.get(),
                        SoundSource.NEUTRAL,
                        0.3F,
                        1.2F
                );

                // Max keeps any longer lock already running.
                postSweepPunchLockTicks = Math.max(postSweepPunchLockTicks, POST_SWEEP_PUNCH_LOCK_TICKS);
            }
        }
    }

    /**
     * Breaks blocks first, then pushes and damages each living entity in a 2.5-block cube around
     * the body centre, at most once per 20-tick hit window; creative and spectator players are
     * excluded.
     */
    private void doSweepImpactBoxTick() {
        Vec3 c = this.getBoundingBox().getCenter();

        // Cube around the bounding box centre, not the feet.
        AABB box = new AABB(
                c.x - SWEEP_BOX_HALF, c.y - SWEEP_BOX_HALF, c.z - SWEEP_BOX_HALF,
                c.x + SWEEP_BOX_HALF, c.y + SWEEP_BOX_HALF, c.z + SWEEP_BOX_HALF
        );

        // Breaking first clears the path before the push is computed.
        breakBlocksInSweepBox(box);

        List<LivingEntity> list = this.level().getEntitiesOfClass(
                LivingEntity.class,
                box,
                e -> {
                    if (!e.isAlive() || e == this) return false;
                    return !(e instanceof Player p && (p.isCreative() || p.isSpectator()));
                }
        );

        for (LivingEntity e : list) {
            int id = e.getId();
            // Repeat victims within the same 20-tick window are skipped.
            if (sweepHitIds.contains(id)) continue;
            sweepHitIds.add(id);

            // Push direction is horizontal and away from the centre, falling back to the flight
            // heading, then to +Z.
            Vec3 away = e.position().subtract(c);
            if (away.lengthSqr() < 1.0e-6) away = sweepDir;
            away = new Vec3(away.x, 0.0, away.z);
            if (away.lengthSqr() < 1.0e-6) away = new Vec3(0.0, 0.0, 1.0);
            away = away.normalize();

            // Scaled by knockback resistance, from 1 down to 0.65.
            double kb = saxtonKnockbackScale(e);
            // push adds to the victim's velocity: 2.5 horizontal and 0.8 up at full scale, applied
            // even if damage is later refused.
            e.push(away.x * SWEEP_KB_STRENGTH * kb, SWEEP_KB_UP * kb, away.z * SWEEP_KB_STRENGTH * kb);
            e.hasImpulse = true;
            e.hurtMarked = true;

            // Base 16 plus the victim-based bonus.
            double dmg = SWEEP_IMPACT_DAMAGE + bonusDamage(e);
            if (dealBoxDamageOrConnect(e, dmg)) {
                disableVictimShield(e, 100);
            }
        }
    }

    /**
     * Breaks every breakable non-air block in the box except wither-immune ones, dropping nothing,
     * and only when mob griefing allows; layers at or below the block under the feet are kept.
     */
    private void breakBlocksInSweepBox(AABB box) {
        if (!(this.level() instanceof ServerLevel server)) return;
        // Checked through the platform hook, so the mob griefing game rule and event listeners can
        // veto breaking.
        if (!EventHooks.canEntityGrief(server, this)) return;

        // Trace: feet at y 64.0 gives floor(63.999) = 63, so y 63 and below stay and blocks from
        // 64 up can break.
        final int floorY = Mth.floor(this.getBoundingBox().minY - 1.0e-3);

        int minX = Mth.floor(box.minX);
        int maxX = Mth.floor(box.maxX);
        int minY = Mth.floor(box.minY);
        int maxY = Mth.floor(box.maxY);
        int minZ = Mth.floor(box.minZ);
        int maxZ = Mth.floor(box.maxZ);

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                // Skipping the floor rows keeps the sweep from digging into the ground it starts
                // on.
                if (y <= floorY) continue;

                for (int z = minZ; z <= maxZ; z++) {
                    pos.set(x, y, z);
                    BlockState st = server.getBlockState(pos);
                    if (st.isAir()) continue;
                    // Blocks tagged wither-immune are left intact, the same set withers cannot
                    // break.
                    if (st.is(BlockTags.WITHER_IMMUNE)) continue;
                    // Negative destroy speed marks unbreakable blocks such as bedrock.
                    if (st.getDestroySpeed(server, pos) < 0.0F) continue;
                    // false means no item drops.
                    server.destroyBlock(pos, false, this);
                }
            }
        }
    }

    /**
     * Fist point from the eye using the same yaw convention as forwardFromYaw: forward (-sin, 0,
     * cos) and right (cos, 0, sin).
     */
    private Vec3 getSweepWindupFistPos() {
        Vec3 eye = this.getEyePosition();

        float yaw = this.getYRot();
        double rad = Math.toRadians(yaw);
        double sy = Math.sin(rad);
        double cy = Math.cos(rad);

        // For yaw 0 these are forward +Z and right +X.
        Vec3 forward = new Vec3(-sy, 0.0, cy);
        Vec3 right = new Vec3(cy, 0.0, sy);

        return eye
                .add(right.scale(SWEEP_WINDUP_FIST_RIGHT))
                .add(forward.scale(SWEEP_WINDUP_FIST_BACK))
                .add(0.0, SWEEP_WINDUP_FIST_UP, 0.0);
    }

    /**
     * Places firework particles on a flattened shell 0.35 to 0.6 blocks around the fist point,
     * with the direction toward the fist passed as each particle's offset arguments.
     */
    private void spawnSweepWindupFistParticlesServer() {
        if (!(this.level() instanceof ServerLevel server)) return;

        Vec3 fist = getSweepWindupFistPos();
        RandomSource rnd = this.getRandom();

        for (int i = 0; i < SWEEP_WINDUP_PARTICLES_PER_TICK; i++) {
            // Random radius between the shell bounds.
            double r = Mth.lerp(rnd.nextDouble(), SWEEP_WINDUP_SPAWN_RADIUS_MIN, SWEEP_WINDUP_SPAWN_RADIUS_MAX);

            double ax = rnd.nextDouble() * 2.0 - 1.0;
            // Vertical part is damped to 35 percent before normalising, so the shell is flattened.
            double ay = (rnd.nextDouble() * 2.0 - 1.0) * 0.35;
            double az = rnd.nextDouble() * 2.0 - 1.0;

            Vec3 off = new Vec3(ax, ay, az);
            if (off.lengthSqr() < 1.0e-6) off = new Vec3(1.0, 0.0, 0.0);
            off = off.normalize().scale(r);

            Vec3 spawnPos = fist.add(off);

            Vec3 toFist = fist.subtract(spawnPos);
            if (toFist.lengthSqr() < 1.0e-6) toFist = new Vec3(0.0, 0.01, 0.0);

            // Unit direction toward the fist scaled to 0.14.
            Vec3 vel = toFist.normalize().scale(SWEEP_WINDUP_PARTICLE_SPEED);

            server.sendParticles(
                    ParticleTypes.FIREWORK,
                    spawnPos.x, spawnPos.y, spawnPos.z,
                    0,
                    vel.x, vel.y, vel.z,
                    0.0
            );
        }
    }

    /**
     * RGB colour for the sweep dust, each channel 0..1.
     */
    private static final Vector3f SWEEP_BLUE = new Vector3f(0.2F, 0.7F, 1.0F);

    /**
     * Client-only; during the RELEASE phase fills a sphere around the body with blue dust, more
     * particles the faster the mob moves.
     */
    private void spawnSweepBlueSphereClient() {
        if (!this.level().isClientSide) return;

        // Only during flight; the windup shows the server-side fist particles instead.
        if (this.getSweepAnimTicksClient() > 0 && this.getSweepAnimClient() == SweepAnim.RELEASE) {
            AABB box = this.getBoundingBox();
            // Centre raised by 10 percent of the box height.
            Vec3 c = box.getCenter().add(0.0, box.getYsize() * 0.10, 0.0);

            // Radius is 85 percent of the wider box side, at least 0.9.
            double r = Math.max(box.getXsize(), box.getZsize()) * 0.85;
            r = Math.max(r, 0.90);

            float size = 1.25F;

            double speed = this.getDeltaMovement().length();
            // At flight speed 1.1: 18 + 15.4 = 33.4, rounded to 33, within the 18..40 clamp.
            int count = (int) Math.round(18.0 + speed * 14.0);
            count = Mth.clamp(count, 18, 40);

            DustParticleOptions dust = new DustParticleOptions(SWEEP_BLUE, size);

            for (int i = 0; i < count; i++) {
                double ox = this.random.nextDouble() * 2.0 - 1.0;
                double oy = this.random.nextDouble() * 2.0 - 1.0;
                double oz = this.random.nextDouble() * 2.0 - 1.0;

                double len2 = ox * ox + oy * oy + oz * oz;
                // A near-zero offset cannot be normalised; stepping i back retries without losing
                // a particle.
                if (len2 < 1.0e-6) {
                    i--;
                    continue;
                }
                double inv = 1.0 / Math.sqrt(len2);

                // Cube root of a uniform value spreads points evenly through the sphere's volume
                // instead of crowding the centre.
                double rr = r * Math.cbrt(this.random.nextDouble());

                double px = c.x + ox * inv * rr;
                double py = c.y + oy * inv * rr;
                double pz = c.z + oz * inv * rr;

                double vx = (this.random.nextDouble() - 0.5) * 0.01;
                double vy = (this.random.nextDouble() - 0.5) * 0.01;
                double vz = (this.random.nextDouble() - 0.5) * 0.01;

                this.level().addParticle(dust, px, py, pz, vx, vy, vz);
            }
        }
    }

    // =========================
    // Post-sweep punch lock
    // =========================
    private static final int POST_SWEEP_PUNCH_LOCK_TICKS = 10;
    /**
     * Set to 10 ticks at the end of each sweep flight and counted down in tick.
     */
    private int postSweepPunchLockTicks = 0;

    /**
     * Public query for the combat goal; true for 10 ticks after a sweep flight ends.
     */
    public boolean isPunchLockedAfterSweep() {
        return postSweepPunchLockTicks > 0;
    }

    /**
     * Public query; true for 16 ticks after a brave jump starts.
     */
    public boolean isSweepLockedAfterBraveJump() {
        return postBraveJumpSweepLockTicks > 0;
    }

    // =========================
    // Airborne
    // =========================
    private void tickAirborneState() {
        // Server-only; grounded or in liquid resets the counter and clears the flag, as does a
        // sweep, otherwise 40 ticks in the air set DATA_AIRBORNE.
        if (this.level().isClientSide) return;

        // Same three-way ground test as the airplane landing check.
        boolean grounded = this.onGround() || this.verticalCollision || this.isActuallyGrounded();
        boolean inLiquid = this.isInWaterOrBubble() || this.isInLava();
        if (grounded || inLiquid) {
            airborneCounterTicks = 0;
            if (this.entityData.get(DATA_AIRBORNE)) this.entityData.set(DATA_AIRBORNE, false);
            return;
        }

        // Sweeps have their own poses, so they never count as airborne time.
        if (isSweepingActive()) {
            airborneCounterTicks = 0;
            if (this.entityData.get(DATA_AIRBORNE)) this.entityData.set(DATA_AIRBORNE, false);
            return;
        }

        // After the first 40 ticks the flag is only written when it changes.
        airborneCounterTicks++;
        if (airborneCounterTicks >= AIRBORNE_ENTER_TICKS) {
            if (!this.entityData.get(DATA_AIRBORNE)) this.entityData.set(DATA_AIRBORNE, true);
        }
    }

    /**
     * True if any block collision exists in a 0.06-block slab just under the bounding box,
     * catching ground contact onGround may not yet report.
     */
    private boolean isActuallyGrounded() {
        final double EPS = 0.06;
        AABB bb = this.getBoundingBox();
        // Zero-height top edge at minY, extending down by the margin.
        AABB below = new AABB(bb.minX, bb.minY - EPS, bb.minZ, bb.maxX, bb.minY, bb.maxZ);
        return this.level().getBlockCollisions(this, below).iterator().hasNext();
    }

    // =========================
    // Gravity apply/reset
    // =========================
    private void clearGravityModifiers() {
        // Server-only; removes both jump and slam gravity modifiers, even if neither is present.
        if (this.level().isClientSide) return;

        AttributeInstance inst = this.getAttribute(Attributes.GRAVITY);
        if (inst == null) return;

        // Removing by id is a no-op when the modifier is absent.
        inst.removeModifier(GRAVITY_BRAVE_JUMP_ID);
        inst.removeModifier(GRAVITY_SLAM_ID);
    }

    /**
     * Clears first so the slam modifier never stacks with this one.
     */
    private void setBraveJumpGravity() {
        if (this.level().isClientSide) return;

        clearGravityModifiers();

        AttributeInstance inst = this.getAttribute(Attributes.GRAVITY);
        if (inst == null) return;

        // ADD_MULTIPLIED_TOTAL multiplies the final value by 1 + amount, so -0.15 yields 85
        // percent gravity.
        double add = (BRAVE_JUMP_GRAVITY_MULT - 1.0);
        inst.addTransientModifier(
                new AttributeModifier(GRAVITY_BRAVE_JUMP_ID, add, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
        );
    }

    /**
     * Clears first, then doubles gravity through a +1.0 ADD_MULTIPLIED_TOTAL modifier.
     */
    private void setSlamGravity() {
        if (this.level().isClientSide) return;

        clearGravityModifiers();

        AttributeInstance inst = this.getAttribute(Attributes.GRAVITY);
        if (inst == null) return;

        double add = (SLAM_GRAVITY_MULT - 1.0);
        inst.addTransientModifier(
                new AttributeModifier(GRAVITY_SLAM_ID, add, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
        );
    }

    /**
     * Gravity modifiers stay while a brave jump or slam is running; only an idle mob gets them
     * removed.
     */
    private void resetGravityIfIdle() {
        if (this.level().isClientSide) return;
        if (isBraveJumpActiveServer()) return;
        if (isMightySlamActive()) return;
        clearGravityModifiers();
    }

    // =========================
    // Brave Jump
    // =========================
    private double[] computeBraveJumpVelocity(double horizDist, double dy, boolean randomMaxNoHoriz) {
        // Horizontal distance is capped at 48 blocks before any scaling.
        final double MAX_HORIZ_JUMP = 48.0;
        double h = Mth.clamp(horizDist, 0.0, MAX_HORIZ_JUMP);
        double up = Math.max(0.0, dy);

        // Jump apex height ranges from 3.6 to 90 percent of BRAVE_MAX_HEIGHT, 28.8 blocks.
        final double MIN_HEIGHT = 3.6;
        final double MAX_HEIGHT = BRAVE_MAX_HEIGHT * 0.9;

        double heightBlocks;

        // Three height rules: forced maximum; a higher target gets its height gap plus a margin; a
        // level or lower target gets a height growing with distance.
        if (randomMaxNoHoriz) {
            heightBlocks = MAX_HEIGHT;
        } else if (up > 0.0) {
            // Margin grows from 2.5 to 5.5 over 0..32 blocks; target 6 up and 16 away gives 6 + 4
            // = 10 blocks.
            double hNorm = Mth.clamp(h / 32.0, 0.0, 1.0);
            double margin = 2.5 + 3.0 * hNorm;
            heightBlocks = Mth.clamp(up + margin, MIN_HEIGHT, MAX_HEIGHT);
        } else {
            // Level or lower targets: lerp 3.6 to 10 over 0..24 blocks, so 12 blocks away gives
            // 6.8.
            double hNorm = Mth.clamp(h / 24.0, 0.0, 1.0);
            heightBlocks = Mth.lerp((float) hNorm, (float) MIN_HEIGHT, 10.0F);
        }


        // Current gravity attribute, clamped to 0.02..0.20, falling back to 0.08.
        double g = 0.08;
        var gravAttr = this.getAttribute(Attributes.GRAVITY);
        if (gravAttr != null) g = gravAttr.getValue();
        g = Mth.clamp(g, 0.02, 0.20);

        // Launch speed for a given apex under constant gravity: sqrt(2 * g * height); 10 blocks at
        // 0.08 gives sqrt(1.6), about 1.26.
        double yVel = Math.sqrt(Math.max(0.0, 2.0 * g * heightBlocks));

        double hSpeed;
        // A target nearly straight above and more than 4 up gets a purely vertical jump.
        if (h < 2.0 && up > 4.0) {
            hSpeed = 0.0;
        } else {
            // Horizontal speed is 0.3 plus (h/32) squared: 16 blocks gives 0.55, 32 blocks gives
            // 1.3.
            double hNorm = Mth.clamp(h / 32.0, 0.0, 1.0);
            double eased = hNorm * hNorm;
            hSpeed = 0.30 + 1.0 * eased;
        }

        hSpeed = Mth.clamp(hSpeed, 0.0, 10.0);

        return new double[]{yVel, hSpeed};
    }

    /**
     * Server-only ground jump toward the target; returns true when launched, and sets the rider
     * flag, speed floor, jump gravity, 100-tick cooldown and sweep lock.
     */
    public boolean tryStartBraveJump(LivingEntity target, boolean randomMaxNoHoriz) {
        if (isIntroActive()) return false;
        if (this.level().isClientSide) return false;
        // Blocked for 16 ticks after a heavy punch connects.
        if (postSaxtonPunchBraveJumpLockTicks > 0) return false;
        if (target == null || !target.isAlive()) return false;
        if (!this.onGround()) return false;

        if (isSweepingActive()) return false;
        if (braveJumpCooldownTicks > 0) return false;

        Vec3 eye = this.getEyePosition();
        Vec3 to = target.getEyePosition().subtract(eye);

        double dx = to.x;
        double dz = to.z;
        double dy = to.y;

        double horiz = Math.sqrt(dx * dx + dz * dz);

        Vec3 dirXZ;
        // Directly above or below the target, a random horizontal direction is chosen.
        if (horiz > 1.0e-4) {
            dirXZ = new Vec3(dx / horiz, 0.0, dz / horiz);
        } else {
            // Uniform angle over a full turn.
            double angle = this.getRandom().nextDouble() * (Math.PI * 2.0);
            dirXZ = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
        }

        double[] vel = computeBraveJumpVelocity(horiz, dy, randomMaxNoHoriz);
        double yVel = vel[0];
        double hSpeed = vel[1];

        Vec3 cur = this.getDeltaMovement();
        // Keeps any greater upward speed the mob already has.
        Vec3 newVel = new Vec3(dirXZ.x * hSpeed, Math.max(cur.y, yVel), dirXZ.z * hSpeed);

        this.entityData.set(DATA_BRAVE_JUMP, true);
        // travel uses this to keep at least 90 percent of the launch horizontal speed while
        // airborne.
        braveJumpTargetHorizSpeed = hSpeed;

        this.setDeltaMovement(newVel);
        this.hasImpulse = true;
        this.hurtMarked = true;
        // Marks the mob airborne at once so later ground checks this tick do not clear the jump.
        this.setOnGround(false);

        this.level().playSound(null, this.blockPosition(),
                ModSounds.SAXTON_JUMP.get(),
                SoundSource.NEUTRAL,
                1.8F,
                1.0F
        );

        // Applied after the velocity was computed, so computeBraveJumpVelocity read the gravity
        // before this modifier.
        setBraveJumpGravity();

        braveJumpCooldownTicks = BRAVE_JUMP_COOLDOWN_TICKS;

        // briefly lock sweep after the jump
        postBraveJumpSweepLockTicks = Math.max(postBraveJumpSweepLockTicks, POST_BRAVE_JUMP_SWEEP_LOCK_TICKS);

        return true;
    }

    /**
     * Long jump for targets more than 16 blocks away horizontally, with a fixed launch of 1.4 up
     * and 0.7 horizontally; shares the cooldown, locks and gravity of the normal jump.
     */
    public boolean tryStartFarBraveJump(LivingEntity target) {
        if (this.level().isClientSide) return false;
        if (postSaxtonPunchBraveJumpLockTicks > 0) return false;
        if (target == null || !target.isAlive()) return false;
        if (!this.onGround()) return false;

        if (isSweepingActive()) return false;
        if (isMightySlamActive()) return false;
        if (isSaxtonPunchActive()) return false;

        if (braveJumpCooldownTicks > 0) return false;

        Vec3 from = this.getEyePosition();
        Vec3 to = target.getEyePosition();
        Vec3 diff = to.subtract(from);

        double dx = diff.x;
        double dz = diff.z;
        double horiz = Math.sqrt(dx * dx + dz * dz);

        final double FAR_CAST_DIST = 16.0;

        // Returns false at 16 blocks or less, leaving short jumps to tryStartBraveJump.
        if (horiz <= FAR_CAST_DIST) return false;

        Vec3 dirXZ = horiz > 1.0e-4 ? new Vec3(dx / horiz, 0.0, dz / horiz) : Vec3.ZERO;

        // Fixed launch velocity for far jumps
        final double ANIM_CAST_Y_VEL = 1.4;
        // Fixed horizontal speed; the travel floor then keeps it at no less than 0.63.
        final double ANIM_CAST_HORIZ_SPEED = 0.7;

        Vec3 cur = this.getDeltaMovement();
        // Same max rule on vertical speed as the normal jump.
        Vec3 vel = new Vec3(dirXZ.x * ANIM_CAST_HORIZ_SPEED, Math.max(cur.y, ANIM_CAST_Y_VEL), dirXZ.z * ANIM_CAST_HORIZ_SPEED);

        this.entityData.set(DATA_BRAVE_JUMP, true);
        braveJumpTargetHorizSpeed = ANIM_CAST_HORIZ_SPEED;

        this.setDeltaMovement(vel);
        this.hasImpulse = true;
        this.hurtMarked = true;
        this.setOnGround(false);

        this.level().playSound(null, this.blockPosition(),
                ModSounds.SAXTON_JUMP.get(),
                SoundSource.NEUTRAL,
                1.8F,
                1.0F
        );

        setBraveJumpGravity();

        braveJumpCooldownTicks = BRAVE_JUMP_COOLDOWN_TICKS;

        postBraveJumpSweepLockTicks = Math.max(postBraveJumpSweepLockTicks, POST_BRAVE_JUMP_SWEEP_LOCK_TICKS);

        return true;
    }

    /**
     * Ends a brave jump in the air: clears the flag and speed floor and drops the gravity modifier
     * unless a slam is running.
     */
    private void cancelBraveJumpIfAirborne() {
        if (this.level().isClientSide) return;

        // If Saxton is not on ground, cancel the brave jump "rider" state.
        if (!this.onGround() && this.entityData.get(DATA_BRAVE_JUMP)) {
            // Clearing the speed floor stops travel from pushing the mob forward.
            this.entityData.set(DATA_BRAVE_JUMP, false);
            braveJumpTargetHorizSpeed = 0.0;
            resetGravityIfIdle();
        }
    }

    // =========================
    // Mighty Slam
    // =========================
    private void tickMightySlamCooldown() {
        // Server-only; a slam in progress pauses the cooldown.
        if (this.level().isClientSide) return;
        if (slamTicks >= 0) return;

        // The cooldown drains only while a living target exists.
        LivingEntity t = this.getTarget();
        if (t == null || !t.isAlive()) return;

        if (slamCooldownTicks > 0) slamCooldownTicks--;
    }

    /**
     * Server-only readiness: no slam running and cooldown spent.
     */
    public boolean isMightySlamReady() {
        return !this.level().isClientSide && slamTicks < 0 && slamCooldownTicks <= 0;
    }

    public boolean isMightySlamActive() {
        return slamTicks >= 0;
    }

    /**
     * Server-only; starts only while airborne with the target within 4 blocks horizontally and at
     * least 8 blocks below, then sets the 300-tick cooldown and slam gravity.
     */
    public boolean tryStartMightySlam(LivingEntity target) {
        if (this.level().isClientSide) return false;

        if (target == null || !target.isAlive()) return false;
        if (!isMightySlamReady()) return false;

        if (isSweepingActive()) return false;
        if (isSaxtonPunchActive()) return false;
        if (basicPunchTicks >= 0) return false;

        // A grounded mob cannot slam.
        if (this.onGround()) return false;

        // Target must be nearly below and at least 8 blocks lower
        final double SLAM_HORIZ_MAX_SQR = 16.0D;
        // Both limits are measured between feet positions.
        final double SLAM_MIN_HVDIST = 8.0D;

        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        double h2 = dx * dx + dz * dz;
        // Squared limit 16 means 4 blocks; dx 3 and dz 2 give 13, which passes.
        if (h2 > SLAM_HORIZ_MAX_SQR) return false;

        // Positive when the mob is above the target.
        double v = this.getY() - target.getY();
        if (v < SLAM_MIN_HVDIST) return false;

        // Cooldown starts at once, so a slam that ends at the 100-tick timeout still counts.
        slamCooldownTicks = SLAM_COOLDOWN_TICKS;
        slamTicks = 0;

        this.entityData.set(DATA_SLAM_ACTIVE, true);
        // Clearing the rider flag lets the slam pose take over and stops the brave jump speed
        // floor.
        this.entityData.set(DATA_BRAVE_JUMP, false);

        slamLandingDone = false;
        slamHitIds.clear();

        this.setNoGravity(false);
        // Replaces any jump gravity with double gravity for the fall.
        setSlamGravity();

        return true;
    }

    /**
     * Each tick: after 100 ticks the slam ends with no blast; touching the ground triggers the
     * blast and ends it; otherwise the falling box hits.
     */
    private void tickMightySlam() {
        if (slamTicks < 0) return;

        slamTicks++;

        // The timeout is checked before the ground, so a landing on exactly tick 100 gets no
        // blast.
        if (slamTicks >= SLAM_MAX_FALL_TICKS) {
            stopMightySlam();
            return;
        }

        // Landing and stopping happen in the same tick, so the blast fires once.
        if (this.onGround()) {
            doMightySlamLanding();
            stopMightySlam();
            return;
        }

        // Keeps gravity on in case something turned it off during the fall.
        this.setNoGravity(false);
        doMightySlamFallingBox();
    }

    /**
     * Server-only; hits each living entity inside a 4.8-block cube once per slam for 18 plus the
     * bonus, with no knockback.
     */
    private void doMightySlamFallingBox() {
        if (this.level().isClientSide) return;

        Vec3 c = this.getBoundingBox().getCenter();

        AABB box = new AABB(
                c.x - SLAM_FALL_BOX_HALF, c.y - SLAM_FALL_BOX_HALF, c.z - SLAM_FALL_BOX_HALF,
                c.x + SLAM_FALL_BOX_HALF, c.y + SLAM_FALL_BOX_HALF, c.z + SLAM_FALL_BOX_HALF
        );

        List<LivingEntity> victims = this.level().getEntitiesOfClass(
                LivingEntity.class,
                box,
                e -> e.isAlive() && e != this
        );

        DamageSource src = this.level().damageSources().mobAttack(this);

        for (LivingEntity e : victims) {
            int id = e.getId();
            // add returns false for an id already hit, skipping repeats.
            if (!slamHitIds.add(id)) continue;

            // Cooldown handling as in dealBoxDamage: cleared for the hit and restored if refused.
            int prev = e.invulnerableTime;
            e.invulnerableTime = 0;

            // 18 plus 2.5 percent of victim max health; a 20-health victim takes 18.5.
            float dmg = SLAM_FALL_DAMAGE + bonusDamage(e);
            boolean ok = e.hurt(src, dmg);
            if (!ok) {
                e.invulnerableTime = prev;
            }
        }
    }

    /**
     * Server-only, once per slam: 12 plus bonus damage and a radial launch to everything in a
     * 12-by-6-by-12 box, then a flash and a smoke ring.
     */
    private void doMightySlamLanding() {
        if (this.level().isClientSide) return;
        // Also used for the airplane landing, where the flag starts false.
        if (slamLandingDone) return;
        slamLandingDone = true;

        this.level().playSound(null, this.blockPosition(),
                ModSounds.FALL_DAMAGE.get(),
                SoundSource.NEUTRAL,
                2.0F,
                1.1F
        );

        // Feet position is the knockback centre; the box is raised by its half height so it starts
        // at the feet.
        Vec3 center = this.position();
        // Box spans from the feet up to 6 blocks above.
        Vec3 c = center.add(0.0, SLAM_LAND_HALF_Y, 0.0);

        AABB box = new AABB(
                c.x - SLAM_LAND_HALF_XZ, c.y - SLAM_LAND_HALF_Y, c.z - SLAM_LAND_HALF_XZ,
                c.x + SLAM_LAND_HALF_XZ, c.y + SLAM_LAND_HALF_Y, c.z + SLAM_LAND_HALF_XZ
        );

        List<LivingEntity> victims = this.level().getEntitiesOfClass(
                LivingEntity.class,
                box,
                e -> e.isAlive() && e != this
        );

        DamageSource src = this.level().damageSources().mobAttack(this);

        // Knockback is applied whatever hurt returns, so immune entities still get launched.
        for (LivingEntity e : victims) {
            int prev = e.invulnerableTime;
            e.invulnerableTime = 0;

            float dmg = SLAM_LAND_DAMAGE + bonusDamage(e);
            boolean ok = e.hurt(src, dmg);
            if (!ok) {
                e.invulnerableTime = prev;
            }

            // Push is horizontal and away from the centre; an entity right on the centre gets a
            // random direction.
            Vec3 away = e.position().subtract(center);
            double ax = away.x;
            double az = away.z;
            double len2 = ax * ax + az * az;
            // The random components are not normalised here; inv below normalises them.
            if (len2 < 1.0e-6) {
                ax = this.getRandom().nextDouble() * 2.0 - 1.0;
                az = this.getRandom().nextDouble() * 2.0 - 1.0;
                len2 = ax * ax + az * az;
            }
            double inv = 1.0 / Math.sqrt(len2);

            // Factor from saxtonKnockbackScale, 1 to 0.65.
            double kb = saxtonKnockbackScale(e);

            double pushH = 1.55 * kb;
            double pushY = 1.10 * kb;

            Vec3 dv = e.getDeltaMovement();
            // At full scale this adds 1.55 outward and raises vertical speed to at least 1.1.
            e.setDeltaMovement(
                    dv.x + ax * inv * pushH,
                    Math.max(dv.y, pushY),
                    dv.z + az * inv * pushH
            );
            e.hasImpulse = true;
            e.hurtMarked = true;
        }

        // Landing particles
        if (this.level() instanceof ServerLevel server) {
            // Particle height is taken from the feet at the moment of landing.
            double groundY = this.getBoundingBox().minY;

            // One flash half a block below the feet.
            server.sendParticles(
                    ParticleTypes.FLASH,
                    center.x, groundY - 0.5, center.z,
                    1,
                    0.0, 0.0, 0.0,
                    0.0
            );

            // Ring of campfire cosy smoke
            final int count = 50;

            // Slight elevation so it doesn't sink into blocks
            double smokeY = groundY + 0.5;

            // Fifty evenly spaced angles, 7.2 degrees apart, start 0.2 blocks from the centre.
            for (int i = 0; i < count; i++) {
                double angle = (Math.PI * 2.0) * i / count;

                double dirX = Math.cos(angle);
                double dirZ = Math.sin(angle);

                double px = center.x + dirX * 0.2;
                double pz = center.z + dirZ * 0.2;

                // With count 0 the offsets act as a direction times the 0.8 speed, so each puff
                // leaves outward at 0.36 per tick.
                double vx = dirX * 0.45;
                double vz = dirZ * 0.45;

                // One packet per puff, each with its own direction.
                server.sendParticles(
                        ParticleTypes.CAMPFIRE_COSY_SMOKE,
                        px, smokeY, pz,
                        0,
                        vx, 0.0, vz,
                        0.8
                );
            }
        }
    }

    /**
     * Clears slam state and restores normal gravity; the synched slam flag is written only on the
     * server.
     */
    private void stopMightySlam() {
        if (!this.level().isClientSide) this.entityData.set(DATA_SLAM_ACTIVE, false);
        slamTicks = -1;
        slamLandingDone = false;
        slamHitIds.clear();

        this.setNoGravity(false);
        resetGravityIfIdle();
    }

    // =========================
    // Stunned burst
    // =========================
    private static final String[] STUN_LIKE_EFFECT_TOKENS = new String[]{
            "stun", "stunned", "vertigo_effect", "daze", "dazed", "paralyze", "paralysis", "grounded"
    };

    /**
     * Matches effect ids written as namespace:path, lowercased, by substring against the tokens;
     * an id such as example:stun_lock matches "stun".
     */
    private boolean hasStunLikeEffect() {
        for (MobEffectInstance inst : this.getActiveEffects()) {
            if (inst == null) continue;

            // Effects whose holder has no registry key are skipped.
            ResourceLocation key = inst.getEffect().unwrapKey().map(k -> k.location()).orElse(null);
            if (key == null) continue;

            // Lowercased with the root locale so the match does not depend on the system language.
            String id = (key.getNamespace() + ":" + key.getPath()).toLowerCase(Locale.ROOT);

            // The first matching token ends the search.
            for (String tok : STUN_LIKE_EFFECT_TOKENS) {
                if (id.contains(tok)) return true;
            }
        }
        return false;
    }

    /**
     * Heartbeat from the combat goal; stores the current game time on the server.
     */
    public void markCombatGoalTicked() {
        if (!this.level().isClientSide) lastCombatGoalTick = this.level().getGameTime();
    }

    /**
     * Counts as stunned when AI is off, a stun-like effect is active, or the combat goal has been
     * silent 6 ticks or more: last beat at 100 and now 106 gives true.
     */
    private boolean isStunnedLikeServer() {
        if (this.level().isClientSide) return false;
        if (this.isNoAi()) return true;
        if (hasStunLikeEffect()) return true;

        long now = this.level().getGameTime();
        // The initial -999999 makes this true until the combat goal first reports.
        return now - lastCombatGoalTick >= STUN_HEARTBEAT_TIMEOUT_TICKS;
    }

    /**
     * Empties the window and resets both running totals together.
     */
    private void clearStunDamage() {
        stunDamage.clear();
        stunDamageTotal = 0.0F;
        stunHitCount = 0;
    }

    /**
     * Drops samples older than 40 ticks from the front: a sample at 100 survives through 140 and
     * goes at 141.
     */
    private void pruneStunDamage(long now) {
        while (!stunDamage.isEmpty()) {
            StunDmgSample s = stunDamage.peekFirst();
            // Samples are time-ordered, so the loop stops at the first fresh one.
            if (now - s.t > STUN_DAMAGE_WINDOW_TICKS) {
                stunDamage.pollFirst();
                stunDamageTotal -= s.a;
                stunHitCount = Math.max(0, stunHitCount - 1);
            } else break;
        }
        // Floors the total at zero against float rounding after many subtractions.
        if (stunDamageTotal < 0.0F) stunDamageTotal = 0.0F;
    }

    /**
     * Server-only; fires a slam-like burst when a stunned mob has taken enough damage fast enough,
     * otherwise clears or prunes the window.
     */
    private void tickStunBurstPassive() {
        if (this.level().isClientSide) return;
        if (stunBurstCooldownTicks > 0) return;
        // No recent hit clears the window.
        if (recentAttackedTicks <= 0) {
            clearStunDamage();
            return;
        }
        // Damage gathered while not stunned is discarded.
        if (!isStunnedLikeServer()) {
            clearStunDamage();
            return;
        }

        // During its own attacks the window is only pruned; no burst fires and nothing is cleared.
        if (isSweepingActive() || isSaxtonPunchActive() || isMightySlamActive() || basicPunchTicks >= 0) {
            pruneStunDamage(this.level().getGameTime());
            return;
        }

        long now = this.level().getGameTime();
        pruneStunDamage(now);

        // Threshold is 10 percent of max health; 33 at 330.
        float need = this.getMaxHealth() * STUN_MIN_MAXHP_FRAC;

        // Hits of 12, 12 and 10 within 40 ticks give 3 hits and 34 damage, which triggers at a 33
        // threshold.
        if (stunHitCount >= STUN_MIN_HITS && stunDamageTotal >= need) {
            doStunBurstLikeMightySlam();
            stunBurstCooldownTicks = STUN_BURST_COOLDOWN_TICKS;
            clearStunDamage();
        }
    }

    /**
     * Removes all effects, then deals a flat 12 and the same radial launch, flash and smoke as the
     * slam landing, centred on the feet.
     */
    private void doStunBurstLikeMightySlam() {
        if (this.level().isClientSide) return;

        // Remove all status effects
        this.removeAllEffects();

        // Rage and impact sounds play together at the mob's block position.
        this.level().playSound(null, this.blockPosition(), ModSounds.SAXTON_RAGE.get(), SoundSource.NEUTRAL, 1.8F, 1.0F);
        this.level().playSound(null, this.blockPosition(), ModSounds.FALL_DAMAGE.get(), SoundSource.NEUTRAL, 2.0F, 1.1F);

        Vec3 center = this.position();
        // Same box as the slam landing: 12 wide, 6 tall, from the feet up.
        Vec3 c = center.add(0.0, SLAM_LAND_HALF_Y, 0.0);

        AABB box = new AABB(
                c.x - SLAM_LAND_HALF_XZ, c.y - SLAM_LAND_HALF_Y, c.z - SLAM_LAND_HALF_XZ,
                c.x + SLAM_LAND_HALF_XZ, c.y + SLAM_LAND_HALF_Y, c.z + SLAM_LAND_HALF_XZ
        );

        List<LivingEntity> victims = this.level().getEntitiesOfClass(
                LivingEntity.class,
                box,
                e -> e.isAlive() && e != this
        );

        DamageSource src = this.level().damageSources().mobAttack(this);

        // Unlike the landing, no victim-based bonus is added.
        for (LivingEntity e : victims) {
            int prev = e.invulnerableTime;
            e.invulnerableTime = 0;

            // Always 12 damage
            boolean ok = e.hurt(src, 12.0F);
            if (!ok) e.invulnerableTime = prev;

            // Same radial launch as the landing: 1.55 outward and at least 1.1 up at full scale.
            Vec3 away = e.position().subtract(center);
            double ax = away.x;
            double az = away.z;
            double len2 = ax * ax + az * az;
            if (len2 < 1.0e-6) {
                ax = this.getRandom().nextDouble() * 2.0 - 1.0;
                az = this.getRandom().nextDouble() * 2.0 - 1.0;
                len2 = ax * ax + az * az;
            }
            double inv = 1.0 / Math.sqrt(len2);

            double kb = saxtonKnockbackScale(e);

            double pushH = 1.55 * kb;
            double pushY = 1.10 * kb;

            Vec3 dv = e.getDeltaMovement();
            e.setDeltaMovement(
                    dv.x + ax * inv * pushH,
                    Math.max(dv.y, pushY),
                    dv.z + az * inv * pushH
            );
            e.hasImpulse = true;
            e.hurtMarked = true;
        }

        // Same flash and 50-puff smoke ring as the slam landing.
        if (this.level() instanceof ServerLevel server) {
            double groundY = this.getBoundingBox().minY;

            server.sendParticles(
                    ParticleTypes.FLASH,
                    center.x, groundY - 0.5, center.z,
                    1,
                    0.0, 0.0, 0.0,
                    0.0
            );

            // Ring of campfire cosy smoke
            final int count = 50;

            // Slight elevation so it doesn't sink into blocks
            double smokeY = groundY + 0.5;

            for (int i = 0; i < count; i++) {
                double angle = (Math.PI * 2.0) * i / count;

                double dirX = Math.cos(angle);
                double dirZ = Math.sin(angle);

                double px = center.x + dirX * 0.2;
                double pz = center.z + dirZ * 0.2;

                double vx = dirX * 0.45;
                double vz = dirZ * 0.45;

                server.sendParticles(
                        ParticleTypes.CAMPFIRE_COSY_SMOKE,
                        px, smokeY, pz,
                        0,
                        vx, 0.0, vz,
                        0.8
                );
            }
        }
    }


    //Animations & sounds
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Upper body priority: intro, slam, sweep, airborne, punch, brave jump, then run or idle;
        // the first match wins, so a punch never shows during a sweep.
        controllers.add(new AnimationController<>(this, "upper", 2, state -> {

            // Both controllers play the same intro animation.
            if (isIntroActive()) {
                state.getController().setAnimationSpeed(1.0);
                return state.setAndContinue(INTRO);
            }

            // The slam outranks the sweep and punch poses.
            if (isSlamAnimClient()) {
                state.getController().setAnimationSpeed(1.0);
                return state.setAndContinue(SLAM);
            }

            // An unknown sweep id during a running sweep falls back to idle.
            if (getSweepAnimTicksClient() > 0) {
                state.getController().setAnimationSpeed(1.0);
                return switch (getSweepAnimClient()) {
                    case CHARGE -> state.setAndContinue(SWEEP_CHARGE);
                    case RELEASE -> state.setAndContinue(SWEEP_RELEASE);
                    default -> state.setAndContinue(UPPER_IDLE);
                };
            }

            // The airborne pose outranks punches, so punches thrown after 40 ticks in the air show
            // the airborne pose.
            if (isAirborneStateClient()) {
                state.getController().setAnimationSpeed(1.0);
                return state.setAndContinue(UPPER_AIRBORNE);
            }

            // Punch animations play only while the synced countdown is above zero.
            if (getPunchAnimTicksClient() > 0) {
                state.getController().setAnimationSpeed(1.0);
                return switch (getPunchAnimClient()) {
                    case CENTER1 -> state.setAndContinue(PUNCH_CENTER_1);
                    case CENTER2 -> state.setAndContinue(PUNCH_CENTER_2);
                    case UPPERCUT -> state.setAndContinue(PUNCH_UPPERCUT);
                    case LEFT1 -> state.setAndContinue(PUNCH_LEFT_1);
                    case SAXTON_PUNCH -> state.setAndContinue(SAXTON_PUNCH);
                    default -> state.setAndContinue(UPPER_IDLE);
                };
            }

            // Brave jump shows only when nothing above it applies.
            if (isBraveJumpActiveClient()) {
                state.getController().setAnimationSpeed(1.0);
                return state.setAndContinue(UPPER_BRAVE_JUMP);
            }

            // Moving means horizontal speed above 0.06 per tick, compared squared.
            Vec3 v = this.getDeltaMovement();
            double h2 = v.x * v.x + v.z * v.z;
            boolean moving = h2 > (0.06 * 0.06);

            state.getController().setAnimationSpeed(1.0);
            return state.setAndContinue(moving ? UPPER_RUN : UPPER_IDLE);
        }));

        // Legs priority differs from the upper body: slam stops the legs, brave jump outranks
        // sweeps, and sweeps use the rider pose only in flight or for an airborne windup.
        controllers.add(new AnimationController<>(this, "legs", 2, state -> {

            if (isIntroActive()) {
                state.getController().setAnimationSpeed(1.0);
                return state.setAndContinue(INTRO);
            }

            // STOP leaves the slam animation on the upper controller in charge of the whole pose.
            if (isSlamAnimClient()) {
                return PlayState.STOP;
            }

            // Brave jump rider pose
            if (isBraveJumpActiveClient()) {
                state.getController().setAnimationSpeed(1.0);
                return state.setAndContinue(LEGS_BRAVE_JUMP);
            }

            // RELEASE = flight rider pose, CHARGE only if started in air
            if (getSweepAnimTicksClient() > 0) {
                // A grounded windup falls through to the airborne or run/idle rules below.
                boolean flight = (getSweepAnimClient() == SweepAnim.RELEASE);
                boolean airCharge = (getSweepAnimClient() == SweepAnim.CHARGE) && getSweepAirStartClient();
                if (flight || airCharge) {
                    state.getController().setAnimationSpeed(1.0);
                    return state.setAndContinue(LEGS_BRAVE_JUMP);
                }
            }

            // Airborne legs only when no jump or sweep pose applies.
            if (isAirborneStateClient()) {
                state.getController().setAnimationSpeed(1.0);
                return state.setAndContinue(LEGS_AIRBORNE);
            }

            // Same 0.06 horizontal speed threshold as the upper controller.
            Vec3 v = this.getDeltaMovement();
            double h2 = v.x * v.x + v.z * v.z;
            boolean moving = h2 > (0.06 * 0.06);

            state.getController().setAnimationSpeed(1.0);
            return state.setAndContinue(moving ? LEGS_RUN : LEGS_IDLE);
        }));
    }

    /**
     * Client views of the server's readiness flags, for rendering.
     */
    public boolean isSaxtonPunchReadyClient() {
        return this.entityData.get(DATA_SAXTON_PUNCH_READY);
    }

    public boolean isSweepingChargeReadyClient() {
        return this.entityData.get(DATA_SWEEP_CHARGE_READY);
    }

    /**
     * Clamped so callers never see a negative count.
     */
    public int getSaxtonPunchGlowTicksClient() {
        return Math.max(0, this.entityData.get(DATA_SAXTON_PUNCH_GLOW_TICKS));
    }

    /**
     * Decoded through the clamping fromId.
     */
    public PunchAnim getPunchAnimClient() {
        return PunchAnim.fromId(this.entityData.get(DATA_PUNCH_ANIM));
    }

    public int getPunchAnimTicksClient() {
        return Math.max(0, this.entityData.get(DATA_PUNCH_ANIM_TICKS));
    }

    /**
     * Server-only; writes the animation id and a duration of at least 9 ticks, or 11 for the heavy
     * punch; the 13 and 16 passed by the punch code already exceed these.
     */
    private void startPunchAnimServer(PunchAnim anim, int ticks) {
        if (this.level().isClientSide) return;

        // Minimum durations keep very short animations visible for a few ticks.
        final int min = (anim == PunchAnim.SAXTON_PUNCH) ? 11 : 9;

        this.entityData.set(DATA_PUNCH_ANIM, anim.id());
        this.entityData.set(DATA_PUNCH_ANIM_TICKS, Math.max(ticks, min));
    }

    /**
     * Server-only countdown; on reaching zero the id returns to NONE.
     */
    private void tickPunchAnimServer() {
        if (this.level().isClientSide) return;

        int t = this.entityData.get(DATA_PUNCH_ANIM_TICKS);
        if (t > 0) {
            t--;
            this.entityData.set(DATA_PUNCH_ANIM_TICKS, t);

            // Resetting the id makes a later punch of the same kind a real change.
            if (t == 0) {
                this.entityData.set(DATA_PUNCH_ANIM, PunchAnim.NONE.id());
            }
        }
    }

    public SweepAnim getSweepAnimClient() {
        return SweepAnim.fromId(this.entityData.get(DATA_SWEEP_ANIM));
    }

    public int getSweepAnimTicksClient() {
        return Math.max(0, this.entityData.get(DATA_SWEEP_ANIM_TICKS));
    }

    public boolean getSweepAirStartClient() {
        return this.entityData.get(DATA_SWEEP_AIR_START);
    }

    /**
     * Duration floored at 1 so the phase is visible for at least one tick.
     */
    private void startSweepAnimServer(SweepAnim anim, int ticks, boolean airStart) {
        if (this.level().isClientSide) return;
        this.entityData.set(DATA_SWEEP_ANIM, anim.id());
        // Counted down by tickSweepAnimServer.
        this.entityData.set(DATA_SWEEP_ANIM_TICKS, Math.max(1, ticks));
        this.entityData.set(DATA_SWEEP_AIR_START, airStart);
    }

    /**
     * Server-only countdown; at zero both the phase and air-start flag reset.
     */
    private void tickSweepAnimServer() {
        if (this.level().isClientSide) return;

        int t = this.entityData.get(DATA_SWEEP_ANIM_TICKS);
        if (t > 0) {
            t--;
            this.entityData.set(DATA_SWEEP_ANIM_TICKS, t);

            // Air start resets with the phase so it cannot leak into the next sweep.
            if (t == 0) {
                this.entityData.set(DATA_SWEEP_ANIM, SweepAnim.NONE.id());
                this.entityData.set(DATA_SWEEP_AIR_START, false);
            }
        }
    }

    public boolean isAirborneStateClient() {
        return this.entityData.get(DATA_AIRBORNE);
    }

    public boolean isBraveJumpActiveClient() {
        return this.entityData.get(DATA_BRAVE_JUMP);
    }

    /**
     * Always false on the client, which keeps the gravity helpers and travel logic server-side.
     */
    public boolean isBraveJumpActiveServer() {
        return !this.level().isClientSide && this.entityData.get(DATA_BRAVE_JUMP);
    }

    /**
     * True from tryStartMightySlam until stopMightySlam.
     */
    public boolean isSlamAnimClient() {
        return this.entityData.get(DATA_SLAM_ACTIVE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    @Override
    protected float getSoundVolume() {
        // Ambient and hurt sounds play at half volume.
        return 0.5F;
    }

    @Override
    public float getVoicePitch() {
        return 1.0F;
    }

    @Override
    public SoundSource getSoundSource() {
        // Mob sounds go to the neutral channel, like the attack sounds.
        return SoundSource.NEUTRAL;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return ModSounds.SAXTON_DEATH.get();
    }

    /**
     * Live flight heading; Vec3.ZERO outside flight.
     */
    public Vec3 getSweepDir() {
        return sweepDir;
    }

    /**
     * True during flight only, not during the windup.
     */
    public boolean isSweepingFlightActive() {
        return sweepFlightTicks >= 0;
    }

    // =========================
    // HP-based speed phases
    // =========================
    private void updateSpeedPhase() {
        // Adds a movement speed multiplier by health phase: 1.11 below 75 percent, 1.22 below 50,
        // 1.35 below 25; the modifier is replaced only when the phase changes.
        AttributeInstance moveAttr = this.getAttribute(Attributes.MOVEMENT_SPEED);
        if (moveAttr == null) return;

        // At 150 of 330 health the ratio is 0.4545, phase 2, multiplier 1.22.
        float ratio = this.getHealth() / this.getMaxHealth();

        // Phase by HP (below 75/50/25%)
        int level;
        if (ratio < 0.25F) level = 3;
        else if (ratio < 0.50F) level = 2;
        else if (ratio < 0.75F) level = 1;
        else level = 0;

        // Same thresholds as getSpeedPhaseLevel.
        float phaseMul = switch (level) {
            case 1 -> 1.11F;
            case 2 -> 1.22F;
            case 3 -> 1.35F;
            default -> 1.00F;
        };

        // lastSpeedPhase starts at 1.0, so nothing is added until health falls below 75 percent.
        if (phaseMul == lastSpeedPhase) return;

        // replace phase modifier only when changed
        moveAttr.removeModifier(SPEED_PHASE_ID);
        // The modifier is transient and not saved; after a reload lastSpeedPhase is 1.0 again, so
        // a lower phase re-adds it on the first tick.
        lastSpeedPhase = phaseMul;

        // Phase 0 leaves the attribute with no modifier.
        if (phaseMul != 1.0F) {
            moveAttr.addTransientModifier(
                    new AttributeModifier(
                            SPEED_PHASE_ID,
                            (double) phaseMul - 1.0,
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
                    )
            );
        }
    }

    /**
     * Health phase 0..3 from the same 75, 50 and 25 percent thresholds, used for the damage cap
     * and enrage particles.
     */
    private int getSpeedPhaseLevel() {
        float ratio = this.getHealth() / this.getMaxHealth();
        if (ratio < 0.25F) return 3;
        if (ratio < 0.50F) return 2;
        if (ratio < 0.75F) return 1;
        return 0;
    }

    /**
     * Per-hit damage cap by phase: 10, 8, 6 and 4 percent of max health; at 330 health that is 33
     * at phase 0 and 13.2 at phase 3.
     */
    private float getIncomingDamageCapFraction() {
        // 10/8/6/4% of MAX HP per hit
        return switch (getSpeedPhaseLevel()) {
            case 1 -> 0.08F;
            case 2 -> 0.06F;
            case 3 -> 0.04F;
            default -> 0.10F;
        };
    }

    // =========================
    // Enrage FX (client): flame particles all over hitbox
    // =========================
    private void spawnEnrageParticlesClient() {
        // Client-only flames over the hitbox: up to 1, 2 or 3 per tick with chances 0.25, 0.55 and
        // 0.80 by phase; nothing at phase 0.
        int level = getSpeedPhaseLevel();
        if (level <= 0) return;

        int maxCount;
        float chance;

        // Phase 3 uses the default branch.
        switch (level) {
            case 1 -> { maxCount = 1; chance = 0.25F; } // 75%
            case 2 -> { maxCount = 2; chance = 0.55F; } // 50%
            default -> { maxCount = 3; chance = 0.80F; } // 25%
        }

        AABB box = this.getBoundingBox();
        double xSize = box.getXsize();
        double ySize = box.getYsize();
        double zSize = box.getZsize();

        for (int i = 0; i < maxCount; i++) {
            // Each slot rolls its own chance, so phase 2 averages 1.1 flames per tick.
            if (this.getRandom().nextFloat() > chance) continue;

            // Position is uniform inside the bounding box.
            double x = box.minX + this.getRandom().nextDouble() * xSize;
            double y = box.minY + this.getRandom().nextDouble() * ySize;
            double z = box.minZ + this.getRandom().nextDouble() * zSize;

            double vx = (this.getRandom().nextDouble() - 0.5) * 0.02;
            double vy = this.getRandom().nextDouble() * 0.03;
            double vz = (this.getRandom().nextDouble() - 0.5) * 0.02;

            this.level().addParticle(ParticleTypes.FLAME, x, y, z, vx, vy, vz);
        }
    }

    /**
     * Server-only; destroys, without drops, every leaves block touching the bounding box grown by
     * 0.2, when mob griefing allows.
     */
    private void destroyLeavesAround() {
        if (!(this.level() instanceof ServerLevel server)) return;
        if (!EventHooks.canEntityGrief(server, this)) return;

        // The 0.2 margin catches leaves just beside or above the body, not only ones overlapping
        // it.
        AABB box = this.getBoundingBox().inflate(0.2);
        int minX = Mth.floor(box.minX);
        int minY = Mth.floor(box.minY);
        int minZ = Mth.floor(box.minZ);
        int maxX = Mth.floor(box.maxX);
        int maxY = Mth.floor(box.maxY);
        int maxZ = Mth.floor(box.maxZ);

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    pos.set(x, y, z);
                    BlockState state = server.getBlockState(pos);
                    // Only blocks in the leaves tag are broken here.
                    if (state.is(BlockTags.LEAVES)) {
                        server.destroyBlock(pos, false, this);
                    }
                }
            }
        }
    }

    // =========================
    // Damage / KB / anti-weirdness
    // =========================
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Invulnerable during the intro; during the 3 ticks after a landed hit every damage is
        // refused.
        if (isIntroActive()) return false;

        // True invulnerability after any successful hit (server-side)
        if (postHitTrueInvulTicks > 0) return false;

        // A sweep halves incoming damage before vanilla handling; actuallyHurt may halve again, so
        // a projectile during a sweep ends at 25 percent.
        float a = amount;
        if (isSweepingActive()) {
            a *= 0.5F;
        }

        // r is true only when vanilla accepted the damage.
        boolean r = super.hurt(source, a);
        // Immunity starts on the next server tick, not at once.
        if (r) {
            enablePostHitTrueInvulNextTick = true;
        }
        // Marks this game tick so setDeltaMovement scales the explosion knockback that follows.
        if (!this.level().isClientSide && r && source.is(DamageTypeTags.IS_EXPLOSION)) {
            pendingExplosionKbTick = this.level().getGameTime();
        }

        // Retaliation runs even when the damage was refused.
        Entity attackerEnt = source.getEntity();
        if (attackerEnt instanceof LivingEntity attacker && attacker.isAlive()) {

            // ignore creative/spectator players
            if (attacker instanceof Player p && (p.isCreative() || p.isSpectator())) {
                return r;
            }

            // keep the current target if it is at least as close as the attacker
            LivingEntity cur = this.getTarget();
            // The target changes only if the attacker is strictly closer; current target 5 blocks
            // away and attacker 8 blocks away keeps the current target.
            boolean switchTarget = true;
            // A dead or missing current target always lets the attacker take over.
            if (cur != null && cur.isAlive() && cur != attacker) {
                double curD2 = this.distanceToSqr(cur);
                double atkD2 = this.distanceToSqr(attacker);
                if (curD2 <= atkD2) {
                    switchTarget = false;
                }
            }

            // switch target to the attacker
            if (switchTarget) this.setTarget(attacker);

            // count stun damage / recent attack only if damage actually went through
            if (!this.level().isClientSide && r) {
                // Opens the 40-tick window in which stun tracking is active.
                recentAttackedTicks = 40;

                // The recorded amount is after sweep halving but before the actuallyHurt
                // reductions and cap.
                if (isStunnedLikeServer() && stunBurstCooldownTicks <= 0) {
                    long now = this.level().getGameTime();
                    // Negative amounts are recorded as zero.
                    float add = Math.max(0.0F, a);
                    stunDamage.addLast(new StunDmgSample(now, add));
                    stunDamageTotal += add;
                    stunHitCount++;
                }
            }
        }

        return r;
    }

    @Override
    protected void actuallyHurt(DamageSource source, float amount) {
        // Halves damage from mercs, projectiles, magic or explosions from living sources, fire,
        // and anything dealt from more than 6 blocks, then caps the result per hit by health
        // phase.
        boolean reduce = false;

        Entity srcEnt = source.getEntity();
        Entity direct = source.getDirectEntity();
        // Mercs are matched as either the source or the direct entity.
        if (srcEnt instanceof MercEntity || direct instanceof MercEntity) reduce = true;

        if (!reduce) {
            if (direct instanceof Projectile) reduce = true;
            else {
                try {
                    // Probe exceptions are swallowed, leaving reduce false.
                    if (source.is(DamageTypeTags.IS_PROJECTILE)) reduce = true;
                } catch (Throwable ignored) {}
            }
        }

        if (!reduce) {
            boolean isMagic = false;
            try {
                // Damage types in the witch-resistant tag stand in for magic here; only ones from
                // a living source count.
                isMagic = source.is(DamageTypeTags.WITCH_RESISTANT_TO);
            } catch (Throwable ignored) {}
            // Effects with no living source, such as ambient magic, are not halved.
            if (isMagic && srcEnt instanceof LivingEntity) reduce = true;
        }

        if (!reduce) {
            boolean isExplosion = false;
            try {
                isExplosion = source.is(DamageTypeTags.IS_EXPLOSION);
            } catch (Throwable ignored) {}
            // Explosions with no living source are not halved.
            if (isExplosion && srcEnt instanceof LivingEntity) reduce = true;
        }

        if (!reduce) {
            boolean isFire = false;
            try {
                isFire = source.is(DamageTypeTags.IS_FIRE);
            } catch (Throwable ignored) {}
            // Fire damage is halved whatever its source.
            if (isFire) reduce = true;
        }

        if (!reduce) {
            // Distance is measured from the direct entity when there is one, so a near arrow from
            // a far shooter is still judged by the arrow.
            Entity dealer = (direct != null) ? direct : srcEnt;
            if (dealer != null && dealer != this) {
                // More than 6 blocks away counts as ranged.
                if (dealer.distanceToSqr(this) > FAR_ATTACK_DIST_SQR) reduce = true;
            }
        }

        // One halving at most, however many rules matched.
        if (reduce) amount *= NON_MELEE_REDUCTION_MULT;

        // Damage cap (10/8/6/4% max HP after 75/50/25 HP thresholds)
        // Generic kill damage is not capped.
        if (ModCommonConfig.COMMON.mobs.saxtonHale.enableDamageCap.get()
                && !source.is(DamageTypes.GENERIC_KILL)) {
            // Trace at phase 0 with 330 health: a 100-damage projectile is halved to 50, then
            // capped to 33.
            float cap = this.getMaxHealth() * getIncomingDamageCapFraction();
            if (amount > cap) amount = cap;
        }

        // NeoForge applies the damage held by the current damage container, not the amount passed on.
        if (!this.damageContainers.isEmpty()) this.damageContainers.peek().setNewDamage(amount);
        // The container update above must come before this call.
        super.actuallyHurt(source, amount);
    }

    /**
     * Fires the nearby-death advancement for every living server player within 32 blocks.
     */
    private void triggerNearbySaxtonDeathAdvancement() {
        if (!(this.level() instanceof ServerLevel server)) return;

        final double radius = 32.0;
        final AABB box = this.getBoundingBox().inflate(radius);

        // The box is a coarse first filter; the squared distance check below makes the range
        // spherical.
        for (ServerPlayer player : server.getEntitiesOfClass(ServerPlayer.class, box, p -> p.isAlive())) {
            // 32 squared is 1024.
            if (player.distanceToSqr(this) <= radius * radius) {
                ModCriteriaTriggers.SAXTON_NEARBY_DEATH.get().trigger(player);
            }
        }
    }

    @Override
    public void die(DamageSource source) {
        // Trigger when Saxton dies (server side)
        if (!this.level().isClientSide) {
            // Advancements fire before vanilla death handling.
            triggerNearbySaxtonDeathAdvancement();
        }

        super.die(source);
    }


    @Override
    public boolean canBeSeenAsEnemy() {
        // Other mobs do not see it as an enemy during the intro.
        if (isIntroActive()) return false;
        return super.canBeSeenAsEnemy();
    }

    @Override
    public void setDeltaMovement(Vec3 motion) {
        // The first velocity change in the tick of a successful explosion hit keeps only 35
        // percent of the change from the current velocity, then the marker clears.
        if (!this.level().isClientSide && pendingExplosionKbTick == this.level().getGameTime()) {
            pendingExplosionKbTick = -1L;

            Vec3 cur = this.getDeltaMovement();
            Vec3 impulse = motion.subtract(cur);

            // Trace: current (0,0,0), requested (1,0.5,0), result (0.35,0.175,0).
            motion = cur.add(impulse.scale(EXPLOSION_KB_MULT));
        } else if (!this.level().isClientSide && pendingExplosionKbTick != -1L && this.level().getGameTime() > pendingExplosionKbTick) {
            pendingExplosionKbTick = -1L;
        }

        super.setDeltaMovement(motion);
    }

    @Override
    public void push(Entity other) {
        // After vanilla pushing, living entities touching the mob get an extra 0.2 horizontal
        // shove away from it.
        super.push(other);
        if (this.level().isClientSide) return;

        // Only living entities get the extra shove; other entities get vanilla pushing only.
        if (other instanceof LivingEntity le) {
            if (!le.isAlive() || le == this) return;

            double dx = le.getX() - this.getX();
            double dz = le.getZ() - this.getZ();
            double d2 = dx * dx + dz * dz;
            // Entities at the same horizontal point are skipped, since no direction exists.
            if (d2 < 1.0e-6) return;

            double inv = 1.0 / Math.sqrt(d2);
            // Added through push, so it stacks with the vanilla push above.
            double strength = 0.20;

            le.push(dx * inv * strength, 0.0, dz * inv * strength);
            le.hasImpulse = true;
            le.hurtMarked = true;
        }
    }

    @Override
    public void travel(Vec3 travelVector) {
        // The intro freezes movement input while gravity and vanilla physics keep running.
        if (isIntroActive()) {
            super.travel(Vec3.ZERO);
            return;
        }

        // On the server during an airborne brave jump outside fluids, normal travel runs, then
        // horizontal speed is raised to at least 90 percent of the launch speed.
        if (isBraveJumpActiveServer() && !this.onGround() && !this.isInFluidType()) {

            // Нормальный vanilla/Goal-driven travel
            super.travel(travelVector);

            // keep horizontal speed at least 90% of the jump's target speed
            if (braveJumpTargetHorizSpeed > 0.0) {
                Vec3 v = this.getDeltaMovement();
                double hx = v.x;
                double hz = v.z;
                double hLen = Math.sqrt(hx * hx + hz * hz);

                // Launch speed 0.55 gives a floor of 0.495; a horizontal speed of 0.45 is raised
                // to 0.495 in the same direction.
                double minSpeed = braveJumpTargetHorizSpeed * 0.90;

                // Faster motion is left alone; only a shortfall is corrected.
                if (hLen < minSpeed) {
                    Vec3 dir;
                    // With no horizontal motion, the look direction sets the boost, or +Z if
                    // looking straight up or down.
                    if (hLen > 1.0e-6) {
                        dir = new Vec3(hx / hLen, 0.0, hz / hLen);
                    } else {
                        // fallback по взгляду
                        Vec3 look = this.getLookAngle();
                        dir = new Vec3(look.x, 0.0, look.z);
                        double l2 = dir.lengthSqr();
                        if (l2 < 1.0e-6) dir = new Vec3(0.0, 0.0, 1.0);
                        else {
                            double inv = 1.0 / Math.sqrt(l2);
                            dir = new Vec3(dir.x * inv, 0.0, dir.z * inv);
                        }
                    }

                    // boost only horizontal components to approaching speed
                    this.setDeltaMovement(dir.x * minSpeed, v.y, dir.z * minSpeed);
                }
            }

            return;
        }

        super.travel(travelVector);
    }

    // =========================
    // NBT + misc
    // =========================
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Only intro and airplane state are saved; attack timers, charges and cooldowns restart
        // from their field defaults after a reload.
        super.addAdditionalSaveData(tag);
        // Saved together with the remaining count so a reloaded mob resumes the intro.
        tag.putBoolean("IntroActive", this.isIntroActive());
        tag.putInt("IntroTicks", this.entityData.get(DATA_INTRO_TICKS));
        tag.putBoolean("SpawnedFromAirplane", this.wasSpawnedFromAirplane());
        tag.putBoolean("AirplaneLandingHandled", airplaneLandingHandled);
        tag.putBoolean("IntroSoundPlayed", introSoundPlayed);
        tag.putInt("NoTargetDespawnTicks", noTargetDespawnTicks);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        // Airborne state restarts from scratch after loading.
        super.readAdditionalSaveData(tag);
        // Resetting the counter means an airplane mob still falling after a reload waits 40 ticks
        // to show the airborne pose.
        airborneCounterTicks = 0;
        this.entityData.set(DATA_AIRBORNE, false);
        // Intro state is restored directly into synched data so clients see it.
        this.entityData.set(DATA_INTRO_ACTIVE, tag.getBoolean("IntroActive"));
        this.entityData.set(DATA_INTRO_TICKS, tag.getInt("IntroTicks"));
        this.entityData.set(DATA_SPAWNED_FROM_AIRPLANE, tag.getBoolean("SpawnedFromAirplane"));

        // A missing tag reads as false, arming the landing sequence for an airplane spawn.
        airplaneLandingHandled = tag.getBoolean("AirplaneLandingHandled");
        introSoundPlayed = tag.getBoolean("IntroSoundPlayed");

        noTargetDespawnTicks = tag.getInt("NoTargetDespawnTicks");
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level,
                                        DifficultyInstance difficulty,
                                        MobSpawnType reason,
                                        @Nullable SpawnGroupData spawnData) {
        // Max health comes from config at spawn and health is filled to it; later config changes
        // do not touch existing mobs.
        SpawnGroupData data = super.finalizeSpawn(level, difficulty, reason, spawnData);

        AttributeInstance max = this.getAttribute(Attributes.MAX_HEALTH);
        if (max != null) {
            // The base value is replaced; modifiers on the attribute stay.
            max.setBaseValue((double) ModCommonConfig.COMMON.mobs.saxtonHale.maxHealth.get());
            this.setHealth((float) max.getBaseValue());
        }
        return data;
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float damageMultiplier, DamageSource source) {
        // Never takes fall damage, which the slams and jumps rely on.
        return false;
    }

    @Override
    public int getMaxFallDistance() {
        // Lets pathfinding plan drops of up to 256 blocks.
        return 256;
    }

    @Override
    public int getMaxHeadYRot() {
        // The head turns at most 25 degrees from the body.
        return 25;
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        // The boss bar is shown to a player while the client tracks the mob.
        super.startSeenByPlayer(player);
        if (bossEvent != null) bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        // Players are removed when tracking stops, so only nearby players see the bar.
        if (bossEvent != null) bossEvent.removePlayer(player);
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayerSquared) {
        // Never despawns for distance; only airplane spawns leave, via their no-target timer.
        return false;
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        // Keeps the boss bar title in step with a renamed display name.
        super.setCustomName(name);
        if (bossEvent != null) bossEvent.setName(this.getDisplayName());
    }

    /**
     * 2.5 percent of the victim's max health: 0.5 against 20 health, 8.25 against 330.
     */
    private float bonusDamage(LivingEntity victim) {
        return (victim == null) ? 0.0F : victim.getMaxHealth() * BONUS_DAMAGE_FRACTION;
    }

    /**
     * Minecraft yaw convention: 0 degrees faces +Z and 90 faces -X.
     */
    private static Vec3 forwardFromYaw(float yawDeg) {
        double yaw = Math.toRadians(yawDeg);
        double sy = Math.sin(yaw);
        double cy = Math.cos(yaw);
        return new Vec3(-sy, 0.0, cy).normalize();
    }

    /**
     * Inverse of forwardFromYaw, wrapped to -180..180; a point at -X gives atan2(0, -1) = 180,
     * minus 90 = 90, and forwardFromYaw(90) points to -X.
     */
    private float yawToPos(Vec3 pos) {
        double dx = pos.x - this.getX();
        double dz = pos.z - this.getZ();
        // atan2 takes z first, giving the angle from +X; subtracting 90 converts it to yaw from
        // +Z.
        float yaw = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
        return Mth.wrapDegrees(yaw);
    }

    /**
     * Setting yaw, head and body together turns the model and hit boxes at once rather than over
     * several ticks.
     */
    private void setYawAll(float yaw) {
        this.setYRot(yaw);
        this.setYHeadRot(yaw);
        this.setYBodyRot(yaw);
    }
}
