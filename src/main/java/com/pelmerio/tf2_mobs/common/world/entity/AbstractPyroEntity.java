/*
 * Defines the shared behaviour of a flamethrower-armed mercenary mob: its weapon loadout, ammo and
 * clip bookkeeping, weapon-slot choice, an area airblast, and a charge meter that ends in a frozen
 * taunt followed by a window of guaranteed primary crits. Each server tick counts down the
 * cooldowns, rescans the airblast box into two cached flags, and advances the taunt, crit and
 * flare timers. The public airblast hooks read those flags and counters, and performAirblast
 * spends primary reserve to push enemies, put out burning allies and reverse hostile projectiles.
 * Weapon choices, meter value, taunt flag and flare-shot countdown live in synched entity data, so
 * the client-side animation controllers and the client flamethrower sound loop can read them.
 * State is saved to and restored from NBT, and subclasses supply the faction colour used in the
 * display name.
 */
package com.pelmerio.tf2_mobs.common.world.entity;

import com.pelmerio.tf2_mobs.client.sound.FlamethrowerLoopSound;
import com.pelmerio.tf2_mobs.client.sound.FlamethrowerStartSound;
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
import com.pelmerio.tf2_mobs.common.ai.goals.PyroAirBlastGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.PyroBoostFurnaceGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.RallyApproachGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.ReloadGoal;
import com.pelmerio.tf2_mobs.common.ai.goals.RoutineResupplyAtDispenserGoal;
import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritType;
import com.pelmerio.tf2_mobs.common.registry.ModEffects;
import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.registry.ModParticles;
import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.FlameProjectileEntity;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.FlareProjectileEntity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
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

public abstract class AbstractPyroEntity extends MercEntity implements GeoEntity {

    /**
     * GeckoLib animation cache for this instance; getAnimatableInstanceCache hands it back.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Reserve caps that maxAmmo reports: 200 for the primary, and 24 or 16 for the secondary
     * depending on whether the flare gun is equipped. normalizeWeaponAmmo clamps the stored
     * reserves to these caps whenever a weapon changes.
     */
    public static final int MAX_RESERVE_PRIMARY = 200;
    public static final int MAX_RESERVE_SECONDARY_SHOTGUN = 24;
    public static final int MAX_RESERVE_SECONDARY_FLARE = 16;

    public static final int CLIP_PRIMARY = 0;
    /**
     * Clip size for shotgun-type secondaries. clipSecondary is kept within 0..6 and is forced to 0
     * while the flare gun is equipped.
     */
    public static final int CLIP_SECONDARY = 6;
    /**
     * Meter cap. setMmmph clamps to it, and reaching it starts the taunt. getMmmphFractionClient
     * divides by it, so a meter of 15 reads as 0.5.
     */
    public static final float MAX_MMMph = 30.0F;
    /**
     * All three durations are set in the same call to startMmmphTaunt. The taunt freezes movement
     * for 50 ticks, the effect lasts 40 ticks, and the crit window runs for 200 ticks, so
     * guaranteed crits continue for 150 ticks after the freeze ends.
     */
    public static final int PHLOG_TAUNT_TICKS = 50;
    public static final int PHLOG_UBER_TICKS = 40;
    public static final int PHLOG_CRIT_TICKS = 200;
    /**
     * The flare-shot animation countdown is 35 ticks, and the flare reload sound plays 10 server
     * ticks after a flare shot.
     */
    public static final int FLARE_SHOOT_ANIM_TICKS = 35;
    public static final int FLARE_RELOAD_SOUND_DELAY = 10;

