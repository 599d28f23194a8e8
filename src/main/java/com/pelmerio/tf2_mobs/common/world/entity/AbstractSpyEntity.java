/*
 * Drives a mercenary mob that fights with a six-round primary gun or a knife, cloaks using a
 * rechargeable invisibility charge, and disguises itself before closing on a target; concrete
 * subclasses supply only the faction colour. On the server, tick advances four things in order:
 * the backstab give-up timer, the invisibility watch, the pending disguise and the cached crowd
 * scan. Each of these reads fields the others write, such as the current target, the fade counters
 * and the disguise cooldown. State that the client needs is mirrored into synced entity data, so
 * the GeckoLib controllers, render alpha and animation timers read the same values the server
 * decides with. decideCombatSlot picks the weapon from target type, facing, ammo and these flags.
 * The damage path turns a melee hit from behind into a fixed 30-damage backstab, and the
 * Ambassador rolls a headshot only inside performFireServer.
 */
package com.pelmerio.tf2_mobs.common.world.entity;

import com.pelmerio.tf2_mobs.common.ai.FreeAimMoveControl;
import com.pelmerio.tf2_mobs.common.ai.SpyXpVacuumHelper;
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
import com.pelmerio.tf2_mobs.common.ai.goals.SapBuildingGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.SpyBackstabGoal;
import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritType;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2Crits;
import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.sapper.SapperHelper;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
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
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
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
 * Abstract base for the two faction variants; the only abstract member is getFactionColor, which
 * getName uses to tint the displayed name.
 */
public abstract class AbstractSpyEntity extends MercEntity implements GeoEntity {

    /**
     * Per-entity GeckoLib cache, handed back unchanged by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    // ammo
    public static final int MAX_RESERVE_PRIMARY = 24;
    /**
     * Rounds per clip; the reserve cap of 24 is tracked separately in the base ammo store, so a
     * full Spy holds 6 loaded plus 24 spare.
     */
    public static final int CLIP_PRIMARY = 6;

    /**
     * Loaded rounds in the primary clip; only tryConsumeAmmo spends them, and setClipAmmo and
     * readAdditionalSaveData clamp them to 0..6.
     */
    protected int clipPrimary = CLIP_PRIMARY;

    // invisibility watch constants
    protected static final int INVIS_REACTION_DELAY_TICKS = 10; // 0.5s delay before activating invis
    /**
     * Consecutive server ticks on which tickInvisibilityWatch wanted to cloak; any tick without
     * that wish resets it, so cloaking needs 10 unbroken ticks of the same conditions.
     */
    protected int invisReactionTicks = 0;

    // Melee timing memory
    protected long lastMeleeHitTick = -1L;
    /**
     * Time and entity id of the last knife hit that dealt damage. decideCombatSlot switches back
     * to the gun once more than 200 ticks pass without a new hit on the same target; -1 and a tick
     * of 0 or less mean no hit yet.
     */
    protected int lastMeleeHitTargetId = -1;

    // Animation sync (server -> client).
    protected int backstabAnimTicks = 0;
    /**
     * Server-side countdowns for the stab and sap animations, copied into DATA_BACKSTAB_ANIM_TICKS
     * and DATA_SAP_ANIM_TICKS so the client controller can tell whether to play them.
     */
    protected int sapAnimTicks = 0;

    /**
     * 20 * 9 = 180 ticks in the melee slot without a damaging knife hit on the same target before
     * blockBackstabGoal forces the Spy off the knife.
     */
    private static final int BACKSTAB_NO_HIT_TIMEOUT_TICKS = 20 * 9;
    /**
     * Target the give-up timer is counting for; a different or invalid target resets the counter
     * and the block.
     */
    @Nullable private LivingEntity backstabGoalTrackedTarget;
    /**
     * Ticks counted toward BACKSTAB_NO_HIT_TIMEOUT_TICKS; every damaging knife hit in
     * dealMercDamageOnce sets it back to 0.
     */
    private int backstabNoHitTicks;
    /**
     * Once set, decideCombatSlot prefers the gun; it stays set until tickBackstabGoalBlock sees
     * the target change or stop being valid.
     */
    private boolean backstabGoalBlocked;

    /**
     * After invisibility ends, handleInvisibilityAggroDrop keeps running for these 10 ticks, so
     * mobs that lost the Spy are still cleared again if they re-target it.
     */
    protected static final int INVIS_GRACE_TICKS = 10; // small anti-reacquire window
    /**
     * Full charge. At 2.5 drain per tick a full watch lasts 200 ticks; at 1.0 regen per tick an
     * empty watch needs 200 ticks to reach the 200 activation minimum and 500 to refill.
     */
    protected static final int INVIS_MAX_CHARGE = 500;

    /**
     * Length of both fade-in and fade-out; also the divisor getInvisibilityAlpha uses to turn the
     * synced fade count into a 0..1 fraction.
     */
    protected static final int INVIS_FADE_TICKS = 16;

    /**
     * Id of the transient attack-damage modifier; reusing one id lets
     * applyInvisibilityAttackModifier detect an existing copy and removeInvisibilityAttackModifier
     * remove it.
     */
    private static final ResourceLocation INVIS_ATTACK_MOD_ID = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "spy_invis_attack_zero");

    /**
     * Kept as a double so the 2.5-per-tick drain is exact; saved rounded to an int.
     */
    protected double invisCharge = INVIS_MAX_CHARGE;
    /**
     * Server truth for the cloak; clients read DATA_INVIS_ACTIVE instead through
     * isInvisibilityWatchActive.
     */
    protected boolean invisActive = false;

    /**
     * beginInvisibility and endInvisibility each set one fade counter to 16 and zero the other, so
     * at most one of them is non-zero after either call.
     */
    protected int invisFadeInTicks = 0;
    protected int invisFadeOutTicks = 0;

    /**
     * Counts down from INVIS_GRACE_TICKS after endInvisibility.
     */
    protected int invisGraceTicks = 0;

    /**
     * Saturates at Integer.MAX_VALUE instead of overflowing; reaching 20 while cloaked ends
     * invisibility.
     */
    protected int ticksWithoutCombatTarget = 0;

    /**
     * Set to at least 50 by endInvisibility and checked by both the auto-activate test and
     * beginInvisibility, so a new cloak cannot start for 2.5 seconds.
     */
    protected int invisReenterCooldownTicks = 0;

    /**
     * Set to at least 10 by endInvisibility; while positive, knife damage is 0 and
     * setCombatTrigger forces the trigger up.
     */
    protected int meleeAfterInvisLockTicks = 0;

    /**
     * Last value canBeSeenAsEnemy returned while disguised; a false-to-true change is what fires
     * onBecameVisibleToEnemies.
     */
    protected boolean lastCanBeSeenAsEnemyFlag = true;

    /**
     * Blocks scheduling and applying disguises while positive; clearDisguise raises it to 170
     * ticks when a disguise actually ends.
     */
    protected int disguiseCooldownTicks = 0;

    /**
     * Countdown of the 20-tick disguise-kit phase; while disguisePending and this is positive, the
     * kit flag is synced on, smoke is emitted and the gun trigger is held up.
     */
    protected int disguisePrepareTicks = 0;
    protected boolean disguisePending = false;

    // cached crowd scan around the current target
    protected boolean crowdedAroundTargetCached = false;
    /**
     * Ticks until the next crowd recompute; setTarget zeroes it on target change so the next tick
     * rescans.
     */
    protected int crowdScanCooldownTicks = 0;
    /**
     * Each rescan waits a random 20..30 ticks, which spreads the entity-box query over time
     * instead of running it every tick.
     */
    protected int crowdScanIntervalMin = 20;
    protected int crowdScanIntervalMax = 30;

    /**
     * Set to 140 ticks by hurt when the player this Spy is targeting damages it; while it runs,
     * hasRecentDamageFromPlayerTarget is true for that player only.
     */
    protected int playerDamageMemoryTicks = 0;
    protected int playerDamageMemoryTargetId = -1;

    /**
     * Two primary guns. The id is what save data stores, the ordinal is what DATA_PRIMARY_WEAPON
     * syncs, and visualKey is exposed through visualKey().
     */
    public enum SpyPrimaryWeapon {
        REVOLVER("revolver", "default_revolver"),
        AMBASSADOR("ambassador", "ambassador");

        private final String id;
        private final String visualKey;

        SpyPrimaryWeapon(String id, String visualKey) {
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
         * Linear match on id; an unknown id, or null (equals on the constant's id returns false),
         * falls back to REVOLVER.
         */
        public static SpyPrimaryWeapon fromId(String id) {
            for (SpyPrimaryWeapon weapon : values()) {
                if (weapon.id.equals(id)) {
                    return weapon;
                }
            }
            return REVOLVER;
        }

        /**
         * Guards decoding of the synced int: any ordinal outside 0..length-1 reads as REVOLVER.
         */
        public static SpyPrimaryWeapon fromOrdinal(int ordinal) {
            SpyPrimaryWeapon[] values = values();
            if (ordinal < 0 || ordinal >= values.length) {
                return REVOLVER;
            }
            return values[ordinal];
        }

        /**
         * Uniform pick over all constants; used by finalizeSpawn, so each new Spy has an equal
         * chance of either gun.
         */
        public static SpyPrimaryWeapon random(RandomSource random) {
            SpyPrimaryWeapon[] values = values();
            return values[random.nextInt(values.length)];
        }
    }

    /**
     * Set to 12 after each Ambassador shot and reduced by 1 per server tick; a headshot can only
     * roll while it is 0.
     */
    private int ambassadorHeadshotCooldownTicks = 0;
    /**
     * True only between the two checks in performFireServer, so canAmbassadorHeadshot accepts hits
     * from the shot being fired and none from any other damage path.
     */
    private boolean ambassadorCanHeadshotThisShot = false;

    /**
     * Stored by ordinal in DATA_DISGUISE_KIND and in save data; getDisguiseKind clamps
     * out-of-range values, so reordering constants changes what old saves decode to.
     */
    public enum DisguiseKind {
        NONE,
        MERC,
        HOSTILE_MOB,
        PASSIVE_MOB
    }

    /**
     * Stored by ordinal in DATA_DISGUISE_MERC, with -1 meaning no merc disguise;
     * getDisguiseMercType rejects anything outside the constant range.
     */
    public enum MercDisguiseType {
        SCOUT,
        SOLDIER,
        PYRO,
        DEMO,
        HEAVY,
        ENGINEER,
        MEDIC,
        SNIPER,
        SPY
    }

    /**
     * Passive-mob disguise candidates; beginDisguiseForTarget picks one uniformly for targets that
     * are neither enemy mercs nor Enemy mobs.
     */
    private static final EntityType<?>[] PASSIVE_DISGUISE_POOL = new EntityType<?>[] {
            EntityType.COW,
            EntityType.PIG,
            EntityType.SHEEP,
            EntityType.CHICKEN
    };

    /**
     * Hostile-mob disguise candidates, used when the target implements Enemy.
     */
    private static final EntityType<?>[] HOSTILE_DISGUISE_POOL = new EntityType<?>[] {
            EntityType.ZOMBIE,
            EntityType.SKELETON,
            EntityType.SPIDER,
            EntityType.CREEPER
    };

    /**
     * Returns the registry id of a random pool entry; null only when the pool is empty, and the
     * caller then clears the disguise.
     */
    @Nullable
    public ResourceLocation pickRandomPassiveDisguiseId(RandomSource random) {
        if (PASSIVE_DISGUISE_POOL.length == 0) return null;
        EntityType<?> chosen = PASSIVE_DISGUISE_POOL[random.nextInt(PASSIVE_DISGUISE_POOL.length)];
        return BuiltInRegistries.ENTITY_TYPE.getKey(chosen);
    }

    @Nullable
    public ResourceLocation pickRandomHostileDisguiseId(RandomSource random) {
        if (HOSTILE_DISGUISE_POOL.length == 0) return null;
        EntityType<?> chosen = HOSTILE_DISGUISE_POOL[random.nextInt(HOSTILE_DISGUISE_POOL.length)];
        return BuiltInRegistries.ENTITY_TYPE.getKey(chosen);
    }

    /**
     * Starts on the primary slot with a full 24-round reserve, while clipPrimary starts full from
     * its initializer; FreeAimMoveControl replaces the default move control.
     */
    protected AbstractSpyEntity(EntityType<? extends AbstractSpyEntity> type, Level level) {
        super(type, level);
        this.xpReward = 5;
        setActiveSlot(WeaponSlot.PRIMARY);
        setAmmo(WeaponSlot.PRIMARY, MAX_RESERVE_PRIMARY);

        this.moveControl = new FreeAimMoveControl(this);
    }


    // Upper body
    private static final RawAnimation REV_IDLE = RawAnimation.begin().thenLoop("spy.revolver.idle");
    /**
     * Upper-body loops, one per weapon slot for standing and running; the main controller picks
     * between them with isMovingEvenSlow.
     */
    private static final RawAnimation SAP_IDLE = RawAnimation.begin().thenLoop("spy.sapper.idle");
    private static final RawAnimation KNF_IDLE = RawAnimation.begin().thenLoop("spy.knife.idle");
    private static final RawAnimation REV_RUN = RawAnimation.begin().thenLoop("spy.revolver.running");
    private static final RawAnimation SAP_RUN = RawAnimation.begin().thenLoop("spy.sapper.running");
    private static final RawAnimation KNF_RUN = RawAnimation.begin().thenLoop("spy.knife.running");
    private static final RawAnimation REV_RELOAD = RawAnimation.begin().thenLoop("spy.revolver.reloading");
    private static final RawAnimation REV_RELOAD_RUN = RawAnimation.begin().thenLoop("spy.revolver.reloading.running");
    /**
     * One-shot clips. The main controller restarts them when a new swing or sap begins and returns
     * to the matching loop once hasAnimationFinished reports true.
     */
    private static final RawAnimation KNF_STAB = RawAnimation.begin().then("spy.knife.stabbing", Animation.LoopType.PLAY_ONCE);
    private static final RawAnimation KNF_BACKSTAB = RawAnimation.begin().then("spy.knife.backstabbing", Animation.LoopType.PLAY_ONCE);
    private static final RawAnimation SAP_SAP = RawAnimation.begin().then("spy.sapper.sapping", Animation.LoopType.PLAY_ONCE);
    private static final RawAnimation DISG_IDLE = RawAnimation.begin().thenLoop("spy.disguise.idle");
    private static final RawAnimation DISG_RUN = RawAnimation.begin().thenLoop("spy.disguise.running");

    // Legs
    private static final RawAnimation LEGS_IDLE_1 = RawAnimation.begin().thenLoop("spy.idle.legs1");
    /**
     * Second idle leg pose, used while the disguise kit runs or the knife is out; LEGS_IDLE_1
     * covers every other standing case.
     */
    private static final RawAnimation LEGS_IDLE_2 = RawAnimation.begin().thenLoop("spy.idle.legs2");
    private static final RawAnimation LEGS_RUN = RawAnimation.begin().thenLoop("spy.running.legs");

    // Dance
    private static final RawAnimation DANCE = RawAnimation.begin().thenLoop("spy.kazotsky_kick");

    /**
     * Synced copy of invisActive so clients can answer isInvisibilityWatchActive and isInvisible.
     */
    private static final EntityDataAccessor<Boolean> DATA_INVIS_ACTIVE =
            SynchedEntityData.defineId(AbstractSpyEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Synced max of the fade-in and fade-out counters; zero means no fade in progress on the
     * client.
     */
    private static final EntityDataAccessor<Integer> DATA_INVIS_FADE =
            SynchedEntityData.defineId(AbstractSpyEntity.class, EntityDataSerializers.INT);

    /**
     * Disguise state lives only in synced data, so server logic and client rendering read the same
     * values without separate fields.
     */
    private static final EntityDataAccessor<Integer> DATA_DISGUISE_KIND =
            SynchedEntityData.defineId(AbstractSpyEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_DISGUISE_MERC =
            SynchedEntityData.defineId(AbstractSpyEntity.class, EntityDataSerializers.INT);
    /**
     * Disguise team id, with -1 meaning the Spy's own team (see getDisguiseTeam).
     */
    private static final EntityDataAccessor<Integer> DATA_DISGUISE_TEAM =
            SynchedEntityData.defineId(AbstractSpyEntity.class, EntityDataSerializers.INT);
    /**
     * Mob type id as a string; empty means none, and getDisguiseMobTypeId turns empty into null.
     */
    private static final EntityDataAccessor<String> DATA_DISGUISE_MOB_ID =
            SynchedEntityData.defineId(AbstractSpyEntity.class, EntityDataSerializers.STRING);
    /**
     * True while a disguise is being prepared; drives the disguise animations and blocks the gun
     * trigger.
     */
    private static final EntityDataAccessor<Boolean> DATA_DISGUISE_KIT_ACTIVE =
            SynchedEntityData.defineId(AbstractSpyEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Animation countdowns mirrored from the server fields; client getters read these, not the
     * fields.
     */
    private static final EntityDataAccessor<Integer> DATA_BACKSTAB_ANIM_TICKS =
            SynchedEntityData.defineId(AbstractSpyEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> DATA_SAP_ANIM_TICKS =
            SynchedEntityData.defineId(AbstractSpyEntity.class, EntityDataSerializers.INT);

    /**
     * Primary weapon ordinal, decoded by getPrimaryWeapon with REVOLVER as the fallback.
     */
    private static final EntityDataAccessor<Integer> DATA_PRIMARY_WEAPON =
            SynchedEntityData.defineId(AbstractSpyEntity.class, EntityDataSerializers.INT);

    /**
     * Kept so issueMoveOrderToBlock can reach the goal instance; it stays null until registerGoals
     * has run.
     */
    private MercOrderMoveToBlockGoal moveOrderGoal;

    /**
     * Defaults: visible, no fade, no disguise (kind NONE, merc -1, team -1, empty mob id), kit
     * off, no animation ticks, revolver.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_INVIS_ACTIVE, false);

        builder.define(DATA_INVIS_FADE, 0);

        builder.define(DATA_DISGUISE_KIND, DisguiseKind.NONE.ordinal());
        builder.define(DATA_DISGUISE_MERC, -1);
        builder.define(DATA_DISGUISE_TEAM, -1);
        builder.define(DATA_DISGUISE_MOB_ID, "");
        builder.define(DATA_DISGUISE_KIT_ACTIVE, false);
        builder.define(DATA_BACKSTAB_ANIM_TICKS, 0);
        builder.define(DATA_SAP_ANIM_TICKS, 0);
        builder.define(DATA_PRIMARY_WEAPON, SpyPrimaryWeapon.REVOLVER.ordinal());
    }

    /**
     * Base attributes; finalizeSpawn overwrites the 12.5 max health with the configured Spy value
     * and heals to it.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 12.5)
                .add(Attributes.MOVEMENT_SPEED, 0.17)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.ATTACK_DAMAGE, 5.0)
                .add(NeoForgeMod.SWIM_SPEED, 1.8)

                ;
    }

    /**
     * Lower numbers win in the goal selector. Priority 1 holds dancing, emergency resupply,
     * reloading and sapping, priority 2 the backstab approach and priority 3 the general combat
     * goal, so sapping and backstabbing can take over from normal fighting.
     */
    @Override
    protected void registerGoals() {
        // FloatGoal at 0 keeps the Spy swimming upward before any other movement goal runs.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new KazotskyDanceGoal(this, 1.0, 28));

        // Passive wander
        this.goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, 1.0));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 8.0f));

        // ordered movement
        moveOrderGoal = new MercOrderMoveToBlockGoal(this, 1.0);
        // The same instance is stored in moveOrderGoal, which is how external move orders reach
        // it.
        this.goalSelector.addGoal(5, moveOrderGoal);
        this.goalSelector.addGoal(6, new MercRaidMoveToBlockGoal(this, 1.0, 2.5, 20));
        this.goalSelector.addGoal(6, new MercOrderMoveGoal(this, 1.0, 6.0f, 4.5f));

        // Combat target selection
        this.targetSelector.addGoal(3, new MercOwnerHurtByTargetGoal(this));
        this.targetSelector.addGoal(3, new MercOwnerHurtTargetGoal(this));
        // All three target goals share priority 3; the chained setters tune the nearest-target
        // search with the values passed here.
        this.targetSelector.addGoal(3,
                new MercNearestAttackableTargetGoal<>(this, LivingEntity.class, true)
                        .setFrontOnly(true)
                        .setVerticalFactor(0.5)
                        .setLockedRescanFactor(4.0)
                        .setSwitchHysteresis(0.85));

        // Ammo
        this.goalSelector.addGoal(1, new EmergencyResupplyAtDispenserGoal<>(this));
        this.goalSelector.addGoal(5, new RoutineResupplyAtDispenserGoal<>(this));
        // Reload at priority 1 can interrupt combat and movement goals; the numeric arguments are
        // passed through to ReloadGoal as given.
        this.goalSelector.addGoal(1, new ReloadGoal<>(this, 0.9, 8, 10, 5.0, 8.5, 4.0, 60, 100));

        // Misc
        this.goalSelector.addGoal(4, new CallMedicGoal<>(this));
        this.goalSelector.addGoal(7, new NavigateToEnemyBannerGoal<>(this, 1.0, 4.0, 40));
        this.goalSelector.addGoal(7, new GuardTeamBannerGoal<>(this, 1.0, 24.0, 60));

        // Combat (long range + strafe)
        this.goalSelector.addGoal(3, new CombatGoal<>(this, 20.0, 16.0, 12.0, null, null, null)
                .setSpeedModifier(1.0)
                .setBackpedalPushFactor(6.0)
                .setFocusDelayTicks(2)
                .setMeleeExtraReach(0.2)
                .setMeleeAttackInterval(9)
                .setFollowingTargetEvenIfNotSeen(true)
                .useSoftTargeting(false)
                .setOrbiting(true, 4.0, 3.0, 5, 9, 30, 60)
                .setMeleeSpacing(false, 0.92, 0.55, 2.0));

        // Sapping outranks backstabbing, and both outrank the priority-3 CombatGoal.
        this.goalSelector.addGoal(1, new SapBuildingGoal<>(this, 1.0, 1.8, 5.0));
        this.goalSelector.addGoal(2, new SpyBackstabGoal<>(this, 2.0, 4, 6));

        this.goalSelector.addGoal(5, new RallyApproachGoal<>(this, 1.0, 2.5));
    }

    /**
     * Silently ignores orders that arrive before registerGoals has created the goal.
     */
    @Override
    public void issueMoveOrderToBlock(BlockPos pos, int ttlTicks) {
        if (moveOrderGoal != null) {
            moveOrderGoal.issue(pos, ttlTicks);
        }
    }

    /**
     * Reads synced data, so it returns the same weapon on server and client;
     * getPrimaryWeaponClient is just an alias.
     */
    public SpyPrimaryWeapon getPrimaryWeapon() {
        return SpyPrimaryWeapon.fromOrdinal(this.entityData.get(DATA_PRIMARY_WEAPON));
    }

    public SpyPrimaryWeapon getPrimaryWeaponClient() {
        return getPrimaryWeapon();
    }

    /**
     * Null is stored as REVOLVER, so the synced ordinal is always a valid constant when written
     * here.
     */
    public void setPrimaryWeapon(SpyPrimaryWeapon weapon) {
        if (weapon == null) {
            weapon = SpyPrimaryWeapon.REVOLVER;
        }
        this.entityData.set(DATA_PRIMARY_WEAPON, weapon.ordinal());
    }

    public boolean hasAmbassador() {
        return getPrimaryWeapon() == SpyPrimaryWeapon.AMBASSADOR;
    }

    /**
     * Ordered checks, first match wins: hold order, missing or invalid target, blocked backstab,
     * then player rules, then crowding and mob rules. Example: a Mob targeting the Spy while the
     * Spy stands behind it (look dot -0.5) is neither in its view nor facing the Spy, so with ammo
     * the result is MELEE.
     */
    @Override
    public WeaponSlot decideCombatSlot() {
        LivingEntity target = this.getTarget();

        // Ammo in either the clip or the reserve counts, since an empty clip can still be
        // reloaded.
        boolean hasAmmo = clipPrimary > 0 || getReserveAmmo(WeaponSlot.PRIMARY) > 0;

        // A holding Spy prefers the gun and only draws the knife when out of ammo.
        if (getOrderMode() == OrderMode.HOLD) {
            return hasAmmo ? WeaponSlot.PRIMARY : WeaponSlot.MELEE;
        }

        if (target == null || !isValidCombatTarget(target)) {
            return hasAmmo ? WeaponSlot.PRIMARY : WeaponSlot.MELEE;
        }

        // After the 180-tick give-up, the gun is preferred until the target changes.
        if (isBackstabGoalBlocked()) {
            return hasAmmo ? WeaponSlot.PRIMARY : WeaponSlot.MELEE;
        }

        // A player who hurt the Spy within the last 140 ticks gets the gun, which takes precedence
        // over the disguise rule below.
        if (target instanceof Player) {
            if (hasRecentDamageFromPlayerTarget()) {
                return hasAmmo ? WeaponSlot.PRIMARY : WeaponSlot.MELEE;
            }
            // A disguised Spy keeps the knife against players, even with ammo.
            if (isDisguised()) {
                return WeaponSlot.MELEE;
            }
        }

        // Player target: stay on melee while invisible or when behind, revolver when in view
        if (target instanceof Player) {
            if (isInvisibilityWatchActive() || isInvisibilityFading()) {
                return WeaponSlot.MELEE;
            }
            // In view means a look dot above 0.40; any other angle while visible keeps the knife.
            if (isSpyInTargetsFov(target)) {
                return hasAmmo ? WeaponSlot.PRIMARY : WeaponSlot.MELEE;
            }
            return WeaponSlot.MELEE;
        }

        // The crowd cache is only meaningful on the server; the client always treats the target as
        // uncrowded.
        boolean crowded = !level().isClientSide && isCrowdedAroundCurrentTargetCached();

        // force ranged if crowded
        if (crowded && hasAmmo) {
            return WeaponSlot.PRIMARY;
        }

        // True when a Mob target is currently targeting this Spy.
        boolean targetAggroOnSpy = target instanceof Mob m && m.getTarget() == this;
        boolean spyInFov = isSpyInTargetsFov(target);
        boolean targetFacingBack = isBackstabTarget(target);
        // Game time of this decision, compared with lastMeleeHitTick below.
        long now = level().getGameTime();
        // Switch to the revolver once this target has gone 10s without a melee hit.
        boolean longNoMeleeForThisTarget = hasAmmo
                && lastMeleeHitTick > 0L
                && target.getId() == lastMeleeHitTargetId
                && now - lastMeleeHitTick > 20L * 10L;

        // Past this point every branch assumes ammo is available.
        if (!hasAmmo) {
            return WeaponSlot.MELEE;
        }

        // Example: last hit on this target at tick 1000, now tick 1201, so the gap of 201 exceeds
        // 200 and the gun is chosen.
        if (longNoMeleeForThisTarget) {
            return WeaponSlot.PRIMARY;
        }

        // A target already fighting the Spy and looking at it is shot rather than stabbed.
        if (targetAggroOnSpy && spyInFov) {
            return WeaponSlot.PRIMARY;
        }

        // Also shoot an aggroed target that is not facing away, which covers the sideways angles
        // between dot -0.30 and 0.40.
        if (targetAggroOnSpy && !targetFacingBack) {
            return WeaponSlot.PRIMARY;
        }

        return WeaponSlot.MELEE;
    }

    @Override
    public boolean usesCombatOrbiting(WeaponSlot slot) {
        // Orbit only with the revolver.
        return slot == WeaponSlot.PRIMARY;
    }

    /**
     * Everything after super.tick runs on the server only; clients get these results through
     * synced data.
     */
    @Override
    public void tick() {
        super.tick();

        if (level().isClientSide) {
            return;
        }

        // Ambassador cooldown counts down here, once per server tick.
        if (ambassadorHeadshotCooldownTicks > 0) {
            ambassadorHeadshotCooldownTicks -= 1;
        }

        // tickInvisibilityWatch reads the crowd cache before tickCrowdScan updates it, so
        // activation uses the result of the previous scan.
        tickBackstabGoalBlock();
        tickInvisibilityWatch();
        tickDisguise();
        tickCrowdScan();
        SpyXpVacuumHelper.tick(this);

        // The damage memory expires after 140 ticks, and its target id is cleared on the tick it
        // reaches zero.
        if (playerDamageMemoryTicks > 0) {
            playerDamageMemoryTicks -= 1;
            if (playerDamageMemoryTicks <= 0) {
                playerDamageMemoryTargetId = -1;
            }
        }

        // Synced data is written only when the value differs, which avoids redundant updates.
        if (backstabAnimTicks > 0) {
            backstabAnimTicks -= 1;
            int cur = this.entityData.get(DATA_BACKSTAB_ANIM_TICKS);
            if (cur != backstabAnimTicks) {
                this.entityData.set(DATA_BACKSTAB_ANIM_TICKS, backstabAnimTicks);
            }
        }

        if (sapAnimTicks > 0) {
            sapAnimTicks -= 1;
            int cur = this.entityData.get(DATA_SAP_ANIM_TICKS);
            if (cur != sapAnimTicks) {
                this.entityData.set(DATA_SAP_ANIM_TICKS, sapAnimTicks);
            }
        }
    }

    /**
     * Only extends the countdown. Example: with 8 ticks left, a call with 5 is ignored, while a
     * call with 12 raises it to 12; negative input counts as 0.
     */
    public void setSapAnimTicks(int ticks) {
        if (level().isClientSide) return;
        int v = Math.max(0, ticks);
        if (v > sapAnimTicks) {
            sapAnimTicks = v;
            this.entityData.set(DATA_SAP_ANIM_TICKS, sapAnimTicks);
        }
    }

    public int getSapAnimTicksClient() {
        return this.entityData.get(DATA_SAP_ANIM_TICKS);
    }

    /**
     * Alpha from the synced fade. With no fade it is 0 when cloaked and 1 when not. While fading
     * in it is fade/16, dropping toward 0; while fading out it is 0.8 minus that fraction, rising
     * as the count falls. Example: fade 8 gives 0.5 fading in and 0.3 fading out.
     */
    public float getInvisibilityAlpha(float partialTicks) {
        boolean active = isInvisibilityWatchActive();
        int fade = this.entityData.get(DATA_INVIS_FADE);
        if (fade <= 0) {
            return active ? 0.0f : 1.0f;
        }
        float t = fade / (float) INVIS_FADE_TICKS;
        if (active) return t;
        return 0.8f - t;
    }

    /**
     * Render alpha comes straight from the invisibility fade; partialTick is passed along and
     * unused by getInvisibilityAlpha.
     */
    @Override
    public float getRenderAlphaClient(float partialTick) {
        return getInvisibilityAlpha(partialTick);
    }

    /**
     * Per-tick charge update, countdowns, a data sync, aggro dropping, auto-activation, disguise
     * scheduling and the end conditions. Example: cloaking at the 200 minimum lasts 200 / 2.5 = 80
     * ticks before the charge runs out and endInvisibility is called.
     */
    protected void tickInvisibilityWatch() {
        double drainPerTick = 2.5;
        double regenPerTick = 1.0;

        if (invisActive) {
            if (invisCharge > 0.0) {
                invisCharge -= drainPerTick;
                if (invisCharge <= 0.0) {
                    invisCharge = 0.0;
                    endInvisibility();
                }
            }
        } else {
            // Do NOT recharge while fading out
            if (invisFadeOutTicks <= 0 && invisCharge < INVIS_MAX_CHARGE) {
                // Regen waits for the fade-out to finish, so the 16 fade-out ticks add no charge.
                invisCharge = Math.min(INVIS_MAX_CHARGE, invisCharge + regenPerTick);
            }
        }

        if (invisFadeInTicks > 0) invisFadeInTicks--;
        if (invisFadeOutTicks > 0) invisFadeOutTicks--;
        if (invisGraceTicks > 0) invisGraceTicks--;

        if (invisReenterCooldownTicks > 0) invisReenterCooldownTicks--;

        if (meleeAfterInvisLockTicks > 0) meleeAfterInvisLockTicks--;

        // The client only needs one fade number; begin/end ensure the other counter is zero, so
        // the max is the active fade.
        int fade = Math.max(invisFadeInTicks, invisFadeOutTicks);
        if (this.entityData.get(DATA_INVIS_FADE) != fade) {
            this.entityData.set(DATA_INVIS_FADE, fade);
        }
        // Catches changes made outside begin/end, such as invisActive restored from save data.
        if (this.entityData.get(DATA_INVIS_ACTIVE) != invisActive) {
            this.entityData.set(DATA_INVIS_ACTIVE, invisActive);
        }

        // Only drop aggro while invis is actually active, or during the brief grace window after invis ends.
        if (invisActive || invisGraceTicks > 0) {
            // Runs only while cloaked or in the grace window.
            handleInvisibilityAggroDrop();
        }

        // hasTarget feeds the no-target counter, auto-activation, disguise scheduling and both end
        // checks below.
        LivingEntity t = this.getTarget();
        boolean hasTarget = (t != null && isValidCombatTarget(t));
        if (hasTarget) {
            ticksWithoutCombatTarget = 0;
        } else if (ticksWithoutCombatTarget < Integer.MAX_VALUE) {
            ticksWithoutCombatTarget++;
        }

        // Auto activate logic (needs target + cooldown)
        boolean wantsInvisibility =
            !invisActive && !isInvisibilityFading()
                && hasTarget
                && canUseInvisibilityWatch()
                && !isCrowdedAroundCurrentTargetCached()
                && invisReenterCooldownTicks <= 0
                && (isBeingTargetedByEnemy() || shouldUseInvisAgainstPlayerTarget(t));

        // Conditions must hold for 10 ticks in a row before beginInvisibility runs; a single
        // failing tick restarts the count.
        if (wantsInvisibility) {
            invisReactionTicks++;
            if (invisReactionTicks >= INVIS_REACTION_DELAY_TICKS) {
                invisReactionTicks = 0;
                beginInvisibility();
            }
        } else {
            invisReactionTicks = 0;
        }

        // If invisible/fading and target is player (even if not currently targeting us),
        // opportunistically plant a Spy disguise if possible.
        if ((invisActive || isInvisibilityFading()) && hasTarget && t instanceof Player) {
            // Disguising is allowed here even when the player looks at the Spy, because
            // tryScheduleAutoDisguise exempts the cloaked or fading case from its in-view rule.
            if (!isDisguised() && !disguisePending && disguiseCooldownTicks <= 0) {
                tryScheduleAutoDisguise(t);
            }
        }

        // End invis once the target has been gone for 1 second
        if (invisActive && !hasTarget && ticksWithoutCombatTarget >= 20) {
            // Returning skips the backstab-range check, which cannot apply without a target
            // anyway.
            endInvisibility();
            return;
        }

        // End invis when close enough to do the backstab
        if (invisActive && hasTarget) {
            // Skipped while fading in, so a cloak started near the target is not ended in the same
            // moment.
            if (!isInvisibilityFading()) {
                double d2 = this.distanceToSqr(t);
                // A squared distance of 4.0 is 2 blocks. The fade-out that starts here keeps
                // isInvisible true for 16 ticks, so canPerformMeleeAttackNow still refuses the
                // stab until it ends.
                if (d2 <= 4.0 && isBackstabTarget(t)) {
                    endInvisibility();
                }
            }
        }
    }

    /**
     * Repeats the cooldown and charge checks so direct calls obey the same rules as
     * auto-activation. Data is synced immediately rather than on the next tick.
     */
    protected void beginInvisibility() {
        if (invisActive) return;

        if (invisReenterCooldownTicks > 0) return;
        if (!canUseInvisibilityWatch()) return;

        // Reset reaction window when success
        invisReactionTicks = 0;

        invisActive = true;
        invisFadeInTicks = INVIS_FADE_TICKS;
        invisFadeOutTicks = 0;

        this.entityData.set(DATA_INVIS_ACTIVE, true);
        this.entityData.set(DATA_INVIS_FADE, invisFadeInTicks);

        // Release the trigger immediately
        setCombatTrigger(false);

        // Zeroes attack damage for the whole cloak; removed again in endInvisibility.
        applyInvisibilityAttackModifier();

        if (!level().isClientSide) {
            final SoundEvent snd = ModSounds.INVIS_WATCH_ON.get();
            level().playSound(null, blockPosition(), snd, SoundSource.NEUTRAL, 0.6f, 1.0f);
        }
    }

    /**
     * A no-op when not cloaked, so repeated calls from hurt or forceEndInvisibilityWatch do not
     * restart the fade, cooldown or sound.
     */
    protected void endInvisibility() {
        if (!invisActive) return;

        // Reset reaction window
        invisReactionTicks = 0;

        invisActive = false;
        invisFadeOutTicks = INVIS_FADE_TICKS;
        invisFadeInTicks = 0;
        invisGraceTicks = INVIS_GRACE_TICKS;

        // Cooldown & melee lock on exit
        invisReenterCooldownTicks = Math.max(invisReenterCooldownTicks, 50);
        // Math.max keeps any longer remaining cooldown or lock instead of shortening it.
        meleeAfterInvisLockTicks = Math.max(meleeAfterInvisLockTicks, 10);

        this.entityData.set(DATA_INVIS_ACTIVE, false);
        this.entityData.set(DATA_INVIS_FADE, invisFadeOutTicks);

        // Restores normal attack damage as soon as the cloak ends, although the melee lock still
        // zeroes knife damage for 10 more ticks.
        removeInvisibilityAttackModifier();

        if (!level().isClientSide) {
            final SoundEvent snd = ModSounds.INVIS_WATCH_OFF.get();
            level().playSound(null, blockPosition(), snd, SoundSource.NEUTRAL, 0.6f, 1.0f);
        }
    }

    /**
     * ADD_MULTIPLIED_TOTAL with -1.0 multiplies the final value by (1 - 1) = 0, so 5.0 attack
     * damage becomes 0. The id check prevents adding a second copy.
     */
    protected void applyInvisibilityAttackModifier() {
        AttributeInstance inst = this.getAttribute(Attributes.ATTACK_DAMAGE);
        if (inst == null) return;
        if (inst.getModifier(INVIS_ATTACK_MOD_ID) != null) return;
        inst.addTransientModifier(new AttributeModifier(
            INVIS_ATTACK_MOD_ID,
            -1.0,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        ));
    }

    /**
     * Removes by the shared id, matching the single copy added above.
     */
    protected void removeInvisibilityAttackModifier() {
        AttributeInstance inst = this.getAttribute(Attributes.ATTACK_DAMAGE);
        if (inst == null) return;
        inst.removeModifier(INVIS_ATTACK_MOD_ID);
    }

    /**
     * 200 out of 500, so the watch can start with 40% charge.
     */
    protected boolean canUseInvisibilityWatch() {
        // Needs a minimum charge to activate
        double minCharge = 200.0;
        return invisCharge >= minCharge;
    }

    /**
     * Client and server answer from different sources: synced data on the client, the field on the
     * server.
     */
    public boolean isInvisibilityWatchActive() {
        if (level().isClientSide) {
            return this.entityData.get(DATA_INVIS_ACTIVE);
        }
        return invisActive;
    }

    /**
     * Public entry point; hurt uses it when a targeted player lands a hit.
     */
    public void forceEndInvisibilityWatch() {
        this.endInvisibility();
    }

    /**
     * On the client a single synced count stands for both fade directions.
     */
    public boolean isInvisibilityFading() {
        if (level().isClientSide) {
            return this.entityData.get(DATA_INVIS_FADE) > 0;
        }
        return invisFadeInTicks > 0 || invisFadeOutTicks > 0;
    }

    /**
     * Counts both fades as invisible, which blocks melee through canPerformMeleeAttackNow for 16
     * ticks at each edge of the cloak.
     */
    @Override
    public boolean isInvisible() {
        if (isInvisibilityWatchActive() || isInvisibilityFading()) return true;
        return super.isInvisible();
    }

    @Override
    public boolean canPerformMeleeAttackNow(@Nullable LivingEntity target) {
        // Spy can't melee while invisible/fading.
        return !isInvisible();
    }

    /**
     * During either fade this reports visible to players, even though isInvisible is true, while
     * getRenderAlphaClient supplies the partial alpha; only the fully active cloak hides it.
     */
    @Override
    public boolean isInvisibleTo(Player player) {
        if (isInvisibilityFading()) return false;
        if (isInvisibilityWatchActive()) return true;
        return super.isInvisibleTo(player);
    }

    /**
     * Looks 24 blocks around the Spy for living mobs that target it and that the Spy itself would
     * accept as a combat target.
     */
    protected boolean isBeingTargetedByEnemy() {
        double r = 24.0;
        AABB box = this.getBoundingBox().inflate(r);
        // Uses the Spy's own validity test on each mob, so targeting mobs that are not valid Spy
        // targets do not trigger cloaking.
        List<Mob> mobs = level().getEntitiesOfClass(Mob.class, box, m ->
            m.isAlive()
                && m.getTarget() == this
                && isValidCombatTarget(m)
        );
        return !mobs.isEmpty();
    }

    /**
     * Sapped targets are rejected to null before the base call. A new live target schedules a
     * disguise, and any change of target forces the crowd scan to rerun on the next tick.
     */
    @Override
    public void setTarget(@Nullable LivingEntity target) {
        if (target != null) {
            if (SapperHelper.isSapped(target)) {
                target = null;
            }
        }

        // The previous target is captured before super.setTarget replaces it, so the change check
        // below compares old with new.
        LivingEntity prev = this.getTarget();
        super.setTarget(target);
        if (!level().isClientSide) {
            if (target != null && target.isAlive()) {
                tryScheduleAutoDisguise(target);
            }

            // Invalidate crowd scan quickly when target changes
            if (target != prev) {
                crowdScanCooldownTicks = 0;
            }
        }
    }

    /**
     * Clears the target of every mob within 32 blocks that aims at the Spy, except those whose
     * boxes overlap it. Burning Spies and the 16 fade-in ticks keep aggro intact.
     */
    protected void handleInvisibilityAggroDrop() {
        if (this.isOnFire()) return;
        // During fade-in, mobs keep the Spy as target, matching canBeSeenAsEnemy, which still
        // reports visible then.
        if (invisFadeInTicks > 0) return;

        AABB box = this.getBoundingBox().inflate(32.0);
        List<Mob> mobs = level().getEntitiesOfClass(Mob.class, box, m -> m.getTarget() == this);
        for (Mob mob : mobs) {
            // Mobs bumping into the Spy keep their target
            if (mob.getBoundingBox().intersects(getBoundingBox())) {
                continue;
            }

            mob.setTarget(null);
        }
    }

    /**
     * True only when the current target is a player and it is the same player recorded by hurt
     * within the last 140 ticks.
     */
    public boolean hasRecentDamageFromPlayerTarget() {
        LivingEntity target = getTarget();
        return target instanceof Player
            && playerDamageMemoryTicks > 0
            && playerDamageMemoryTargetId == target.getId();
    }

    /**
     * Cloaks against a player only while the Spy is undisguised, visible, has at least 200 charge,
     * has not just been hurt by that player, and stands in the player's view.
     */
    protected boolean shouldUseInvisAgainstPlayerTarget(LivingEntity target) {
        // Player-only defensive utility.
        if (!(target instanceof Player)) return false;
        if (hasRecentDamageFromPlayerTarget()) return false;
        if (isDisguised()) return false;
        if (isInvisibilityWatchActive() || isInvisibilityFading()) return false;
        if (!canUseInvisibilityWatch()) return false;
        return isSpyInTargetsFov(target);
    }

    /**
     * Cloaked Spies are unseen unless burning or still fading in. While disguised on the server, a
     * change from unseen to seen calls onBecameVisibleToEnemies once per change.
     */
    @Override
    public boolean canBeSeenAsEnemy() {
        boolean now;
        if (isInvisibilityWatchActive() && !isOnFire()) {
            // Tiny grace window when entering invis
            now = invisFadeInTicks > 0 ? super.canBeSeenAsEnemy() : false;
        } else {
            now = super.canBeSeenAsEnemy();
        }

        if (!level().isClientSide && isDisguised()) {
            if (now && !lastCanBeSeenAsEnemyFlag) {
                onBecameVisibleToEnemies();
            }
            // Updated only while disguised, so the stored value can be left over from an earlier
            // disguise.
            lastCanBeSeenAsEnemyFlag = now;
        }

        return now;
    }

    /**
     * Enemy mercs within 24 blocks re-target the Spy if it is inside their follow range, in their
     * line of sight and in their front half-plane, and if an 80% roll succeeds.
     */
    protected void onBecameVisibleToEnemies() {
        // When a disguised Spy becomes visible again, nearby enemy mercs that face it may attack.
        if (level().isClientSide) return;

        double baseRadius = 24.0;
        AABB box = this.getBoundingBox().inflate(baseRadius);
        List<MercEntity> mercs = level().getEntitiesOfClass(MercEntity.class, box, m ->
                m.isAlive() && Tf2Teams.getTeam(m) != Tf2Teams.getTeam(this)
        );

        RandomSource rng = this.getRandom();

        for (MercEntity merc : mercs) {
            // Respect follow range + line of sight
            AttributeInstance attr = merc.getAttribute(Attributes.FOLLOW_RANGE);
            // Mercs without the attribute use 16 blocks; the comparison below is done on squared
            // distances.
            double follow = attr != null ? attr.getValue() : 16.0;

            if (this.distanceToSqr(merc) > follow * follow) continue;
            if (!merc.hasLineOfSight(this)) continue;

            // Only if the Spy is in the front 180° of the merc
            Vec3 toSpy = this.position().subtract(merc.position());
            double len2 = toSpy.lengthSqr();
            // A merc at the Spy's exact position has no direction to test and is skipped.
            if (len2 < 1.0e-6) continue;
            double invLen = 1.0 / Math.sqrt(len2);
            toSpy = toSpy.scale(invLen);

            // Minecraft yaw 0 faces +Z and 90 faces -X, hence forward (-sin, cos). Example: yaw 0
            // with the Spy directly behind at -Z gives dot -1, so that merc is skipped.
            float yawRad = merc.getYHeadRot() * Mth.DEG_TO_RAD;
            double fx = -Mth.sin(yawRad);
            double fz =  Mth.cos(yawRad);
            double dot = toSpy.x * fx + toSpy.z * fz; // forward dot

            if (dot < 0.0) continue;

            // 20% of the mercs don't react
            if (rng.nextFloat() < 0.2f) continue;

            merc.setTarget(this);
        }
    }

    /**
     * Same raise-only rule as setSapAnimTicks.
     */
    public void setBackstabAnimTicks(int ticks) {
        if (level().isClientSide) return;
        int v = Math.max(0, ticks);
        if (v > backstabAnimTicks) {
            backstabAnimTicks = v;
            this.entityData.set(DATA_BACKSTAB_ANIM_TICKS, backstabAnimTicks);
        }
    }

    public int getBackstabAnimTicksClient() {
        return this.entityData.get(DATA_BACKSTAB_ANIM_TICKS);
    }

    /**
     * Dot product of the target's head-facing vector with the horizontal unit vector from target
     * to Spy: 1 means straight ahead, -1 straight behind. Example: target yaw 0 (facing +Z) with
     * the Spy at +X gives 0.
     */
    private double targetLookDotToSpy(LivingEntity target) {
        double dx = this.getX() - target.getX();
        double dz = this.getZ() - target.getZ();
        double len2 = dx * dx + dz * dz;
        // Overlapping positions count as directly in front, which never qualifies as a backstab.
        if (len2 < 1.0e-6) return 1.0;
        double len = Math.sqrt(len2);
        dx /= len;
        dz /= len;

        float yaw = target.getYHeadRot();
        float yawRad = yaw * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(yawRad);
        double fz =  Mth.cos(yawRad);

        return dx * fx + dz * fz;
    }

    /**
     * dot below -0.30 means the Spy is more than about 107 degrees from the target's look
     * direction.
     */
    public boolean isBackstabTarget(LivingEntity target) {
        if (target == null || !target.isAlive()) return false;
        // Target must be roughly facing away, not a strict dot~-1.
        double dot = targetLookDotToSpy(target);
        return dot < -0.30;
    }

    /**
     * dot above 0.40 means within about 66 degrees of the look direction; between the two
     * thresholds neither test holds.
     */
    protected boolean isSpyInTargetsFov(LivingEntity target) {
        if (target == null || !target.isAlive()) return false;
        double dot = targetLookDotToSpy(target);
        return dot > 0.40;
    }

    /**
     * Runs the recompute, then waits 20..30 ticks: extra is 10, so nextInt(11) adds 0..10.
     */
    protected void tickCrowdScan() {
        if (level().isClientSide) return;

        if (crowdScanCooldownTicks > 0) {
            crowdScanCooldownTicks--;
            return;
        }

        recomputeCrowdAroundCurrentTarget();

        int extra = Math.max(0, crowdScanIntervalMax - crowdScanIntervalMin);
        int cd = crowdScanIntervalMin + (extra > 0 ? getRandom().nextInt(extra + 1) : 0);
        crowdScanCooldownTicks = cd;
    }

    /**
     * Marks the current target as crowded when any other valid combatant stands within 2.5 blocks
     * horizontally and 2 vertically of it. Without gun ammo, or with a mob target busy fighting
     * someone else, the result is false.
     */
    protected void recomputeCrowdAroundCurrentTarget() {
        boolean crowded = false;

        LivingEntity t = this.getTarget();
        if (t != null && isValidCombatTarget(t)) {
            // Revolver-only crowd-check:
            // if the Spy has no revolver ammo (clip + reserve), do not run crowd scan.
            boolean hasRevolverAmmo = (clipPrimary > 0) || (getReserveAmmo(WeaponSlot.PRIMARY) > 0);
            // Crowding only matters for choosing the gun, so without ammo the scan returns false
            // without querying entities.
            if (!hasRevolverAmmo) {
                crowdedAroundTargetCached = false;
                return;
            }

            // A mob busy with someone else doesn't count as crowded
            if (t instanceof Mob m && m.getTarget() != null && m.getTarget() != this) {
                crowded = false;
            } else {
                double r = 2.5;
                AABB box = t.getBoundingBox().inflate(r, 2.0, r);

                List<LivingEntity> list = level().getEntitiesOfClass(LivingEntity.class, box, e ->
                    e != null && e.isAlive()
                        && e != this
                        && e != t
                        && isValidCombatTarget(e)
                );

                // Any other valid combatant within range counts as crowd
                crowded = !list.isEmpty();
            }
        }

        crowdedAroundTargetCached = crowded;
    }

    /**
     * The client answers false because the cache is only computed on the server.
     */
    public boolean isCrowdedAroundCurrentTargetCached() {
        if (level().isClientSide) return false;
        return crowdedAroundTargetCached;
    }

    public boolean isBackstabGoalBlocked() {
        return this.backstabGoalBlocked;
    }

    /**
     * Stops pathing toward the backstab and switches to the gun at once if any ammo exists;
     * without ammo the slot is left as it is.
     */
    public void blockBackstabGoal() {
        this.backstabGoalBlocked = true;
        this.backstabNoHitTicks = 0;
        this.getNavigation().stop();

        if (clipPrimary > 0 || getReserveAmmo(WeaponSlot.PRIMARY) > 0) {
            setActiveSlot(WeaponSlot.PRIMARY);
        }
    }

    /**
     * Counts ticks spent in the melee slot on one valid target. Example: 180 such ticks without a
     * damaging hit block the backstab; a knife hit resets the count, and a new or invalid target
     * resets count and block together.
     */
    private void tickBackstabGoalBlock() {
        final LivingEntity currentTarget = this.getTarget();
        if (currentTarget == null || !currentTarget.isAlive() || !isValidCombatTarget(currentTarget)) {
            this.backstabGoalTrackedTarget = null;
            this.backstabNoHitTicks = 0;
            this.backstabGoalBlocked = false;
            return;
        }

        // The first tick on a new target only records it, so counting starts on the following
        // tick.
        if (currentTarget != this.backstabGoalTrackedTarget) {
            this.backstabGoalTrackedTarget = currentTarget;
            this.backstabNoHitTicks = 0;
            this.backstabGoalBlocked = false;
            return;
        }

        if (this.backstabGoalBlocked) {
            return;
        }

        // Only while in melee slot.
        if (this.getActiveSlot() != WeaponSlot.MELEE) {
            return;
        }

        this.backstabNoHitTicks += 1;
        if (this.backstabNoHitTicks >= BACKSTAB_NO_HIT_TIMEOUT_TICKS) {
            blockBackstabGoal();
        }
    }

    // Disguise core
    public boolean isDisguised() {
        return getDisguiseKind() != DisguiseKind.NONE;
    }

    /**
     * Clamps the synced ordinal so unexpected values read as NONE or PASSIVE_MOB rather than
     * throwing.
     */
    public DisguiseKind getDisguiseKind() {
        int ord = Mth.clamp(this.entityData.get(DATA_DISGUISE_KIND), 0, DisguiseKind.values().length - 1);
        return DisguiseKind.values()[ord];
    }

    public boolean isDisguisedAsMerc() {
        return getDisguiseKind() == DisguiseKind.MERC;
    }

    /**
     * Null unless disguised as a merc with an in-range ordinal.
     */
    @Nullable
    public MercDisguiseType getDisguiseMercType() {
        if (!isDisguisedAsMerc()) return null;
        int ord = this.entityData.get(DATA_DISGUISE_MERC);
        if (ord < 0 || ord >= MercDisguiseType.values().length) return null;
        return MercDisguiseType.values()[ord];
    }

    /**
     * -1 falls back to the Spy's real team; other ids go through Tf2Team.fromId.
     */
    public Tf2Team getDisguiseTeam() {
        int id = this.entityData.get(DATA_DISGUISE_TEAM);
        return id < 0 ? Tf2Teams.getTeam(this) : Tf2Team.fromId(id);
    }

    public boolean isDisguisedAsMob() {
        DisguiseKind kind = getDisguiseKind();
        return kind == DisguiseKind.HOSTILE_MOB || kind == DisguiseKind.PASSIVE_MOB;
    }

    /**
     * Null unless disguised as a mob; an unparsable id also yields null, because tryParse returns
     * null for it.
     */
    @Nullable
    public ResourceLocation getDisguiseMobTypeId() {
        if (!isDisguisedAsMob()) return null;
        String id = this.entityData.get(DATA_DISGUISE_MOB_ID);
        if (id == null || id.isEmpty()) return null;
        return ResourceLocation.tryParse(id);
    }

    /**
     * Resets all four disguise fields. The 170-tick cooldown starts only on the server and only if
     * a disguise was active, so clearing an undisguised Spy leaves the cooldown alone.
     */
    public void clearDisguise() {
        boolean wasDisguised = isDisguised();
        this.entityData.set(DATA_DISGUISE_KIND, DisguiseKind.NONE.ordinal());
        this.entityData.set(DATA_DISGUISE_MERC, -1);
        this.entityData.set(DATA_DISGUISE_TEAM, -1);
        this.entityData.set(DATA_DISGUISE_MOB_ID, "");

        // Long cooldown AFTER disguise ends
        if (wasDisguised && !level().isClientSide) {
            disguiseCooldownTicks = Math.max(disguiseCooldownTicks, 20 * 8 + 10); // 8.5s
        }
    }

    /**
     * A null type clears the disguise instead; a null fake team is stored as NONE, and the mob id
     * is emptied so the two disguise kinds never mix.
     */
    public void setMercDisguise(MercDisguiseType type, Tf2Team fakeTeam) {
        if (type == null) {
            clearDisguise();
            return;
        }
        Tf2Team safeTeam = fakeTeam == null ? Tf2Team.NONE : fakeTeam;
        this.entityData.set(DATA_DISGUISE_KIND, DisguiseKind.MERC.ordinal());
        this.entityData.set(DATA_DISGUISE_MERC, type.ordinal());
        this.entityData.set(DATA_DISGUISE_TEAM, safeTeam.id);
        this.entityData.set(DATA_DISGUISE_MOB_ID, "");
    }

    /**
     * Any kind other than HOSTILE_MOB or PASSIVE_MOB clears the disguise. The merc and team fields
     * are reset to -1, and mobTypeId must not be null because toString is called on it.
     */
    public void setMobDisguise(DisguiseKind kind, ResourceLocation mobTypeId) {
        if (kind != DisguiseKind.HOSTILE_MOB && kind != DisguiseKind.PASSIVE_MOB) {
            clearDisguise();
            return;
        }
        this.entityData.set(DATA_DISGUISE_KIND, kind.ordinal());
        this.entityData.set(DATA_DISGUISE_MERC, -1);
        this.entityData.set(DATA_DISGUISE_TEAM, -1);
        this.entityData.set(DATA_DISGUISE_MOB_ID, mobTypeId.toString());
    }

    /**
     * Chooses the disguise from the target. Enemy mercs give a random merc class on the opposing
     * side, Enemy mobs give a hostile-mob look, and anything else gives a passive-mob look. A dead
     * or null target clears the disguise.
     */
    public void beginDisguiseForTarget(@Nullable LivingEntity target) {
        if (target == null || !target.isAlive()) {
            clearDisguise();
            return;
        }

        if (target instanceof MercEntity merc && Tf2Teams.getTeam(merc) != Tf2Teams.getTeam(this)) {
            MercDisguiseType[] values = MercDisguiseType.values();
            MercDisguiseType pick = values[random.nextInt(values.length)];
            Tf2Team ownTeam = Tf2Teams.getTeam(this);
            // Example: own team BLU gives RED; own team RED gives BLU; any other team, NONE
            // included, also gives RED.
            Tf2Team fakeTeam = ownTeam == Tf2Team.RED ? Tf2Team.BLU : Tf2Team.RED;
            setMercDisguise(pick, fakeTeam);
            return;
        }

        if (target instanceof Enemy) {
            ResourceLocation mobId = pickRandomHostileDisguiseId(random);
            if (mobId != null) {
                setMobDisguise(DisguiseKind.HOSTILE_MOB, mobId);
            } else {
                clearDisguise();
            }
            return;
        }

        ResourceLocation mobId = pickRandomPassiveDisguiseId(random);
        if (mobId != null) setMobDisguise(DisguiseKind.PASSIVE_MOB, mobId);
        else clearDisguise();
    }

    /**
     * Only schedules; tickDisguise applies the disguise 20 ticks later. It refuses while
     * disguised, already pending, on cooldown, in view of a visible player target, or around a
     * crowded target.
     */
    protected void tryScheduleAutoDisguise(@Nullable LivingEntity target) {
        if (level().isClientSide) return;

        if (target == null || !target.isAlive()) return;
        if (isDisguised()) return;
        if (disguisePending) return;
        if (disguiseCooldownTicks > 0) return;

        // Never disguise while in view of a visible player target
        if (target instanceof Player && isSpyInTargetsFov(target) && !isInvisibilityWatchActive() && !isInvisibilityFading()) {
            return;
        }

        if (isCrowdedAroundCurrentTargetCached()) {
            return;
        }

        boolean candidate = false;

        if (target instanceof MercEntity merc && Tf2Teams.getTeam(merc) != Tf2Teams.getTeam(this)) {
            candidate = true;
        } else if (target instanceof Enemy) {
            candidate = true;
        } else if (target instanceof LivingEntity) {
            candidate = true;
        }

        if (!candidate) return;

        // Starts the kit phase; tickDisguise syncs the kit flag and counts this down.
        disguisePending = true;
        disguisePrepareTicks = 20; // 1 second
    }

    /**
     * The cooldown counts down first, then the kit flag is synced from the state at the start of
     * this tick. A pending disguise is cancelled if the target is lost; otherwise it counts down
     * and applies on the tick the count reaches 0.
     */
    protected void tickDisguise() {
        if (disguiseCooldownTicks > 0) {
            disguiseCooldownTicks -= 1;
        }

        boolean kitNow = disguisePending && disguisePrepareTicks > 0;
        if (this.entityData.get(DATA_DISGUISE_KIT_ACTIVE) != kitNow) {
            this.entityData.set(DATA_DISGUISE_KIT_ACTIVE, kitNow);
        }

        if (!disguisePending) return;

        // Cancelling on target loss also turns the kit flag off on the next tick.
        LivingEntity t = this.getTarget();
        if (t == null || !isValidCombatTarget(t)) {
            disguisePending = false;
            disguisePrepareTicks = 0;
            return;
        }

        if (disguisePrepareTicks > 0) {
            disguisePrepareTicks -= 1;

            // Prep smoke (never while invisible)
            if (!isInvisibilityWatchActive() && !isInvisibilityFading()) {
                // Smoke shows only while visible, so a cloaked Spy preparing a disguise gives no
                // visual cue.
                spawnBlackSmokeBurst();
            }

            if (disguisePrepareTicks > 0) {
                return;
            }
        }

        // Pending is cleared before the final checks, so an attempt that fails them is dropped
        // rather than retried; a new one needs another schedule call.
        disguisePending = false;

        // A disguise or cooldown that appeared during the 20 prep ticks cancels the application.
        if (isDisguised()) return;
        if (disguiseCooldownTicks > 0) return;
        if (!t.isAlive()) return;

        // Do not disguise as same team
        if (t instanceof MercEntity merc && Tf2Teams.getTeam(merc) == Tf2Teams.getTeam(this)) {
            return;
        }

        beginDisguiseForTarget(t);
    }

    /**
     * Reads synced data, so server logic and client animation agree on the kit phase.
     */
    public boolean isDisguiseKitActive() {
        return this.entityData.get(DATA_DISGUISE_KIT_ACTIVE);
    }

    /**
     * Sends four LARGE_SMOKE particles per call from random points inside the Spy's hitbox, shrunk
     * by 0.10 on each side so they start within its outline.
     */
    protected void spawnBlackSmokeBurst() {
        if (level().isClientSide) return;

        if (level() instanceof ServerLevel serverLevel) {
            int count = 4;
            AABB box = this.getBoundingBox();
            double shrink = 0.10;
            double minX = box.minX + shrink;
            double maxX = box.maxX - shrink;
            double minY = box.minY + shrink;
            double maxY = box.maxY - shrink;
            double minZ = box.minZ + shrink;
            double maxZ = box.maxZ - shrink;

            for (int i = 0; i < count; i++) {
                double rx = random.nextDouble();
                double ry = random.nextDouble();
                double rz = random.nextDouble();

                double x = minX + (maxX - minX) * rx;
                double y = minY + (maxY - minY) * ry;
                double z = minZ + (maxZ - minZ) * rz;

                double vx = (random.nextDouble() - 0.5) * 0.03;
                double vy = random.nextDouble() * 0.04;
                double vz = (random.nextDouble() - 0.5) * 0.03;

                // Count 1 per call, with small random values in the offset arguments and zero
                // speed.
                serverLevel.sendParticles(ParticleTypes.LARGE_SMOKE, x, y, z, 1, vx, vy, vz, 0.0);
            }
        }
    }

    /**
     * Disguised Spies report 0 visibility to every living viewer; the enemy-merc branch gives the
     * same result as the general one. Non-living or null viewers, and undisguised Spies, get the
     * base value.
     */
    @Override
    public double getVisibilityPercent(Entity viewer) {
        double base = super.getVisibilityPercent(viewer);
        if (!isDisguised()) return base;

        // Vanilla range-based targeting multiplies detection range by this value, so 0 shrinks it
        // as far as it can go.
        if (viewer instanceof MercEntity merc && Tf2Teams.getTeam(merc) != Tf2Teams.getTeam(this)) {
            // Enemy mercs don't see through the disguise
            return 0.0;
        }
        if (viewer instanceof LivingEntity) {
            // Other living viewers are fooled as well
            return 0.0;
        }

        return base;
    }

    /**
     * Cloaked Spies deal nothing, and the knife deals nothing during the melee lock. A knife hit
     * on a target facing away becomes a fixed 30 damage that ignores critType; other hits go
     * through the base path and only update melee bookkeeping here.
     */
    @Override
    public double dealMercDamageOnce(LivingEntity target, WeaponSlot slot, Vec3 from, Vec3 hitPos, Tf2CritType critType) {
        if (isInvisibilityWatchActive()) return 0.0;

        if (slot == WeaponSlot.MELEE && meleeAfterInvisLockTicks > 0) {
            return 0.0;
        }

        // Melee from behind is a backstab
        if (slot == WeaponSlot.MELEE && isBackstabTarget(target)) {
            if (target == null || !target.isAlive()) return 0.0;

            double dmg = 30.0;

            DamageSource src = level().damageSources().mobAttack(this);

            // Clear i-frames so the backstab lands
            int prevIFrames = target.invulnerableTime;
            // Zeroing the invulnerability window lets the backstab land even if the target was hit
            // in the last few ticks.
            target.invulnerableTime = 0;

            // Velocity before the hit, so the knockback that hurt adds can be isolated below.
            Vec3 preVel = target.getDeltaMovement();

            // hurt returns false when the damage is refused, for example by an invulnerable
            // target; the else branch then restores the old invulnerability window.
            boolean ok = target.hurt(src, (float) dmg);
            if (ok) {
                Vec3 after = target.getDeltaMovement();
                // The difference between velocities is the knockback hurt applied; it is scaled
                // per axis by the base class factors and added back onto the old velocity.
                Vec3 vanillaImpulse = after.subtract(preVel);

                // Keep vanilla direction, scaled per axis.
                double kH = keepVanillaKnockbackHorizontal(slot);
                double kV = keepVanillaKnockbackVertical(slot);

                Vec3 kept = new Vec3(
                        vanillaImpulse.x * kH,
                        vanillaImpulse.y * kV,
                        vanillaImpulse.z * kH
                );

                Vec3 blended = preVel.add(kept);

                target.setDeltaMovement(blended);
                // Flags the changed velocity so the server sends the new motion to clients.
                target.hurtMarked = true;
                target.hasImpulse = true;

                // Leave i-frames cleared
                target.invulnerableTime = 0;

                addRecentDamage((float) dmg);

                applyRecoilTotal(target, from, hitPos, slot, dmg, 4.0);

                // XP Bridge
                if (!target.isAlive() || target.isDeadOrDying() || target.getHealth() <= 0.0f) {
                    // Kill credit is granted here because this path bypasses the base damage
                    // method.
                    onEnemyKilled(target, slot, DamageKind.MELEE);
                }

                // crit sound and flash
                final BlockPos pos = target.blockPosition();
                final SoundEvent snd = ModSounds.IMPACT_BULLET_CRIT.get();
                target.level().playSound(null, pos, snd, SoundSource.NEUTRAL, 0.3F, 1.0F);
                // Every successful backstab plays the crit sound and flash, whatever critType was
                // passed in.
                this.beginCritFlash();

                // Same bookkeeping as the normal knife path below: the decideCombatSlot timer and
                // the give-up counter both reset.
                lastMeleeHitTick = level().getGameTime();
                lastMeleeHitTargetId = target.getId();
                this.backstabNoHitTicks = 0;

                // Striking breaks the disguise, which starts the 170-tick disguise cooldown.
                if (!level().isClientSide && isDisguised()) clearDisguise();
                return dmg;
            } else {
                // restore if it didn't apply
                target.invulnerableTime = prevIFrames;
            }

            return 0.0;
        }

        double dealt = super.dealMercDamageOnce(target, slot, from, hitPos, critType);
        // Only damaging knife hits on a target still alive count toward the melee-hit timers.
        if (slot == WeaponSlot.MELEE && dealt > 0.0 && target != null && target.isAlive()) {
            lastMeleeHitTick = level().getGameTime();
            lastMeleeHitTargetId = target.getId();
            this.backstabNoHitTicks = 0;
            if (!level().isClientSide && isDisguised()) clearDisguise();
        }

        return dealt;
    }

    @Override
    public double dealMercDamageOnce(LivingEntity target, WeaponSlot slot, Vec3 from, Vec3 hitPos, boolean critFlag) {
        // Maps the legacy boolean to CRIT or NONE so both entry points share the override above.
        return dealMercDamageOnce(target, slot, from, hitPos, critFlag ? Tf2CritType.CRIT : Tf2CritType.NONE);
    }

    /**
     * The headshot permission is opened just before the base fire routine and closed right after
     * it, so only hits resolved during this call can become Ambassador headshots.
     */
    @Override
    protected void performFireServer(WeaponSlot slot) {
        if (slot == WeaponSlot.PRIMARY && hasAmbassador()) {
            ambassadorCanHeadshotThisShot = ambassadorHeadshotCooldownTicks <= 0;
        }

        super.performFireServer(slot);

        if (slot == WeaponSlot.PRIMARY && hasAmbassador()) {
            ambassadorCanHeadshotThisShot = false;
        }
    }

    /** Fired/impact
     * Starts the Ambassador headshot cooldown and drops the disguise on non-melee shots
     */
    @Override
    public void onShotFired(WeaponSlot slot) {
        super.onShotFired(slot);

        // The 12-tick cooldown set here is what the permission check in performFireServer reads on
        // the next shot.
        if (!level().isClientSide && slot == WeaponSlot.PRIMARY && hasAmbassador()) {
            ambassadorHeadshotCooldownTicks = 12;
        }

        // Any gun shot reveals a disguised Spy; knife attacks are handled in dealMercDamageOnce
        // instead.
        if (!level().isClientSide && isDisguised() && slot != WeaponSlot.MELEE) {
            clearDisguise();
        }
    }

    /**
     * The trigger is forced up while cloaked, during the 10-tick melee lock, and while the
     * disguise kit runs with the gun out; otherwise the request passes through unchanged.
     */
    @Override
    public void setCombatTrigger(boolean down) {
        if (isInvisibilityWatchActive() || meleeAfterInvisLockTicks > 0) {
            super.setCombatTrigger(false);
            return;
        }
        if (isDisguiseKitActive() && getActiveSlot() == WeaponSlot.PRIMARY) {
            super.setCombatTrigger(false);
            return;
        }
        super.setCombatTrigger(down);
    }

    /**
     * Sapped entities are never valid targets, matching the filter in setTarget.
     */
    @Override
    protected boolean isExplicitlyInvalidTarget(LivingEntity candidate) {
        if (SapperHelper.isSapped(candidate)) return true;
        return super.isExplicitlyInvalidTarget(candidate);
    }

    // Ammo / Reload
    @Override
    public int maxAmmo(WeaponSlot slot) {
        // Only the primary gun has a reserve; 24 is its cap.
        return switch (slot) {
            case PRIMARY -> MAX_RESERVE_PRIMARY;
            case SECONDARY -> 0;
            case MELEE -> 0;
        };
    }

    /**
     * Knife and secondary cost nothing. Primary spends from the clip only, with no partial use:
     * clip 1 and amount 2 returns false and leaves the clip at 1.
     */
    @Override
    public boolean tryConsumeAmmo(WeaponSlot slot, int amount) {
        if (slot == WeaponSlot.MELEE) return true;
        if (slot == WeaponSlot.SECONDARY) return true;
        if (slot == WeaponSlot.PRIMARY) {
            if (clipPrimary >= amount) {
                clipPrimary -= amount;
                if (clipPrimary < 0) clipPrimary = 0;
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Primary reloads as a whole magazine; the other slots do not reload.
     */
    @Override
    public MercEntity.ReloadMode reloadMode(WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY -> MercEntity.ReloadMode.MAGAZINE;
            case SECONDARY, MELEE -> MercEntity.ReloadMode.NONE;
        };
    }

    @Override
    public int clipSize(WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY -> CLIP_PRIMARY;
            case SECONDARY, MELEE -> 0;
        };
    }

    @Override
    public int getClipAmmo(WeaponSlot slot) {
        return slot == WeaponSlot.PRIMARY ? clipPrimary : 0;
    }

    /**
     * Out-of-range values are clamped to 0..6 rather than rejected.
     */
    @Override
    public void setClipAmmo(WeaponSlot slot, int value) {
        if (slot == WeaponSlot.PRIMARY) clipPrimary = Mth.clamp(value, 0, CLIP_PRIMARY);
    }

    /**
     * The reserve is the base class ammo count for PRIMARY, which is why the constructor and
     * finalizeSpawn call setAmmo.
     */
    @Override
    public int getReserveAmmo(WeaponSlot slot) {
        return slot == WeaponSlot.PRIMARY ? getAmmo(WeaponSlot.PRIMARY) : 0;
    }

    @Override
    public void setReserveAmmo(WeaponSlot slot, int value) {
        if (slot == WeaponSlot.PRIMARY) setAmmo(slot, value);
    }

    @Override
    public int reloadStartTicks(WeaponSlot slot) {
        return slot == WeaponSlot.PRIMARY ? 0 : 0;
    }

    @Override
    public int reloadPerShellTicks(WeaponSlot slot) {
        return 0;
    }

    /**
     * Timing only comes from the 11-tick cycle; start, per-shell and end phases are all 0.
     */
    @Override
    public int reloadCycleTicks(WeaponSlot slot) {
        return slot == WeaponSlot.PRIMARY ? 11 : 0;
    }

    @Override
    public int reloadEndTicks(WeaponSlot slot) {
        return slot == WeaponSlot.PRIMARY ? 0 : 0;
    }

    // The Ambassador fires slower than the revolver
    @Override
    public int fireIntervalTicks(WeaponSlot slot) {
        // 12 ticks between Ambassador shots and 10 for the revolver; 1000 for the other slots.
        return switch (slot) {
            case PRIMARY -> hasAmbassador() ? 12 : 10;
            case SECONDARY, MELEE -> 1000;
        };
    }

    /**
     * The Ambassador never gets random crits, and its bonus damage comes from headshots instead;
     * the revolver gets them only when the config allows.
     */
    @Override
    public boolean critsEnabled(WeaponSlot slot) {
        if (slot == WeaponSlot.PRIMARY && hasAmbassador()) {
            return false;
        }
        return slot == WeaponSlot.PRIMARY && ModCommonConfig.COMMON.general.allowRandomCrits.get();
    }

    @Override
    public MercEntity.CritMode critMode(WeaponSlot slot) {
        return slot == WeaponSlot.PRIMARY ? MercEntity.CritMode.PER_HIT : null;
    }

    /**
     * Crit chance ranges from 2% to 12% on non-melee slots; the knife gets 0.
     */
    @Override
    public double critBaseChance(WeaponSlot slot) {
        return slot == WeaponSlot.MELEE ? 0.0 : 0.02;
    }

    @Override
    public double critMaxChance(WeaponSlot slot) {
        return slot == WeaponSlot.MELEE ? 0.0 : 0.12;
    }

    // Main Numbers
    @Override
    public double pelletDamage(WeaponSlot slot) {
        // Single-pellet shots of 4.0 for the revolver and 3.4 for the Ambassador; other slots deal
        // 0 through this path.
        if (slot != WeaponSlot.PRIMARY) return 0.0;
        return hasAmbassador() ? 3.4  : 4.0;
    }

    @Override
    public boolean allowReloadWhileMoving(WeaponSlot slot) {
        return true;
    }

    @Override
    public int pelletsPerShot(WeaponSlot slot) {
        return slot == WeaponSlot.PRIMARY ? 1 : 0;
    }

    @Override
    public double spreadDeg(WeaponSlot slot) {
        return slot == WeaponSlot.PRIMARY ? 1.5 : 0.0;
    }

    /**
     * 32 blocks for the gun and 3 for the other slots.
     */
    @Override
    public double maxRange(WeaponSlot slot) {
        return slot == WeaponSlot.PRIMARY ? 32.0 : 3.0;
    }

    @Override
    public double recoilScale(WeaponSlot slot) {
        return slot == WeaponSlot.PRIMARY ? 0.5 : 4.0;
    }

    @Override
    public double recoilVerticalScale(WeaponSlot slot) {
        return 1.0;
    }

    @Override
    public DamageKind damageKind(WeaponSlot slot) {
        if (slot == WeaponSlot.MELEE) {
            return DamageKind.MELEE;
        }
        return DamageKind.PROJECTILE;
    }

    /**
     * Primary falloff bands are 4, 16 and 28 blocks with multipliers 1.40, 1.00 and 0.60; the
     * other slots use 12, 24 and 32 with 1.0, 0.90 and 0.80.
     */
    @Override
    public double falloffCloseDist(WeaponSlot slot) {
        return slot == WeaponSlot.PRIMARY ? 4.0 : 12.0;
    }

    @Override
    public double falloffMidDist(WeaponSlot slot) {
        return slot == WeaponSlot.PRIMARY ? 16.0 : 24.0;
    }

    @Override
    public double falloffFarDist(WeaponSlot slot) {
        return slot == WeaponSlot.PRIMARY ? 28.0 : 32.0;
    }

    @Override
    public double falloffCloseMult(WeaponSlot slot) {
        return slot == WeaponSlot.PRIMARY ? 1.40 : 1.0;
    }

    @Override
    public double falloffMidMult(WeaponSlot slot) {
        return slot == WeaponSlot.PRIMARY ? 1.00 : 0.90;
    }

    @Override
    public double falloffFarMult(WeaponSlot slot) {
        return slot == WeaponSlot.PRIMARY ? 0.60 : 0.80;
    }

    /**
     * Muzzle position in local coordinates for gun shots; other slots fire from the origin.
     */
    @Override
    public Vec3 getMuzzleLocalOffset(WeaponSlot slot) {
        if (slot == WeaponSlot.PRIMARY) {
            return new Vec3(-0.30, 0.45, 0.35);
        }
        return Vec3.ZERO;
    }

    /**
     * Headshot roll for Ambassador gun shots only. A nearly still target always qualifies.
     * Otherwise the chance is exp(-8 x horizontal speed) times a vertical factor. Example: a
     * horizontal speed of 0.1 with a rise of 0.2 gives 0.449 x exp(-12 x 0.17) ≈ 0.449 x 0.130 ≈
     * 0.058.
     */
    @Override
    protected boolean tryRollHeadshotByTargetSpeed(WeaponSlot slot, LivingEntity target) {
        if (slot != WeaponSlot.PRIMARY) return false;
        if (!hasAmbassador()) return false;

        Vec3 velocity = target.getDeltaMovement();
        double horizontal = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
        double vertical = velocity.y;

        // Small deadzone: jump/fall jitter shouldn't instantly disable criticals
        final double stillHorizontal = 0.005;
        final double stillVertical = 0.03;

        // Deadzone of 0.005 horizontally and 0.03 vertically, so small jitter still counts as
        // standing still.
        if (horizontal <= stillHorizontal && Math.abs(vertical) <= stillVertical) {
            // Standing still: guaranteed headshot.
            return true;
        }

        // Magnitude-based chance. Upward motion is penalized harder than falling.
        double horizontalFactor = 8.0;
        double chance = Math.exp(-horizontalFactor * horizontal);

        final double verticalFactor;
        // Only the speed beyond the deadzone is penalised. Rising uses factor 12 and falling
        // factor 3; example: falling at 0.5 gives exp(-3 x 0.47) ≈ 0.24.
        if (vertical > stillVertical) {
            final double upFactor = 12.0;
            verticalFactor = Math.exp(-upFactor * (vertical - stillVertical));
        } else if (vertical < -stillVertical) {
            final double downFactor = 3.0;
            verticalFactor = Math.exp(-downFactor * ((-vertical) - stillVertical));
        } else {
            verticalFactor = 1.0;
        }

        chance *= verticalFactor;
        chance = Mth.clamp(chance, 0.0, 1.0);

        return getRandom().nextDouble() < chance;
    }

    /**
     * Reuses the sniper headshot blacklist from the config. Entries are trimmed and parsed, and
     * null or unparsable entries are skipped.
     */
    protected boolean isHeadshotBlacklisted(LivingEntity target) {
        final ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        if (id == null) return false;

        for (final String entry : ModCommonConfig.COMMON.mobs.sniper.headshotBlacklist.get()) {
            if (entry == null) continue;
            final ResourceLocation parsed = ResourceLocation.tryParse(entry.trim());
            if (parsed != null && parsed.equals(id)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks run in order: alive, this shot's permission, blacklist, empty head slot (any helmet
     * blocks), then the speed roll.
     */
    protected boolean canAmbassadorHeadshot(LivingEntity target) {
        if (target == null || !target.isAlive()) return false;
        if (!ambassadorCanHeadshotThisShot) return false;
        if (isHeadshotBlacklisted(target)) return false;
        if (!target.getItemBySlot(EquipmentSlot.HEAD).isEmpty()) return false;

        return tryRollHeadshotByTargetSpeed(WeaponSlot.PRIMARY, target);
    }

    @Override
    protected double modifyDamageBeforeHurt(WeaponSlot slot,
                                            LivingEntity target,
                                            Vec3 from,
                                            Vec3 hitPos,
                                            double damage,
                                            Tf2CritType critType) {
        // A non-crit Ambassador hit that passes canAmbassadorHeadshot takes the CRIT multiplier
        // and impact sound and skips the base modifier; hits that are already crits go through the
        // base path.
        if (slot == WeaponSlot.PRIMARY && hasAmbassador() && !critType.isCrit() && canAmbassadorHeadshot(target)) {
            Tf2Crits.playImpactSound(target, Tf2CritType.CRIT);
            return damage * Tf2CritType.CRIT.damageMultiplier();
        }
        return super.modifyDamageBeforeHurt(slot, target, from, hitPos, damage, critType);
    }

    // Animations
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // main
        controllers.add(new AnimationController<AbstractSpyEntity>(this, "main", 2, state -> {
            // Main controller with a 2-tick transition. Priority runs dance, then disguise kit,
            // then gun reload, then the animation for the active slot; the first match returns.
            boolean moving = isMovingEvenSlow();
            WeaponSlot slot = getActiveSlot();
            AnimationController<AbstractSpyEntity> ctrl = state.getController();

            // Dancing
            if (isKazotskyDancing()) {
                // The dance loop plays slightly faster than normal at 1.12 speed.
                ctrl.setAnimationSpeed(1.12f);
                return state.setAndContinue(DANCE);
            }

            if (isDisguiseKitActive()) {
                ctrl.setAnimationSpeed(1.0);
                return state.setAndContinue(moving ? DISG_RUN : DISG_IDLE);
            }

            // Reloading (always revolver)
            if (isReloading() && slot == WeaponSlot.PRIMARY) {
                ctrl.setAnimationSpeed(0.9f);
                return state.setAndContinue(moving ? REV_RELOAD_RUN : REV_RELOAD);
            }

            switch (slot) {
                case PRIMARY -> {
                    ctrl.setAnimationSpeed(1.0);
                    return state.setAndContinue(moving ? REV_RUN : REV_IDLE);
                }
                case MELEE -> {
                    // The synced backstab counter decides between the backstab clip and the normal
                    // stab clip for the current swing.
                    final boolean backstabAnim = getBackstabAnimTicksClient() > 0;

                    if (swinging) {
                        final RawAnimation desired = backstabAnim ? KNF_BACKSTAB : KNF_STAB;

                        // A different clip than the one playing means a new swing, so the one-shot
                        // clip restarts at 0.9 speed.
                        if (!desired.equals(ctrl.getCurrentRawAnimation())) {
                            ctrl.setAnimationSpeed(0.9f);
                            return state.setAndContinue(desired);
                        }

                        // When the one-shot ends during a still-active swing, the knife loop takes
                        // over.
                        if (ctrl.hasAnimationFinished()) {
                            ctrl.setAnimationSpeed(1.0);
                            return state.setAndContinue(moving ? KNF_RUN : KNF_IDLE);
                        }

                        ctrl.setAnimationSpeed(1.0);
                        return PlayState.CONTINUE;
                    }

                    ctrl.setAnimationSpeed(1.0);
                    return state.setAndContinue(moving ? KNF_RUN : KNF_IDLE);
                }

                case SECONDARY -> {
                    // Same restart-then-return pattern as the knife, driven by the synced sap
                    // counter.
                    final boolean sapping = getSapAnimTicksClient() > 0;

                    // Start sapping animation (restart when needed)
                    if (sapping) {
                        if (!SAP_SAP.equals(ctrl.getCurrentRawAnimation())) {
                            ctrl.setAnimationSpeed(1.0);
                            return state.setAndContinue(SAP_SAP);
                        }

                        // Let it play until it finishes
                        if (ctrl.hasAnimationFinished()) {
                            ctrl.setAnimationSpeed(1.0);
                            return state.setAndContinue(moving ? SAP_RUN : SAP_IDLE);
                        }

                        ctrl.setAnimationSpeed(1.0);
                        return PlayState.CONTINUE;
                    }

                    ctrl.setAnimationSpeed(1.0);
                    return state.setAndContinue(moving ? SAP_RUN : SAP_IDLE);
                }
            }

            // Fallback for a slot that matches none of the cases above.
            ctrl.setAnimationSpeed(1.0);
            return state.setAndContinue(REV_IDLE);
        }));

        // legs
        controllers.add(new AnimationController<AbstractSpyEntity>(this, "legs", 2, state -> {
            // Stopping the legs while dancing leaves the whole body to the main controller's dance
            // clip.
            if (isKazotskyDancing()) {
                return PlayState.STOP;
            }

            boolean moving = isMovingEvenSlow();

            // Leg playback speed follows horizontal velocity, so slow walking plays the run cycle
            // slowly.
            if (moving) {
                state.getController().setAnimationSpeed((double) animSpeedMulFromVelocity());
                return state.setAndContinue(LEGS_RUN);
            }

            state.getController().setAnimationSpeed(1.0);
            // The second idle pose is used with the kit or the knife; the gun uses the first.
            if (isDisguiseKitActive() || getActiveSlot() == WeaponSlot.MELEE) {
                return state.setAndContinue(LEGS_IDLE_2);
            }
            return state.setAndContinue(LEGS_IDLE_1);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    // Helpers
    private boolean isMovingEvenSlow() {
        // 0.000025 is 0.005 squared, so any horizontal speed above 0.005 blocks per tick counts as
        // moving.
        Vec3 v = this.getDeltaMovement();
        return v.x * v.x + v.z * v.z > 0.000025;
    }

    /**
     * Speed times 80, clamped to 0.35..1.60. Example: 0.01 gives 0.8; 0.1 gives 8.0, clamped to
     * 1.60.
     */
    private float animSpeedMulFromVelocity() {
        Vec3 v = this.getDeltaMovement();
        double horiz = Math.sqrt(v.x * v.x + v.z * v.z);
        return Mth.clamp((float) (horiz * 80.0), 0.35f, 1.60f);
    }

    /**
     * Cloaked or disguised Spies stay silent for ambient, hurt and callout lines; the death,
     * revive and dance sounds do not check this.
     */
    public boolean suppressVoiceLines() {
        return isInvisibilityWatchActive() || isDisguised();
    }

    // Sounds
    @Override
    @Nullable
    public SoundEvent reloadCycleSound(WeaponSlot slot) {
        return slot == WeaponSlot.PRIMARY ? ModSounds.REVOLVER_RELOAD.get() : null;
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
    protected SoundEvent fireSound(WeaponSlot slot, boolean crit) {
        // The gun sound depends on weapon and crit; other slots return null.
        if (slot == WeaponSlot.PRIMARY) {
            if (hasAmbassador()) {
                return crit ? ModSounds.AMBASSADOR_SHOOT_CRIT.get() : ModSounds.AMBASSADOR_SHOOT.get();
            }
            return crit ? ModSounds.REVOLVER_FIRE_CRIT.get() : ModSounds.REVOLVER_FIRE.get();
        }
        return null;
    }

    @Override
    protected float fireSoundVolume(WeaponSlot slot, boolean crit) {
        return 2f;
    }

    @Override
    protected float getSoundVolume() {
        // Volume for the vanilla voice sounds; gun shots use fireSoundVolume instead.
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

    @Override
    @Nullable
    protected SoundEvent getAmbientSound() {
        if (suppressVoiceLines()) return null;
        return ModSounds.SPY_BATTLECRY.get();
    }

    @Override
    @Nullable
    protected SoundEvent getHurtSound(DamageSource source) {
        if (suppressVoiceLines()) return null;
        return ModSounds.SPY_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return ModSounds.SPY_DEATH.get();
    }

    /**
     * Returns 1200..2199 ticks, since nextInt(1000) yields 0..999.
     */
    @Override
    public int getAmbientSoundInterval() {
        // more silence overall
        return 1200 + getRandom().nextInt(1000);
    }

    @Override
    public void playAmbientSound() {
        if (suppressVoiceLines()) return;
        // Only 30% of ambient triggers actually speak.
        if (getRandom().nextFloat() >= 0.30f) return; // 30%
        super.playAmbientSound();
    }

    @Override
    protected SoundEvent kazotskyDanceVoiceSound() {
        return ModSounds.SPY_DANCE.get();
    }

    @Override
    @Nullable
    protected SoundEvent medicCallSoundEvent() {
        if (suppressVoiceLines()) return null;
        return ModSounds.SPY_MEDIC.get();
    }

    @Override
    @Nullable
    protected SoundEvent helpSoundEvent() {
        if (suppressVoiceLines()) return null;
        return ModSounds.SPY_HELPME.get();
    }

    @Override
    @Nullable
    protected SoundEvent negativeSoundEvent() {
        if (suppressVoiceLines()) return null;
        return ModSounds.SPY_NEGATIVE.get();
    }

    @Override
    @Nullable
    protected SoundEvent celebrateSoundEvent() {
        if (suppressVoiceLines()) return null;
        return ModSounds.SPY_CELEBRATE.get();
    }

    @Override
    @Nullable
    protected SoundEvent incomingSoundEvent() {
        if (suppressVoiceLines()) return null;
        return ModSounds.SPY_INCOMING.get();
    }

    @Override
    @Nullable
    protected SoundEvent incomingSpySoundEvent() {
        if (suppressVoiceLines()) return null;
        return ModSounds.SPY_SPY.get();
    }

    @Override
    @Nullable
    protected SoundEvent incomingSentrySoundEvent() {
        if (suppressVoiceLines()) return null;
        return ModSounds.SPY_SENTRY.get();
    }

    @Override
    @Nullable
    protected SoundEvent reviveSoundEvent() {
        return ModSounds.SPY_RESURRECT.get();
    }

    @Override
    protected SoundEvent meleeAttackSound() {
        return ModSounds.BLADE_HIT.get();
    }

    /**
     * Only knife kills count for the celebration, whatever the damage kind.
     */
    @Override
    protected boolean celebrateCountsFor(WeaponSlot slot, DamageKind kind) {
        // Only melee kills count for celebration
        return slot == WeaponSlot.MELEE;
    }

    /**
     * Charge is stored as a rounded int clamped to 0..500, and the disguise fields are saved from
     * synced data. Fields not written here, such as the cooldowns, grace window and damage memory,
     * start from their defaults after loading.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("SpyClipPrimary", clipPrimary);
        tag.putString("SpyPrimaryWeapon", getPrimaryWeapon().id());
        tag.putInt("SpyAmbassadorHeadshotCooldown", ambassadorHeadshotCooldownTicks);
        tag.putInt("SpyInvisCharge", (int) Mth.clamp(Math.round(invisCharge), 0, INVIS_MAX_CHARGE));
        tag.putBoolean("SpyInvisActive", invisActive);
        tag.putInt("SpyInvisFadeIn", invisFadeInTicks);
        tag.putInt("SpyInvisFadeOut", invisFadeOutTicks);
        tag.putInt("SpyDisguiseKind", this.entityData.get(DATA_DISGUISE_KIND));
        tag.putInt("SpyDisguiseMerc", this.entityData.get(DATA_DISGUISE_MERC));
        tag.putInt("SpyDisguiseTeam", this.entityData.get(DATA_DISGUISE_TEAM));
        tag.putString("SpyDisguiseMobId", this.entityData.get(DATA_DISGUISE_MOB_ID));
    }

    /**
     * Missing keys keep the current values, except the weapon, which falls back to REVOLVER;
     * numbers are clamped or floored at 0 on the way in.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("SpyClipPrimary")) {
            clipPrimary = Mth.clamp(tag.getInt("SpyClipPrimary"), 0, CLIP_PRIMARY);
        }
        if (tag.contains("SpyPrimaryWeapon")) {
            setPrimaryWeapon(SpyPrimaryWeapon.fromId(tag.getString("SpyPrimaryWeapon")));
        } else {
            setPrimaryWeapon(SpyPrimaryWeapon.REVOLVER);
        }
        if (tag.contains("SpyAmbassadorHeadshotCooldown")) {
            ambassadorHeadshotCooldownTicks = Math.max(0, tag.getInt("SpyAmbassadorHeadshotCooldown"));
        }
        if (tag.contains("SpyInvisCharge")) {
            invisCharge = Mth.clamp(tag.getInt("SpyInvisCharge"), 0, INVIS_MAX_CHARGE);
        }
        // The synced invisibility flag catches up with the restored field on the next server tick
        // through tickInvisibilityWatch.
        if (tag.contains("SpyInvisActive")) {
            invisActive = tag.getBoolean("SpyInvisActive");
        }
        if (tag.contains("SpyInvisFadeIn")) {
            invisFadeInTicks = Math.max(0, tag.getInt("SpyInvisFadeIn"));
        }
        if (tag.contains("SpyInvisFadeOut")) {
            invisFadeOutTicks = Math.max(0, tag.getInt("SpyInvisFadeOut"));
        }
        if (tag.contains("SpyDisguiseKind")) {
            int k = tag.getInt("SpyDisguiseKind");
            this.entityData.set(DATA_DISGUISE_KIND, Mth.clamp(k, 0, DisguiseKind.values().length - 1));
        }
        // Merc and team ids are stored as read; getDisguiseMercType rejects out-of-range merc
        // ordinals when they are used.
        if (tag.contains("SpyDisguiseMerc")) this.entityData.set(DATA_DISGUISE_MERC, tag.getInt("SpyDisguiseMerc"));
        if (tag.contains("SpyDisguiseTeam")) this.entityData.set(DATA_DISGUISE_TEAM, tag.getInt("SpyDisguiseTeam"));
        // NBT type 8 is a string tag, so the mob id is only read when stored as text.
        if (tag.contains("SpyDisguiseMobId", 8)) this.entityData.set(DATA_DISGUISE_MOB_ID, tag.getString("SpyDisguiseMobId"));
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        // Eye height of 1.62, the same as a standing vanilla player.
        return super.getDefaultDimensions(pose).withEyeHeight(1.62f);
    }

    @Override
    public void die(DamageSource cause) {
        // Disguise is dropped before super.die runs.
        if (!level().isClientSide && isDisguised()) {
            clearDisguise();
        }
        super.die(cause);
        clipPrimary = Mth.clamp(clipPrimary, 0, CLIP_PRIMARY);
    }

    /**
     * When the player this Spy is targeting lands damage, that player is remembered for 140 ticks
     * and the cloak ends at once. This makes decideCombatSlot prefer the gun and stops
     * shouldUseInvisAgainstPlayerTarget from recloaking.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean result = super.hurt(source, amount);
        if (!level().isClientSide && result) {
            Entity attacker = source.getEntity();
            LivingEntity target = getTarget();
            if (attacker instanceof Player player
                    && target != null
                    && target.getId() == player.getId()
                    && isValidCombatTarget(player)) {
                playerDamageMemoryTicks = 140;
                playerDamageMemoryTargetId = player.getId();
                forceEndInvisibilityWatch();
            }
        }
        return result;
    }

    /**
     * Each new Spy rolls its gun, starts with a full clip, full reserve and clear Ambassador
     * state, and sets max health from config before healing to it.
     */
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData spawnData) {
        SpawnGroupData data = super.finalizeSpawn(level, difficulty, reason, spawnData);

        setPrimaryWeapon(SpyPrimaryWeapon.random(this.random));
        this.clipPrimary = CLIP_PRIMARY;
        setAmmo(WeaponSlot.PRIMARY, MAX_RESERVE_PRIMARY);
        this.ambassadorHeadshotCooldownTicks = 0;
        this.ambassadorCanHeadshotThisShot = false;

        final AttributeInstance maxHealth = this.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            // Health is set after the base value changes, so the Spy spawns at full configured
            // health.
            maxHealth.setBaseValue(ModCommonConfig.COMMON.mobs.spy.maxHealth.get());
            this.setHealth((float) maxHealth.getBaseValue());
        }

        return data;
    }

    protected abstract ChatFormatting getFactionColor();

    /**
     * Uses the custom name or the type name, copied before styling so the faction colour does not
     * change the source component.
     */
    @Override
    public Component getName() {
        Component base = this.hasCustomName() ? this.getCustomName() : super.getTypeName();
        return base.copy().withStyle(this.getFactionColor());
    }
}