    /**
     * Stored as the enum ordinal for network sync only. NBT saves the string id, so reordering the
     * enum constants does not break saved entities.
     */
    private static final EntityDataAccessor<Integer> DATA_PRIMARY_WEAPON =
            SynchedEntityData.defineId(AbstractPyroEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> DATA_SECONDARY_WEAPON =
            SynchedEntityData.defineId(AbstractPyroEntity.class, EntityDataSerializers.INT);

    /**
     * Meter value, synched so client getters such as getMmmphFractionClient can read it.
     */
    private static final EntityDataAccessor<Float> DATA_MMMph =
            SynchedEntityData.defineId(AbstractPyroEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Client-visible mirror of mmmphTauntTicks > 0. The server keeps the authoritative countdown
     * in a plain field.
     */
    private static final EntityDataAccessor<Boolean> DATA_MMMph_TAUNTING =
            SynchedEntityData.defineId(AbstractPyroEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Mirror of flareShootAnimTicks, rewritten each server tick so the client animation controller
     * knows when to play the flare-shot clip.
     */
    private static final EntityDataAccessor<Integer> DATA_FLARE_SHOOT_ANIM =
            SynchedEntityData.defineId(AbstractPyroEntity.class, EntityDataSerializers.INT);

    /**
     * Shotgun clip, held server-side only and not synched. It is persisted as PyroClipSecondary.
     */
    private int clipSecondary = CLIP_SECONDARY;

    /**
     * Both counters are set to 16 by performAirblast and decremented once per server tick. The
     * cooldown blocks canAirblast, and the fire lock makes setCombatTrigger hold the trigger
     * released.
     */
    private int airblastCooldownTicks = 0;
    private int airblastFireLockTicks = 0;

    /**
     * Results of scanning the airblast box, refreshed every server tick by updateAirblastBoxState
     * and read by hasAirblastOpportunity.
     */
    private boolean airblastHasHostileProjectile = false;
    private boolean airblastHasBurningAlly = false;

    /**
     * Game time, truncated to int, of the last primary shot, airblast or target switch.
     * decideCombatSlot measures elapsed ticks from it.
     */
    private int lastFlameOrAirblastTick = Integer.MIN_VALUE;
    /**
     * Entity id of the target that decideCombatSlot last saw; -1 means none. It is reset whenever
     * there is no valid target.
     */
    private int lastFlameTargetId = -1;

    /**
     * Set to 20 by hurt when this mob is damaged by a living attacker while its target is within 2
     * blocks. While it is positive, hasAirblastOpportunity treats a target that close as a reason
     * to airblast.
     */
    private int recentCloseHitTicks = 0;

    /**
     * Server-side countdowns for the taunt, the crit window and the flare-shot animation.
     * flareReloadSoundTicks uses -1 as its idle value and counts down to 0 to trigger the sound.
     */
    private int mmmphTauntTicks = 0;
    private int phlogCritTicks = 0;
    private int flareShootAnimTicks = 0;
    private int flareReloadSoundTicks = -1;

    /**
     * Kept so issueMoveOrderToBlock can reach the goal. It is null until registerGoals has run.
     */
    private MercOrderMoveToBlockGoal moveOrderGoal;

    /**
     * The id string is what NBT stores, and visualKey is handed to client-side getters. fromId and
     * fromOrdinal fall back to STOCK on unknown input, and random picks each weapon with equal
     * odds.
     */
    public enum PyroPrimaryWeapon {
        STOCK("stock", "flamethrower"),
        PHLOGISTINATOR("phlogistinator", "phlogistinator");

        private final String id;
        private final String visualKey;

        PyroPrimaryWeapon(String id, String visualKey) {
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
         * Linear, case-sensitive scan. A null or unmatched id (for example "Stock") returns STOCK
         * rather than failing, because equals(null) is false.
         */
        public static PyroPrimaryWeapon fromId(String id) {
            for (PyroPrimaryWeapon value : values()) {
                if (value.id.equals(id)) {
                    return value;
                }
            }
            return STOCK;
        }

        /**
         * Bounds-checked lookup, so a corrupt synched value such as -1 or 5 decodes as STOCK
         * instead of throwing.
         */
        public static PyroPrimaryWeapon fromOrdinal(int ordinal) {
            PyroPrimaryWeapon[] values = values();
            return (ordinal < 0 || ordinal >= values.length) ? STOCK : values[ordinal];
        }

        public static PyroPrimaryWeapon random(RandomSource random) {
            return random.nextBoolean() ? STOCK : PHLOGISTINATOR;
        }
    }

    /**
     * Three secondaries. The two shotgun types share clip and per-shell reload handling, while the
     * flare gun fires straight from reserve. random picks each with 1/3 odds.
     */
    public enum PyroSecondaryWeapon {
        SHOTGUN("shotgun", "shotgun"),
        PANIC_ATTACK("panic_attack", "panic_attack"),
        FLARE_GUN("flare_gun", "flare_gun");

        private final String id;
        private final String visualKey;

        PyroSecondaryWeapon(String id, String visualKey) {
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
         * Groups the weapons that use clipSecondary and PER_SHELL reloading. Most per-slot
         * overrides below branch on this rather than on a specific constant.
         */
        public boolean isShotgun() {
            return this == SHOTGUN || this == PANIC_ATTACK;
        }

        /**
         * Same fallback rule as the primary: an unknown or null id yields SHOTGUN.
         */
        public static PyroSecondaryWeapon fromId(String id) {
            for (PyroSecondaryWeapon value : values()) {
                if (value.id.equals(id)) {
                    return value;
                }
            }
            return SHOTGUN;
        }

        public static PyroSecondaryWeapon fromOrdinal(int ordinal) {
            PyroSecondaryWeapon[] values = values();
            return (ordinal < 0 || ordinal >= values.length) ? SHOTGUN : values[ordinal];
        }

        public static PyroSecondaryWeapon random(RandomSource random) {
            PyroSecondaryWeapon[] values = values();
            return values[random.nextInt(values.length)];
        }
    }

    /**
     * The reserves are set before the weapon setters because each setter calls
     * normalizeWeaponAmmo, which clamps those reserves. The secondary starts at the shotgun cap of
     * 24 to match the default SHOTGUN. The default move control is replaced with
     * FreeAimMoveControl.
     */
    public AbstractPyroEntity(EntityType<? extends AbstractPyroEntity> type, Level level) {
        super(type, level);
        this.xpReward = 5;
        this.setActiveSlot(WeaponSlot.PRIMARY);
        this.setAmmo(WeaponSlot.PRIMARY, MAX_RESERVE_PRIMARY);
        this.setAmmo(WeaponSlot.SECONDARY, MAX_RESERVE_SECONDARY_SHOTGUN);
        this.setPrimaryWeapon(PyroPrimaryWeapon.STOCK);
        this.setSecondaryWeapon(PyroSecondaryWeapon.SHOTGUN);
        this.moveControl = new FreeAimMoveControl(this);
    }

    /**
     * These defaults match the constructor's STOCK and SHOTGUN choices, so an entity built and
     * synched before any setter runs still decodes to the same loadout.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_PRIMARY_WEAPON, PyroPrimaryWeapon.STOCK.ordinal());
        builder.define(DATA_SECONDARY_WEAPON, PyroSecondaryWeapon.SHOTGUN.ordinal());
        builder.define(DATA_MMMph, 0.0F);
        builder.define(DATA_MMMph_TAUNTING, false);
        builder.define(DATA_FLARE_SHOOT_ANIM, 0);
    }

    /**
     * Lower numbers are higher priority in the vanilla goal selector. The move-to-block goal is
     * stored in a field so external move orders can be forwarded to it.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new KazotskyDanceGoal(this, 1.0D, 28));

        goalSelector.addGoal(7, new MercOrderMoveGoal(this, 1.0, 6.0f, 4.5f));

        this.moveOrderGoal = new MercOrderMoveToBlockGoal(this, 1.0);
        goalSelector.addGoal(5, this.moveOrderGoal);

        goalSelector.addGoal(7, new MercRaidMoveToBlockGoal(this, 1.0, 2.5D, 20));

        targetSelector.addGoal(2, new MercOwnerHurtByTargetGoal(this));
        targetSelector.addGoal(2, new MercOwnerHurtTargetGoal(this));

        targetSelector.addGoal(
            2,
            new MercNearestAttackableTargetGoal<LivingEntity>(this, LivingEntity.class, true)
                .setFrontOnly(true)
                .setVerticalFactor(0.60D)
                .setLockedRescanFactor(4.0D)
                .setSwitchHysteresis(0.85D)
        );

        goalSelector.addGoal(1, new ReloadGoal<>(
                this,
                0.9D,
                12,
                10,
                5.0D,
                8.5D,
                2.0D,
                60,
                100
        ));

        goalSelector.addGoal(
            2,
            new CombatGoal<>(this, 7.5D, 5.0D, 4.0D, 24.0D, 8.0D, 6.0D)
                .setSpeedModifier(1.0D)
                .setBackpedalPushFactor(7.0D)
                .setFocusDelayTicks(2)
                .setMeleeExtraReach(0.3D)
                .setMeleeAttackInterval(9)
                .setFollowingTargetEvenIfNotSeen(true)
                .setOrbiting(
                    true,
                    5.0D,
                    4.0D,
                    5,
                    8,
                    24,
                    32
                )
        );

        goalSelector.addGoal(1, new PyroAirBlastGoal<>(this));
        goalSelector.addGoal(6, new PyroBoostFurnaceGoal(this));
        goalSelector.addGoal(1, new EmergencyResupplyAtDispenserGoal<>(this));
        goalSelector.addGoal(5, new RoutineResupplyAtDispenserGoal<>(this));
        goalSelector.addGoal(3, new CallMedicGoal<>(this));
        goalSelector.addGoal(5, new RallyApproachGoal<>(this, 1.0, 2.5));

        goalSelector.addGoal(8, new WaterAvoidingRandomStrollGoal(this, 1.0));
        goalSelector.addGoal(8, new NavigateToEnemyBannerGoal<>(this, 1.0, 4.0, 40));
        goalSelector.addGoal(8, new GuardTeamBannerGoal<>(this, 1.0, 24.0, 60));
        goalSelector.addGoal(9, new LookAtPlayerGoal(this, Player.class, 8.0F));
    }

    /**
     * Does nothing if goals have not been registered yet, because moveOrderGoal is still null
     * then.
     */
    @Override
    public void issueMoveOrderToBlock(BlockPos pos, int ttlTicks) {
        if (this.moveOrderGoal != null) {
            this.moveOrderGoal.issue(pos, ttlTicks);
        }
    }

    /**
     * Base attribute values. finalizeSpawn later overwrites the max-health base with the
     * configured value, so 17.5 applies only to entities that skip that spawn path.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 17.5D)
                .add(Attributes.MOVEMENT_SPEED, 0.165D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.1D)
                .add(Attributes.FOLLOW_RANGE, 40.0D)
                .add(Attributes.ATTACK_DAMAGE, 8.0D)
                .add(NeoForgeMod.SWIM_SPEED, 1.8D);
    }

    /**
     * Reads the synched ordinal, so the result is the same on client and server once data has
     * synced.
     */
    public PyroPrimaryWeapon getPrimaryWeapon() {
        return PyroPrimaryWeapon.fromOrdinal(this.entityData.get(DATA_PRIMARY_WEAPON));
    }

    /**
     * The client-named getters delegate to the shared synched reads. They exist as separate entry
     * points for rendering code.
     */
    public PyroPrimaryWeapon getPrimaryWeaponClient() {
        return getPrimaryWeapon();
    }

    public String getPrimaryWeaponVisualKeyClient() {
        return getPrimaryWeaponClient().visualKey();
    }

    /**
     * Null falls back to STOCK. Ammo is renormalized after every change so the reserves always fit
     * the caps of the new loadout.
     */
    public void setPrimaryWeapon(PyroPrimaryWeapon weapon) {
        if (weapon == null) {
            weapon = PyroPrimaryWeapon.STOCK;
        }
        this.entityData.set(DATA_PRIMARY_WEAPON, weapon.ordinal());
        this.normalizeWeaponAmmo();
    }

    protected boolean hasShotgunSecondary() {
        return getSecondaryWeapon().isShotgun();
    }

    public PyroSecondaryWeapon getSecondaryWeapon() {
        return PyroSecondaryWeapon.fromOrdinal(this.entityData.get(DATA_SECONDARY_WEAPON));
    }

    public PyroSecondaryWeapon getSecondaryWeaponClient() {
        return getSecondaryWeapon();
    }

    public String getSecondaryWeaponVisualKeyClient() {
        return getSecondaryWeaponClient().visualKey();
    }

    /**
     * Null falls back to SHOTGUN. Switching to the flare gun lowers the secondary cap from 24 to
     * 16 and zeroes the clip, so a reserve of 24 with a clip of 6 becomes a reserve of 16 with a
     * clip of 0.
     */
    public void setSecondaryWeapon(PyroSecondaryWeapon weapon) {
        if (weapon == null) {
            weapon = PyroSecondaryWeapon.SHOTGUN;
        }
        this.entityData.set(DATA_SECONDARY_WEAPON, weapon.ordinal());
        this.normalizeWeaponAmmo();
    }

    public float getMmmph() {
        return this.entityData.get(DATA_MMMph);
    }

    public float getMmmphClient() {
        return getMmmph();
    }

    /**
     * Clamped to 0..1 so a synched value outside the range still gives a valid fraction; 22.5
     * gives 0.75.
     */
    public float getMmmphFractionClient() {
        return Mth.clamp(getMmmphClient() / MAX_MMMph, 0.0F, 1.0F);
    }

    /**
     * Clamps before storing: -5 becomes 0 and 40 becomes 30.
     */
    protected void setMmmph(float value) {
        this.entityData.set(DATA_MMMph, Mth.clamp(value, 0.0F, MAX_MMMph));
    }

    /**
     * The client has only the synched flag, while the server uses its own countdown. The two agree
     * once the flag has synced.
     */
    public boolean isMmmphTaunting() {
        return this.level().isClientSide ? this.isMmmphTauntingClient() : this.mmmphTauntTicks > 0;
    }

    /**
     * Pins the mob to the horizontal position captured before super.tick. Setting the old and
     * previous positions to the same coordinates keeps the render interpolation from drifting.
     * Clearing hasImpulse and hurtMarked stops the server from sending the knockback velocity it
     * has just zeroed, and stopping navigation and the trigger keeps goals from restarting
     * movement or fire on the same tick.
     */
    private void lockMmmphTauntHorizontalMotion(double x, double z) {
        this.setPos(x, this.getY(), z);

        Vec3 velocity = this.getDeltaMovement();
        this.setDeltaMovement(0.0D, velocity.y, 0.0D);

        this.xOld = x;
        this.xo = x;
        this.zOld = z;
        this.zo = z;

        this.getNavigation().stop();
        this.setCombatTrigger(false);

        this.hasImpulse = false;
        this.hurtMarked = false;
    }

    public boolean isMmmphTauntingClient() {
        return this.entityData.get(DATA_MMMph_TAUNTING);
    }

    public int getFlareShootAnimTicksClient() {
        return this.entityData.get(DATA_FLARE_SHOOT_ANIM);
    }

    /**
     * Clamps both reserves to 0..maxAmmo for the current loadout. The clip is clamped to 0..6 for
     * shotguns and forced to 0 otherwise, keeping the invariant that a flare gun never holds clip
     * ammo.
     */
    protected void normalizeWeaponAmmo() {
        this.setReserveAmmo(WeaponSlot.PRIMARY, Mth.clamp(this.getReserveAmmo(WeaponSlot.PRIMARY), 0, this.maxAmmo(WeaponSlot.PRIMARY)));
        this.setReserveAmmo(WeaponSlot.SECONDARY, Mth.clamp(this.getReserveAmmo(WeaponSlot.SECONDARY), 0, this.maxAmmo(WeaponSlot.SECONDARY)));
        if (this.hasShotgunSecondary()) {
            this.clipSecondary = Mth.clamp(this.clipSecondary, 0, CLIP_SECONDARY);
        } else {
            this.clipSecondary = 0;
        }
    }

    /**
     * Server-side entry point for primary damage. It only counts positive damage dealt with the
     * second primary while neither the taunt nor the crit window is running. Players and other
     * mercs fill the meter at full rate and anything else at a quarter: 8 damage to a player adds
     * 8, while 8 to another mob adds 2.
     */
    public void onPyroPrimaryDamageDealt(LivingEntity target, float actualDamage) {
        if (this.level().isClientSide) {
            return;
        }
        if (actualDamage <= 0.0F) {
            return;
        }
        if (this.getPrimaryWeapon() != PyroPrimaryWeapon.PHLOGISTINATOR) {
            return;
        }
        if (this.mmmphTauntTicks > 0) {
            return;
        }
        if (this.phlogCritTicks > 0) {
            return;
        }

        float scale = (target instanceof Player) || (target instanceof MercEntity) ? 1.0F : 0.25F;
        this.addMmmph(actualDamage * scale);
    }

    /**
     * Adds to the meter under the same guards as onPyroPrimaryDamageDealt, then starts the taunt
     * once the meter hits the cap. From 25, adding 8 clamps to 30 and triggers the taunt.
     */
    protected void addMmmph(float amount) {
        if (amount <= 0.0F) {
            return;
        }
        if (this.getPrimaryWeapon() != PyroPrimaryWeapon.PHLOGISTINATOR) {
            return;
        }
        if (this.mmmphTauntTicks > 0) {
            return;
        }
        if (this.phlogCritTicks > 0) {
            return;
        }

        float next = Mth.clamp(this.getMmmph() + amount, 0.0F, MAX_MMMph);
        this.setMmmph(next);

        if (next >= MAX_MMMph) {
            this.startMmmphTaunt();
        }
    }

    /**
     * Server-only and idempotent while a taunt is running. It empties the meter, starts the
     * 50-tick freeze and the 200-tick crit window, raises the synched flag, and applies the effect
     * with amplifier 0, hidden particles and a visible icon. It then halts movement and firing.
     */
    protected void startMmmphTaunt() {
        if (this.level().isClientSide) {
            return;
        }
        if (this.getPrimaryWeapon() != PyroPrimaryWeapon.PHLOGISTINATOR) {
            return;
        }
        if (this.mmmphTauntTicks > 0) {
            return;
        }

        this.setMmmph(0.0F);
        this.mmmphTauntTicks = PHLOG_TAUNT_TICKS;
        this.phlogCritTicks = PHLOG_CRIT_TICKS;
        this.entityData.set(DATA_MMMph_TAUNTING, true);
        this.addEffect(new MobEffectInstance(ModEffects.UBER, PHLOG_UBER_TICKS, 0, false, false, true));
        this.playVoiceSound(ModSounds.PYRO_TAUNT.get(), SoundSource.NEUTRAL, 0.6F, 1.0F);

        this.getNavigation().stop();
        this.setCombatTrigger(false);
    }

    /**
     * Keeps the combat goal from running while the taunt freezes the mob; other cases defer to the
     * parent's rules.
     */
    @Override
    public boolean shouldSuppressCombatGoal() {
        if (this.isMmmphTaunting()) {
            return true;
        }
        return super.shouldSuppressCombatGoal();
    }

    /**
     * Position is captured before super.tick so that any horizontal motion from physics or goals
     * during the tick can be undone afterward. Fire is cleared every tick, so this mob never stays
     * burning. Timers and the airblast scan run only on the server, and the flamethrower audio
     * runs only on the client.
     */
    @Override
    public void tick() {
        boolean freezeHorizontal = this.isMmmphTaunting();
        double freezeX = this.getX();
        double freezeZ = this.getZ();

        super.tick();

        if (freezeHorizontal) {
            this.lockMmmphTauntHorizontalMotion(freezeX, freezeZ);
        }

        if (this.isOnFire()) {
            this.clearFire();
        }

        if (!this.level().isClientSide) {
            if (this.airblastCooldownTicks > 0) this.airblastCooldownTicks--;
            if (this.airblastFireLockTicks > 0) this.airblastFireLockTicks--;
            if (this.recentCloseHitTicks > 0) this.recentCloseHitTicks--;
            this.updateAirblastBoxState();
            this.tickPyroWeaponState();
        }

        if (this.level().isClientSide) {
            this.clientFlamethrowerSoundTick();
        }
    }

    /**
     * Advances all weapon timers by one server tick. During the taunt it re-stops navigation, the
     * trigger and horizontal velocity each tick, and it clears the synched flag on the tick the
     * count reaches 0. The flare reload sound fires exactly once: a shot sets the counter to 10,
     * the tenth decrement reaches 0, the sound plays, and the counter parks at -1.
     */
    protected void tickPyroWeaponState() {
        if (this.mmmphTauntTicks > 0) {
            this.mmmphTauntTicks--;
            this.getNavigation().stop();
            this.setCombatTrigger(false);
            Vec3 velocity = this.getDeltaMovement();
            this.setDeltaMovement(0.0D, velocity.y, 0.0D);
            if (this.mmmphTauntTicks <= 0) {
                this.entityData.set(DATA_MMMph_TAUNTING, false);
            }
        }

        if (this.phlogCritTicks > 0) {
            this.phlogCritTicks--;
        }

        if (this.flareShootAnimTicks > 0) {
            this.flareShootAnimTicks--;
            this.entityData.set(DATA_FLARE_SHOOT_ANIM, this.flareShootAnimTicks);
        } else if (this.entityData.get(DATA_FLARE_SHOOT_ANIM) != 0) {
            this.entityData.set(DATA_FLARE_SHOOT_ANIM, 0);
        }

        if (this.flareReloadSoundTicks > 0) {
            this.flareReloadSoundTicks--;
            if (this.flareReloadSoundTicks == 0) {
                this.level().playSound(null, this.blockPosition(), ModSounds.FLARE_GUN_RELOAD.get(), SoundSource.NEUTRAL, 0.4F, 1.0F);
                this.flareReloadSoundTicks = -1;
            }
        }
    }

    /**
     * Chooses a slot each time it is asked. With no valid target it stays on the primary and
     * forgets the last target. A new target restarts the elapsed-time clock, so the flamethrower
     * is tried first. Without primary ammo it falls back to the secondary if that is usable, else
     * melee. With a flare gun it switches to the secondary beyond 7 blocks after 25 idle ticks;
     * with a shotgun the threshold is beyond 8 blocks after 100 idle ticks, so a target at 10
     * blocks after 100 ticks gets the shotgun.
     */
    @Override
    public WeaponSlot decideCombatSlot() {
        LivingEntity t = this.getTarget();
        if (t == null || !isValidCombatTarget(t)) {
            lastFlameTargetId = -1;
            return WeaponSlot.PRIMARY;
        }

        if (this.isMmmphTaunting()) {
            return WeaponSlot.PRIMARY;
        }

        if (!this.level().isClientSide) {
            int id = t.getId();
            if (id != lastFlameTargetId) {
                lastFlameTargetId = id;
                lastFlameOrAirblastTick = (int) this.level().getGameTime();
            }
        }

        double dist = this.distanceTo(t);
        boolean hasPrimaryAmmo = this.getReserveAmmo(WeaponSlot.PRIMARY) > 0;
        boolean hasSecondaryAmmo = this.hasUsableSecondaryAmmo();

        if (!hasPrimaryAmmo) {
            return hasSecondaryAmmo ? WeaponSlot.SECONDARY : WeaponSlot.MELEE;
        }

        long now = this.level().getGameTime();
        int ticksSinceUse = (int)(now - lastFlameOrAirblastTick);

        if (this.getSecondaryWeapon() == PyroSecondaryWeapon.FLARE_GUN) {
            if (hasSecondaryAmmo && dist > 7.0D && ticksSinceUse >= 25) {
                return WeaponSlot.SECONDARY;
            }
            return WeaponSlot.PRIMARY;
        }

        boolean farTargetLongTime = dist > 8.0D && ticksSinceUse >= 100;
        if (farTargetLongTime && hasSecondaryAmmo) {
            return WeaponSlot.SECONDARY;
        }
        return WeaponSlot.PRIMARY;
    }

    /**
     * Orbiting is enabled for every slot, including melee.
     */
    @Override
    public boolean usesCombatOrbiting(WeaponSlot slot) {
        return true;
    }

    /**
     * Shotguns count reserve as well as the clip, because a reload can refill an empty clip; the
     * flare gun has no clip and reads reserve only.
     */
    protected boolean hasUsableSecondaryAmmo() {
        if (this.getSecondaryWeapon() == PyroSecondaryWeapon.FLARE_GUN) {
            return this.getReserveAmmo(WeaponSlot.SECONDARY) > 0;
        }

        if (this.hasShotgunSecondary()) {
            return this.clipSecondary > 0 || this.getReserveAmmo(WeaponSlot.SECONDARY) > 0;
        }

        return false;
    }

    /**
     * Each primary shot refreshes the elapsed-time clock, so decideCombatSlot keeps the
     * flamethrower selected while it is in use. A flare shot starts the 35-tick animation and the
     * 10-tick reload-sound countdown and pushes the animation count to the client at once.
     */
    @Override
    public void onShotFired(WeaponSlot slot) {
        super.onShotFired(slot);

        if (slot == WeaponSlot.PRIMARY && !this.level().isClientSide) {
            this.markFlameOrAirblastUsed();
        }

        if (slot == WeaponSlot.SECONDARY && this.getSecondaryWeapon() == PyroSecondaryWeapon.FLARE_GUN && !this.level().isClientSide) {
            this.flareShootAnimTicks = FLARE_SHOOT_ANIM_TICKS;
            this.flareReloadSoundTicks = FLARE_RELOAD_SOUND_DELAY;
            this.entityData.set(DATA_FLARE_SHOOT_ANIM, this.flareShootAnimTicks);
        }
    }

    /**
     * Two entity queries over the same box on every server tick. The flags feed
     * hasAirblastOpportunity without rescanning there.
     */
    protected void updateAirblastBoxState() {
        AABB box = this.getAirblastBox();

        this.airblastHasHostileProjectile =
                !this.level().getEntitiesOfClass(Projectile.class, box, this::isHostileProjectileForAirblast).isEmpty();

        this.airblastHasBurningAlly =
                !this.level().getEntitiesOfClass(LivingEntity.class, box, this::isBurningAllyForAirblast).isEmpty();
    }

    /**
     * The box is axis-aligned and does not rotate with the look direction. Its centre is 1.5
     * blocks ahead of the eyes, and both horizontal half-extents are max(2.0, 2.4) = 2.4, giving
     * 4.8 × 4.0 × 4.8. With eyes at y 65 looking along +z from x 0, z 0, it spans x -2.4..2.4, y
     * 63..67 and z -0.9..3.9, so it reaches slightly behind the eyes.
     */
    protected AABB getAirblastBox() {
        Vec3 eye = this.getEyePosition(1.0F);
        Vec3 look = this.getViewVector(1.0F).normalize();

        double forward = 1.5D;
        double halfWidth = 2.0D;
        double halfHeight = 2.0D;
        double halfLength = 2.4D;

        Vec3 center = eye.add(look.scale(forward));

        double hx = Math.max(halfWidth, halfLength);
        double hy = halfHeight;
        double hz = Math.max(halfWidth, halfLength);

        return new AABB(
                center.x - hx, center.y - hy, center.z - hz,
                center.x + hx, center.y + hy, center.z + hz
        );
    }

    /**
     * Matches the projectile's registry id against the configured list, ignoring case and trimming
     * each entry, so " Minecraft:Arrow " matches arrows. Null entries are skipped, and an empty or
     * missing list blacklists nothing.
     */
    private boolean isProjectileBlacklistedForAirblast(Projectile pr) {
        ResourceLocation typeId = BuiltInRegistries.ENTITY_TYPE.getKey(pr.getType());
        if (typeId == null) return false;

        java.util.List<? extends String> list = ModCommonConfig.COMMON.mobs.pyro.unreflectableProjectiles.get();
        if (list == null || list.isEmpty()) return false;

        String id = typeId.toString();
        for (String s : list) {
            if (s == null) continue;
            if (id.equalsIgnoreCase(s.trim())) return true;
        }
        return false;
    }

    /**
     * A projectile is hostile only if it is alive and moving (squared speed of at least 1e-6, that
     * is, 0.001 blocks per tick). It must not be owned by this mob or an ally, must not be a flame
     * projectile, and must not be blacklisted. Ownerless projectiles pass the owner checks and
     * count as hostile.
     */
    private boolean isHostileProjectileForAirblast(Projectile projectile) {
        if (!projectile.isAlive()) {
            return false;
        }

        Vec3 velocity = projectile.getDeltaMovement();
        if (velocity.lengthSqr() < 1e-6) {
            return false;
        }

        Entity owner = projectile.getOwner();
        if (owner == this) {
            return false;
        }

        if (owner != null && this.isAlliedTo(owner)) {
            return false;
        }

        if (projectile instanceof FlameProjectileEntity) {
            return false;
        }

        if (isProjectileBlacklistedForAirblast(projectile)) {
            return false;
        }

        return true;
    }

    /**
     * Matches living entities other than this mob that are alive, on fire and allied by
     * isAlliedTo.
     */
    private boolean isBurningAllyForAirblast(LivingEntity living) {
        if (living == this) {
            return false;
        }
        if (!living.isAlive()) {
            return false;
        }
        if (!living.isOnFire()) {
            return false;
        }
        return this.isAlliedTo(living);
    }

    /**
     * Reports whether there is a reason to airblast now, not whether one can be performed. The
     * second primary and the taunt always say no. Otherwise a hostile projectile or a burning ally
     * in the box qualifies, as does a valid target within 2 blocks during the 20 ticks after being
     * hit at close range.
     */
    public boolean hasAirblastOpportunity() {
        if (this.getPrimaryWeapon() == PyroPrimaryWeapon.PHLOGISTINATOR) {
            return false;
        }

        if (this.isMmmphTaunting()) {
            return false;
        }

        if (this.airblastHasHostileProjectile || this.airblastHasBurningAlly) {
            return true;
        }

        if (this.recentCloseHitTicks > 0) {
            LivingEntity target = this.getTarget();
            if (target != null && this.isValidCombatTarget(target)) {
                return this.distanceTo(target) <= 2.0D;
            }
        }

        return false;
    }

    /**
     * Reports whether an airblast may be performed: cooldown expired, primary slot active, at
     * least 20 primary reserve, and a valid current target. A burning ally with no target is
     * therefore not enough, even though hasAirblastOpportunity reports it.
     */
    public boolean canAirblast() {
        if (this.getPrimaryWeapon() == PyroPrimaryWeapon.PHLOGISTINATOR) {
            return false;
        }

        if (this.isMmmphTaunting()) {
            return false;
        }

        if (this.airblastCooldownTicks > 0) return false;
        if (this.getActiveSlot() != WeaponSlot.PRIMARY) return false;
        if (this.getReserveAmmo(WeaponSlot.PRIMARY) < airblastCost()) return false;

        LivingEntity target = this.getTarget();
        if (target != null && this.isValidCombatTarget(target)) {
            return true;
        }

        return false;
    }

    /**
     * Primary reserve spent per airblast; a full 200 reserve covers 10 airblasts with no flame
     * use.
     */
    protected int airblastCost() {
        return 20;
    }

    /**
     * Ticks before the next airblast is allowed.
     */
    protected int airblastCooldownDuration() {
        return 16;
    }

    /**
     * Ticks during which setCombatTrigger forces the trigger released after an airblast.
     */
    protected int airblastFireLockDuration() {
        return 16;
    }

    /**
     * Re-checks canAirblast, so callers need not. It then charges 20 reserve, starts the cooldown,
     * extends the fire lock without shortening a longer one, and plays the sound and particle.
     * Next it extinguishes burning allies in the box, pushes valid targets away from this mob, and
     * reverses hostile projectiles. Smaller-bodied targets are pushed harder: a target 0.6 wide
     * and 1.8 tall has mass 1.8, scale 1/(1 + 1.26) ≈ 0.44, and horizontal push ≈ 1.06.
     */
    public void performAirblast() {
        if (!this.canAirblast()) {
            return;
        }

        this.markFlameOrAirblastUsed();

        int cost = airblastCost();
        this.setReserveAmmo(WeaponSlot.PRIMARY, this.getReserveAmmo(WeaponSlot.PRIMARY) - cost);

        this.airblastCooldownTicks = airblastCooldownDuration();
        this.airblastFireLockTicks = Math.max(this.airblastFireLockTicks, airblastFireLockDuration());

        this.setCombatTrigger(false);

        if (!this.level().isClientSide) {
            this.level().playSound(null, this.blockPosition(), ModSounds.FLAMETHROWER_AIRBLAST.get(), SoundSource.NEUTRAL, 2.0F, 1.0F);
        }

        this.spawnAirblastVisual();

        AABB box = this.getAirblastBox();

        List<LivingEntity> allies = this.level().getEntitiesOfClass(LivingEntity.class, box, this::isBurningAllyForAirblast);
        for (LivingEntity ally : allies) {
            ally.clearFire();
        }

        List<LivingEntity> livingTargets = this.level().getEntitiesOfClass(
                LivingEntity.class,
                box,
                living -> living != this
                        && living.isAlive()
                        && this.isValidCombatTarget(living)
        );

        for (LivingEntity living : livingTargets) {
            Vec3 awayDir = living.position().subtract(this.position()).normalize();

            double baseHorizontal = 2.4D;
            double baseVertical = 1.4D;

            double width = living.getBbWidth();
            double height = living.getBbHeight();

            double mass = Math.max(width, height);

            double resistanceScale = 1.0D / (1.0D + mass * 0.7D);

            double horizontal = baseHorizontal * resistanceScale;
            double vertical = baseVertical * resistanceScale;

            living.push(
                    awayDir.x * horizontal,
                    vertical * horizontal,
                    awayDir.z * horizontal
            );
            // Marks the target so the server sends its new velocity; without this a pushed player
            // would not see the knockback.
            living.hurtMarked = true;
        }

        boolean deflectedAny = false;
        List<Projectile> projectiles = this.level().getEntitiesOfClass(Projectile.class, box, this::isHostileProjectileForAirblast);
        for (Projectile projectile : projectiles) {
            Vec3 velocity = projectile.getDeltaMovement();
            if (velocity.lengthSqr() < 1e-6) continue;

            // Reversing the velocity sends the projectile back along its path. Taking ownership
            // makes later scans skip it through the owner == this check, so it is not deflected
            // twice.
            projectile.setDeltaMovement(velocity.scale(-1.0D));
            projectile.setOwner(this);
            deflectedAny = true;
        }

        // The deflect sound plays only when at least one projectile was reversed.
        if (deflectedAny && !this.level().isClientSide) {
            this.level().playSound(
                    null,
                    this.blockPosition(),
                    ModSounds.FLAMETHROWER_DEFLECT.get(),
                    SoundSource.NEUTRAL,
                    1.8F,
                    1.0F
            );
        }
    }

    /**
     * Server-only. It sends a single particle, with no spread or speed, 1.2 blocks ahead of the
     * eyes along the look vector, and returns early when the level is not a ServerLevel.
     */
    protected void spawnAirblastVisual() {
        if (!(this.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        Vec3 eye = this.getEyePosition(1.0F);
        Vec3 look = this.getViewVector(1.0F).normalize();
        Vec3 pos = eye.add(look.scale(1.2D));

        serverLevel.sendParticles(
                ModParticles.AIRBLAST_FLASH.get(),
                pos.x, pos.y, pos.z,
                1,
                0.0D, 0.0D, 0.0D,
                0.0D
        );
    }

    /**
     * Server-only write of the current game time. It is narrowed to int, matching how
     * decideCombatSlot stores its own clock resets.
     */
    protected void markFlameOrAirblastUsed() {
        if (!this.level().isClientSide) {
            this.lastFlameOrAirblastTick = (int) this.level().getGameTime();
        }
    }

    /**
     * The secondary cap follows the equipped weapon, so setSecondaryWeapon relies on
     * normalizeWeaponAmmo to clamp after a switch. Melee has no ammo.
     */
    @Override
    public int maxAmmo(WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY -> MAX_RESERVE_PRIMARY;
            case SECONDARY -> this.getSecondaryWeapon() == PyroSecondaryWeapon.FLARE_GUN
                    ? MAX_RESERVE_SECONDARY_FLARE
                    : MAX_RESERVE_SECONDARY_SHOTGUN;
            case MELEE -> 0;
        };
    }

    /**
     * Melee never consumes anything. The primary and the flare gun draw straight from reserve on
     * an all-or-nothing basis: 3 requested with 2 left returns false and leaves the 2. Shotguns
     * draw only from the clip, and the reserve reaches it through reloading, so an empty clip
     * fails even with reserve left.
     */
    @Override
    public boolean tryConsumeAmmo(WeaponSlot slot, int amount) {
        if (slot == WeaponSlot.MELEE) {
            return true;
        }

        if (slot == WeaponSlot.PRIMARY) {
            int reserve = this.getReserveAmmo(WeaponSlot.PRIMARY);
            if (reserve >= amount) {
                this.setReserveAmmo(WeaponSlot.PRIMARY, reserve - amount);
                return true;
            }
            return false;
        }

        if (slot == WeaponSlot.SECONDARY) {
            if (this.getSecondaryWeapon() == PyroSecondaryWeapon.FLARE_GUN) {
                int reserve = this.getReserveAmmo(WeaponSlot.SECONDARY);
                if (reserve >= amount) {
                    this.setReserveAmmo(WeaponSlot.SECONDARY, reserve - amount);
                    return true;
                }
                return false;
            }

            if (this.hasShotgunSecondary() && this.clipSecondary >= amount) {
                this.clipSecondary = Mth.clamp(this.clipSecondary - amount, 0, CLIP_SECONDARY);
                return true;
            }
        }

        return false;
    }

    /**
     * Only shotgun-type secondaries reload, one shell at a time; the flamethrower and flare gun
     * never enter a reload.
     */
    @Override
    public ReloadMode reloadMode(WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY -> ReloadMode.NONE;
            case SECONDARY -> this.hasShotgunSecondary() ? ReloadMode.PER_SHELL : ReloadMode.NONE;
            case MELEE -> ReloadMode.NONE;
        };
    }

    /**
     * Only shotgun secondaries report a clip, so reload logic sees 0/0 for every other weapon.
     */
    @Override
    public int clipSize(WeaponSlot slot) {
        return (slot == WeaponSlot.SECONDARY && this.hasShotgunSecondary()) ? CLIP_SECONDARY : 0;
    }

    @Override
    public int getClipAmmo(WeaponSlot slot) {
        return (slot == WeaponSlot.SECONDARY && this.hasShotgunSecondary()) ? this.clipSecondary : 0;
    }

    /**
     * Writes to non-secondary slots are ignored, and a non-shotgun secondary is pinned to 0
     * whatever value is passed; shotgun values are clamped, so 9 stores 6.
     */
    @Override
    public void setClipAmmo(WeaponSlot slot, int value) {
        if (slot != WeaponSlot.SECONDARY) {
            return;
        }

        if (!this.hasShotgunSecondary()) {
            this.clipSecondary = 0;
            return;
        }

        this.clipSecondary = Mth.clamp(value, 0, CLIP_SECONDARY);
    }

    /**
     * Reserve is stored through the parent's per-slot ammo for the primary and secondary; melee
     * always reports 0.
     */
    @Override
    public int getReserveAmmo(WeaponSlot slot) {
        if (slot == WeaponSlot.PRIMARY) {
            return this.getAmmo(WeaponSlot.PRIMARY);
        }
        if (slot == WeaponSlot.SECONDARY) {
            return this.getAmmo(WeaponSlot.SECONDARY);
        }
        return 0;
    }

    /**
     * Writes for melee are dropped, matching getReserveAmmo's constant 0.
     */
    @Override
    public void setReserveAmmo(WeaponSlot slot, int value) {
        if (slot == WeaponSlot.PRIMARY || slot == WeaponSlot.SECONDARY) {
            this.setAmmo(slot, value);
        }
    }

    /**
     * The taunt and the post-airblast fire lock both override any request to fire, so the
     * flamethrower stays off for 16 ticks after each airblast.
     */
    @Override
    public void setCombatTrigger(boolean down) {
        if (this.isMmmphTaunting()) {
            super.setCombatTrigger(false);
            return;
        }

        if (this.airblastFireLockTicks > 0) {
            super.setCombatTrigger(false);
            return;
        }

        super.setCombatTrigger(down);
    }

    /**
     * No start, cycle or end delay for any slot; the only reload timing is the per-shell step.
     */
    @Override
    public int reloadStartTicks(WeaponSlot slot) {
        return 0;
    }

    /**
     * Each shell insert on a shotgun secondary takes 5 ticks; all other slots report 0 because
     * they never reload.
     */
    @Override
    public int reloadPerShellTicks(WeaponSlot slot) {
        return slot == WeaponSlot.SECONDARY && this.hasShotgunSecondary() ? 5 : 0;
    }

    @Override
    public int reloadCycleTicks(WeaponSlot slot) {
        return 0;
    }

    @Override
    public int reloadEndTicks(WeaponSlot slot) {
        return 0;
    }

    /**
     * Ticks between shots, at 20 ticks per second. The primary fires every tick, the shotgun about
     * 1.4 shots per second, the panic attack about 1.8, and the flare gun one shot every 2
     * seconds.
     */
    @Override
    public int fireIntervalTicks(WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY -> 1;
            case SECONDARY -> switch (this.getSecondaryWeapon()) {
                case SHOTGUN -> 14;
                case PANIC_ATTACK -> 11;
                case FLARE_GUN -> 40;
            };
            case MELEE -> 1000;
        };
    }

    /**
     * The second primary is excluded from random crits because its crits come only from the taunt
     * window; every other case follows the config switch.
     */
    @Override
    public boolean critsEnabled(WeaponSlot slot) {
        if (slot == WeaponSlot.PRIMARY && this.getPrimaryWeapon() == PyroPrimaryWeapon.PHLOGISTINATOR) {
            return false;
        }
        return ModCommonConfig.COMMON.general.allowRandomCrits.get();
    }

    /**
     * During the crit window every second-primary shot is a crit and starts the crit flash.
     * Outside it, that primary never rolls a crit. All other weapons use the parent's roll.
     */
    @Override
    public boolean rollCritForShot(WeaponSlot slot, RandomSource rng) {
        if (slot == WeaponSlot.PRIMARY && this.getPrimaryWeapon() == PyroPrimaryWeapon.PHLOGISTINATOR && this.phlogCritTicks > 0) {
            this.beginCritFlash();
            return true;
        }
        if (slot == WeaponSlot.PRIMARY && this.getPrimaryWeapon() == PyroPrimaryWeapon.PHLOGISTINATOR) {
            return false;
        }
        return super.rollCritForShot(slot, rng);
    }

    /**
     * Raises any conditional crit result to at least CRIT while the window is active; max keeps a
     * stronger result from the parent unchanged.
     */
    @Override
    public Tf2CritType resolveConditionalCritType(WeaponSlot slot, @Nullable LivingEntity target) {
        Tf2CritType result = super.resolveConditionalCritType(slot, target);
        if (slot == WeaponSlot.PRIMARY && this.getPrimaryWeapon() == PyroPrimaryWeapon.PHLOGISTINATOR && this.phlogCritTicks > 0) {
            result = result.max(Tf2CritType.CRIT);
        }
        return result;
    }

    /**
     * The flamethrower uses timed crit windows, fitting a weapon that fires every tick, while
     * secondaries and melee roll per hit.
     */
    @Override
    public CritMode critMode(WeaponSlot slot) {
        return (slot == WeaponSlot.PRIMARY) ? CritMode.WINDOWED : CritMode.PER_HIT;
    }

    /**
     * Ranged slots start at a 2% chance and cap at 12%; melee uses a flat 15% for both.
     */
    @Override
    public double critBaseChance(WeaponSlot slot) {
        return (slot == WeaponSlot.MELEE) ? 0.15 : 0.02;
    }

    @Override
    public double critMaxChance(WeaponSlot slot) {
        return (slot == WeaponSlot.MELEE) ? 0.15 : 0.12;
    }

    /**
     * Window length and cooldown in ticks, used for the primary's windowed crit mode.
     */
    @Override
    public int critWindowDurationTicks(WeaponSlot slot) {
        return 40;
    }

    @Override
    public int critWindowCooldownTicks(WeaponSlot slot) {
        return 100;
    }

    /**
     * A shotgun shot is 6 pellets of 1.0 damage, 6.0 in total before falloff, and a panic attack
     * shot is 9 of 0.8, 7.2 in total. The flare gun and other slots report no pellets.
     */
    @Override
    public int pelletsPerShot(WeaponSlot slot) {
        if (slot != WeaponSlot.SECONDARY) return 0;
        return switch (this.getSecondaryWeapon()) {
            case SHOTGUN -> 6;
            case PANIC_ATTACK -> 9;
            case FLARE_GUN -> 0;
        };
    }

    @Override
    public double pelletDamage(WeaponSlot slot) {
        if (slot != WeaponSlot.SECONDARY) return 0.0D;
        return switch (this.getSecondaryWeapon()) {
            case SHOTGUN -> 1.0D;
            case PANIC_ATTACK -> 0.8D;
            case FLARE_GUN -> 0.0D;
        };
    }

    /**
     * The panic attack's spread grows as health falls: 3.5° at full health, 3.5 × 1.25 = 4.375° at
     * half, and 5.25° at zero. The shotgun stays at 3.5°, and the flare gun uses projectile
     * inaccuracy instead.
     */
    @Override
    public double spreadDeg(WeaponSlot slot) {
        if (slot == WeaponSlot.PRIMARY) {
            return 2.0D;
        }
        if (slot == WeaponSlot.SECONDARY) {
            if (this.getSecondaryWeapon() == PyroSecondaryWeapon.PANIC_ATTACK) {
                double healthFrac = Mth.clamp(this.getHealth() / this.getMaxHealth(), 0.0F, 1.0F);
                double lossFrac = 1.0D - healthFrac;
                return 3.5D * (1.0D + 0.5D * lossFrac);
            }
            if (this.getSecondaryWeapon() == PyroSecondaryWeapon.SHOTGUN) {
                return 3.5D;
            }
            if (this.getSecondaryWeapon() == PyroSecondaryWeapon.FLARE_GUN) {
                return 0.0D;
            }
        }
        return 0.0D;
    }

    /**
     * The flamethrower reaches 8 blocks, both secondaries 24, and melee 3.
     */
    @Override
    public double maxRange(WeaponSlot slot) {
        if (slot == WeaponSlot.PRIMARY) return 8.0;
        if (slot == WeaponSlot.SECONDARY && this.getSecondaryWeapon() == PyroSecondaryWeapon.FLARE_GUN) return 24.0;
        if (slot == WeaponSlot.SECONDARY) return 24.0;
        return 3.0;
    }

    /**
     * Recoil applies to melee and shotgun secondaries only; shotguns also get a doubled vertical
     * component.
     */
    @Override
    public double recoilScale(WeaponSlot slot) {
        if (slot == WeaponSlot.MELEE) return 7.0;
        if (slot == WeaponSlot.SECONDARY && this.hasShotgunSecondary()) return 1.2;
        return 0.0;
    }

    @Override
    public double recoilVerticalScale(WeaponSlot slot) {
        if (slot == WeaponSlot.SECONDARY && this.hasShotgunSecondary()) {
            return 2.0;
        }
        return 1.0;
    }

    /**
     * Everything but melee is reported as projectile damage, including hitscan shotgun pellets.
     */
    @Override
    public DamageKind damageKind(WeaponSlot slot) {
        if (slot == WeaponSlot.MELEE) return DamageKind.MELEE;
        return DamageKind.PROJECTILE;
    }

    /**
     * Distance bands for damage falloff. Shotguns use 6/14/18 blocks, the flamethrower 1.5/3/4,
     * and any other slot 2/4/6.
     */
    @Override
    public double falloffCloseDist(WeaponSlot slot) {
        if (slot == WeaponSlot.SECONDARY && this.hasShotgunSecondary()) return 6.0;
        if (slot == WeaponSlot.PRIMARY) return 1.5;
        return 2.0;
    }

    @Override
    public double falloffMidDist(WeaponSlot slot) {
        if (slot == WeaponSlot.SECONDARY && this.hasShotgunSecondary()) return 14.0;
        if (slot == WeaponSlot.PRIMARY) return 3.0;
        return 4.0;
    }

    @Override
    public double falloffFarDist(WeaponSlot slot) {
        if (slot == WeaponSlot.SECONDARY && this.hasShotgunSecondary()) return 18.0;
        if (slot == WeaponSlot.PRIMARY) return 4.0;
        return 6.0;
    }

    /**
     * Damage multipliers for those bands. Shotguns use 1.5/1.0/0.6, the flamethrower 1.0/0.7/0.5,
     * and any other slot 1.0/0.85/0.65.
     */
    @Override
    public double falloffCloseMult(WeaponSlot slot) {
        return (slot == WeaponSlot.SECONDARY && this.hasShotgunSecondary()) ? 1.5 : 1.0;
    }

    @Override
    public double falloffMidMult(WeaponSlot slot) {
        if (slot == WeaponSlot.SECONDARY && this.hasShotgunSecondary()) return 1.0;
        if (slot == WeaponSlot.PRIMARY) return 0.7;
        return 0.85;
    }

    @Override
    public double falloffFarMult(WeaponSlot slot) {
        if (slot == WeaponSlot.SECONDARY && this.hasShotgunSecondary()) return 0.6;
        if (slot == WeaponSlot.PRIMARY) return 0.5;
        return 0.65;
    }

    /**
     * The primary and the flare gun spawn entities through createProjectile; shotguns fire hitscan
     * pellets.
     */
    @Override
    public FireType fireType(WeaponSlot slot) {
        if (slot == WeaponSlot.PRIMARY) return FireType.PROJECTILE;
        if (slot == WeaponSlot.SECONDARY && this.getSecondaryWeapon() == PyroSecondaryWeapon.FLARE_GUN) return FireType.PROJECTILE;
        return FireType.HITSCAN;
    }

    /**
     * One projectile per shot for the primary and the flare gun; zero elsewhere, matching
     * fireType.
     */
    @Override
    public int projectilesPerShot(WeaponSlot slot) {
        return switch (slot) {
            case PRIMARY -> 1;
            case SECONDARY -> this.getSecondaryWeapon() == PyroSecondaryWeapon.FLARE_GUN ? 1 : 0;
            case MELEE -> 0;
        };
    }

    /**
     * The flamethrower and the flare gun both launch at 2.1 blocks per tick; other slots do not
     * launch projectiles.
     */
    @Override
    public double projectileSpeed(WeaponSlot slot) {
        if (slot == WeaponSlot.PRIMARY) return 2.1D;
        if (slot == WeaponSlot.SECONDARY && this.getSecondaryWeapon() == PyroSecondaryWeapon.FLARE_GUN) return 2.1D;
        return 0.0D;
    }

    /**
     * The flamethrower scatters by 3.5° and the flare gun by only 0.7°.
     */
    @Override
    public double projectileInaccuracyDeg(WeaponSlot slot) {
        if (slot == WeaponSlot.PRIMARY) return 3.5D;
        if (slot == WeaponSlot.SECONDARY && this.getSecondaryWeapon() == PyroSecondaryWeapon.FLARE_GUN) return 0.7D;
        return 0.0D;
    }

    /**
     * Only the flare gun leads moving targets, and only on half of its shots. Its aim speed equals
     * the real launch speed of 2.1, so the lead matches the flight.
     */
    @Override
    public boolean usesPredictiveShot(WeaponSlot slot) {
        return slot == WeaponSlot.SECONDARY && this.getSecondaryWeapon() == PyroSecondaryWeapon.FLARE_GUN;
    }

    @Override
    public float predictiveShotChance(WeaponSlot slot) {
        if (slot == WeaponSlot.SECONDARY && this.getSecondaryWeapon() == PyroSecondaryWeapon.FLARE_GUN) {
            return 0.50F;
        }
        return 0.0F;
    }

    @Override
    public double predictiveShotAimSpeed(WeaponSlot slot) {
        if (slot == WeaponSlot.SECONDARY && this.getSecondaryWeapon() == PyroSecondaryWeapon.FLARE_GUN) {
            return this.projectileSpeed(slot);
        }
        return super.predictiveShotAimSpeed(slot);
    }

    /**
     * Flare-gun engagement distances: start firing at 28 blocks, close in until 7, and back away
     * inside 5. Other slots use the parent's distances.
     */
    @Override
    public MercCombatDistances modifyCombatDistances(WeaponSlot slot, MercCombatDistances distances) {
        if (slot == WeaponSlot.SECONDARY && this.getSecondaryWeapon() == PyroSecondaryWeapon.FLARE_GUN) {
            return distances
                    .withStartFire(28.0D)
                    .withApproachUntil(7.0D)
                    .withBackpedalFrom(5.0D);
        }
        return super.modifyCombatDistances(slot, distances);
    }

    /**
     * Upward bias added to the flare's direction per block of distance, capped at 0.30. At 20
     * blocks the lift is 0.16; the cap is reached at 37.5 blocks.
     */
    protected double flareLiftPerBlock() {
        return 0.008D;
    }

    protected double flareLiftMax() {
        return 0.30D;
    }

    /**
     * The primary ignores the supplied velocity and starts from the view vector. With a valid
     * target, it moves the vertical component 60% of the way toward the target centre: looking
     * level with the centre 2 blocks below the eyes at 4 blocks away, targetDirY is -0.5 and newY
     * becomes -0.3 before normalizing. Horizontal components stay unchanged.
     */
    @Override
    @Nullable
    public Projectile createProjectile(WeaponSlot slot, Vec3 spawnPos, Vec3 initialVelocity, Tf2CritType crit) {
        if (slot == WeaponSlot.PRIMARY) {
            Vec3 dir = this.getViewVector(1.0F);

            LivingEntity target = this.getTarget();

            if (target != null && isValidCombatTarget(target)) {
                Vec3 aim = target.getBoundingBox().getCenter();

                double dy = aim.y - this.getEyeY();
                double dist = this.distanceTo(target);

                if (dist > 0.001D) {
                    double horizontalScale = 1.0D;
                    double verticalScale = 0.6D;

                    double targetDirY = Mth.clamp(dy / dist, -1.0D, 1.0D);

                    double newX = dir.x;
                    double newY = Mth.lerp(verticalScale, dir.y, targetDirY);
                    double newZ = dir.z;

                    dir = new Vec3(newX * horizontalScale, newY, newZ * horizontalScale).normalize();
                }
            }

            // Falls back to the look angle if the blended vector has degenerated to near zero.
            dir = dir.lengthSqr() > 1.0e-6 ? dir.normalize() : this.getLookAngle();

            return com.pelmerio.tf2_mobs.common.world.entity.projectile.FlameProjectileEntity.launch(
                    this.level(),
                    ModEntities.FLAME_PROJECTILE.get(),
                    this,
                    spawnPos,
                    dir,
                    (float) this.projectileSpeed(slot),
                    (float) this.projectileInaccuracyDeg(slot),
                    crit
            );
        }

        // The flare keeps the supplied velocity direction, which may carry predictive lead, and
        // adds distance-based lift before normalizing. It falls back to the view vector if the
        // supplied velocity is near zero.
        if (slot == WeaponSlot.SECONDARY && this.getSecondaryWeapon() == PyroSecondaryWeapon.FLARE_GUN) {
            Vec3 dir = initialVelocity.lengthSqr() > 1.0e-6 ? initialVelocity.normalize() : this.getViewVector(1.0F).normalize();

            LivingEntity target = this.getTarget();
            if (target != null && isValidCombatTarget(target)) {
                Vec3 aim = target.getBoundingBox().getCenter();
                Vec3 from = this.getEyePosition();
                double distance = from.distanceTo(aim);

                if (distance > 0.001D) {
                    double lift = Mth.clamp(distance * flareLiftPerBlock(), 0.0D, flareLiftMax());
                    dir = new Vec3(dir.x, dir.y + lift, dir.z).normalize();
                }
            }

            return FlareProjectileEntity.launch(
                    this.level(),
                    ModEntities.FLARE_PROJECTILE.get(),
                    this,
                    spawnPos,
                    dir,
                    (float) this.projectileSpeed(slot),
                    (float) this.projectileInaccuracyDeg(slot),
                    crit
            );
        }

        // Hitscan and melee slots produce no projectile entity.
        return null;
    }

    @Override
    public boolean allowReloadWhileMoving(WeaponSlot slot) {
        return true;
    }

    /**
     * Animation clips by weapon and state. Loops repeat, the shots and the axe swing play once,
     * and the taunt holds its last frame.
     */
    private static final RawAnimation F_IDLE = RawAnimation.begin().thenLoop("pyro.flame.idle");
    private static final RawAnimation S_IDLE = RawAnimation.begin().thenLoop("pyro.shotgun.idle");
    private static final RawAnimation FG_IDLE = RawAnimation.begin().thenLoop("pyro.flare_gun.idle");
    private static final RawAnimation A_IDLE = RawAnimation.begin().thenLoop("pyro.axe.idle");

    private static final RawAnimation F_RUN = RawAnimation.begin().thenLoop("pyro.flame.running");
    private static final RawAnimation S_RUN = RawAnimation.begin().thenLoop("pyro.shotgun.running");
    private static final RawAnimation FG_RUN = RawAnimation.begin().thenLoop("pyro.flare_gun.running");
    private static final RawAnimation A_RUN = RawAnimation.begin().thenLoop("pyro.axe.running");

    private static final RawAnimation S_RELOAD = RawAnimation.begin().thenLoop("pyro.shotgun.reloading");
    private static final RawAnimation S_RELOAD_RUN = RawAnimation.begin().thenLoop("pyro.shotgun.reloading.running");
    private static final RawAnimation FG_SHOOT = RawAnimation.begin().then("pyro.flare_gun.shoot", Animation.LoopType.PLAY_ONCE);
    private static final RawAnimation FG_SHOOT_RUN = RawAnimation.begin().then("pyro.flare_gun.shoot.running", Animation.LoopType.PLAY_ONCE);

    private static final RawAnimation A_SWING = RawAnimation.begin().then("pyro.axe.swinging", Animation.LoopType.PLAY_ONCE);
    private static final RawAnimation F_TAUNT = RawAnimation.begin().then("pyro.flame.taunting", Animation.LoopType.HOLD_ON_LAST_FRAME);

    private static final RawAnimation F_LEGS_IDLE = RawAnimation.begin().thenLoop("pyro.flame.idle.legs");
    private static final RawAnimation S_LEGS_IDLE = RawAnimation.begin().thenLoop("pyro.shotgun.idle.legs");
    private static final RawAnimation A_LEGS_IDLE = RawAnimation.begin().thenLoop("pyro.axe.idle.legs");
    private static final RawAnimation LEGS_RUN = RawAnimation.begin().thenLoop("pyro.running.legs");

    private static final RawAnimation DANCE = RawAnimation.begin().thenLoop("pyro.kazotsky_kick");

    /**
     * The main controller picks one clip per frame with 2-tick blending. Priority is dance, then
     * taunt, then shotgun reload, then the active slot. For melee, a swing starts A_SWING once at
     * 0.9 speed, keeps it running until it finishes, and then returns to idle or run even while
     * swinging stays true.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "main", 2, state -> {
            boolean moving = this.isMovingEvenSlow();
            WeaponSlot slot = this.getActiveSlot();

            AnimationController<AbstractPyroEntity> c =
                    (AnimationController<AbstractPyroEntity>) (AnimationController<?>) state.getController();

            if (this.isKazotskyDancing()) {
                c.setAnimationSpeed(1.12F);
                return state.setAndContinue(DANCE);
            }

            if (this.isMmmphTauntingClient()) {
                c.setAnimationSpeed(1.0D);
                return state.setAndContinue(F_TAUNT);
            }

            if (this.isReloading() && slot == WeaponSlot.SECONDARY && this.getSecondaryWeaponClient().isShotgun()) {
                c.setAnimationSpeed(1.0D);
                return state.setAndContinue(moving ? S_RELOAD_RUN : S_RELOAD);
            }

            switch (slot) {
                case PRIMARY -> {
                    c.setAnimationSpeed(1.0D);
                    return state.setAndContinue(moving ? F_RUN : F_IDLE);
                }
                case SECONDARY -> {
                    c.setAnimationSpeed(1.0D);
                    if (this.getSecondaryWeaponClient() == PyroSecondaryWeapon.FLARE_GUN) {
                        if (this.getFlareShootAnimTicksClient() > 0) {
                            return state.setAndContinue(moving ? FG_SHOOT_RUN : FG_SHOOT);
                        }
                        return state.setAndContinue(moving ? FG_RUN : FG_IDLE);
                    }
                    return state.setAndContinue(moving ? S_RUN : S_IDLE);
                }
                case MELEE -> {
                    if (this.swinging) {
                        if (!A_SWING.equals(c.getCurrentRawAnimation())) {
                            c.setAnimationSpeed(0.90F);
                            return state.setAndContinue(A_SWING);
                        }
                        if (c.hasAnimationFinished()) {
                            c.setAnimationSpeed(1.0D);
                            return state.setAndContinue(moving ? A_RUN : A_IDLE);
                        }
                        c.setAnimationSpeed(1.0D);
                        return PlayState.CONTINUE;
                    } else {
                        c.setAnimationSpeed(1.0D);
                        return state.setAndContinue(moving ? A_RUN : A_IDLE);
                    }
                }
                default -> {
                    c.setAnimationSpeed(1.0D);
                    return state.setAndContinue(F_IDLE);
                }
            }
        }));

        // The legs controller stops during the dance and the taunt so the main clip drives the
        // whole body. Moving plays the run-legs clip at a speed tied to velocity. Standing still
        // picks idle legs by slot, and the flare gun shares the shotgun's idle legs.
        controllers.add(new AnimationController<>(this, "legs", 2, state -> {
            if (this.isKazotskyDancing()) {
                return PlayState.STOP;
            }

            if (this.isMmmphTauntingClient()) {
                return PlayState.STOP;
            }

            boolean moving = this.isMovingEvenSlow();
            WeaponSlot slot = this.getActiveSlot();

            if (moving) {
                state.getController().setAnimationSpeed(this.animSpeedMulFromVelocity());
                return state.setAndContinue(LEGS_RUN);
            } else {
                state.getController().setAnimationSpeed(1.0D);
                return switch (slot) {
                    case PRIMARY -> state.setAndContinue(F_LEGS_IDLE);
                    case SECONDARY -> state.setAndContinue(S_LEGS_IDLE);
                    case MELEE -> state.setAndContinue(A_LEGS_IDLE);
                };
            }
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }

    /**
     * Horizontal speed squared above 2.5E-5 counts as moving, that is, faster than 0.005 blocks
     * per tick.
     */
    private boolean isMovingEvenSlow() {
        Vec3 v = this.getDeltaMovement();
        return (v.x * v.x + v.z * v.z) > 2.5E-5D;
    }

    /**
     * Scales leg animation speed with horizontal speed: 0.0125 blocks per tick plays at 1.0, and
     * 0.02 at 1.6, the cap. The floor of 0.35 keeps slow walks from freezing the legs.
     */
    private float animSpeedMulFromVelocity() {
        Vec3 v = this.getDeltaMovement();
        double s = Math.sqrt(v.x * v.x + v.z * v.z);
        return Mth.clamp((float) (s * 80.0D), 0.35f, 1.6f);
    }

    /**
     * Muzzle positions in local space for each weapon. The flamethrower's sits furthest forward,
     * and slots without a ranged weapon use the origin.
     */
    @Override
    public Vec3 getMuzzleLocalOffset(WeaponSlot slot) {
        if (slot == WeaponSlot.PRIMARY) {
            return new Vec3(-0.35, 0.52, 1.00);
        }
        if (slot == WeaponSlot.SECONDARY && this.getSecondaryWeapon() == PyroSecondaryWeapon.FLARE_GUN) {
            return new Vec3(-0.35, 0.45, 0.55);
        }
        if (slot == WeaponSlot.SECONDARY && this.hasShotgunSecondary()) {
            return new Vec3(-0.35, 0.45, 0.45);
        }
        return Vec3.ZERO;
    }

    /**
     * Only secondary shots trigger the 2-tick arm kick flash.
     */
    @Override
    protected int armKickFlashTicks() {
        return this.getActiveSlot() == WeaponSlot.SECONDARY ? 2 : 0;
    }

    /**
     * Weapons are saved by id rather than ordinal, together with the clip, meter and all timers,
     * so a taunt or crit window in progress resumes after a reload.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("PyroClipSecondary", this.clipSecondary);
        tag.putString("PyroPrimaryWeapon", this.getPrimaryWeapon().id());
        tag.putString("PyroSecondaryWeapon", this.getSecondaryWeapon().id());
        tag.putFloat("PyroMmmph", this.getMmmph());
        tag.putInt("PyroMmmphTauntTicks", this.mmmphTauntTicks);
        tag.putInt("PyroPhlogCritTicks", this.phlogCritTicks);
        tag.putInt("PyroFlareShootAnimTicks", this.flareShootAnimTicks);
        tag.putInt("PyroFlareReloadSoundTicks", this.flareReloadSoundTicks);
    }

    /**
     * Weapons are restored first because their setters clamp ammo to the new caps. The clip, meter
     * and timers follow, with negative counts clamped to 0. A final normalize zeroes the clip if
     * the loaded secondary is the flare gun. Missing weapon keys reset to STOCK and SHOTGUN, and
     * the synched flags are rewritten to match the restored counters.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);

        if (tag.contains("PyroPrimaryWeapon")) {
            this.setPrimaryWeapon(PyroPrimaryWeapon.fromId(tag.getString("PyroPrimaryWeapon")));
        } else {
            this.setPrimaryWeapon(PyroPrimaryWeapon.STOCK);
        }

        if (tag.contains("PyroSecondaryWeapon")) {
            this.setSecondaryWeapon(PyroSecondaryWeapon.fromId(tag.getString("PyroSecondaryWeapon")));
        } else {
            this.setSecondaryWeapon(PyroSecondaryWeapon.SHOTGUN);
        }

        if (tag.contains("PyroClipSecondary")) {
            this.clipSecondary = Mth.clamp(tag.getInt("PyroClipSecondary"), 0, CLIP_SECONDARY);
        }

        if (tag.contains("PyroMmmph")) {
            this.setMmmph(tag.getFloat("PyroMmmph"));
        }

        if (tag.contains("PyroMmmphTauntTicks")) {
            this.mmmphTauntTicks = Math.max(0, tag.getInt("PyroMmmphTauntTicks"));
            this.entityData.set(DATA_MMMph_TAUNTING, this.mmmphTauntTicks > 0);
        }

        if (tag.contains("PyroPhlogCritTicks")) {
            this.phlogCritTicks = Math.max(0, tag.getInt("PyroPhlogCritTicks"));
        }

        if (tag.contains("PyroFlareShootAnimTicks")) {
            this.flareShootAnimTicks = Math.max(0, tag.getInt("PyroFlareShootAnimTicks"));
            this.entityData.set(DATA_FLARE_SHOOT_ANIM, this.flareShootAnimTicks);
        }

        if (tag.contains("PyroFlareReloadSoundTicks")) {
            this.flareReloadSoundTicks = tag.getInt("PyroFlareReloadSoundTicks");
        }

        this.normalizeWeaponAmmo();
    }

    /**
     * Sound instances held across client ticks so the loop can be stopped or swapped when firing
     * or crit state changes.
     */
    @OnlyIn(Dist.CLIENT)
    private FlamethrowerLoopSound flameLoopSound;

    @OnlyIn(Dist.CLIENT)
    private FlamethrowerStartSound flameStartSound;

    /**
     * Start, loop and end sounds follow the synched primary weapon; the loop also has a crit
     * variant for each weapon.
     */
    @OnlyIn(Dist.CLIENT)
    public SoundEvent flamethrowerStartSoundClient() {
        return this.getPrimaryWeaponClient() == PyroPrimaryWeapon.PHLOGISTINATOR
                ? ModSounds.PHLOG_START.get()
                : ModSounds.FLAMETHROWER_START.get();
    }

    @OnlyIn(Dist.CLIENT)
    public SoundEvent flamethrowerLoopSoundClient(boolean crit) {
        if (this.getPrimaryWeaponClient() == PyroPrimaryWeapon.PHLOGISTINATOR) {
            return crit ? ModSounds.PHLOG_FIRE_CRIT.get() : ModSounds.PHLOG_FIRE.get();
        }
        return crit ? ModSounds.FLAMETHROWER_FIRE_CRIT.get() : ModSounds.FLAMETHROWER_FIRE.get();
    }

    @OnlyIn(Dist.CLIENT)
    public SoundEvent flamethrowerEndSoundClient() {
        return this.getPrimaryWeaponClient() == PyroPrimaryWeapon.PHLOGISTINATOR
                ? ModSounds.PHLOG_END.get()
                : ModSounds.FLAMETHROWER_END.get();
    }

    /**
     * Edge-driven client audio. When firing starts, the start sound plays and the loop is delayed
     * 72 ticks: the delay drops to 71 on the same tick and the loop begins on the 72nd tick after.
     * When firing stops, the loop is stopped and the end sound plays. A crit change while looping
     * swaps in a loop of the other kind. If this entity is not in the client's current level, only
     * the previous-state flags are updated.
     */
    @OnlyIn(Dist.CLIENT)
    private void clientFlamethrowerSoundTick() {
        boolean primary = this.getActiveSlot() == WeaponSlot.PRIMARY;
        boolean firingNow = primary && this.isFiringActiveClient();

        boolean critNow = isCritVisualActiveClient();

        Minecraft mc = Minecraft.getInstance();

        if (mc.level != this.level()) {
            flameWasFiringClient = firingNow;
            flameWasCritClient = critNow;
            return;
        }

        if (firingNow && !flameWasFiringClient) {
            flameStartSound = new FlamethrowerStartSound(this);
            mc.getSoundManager().play(flameStartSound);

            flameLoopDelayClient = 72;
        }

        if (!firingNow && flameWasFiringClient) {
            if (flameLoopSound != null) {
                flameLoopSound.requestStop();
                flameLoopSound = null;
            }
            flameLoopDelayClient = 0;

            ClientLevel level = mc.level;
            if (level != null) {
                level.playLocalSound(
                        this.getX(), this.getY(), this.getZ(),
                        this.flamethrowerEndSoundClient(),
                        SoundSource.NEUTRAL,
                        0.4F,
                        1.0F,
                        false
                );
            }
        }

        if (firingNow) {
            if (flameLoopSound == null) {
                if (flameLoopDelayClient > 0) {
                    flameLoopDelayClient--;
                } else {
                    flameLoopSound = new FlamethrowerLoopSound(this, critNow);
                    mc.getSoundManager().play(flameLoopSound);
                }
            }
        } else {
            flameLoopDelayClient = 0;
        }

        if (firingNow && flameLoopSound != null && critNow != flameWasCritClient) {
            flameLoopSound.requestStop();
            flameLoopSound = new FlamethrowerLoopSound(this, critNow);
            mc.getSoundManager().play(flameLoopSound);
        }

        flameWasFiringClient = firingNow;
        flameWasCritClient = critNow;
    }

    /**
     * Previous-tick state for the edge detection above, plus the countdown before the loop starts.
     */
    private boolean flameWasFiringClient = false;
    private boolean flameWasCritClient = false;
    private int flameLoopDelayClient = 0;

    /**
     * Only shotgun secondaries have a shell-insert sound, matching the per-shell reload mode; no
     * slot has a reload-end sound.
     */
    @Override
    @Nullable
    public SoundEvent reloadInsertSound(WeaponSlot slot) {
        return (slot == WeaponSlot.SECONDARY && this.hasShotgunSecondary()) ? ModSounds.SHOTGUN_RELOAD.get() : null;
    }

    @Override
    @Nullable
    public SoundEvent reloadEndSound(WeaponSlot slot) {
        return null;
    }

    /**
     * The primary and melee return no fire sound here; the flamethrower's audio comes from the
     * client loop in clientFlamethrowerSoundTick.
     */
    @Override
    protected SoundEvent fireSound(WeaponSlot slot, boolean crit) {
        if (slot != WeaponSlot.SECONDARY) {
            return null;
        }

        return switch (this.getSecondaryWeapon()) {
            case SHOTGUN -> crit ? ModSounds.SHOTGUN_FIRE_CRIT.get() : ModSounds.SHOTGUN_FIRE.get();
            case PANIC_ATTACK -> crit ? ModSounds.PANIC_ATTACK_SHOOT_CRIT.get() : ModSounds.PANIC_ATTACK_SHOOT.get();
            case FLARE_GUN -> crit ? ModSounds.FLARE_GUN_SHOOT_CRIT.get() : ModSounds.FLARE_GUN_SHOOT.get();
        };
    }

    @Override
    protected float fireSoundVolume(WeaponSlot slot, boolean crit) {
        return 2.0F;
    }

    @Override
    protected float getSoundVolume() {
        return 0.5F;
    }

    @Override
    public float getVoicePitch() {
        return 1.0F;
    }

    @Override
    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return ModSounds.PYRO_BATTLECRY.get();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return ModSounds.PYRO_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return ModSounds.PYRO_DEATH.get();
    }

    /**
     * Ambient sounds become due every 1200 to 2199 ticks, and playAmbientSound then lets only 30%
     * of those attempts through.
     */
    @Override
    public int getAmbientSoundInterval() {
        return 1200 + this.getRandom().nextInt(1000);
    }

    @Override
    public void playAmbientSound() {
        if (this.getRandom().nextFloat() >= 0.30F) {
            return;
        }
        super.playAmbientSound();
    }

    @Override
    protected SoundEvent kazotskyDanceVoiceSound() {
        return ModSounds.PYRO_DANCE.get();
    }

    @Override
    protected SoundEvent medicCallSoundEvent() {
        return ModSounds.PYRO_MEDIC.get();
    }

    @Override
    protected SoundEvent helpSoundEvent() {
        return ModSounds.PYRO_HELPME.get();
    }

    @Override
    protected SoundEvent negativeSoundEvent() {
        return ModSounds.PYRO_NEGATIVE.get();
    }

    @Override
    protected SoundEvent celebrateSoundEvent() {
        return ModSounds.PYRO_CELEBRATE.get();
    }

    @Override
    protected SoundEvent incomingSoundEvent() {
        return ModSounds.PYRO_INCOMING.get();
    }

    @Override
    protected SoundEvent incomingSpySoundEvent() {
        return ModSounds.PYRO_SPY.get();
    }

    @Override
    protected SoundEvent incomingSentrySoundEvent() {
        return ModSounds.PYRO_SENTRY.get();
    }

    @Override
    protected SoundEvent meleeAttackSound() {
        return ModSounds.AXE_HIT.get();
    }

    /**
     * Only primary-slot kills count toward celebrating, whatever the damage kind.
     */
    @Override
    protected boolean celebrateCountsFor(WeaponSlot slot, DamageKind kind) {
        return slot == WeaponSlot.PRIMARY;
    }

    /**
     * Eye height is fixed at 1.62 for every pose, which also sets where getEyePosition places the
     * airblast box and flame aim.
     */
    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return super.getDefaultDimensions(pose).withEyeHeight(1.62F);
    }

    /**
     * After a successful hit from any living attacker, if the current target is within 2 blocks,
     * this opens the 20-tick close-hit window. The attacker need not be the target.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean result = super.hurt(source, amount);

        if (!this.level().isClientSide && result) {
            Entity attacker = source.getEntity();
            if (attacker instanceof LivingEntity) {
                LivingEntity target = this.getTarget();
                if (target != null && this.isValidCombatTarget(target)) {
                    double dist = this.distanceTo(target);
                    if (dist <= 2.0D) {
                        this.recentCloseHitTicks = 20;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Empties the meter on death.
     */
    @Override
    public void die(DamageSource cause) {
        super.die(cause);
        this.clipSecondary = Mth.clamp(this.clipSecondary, 0, CLIP_SECONDARY);
        this.setMmmph(0.0F);
    }

    /**
     * Runs after the parent's spawn setup. It rolls a random loadout, normalizes ammo for it, and
     * replaces the max-health base with the configured value, healing to that full amount.
     */
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData spawnData) {
        SpawnGroupData data = super.finalizeSpawn(level, difficulty, reason, spawnData);

        this.setPrimaryWeapon(PyroPrimaryWeapon.random(this.random));
        this.setSecondaryWeapon(PyroSecondaryWeapon.random(this.random));
        this.normalizeWeaponAmmo();

        AttributeInstance maxHealth = this.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            maxHealth.setBaseValue(ModCommonConfig.COMMON.mobs.pyro.maxHealth.get());
            this.setHealth((float) maxHealth.getBaseValue());
        }

        return data;
    }

    /**
     * Colour applied to the display name, supplied by each faction subclass.
     */
    protected abstract ChatFormatting getFactionColor();

    /**
     * Uses the custom name if set, otherwise the type name, and colours a copy so the original
     * component keeps its style.
     */
    @Override
    public Component getName() {
        Component base = this.hasCustomName() ? this.getCustomName() : super.getTypeName();
        return base.copy().withStyle(this.getFactionColor());
    }
}
