/*
 * A small hostile mob that crawls, bites and leaps at targets, with GeckoLib animations and a
 * synced attacking flag. Leap state lives on the entity: beginLeap locks a horizontal direction
 * and starts a windup and a cooldown. On the server, tick counts the timers down and calls
 * tickLeap, which launches the mob once the windup ends and opens a short attack window that
 * outside code can read. Using a plain bucket on it turns it into a bucket item, and on death it
 * disappears at once in a burst of dust particles instead of the vanilla death sequence.
 */
package com.pelmerio.tf2_mobs.common.world.entity;

import com.pelmerio.tf2_mobs.common.ai.goals.LivingBreadLeapGoal;
import com.pelmerio.tf2_mobs.common.registry.ModItems;
import com.pelmerio.tf2_mobs.common.registry.ModSounds;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Living Bread.
 * Crawls around
 * Leaps
 */
public class LivingBreadEntity extends Monster implements GeoEntity {

    // ---------------------------------------------------------------------
    // Synced data
    // ---------------------------------------------------------------------
    protected static final EntityDataAccessor<Boolean> DATA_ATTACKING =
            SynchedEntityData.defineId(LivingBreadEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Per-entity GeckoLib animation state, handed out through getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Ticks left on the bite pose; while this is above zero, DATA_ATTACKING is kept true. It
     * counts down on both client and server.
     */
    private int attackAnimTicks = 0;

    /**
     * Server ticks spent in the windup between beginLeap and the launch impulse.
     */
    private static final int LEAP_WINDUP_TICKS = 7;
    /**
     * Set when a leap starts rather than when it launches, so the cooldown overlaps the windup.
     */
    private static final int LEAP_RESTART_COOLDOWN_TICKS = 36;

    public LivingBreadEntity(EntityType<? extends LivingBreadEntity> type, Level level) {
        super(type, level);
        this.xpReward = 3;
    }

    // ---------------------------------------------------------------------
    // Combat configuration
    // ---------------------------------------------------------------------
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 8.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MOVEMENT_SPEED, 0.22)
                .add(Attributes.ATTACK_DAMAGE, 3.0)
                .add(Attributes.FOLLOW_RANGE, 24.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Starts out false; tick, doHurtTarget and triggerAttackAnim overwrite it afterwards.
        builder.define(DATA_ATTACKING, false);
    }

    // ---------------------------------------------------------------------
    // AI
    // ---------------------------------------------------------------------
    @Override
    protected void registerGoals() {
        // Lower numbers take priority, so the leap goal ranks above melee chasing, and random
        // strolling at 8 ranks below both.
        this.goalSelector.addGoal(1, new LivingBreadLeapGoal(this));
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.4D, true));


        this.goalSelector.addGoal(8, new RandomStrollGoal(this, 1.0D));


        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));



        // The true argument requires line of sight; canTargetLiving narrows which living entities
        // qualify.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, LivingEntity.class, true, this::canTargetLiving));
    }

    /**
     * Rejects null or dead entities, other Living Breads, teleporters and armor stands; every
     * other living entity is accepted.
     */
    private boolean canTargetLiving(@Nullable LivingEntity e) {
        if (e == null) return false;
        if (!e.isAlive()) return false;

        if (e instanceof LivingBreadEntity) return false;
        if (e instanceof AbstractTeleporterEntity) return false;

        if (e instanceof ArmorStand) return false;

        return true;
    }

    @Override
    public void tick() {
        super.tick();

        if (this.attackAnimTicks > 0) {
            this.attackAnimTicks--;
        }
        // The flag is recomputed every tick, so it drops to false on the tick the countdown
        // reaches zero, for example 10 ticks after a hit.
        this.entityData.set(DATA_ATTACKING, this.attackAnimTicks > 0);


        // Leap timers and the launch impulse only advance on the server.
        if (!this.level().isClientSide) {
            if (this.leapCooldownTicks > 0) this.leapCooldownTicks--;
            if (this.leapAttackWindowTicks > 0) this.leapAttackWindowTicks--;

            // Runs after the decrements, so a window freshly set inside tickLeap keeps its full 12
            // until the next tick.
            tickLeap();
        }
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        boolean ok = super.doHurtTarget(target);
        // Only a successful hit starts the 10-tick bite pose; a failed hit leaves the flag
        // untouched.
        if (ok) {
            this.attackAnimTicks = 10;
            this.entityData.set(DATA_ATTACKING, true);
        }
        return ok;
    }

    /** Optional trigger so AI Goal can play the bite anim on windup. */
    public void triggerAttackAnim(int ticks) {
        // Math.max keeps a longer pose that is already running, so 10 ticks left plus a request
        // for 5 stays at 10.
        this.attackAnimTicks = Math.max(this.attackAnimTicks, ticks);
        this.entityData.set(DATA_ATTACKING, this.attackAnimTicks > 0);
        if (!this.level().isClientSide) {
            // The triggerable "attack" clip is fired only from the server side.
            this.triggerAnim("main", "attack");
        }
    }

    // ---------------------------------------------------------------------
    // Leap AI
    // ---------------------------------------------------------------------
    private int leapCooldownTicks = 0;
    private int leapAttackWindowTicks = 0;

    /**
     * Exposed for callers outside the entity; the entity itself is the only writer.
     */
    public int getLeapCooldownTicks() { return this.leapCooldownTicks; }
    public int getLeapAttackWindowTicks() { return this.leapAttackWindowTicks; }

    /**
     * True from beginLeap until the impulse fires in tickLeap.
     */
    private boolean leapActive = false;
    private int leapWindupTicks = 0;
    /**
     * Unit-length horizontal direction of the pending leap, or ZERO when no leap is pending.
     */
    private Vec3 leapDir = Vec3.ZERO;

    /**
     * Launch velocity is 0.84 along leapDir horizontally and 0.48 upward.
     */
    private static final double LEAP_HORIZ_BOOST = 0.84D;
    private static final double LEAP_VERT_BOOST  = 0.48D;

    public boolean isLeapActive() {
        return this.leapActive;
    }

    /**
     * Returns without doing anything when dir is null, the mob is airborne, the cooldown is
     * running, or dir has no horizontal part.
     */
    public void beginLeap(Vec3 dir) {
        if (dir == null) return;

        if (!this.onGround()) return;

        if (this.leapCooldownTicks > 0) return;

        Vec3 flat = new Vec3(dir.x, 0.0D, dir.z);
        // A near-zero horizontal part, such as a target straight above, cannot be normalized into
        // a direction.
        if (flat.lengthSqr() < 1.0E-6D) return;

        this.leapDir = flat.normalize();
        this.leapActive = true;
        this.leapWindupTicks = LEAP_WINDUP_TICKS;
        this.leapCooldownTicks = LEAP_RESTART_COOLDOWN_TICKS;

        // Stops current pathing so navigation does not carry the mob off the locked direction
        // during the windup.
        this.getNavigation().stop();

        // Converts the direction to Minecraft yaw. atan2 measures from +X, and subtracting 90
        // makes +Z equal 0 degrees; for example, dir (0, 0, 1) gives 90 - 90 = 0.
        float yaw = (float)(Math.atan2(this.leapDir.z, this.leapDir.x) * (180.0D / Math.PI)) - 90.0F;
        this.setYRot(yaw);
        this.yBodyRot = yaw;
        this.yHeadRot = yaw;


        // A 20-tick bite pose outlasts the 7-tick windup, so it is still showing at launch.
        this.triggerAttackAnim(20);
    }

    /**
     * Clears only the pending leap; the cooldown and the attack window keep counting.
     */
    public void endLeapIfAny() {
        this.leapActive = false;
        this.leapWindupTicks = 0;
        this.leapDir = Vec3.ZERO;
    }

    private void tickLeap() {
        if (!this.leapActive) return;

        // Repeated every tick so no other goal's pathing moves the mob while it is winding up.
        this.getNavigation().stop();

        // With a windup of 7, this branch returns on seven ticks and the launch happens on the
        // eighth.
        if (this.leapWindupTicks > 0) {
            this.leapWindupTicks--;
            return;
        }

        playBreadAttackServer();

        // Replaces the current velocity instead of adding to it, so any earlier momentum is
        // discarded.
        Vec3 impulse = new Vec3(this.leapDir.x * LEAP_HORIZ_BOOST, LEAP_VERT_BOOST, this.leapDir.z * LEAP_HORIZ_BOOST);
        this.setDeltaMovement(impulse);
        // Marks the velocity change so the new motion is sent to clients.
        this.hasImpulse = true;

        // Opens a 12-tick window after launch, which can be read through getLeapAttackWindowTicks.
        this.leapAttackWindowTicks = 12;

        // Resets the state so each beginLeap fires only once.
        this.endLeapIfAny();
    }

    // ---------------------------------------------------------------------
    // Interaction: allow bottling with a normal vanilla bucket -> Living Bread (Bucket: Mob)
    // ---------------------------------------------------------------------
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);

        // Plain bucket -> Living Bread (Bucket: Mob)
        if (held.is(Items.BUCKET) && this.isAlive()) {
            if (this.level().isClientSide) {
                // The client only reports success; the server creates the item and removes the
                // mob.
                return InteractionResult.sidedSuccess(true);
            }

            ItemStack out = new ItemStack(ModItems.LIVING_BREAD_BUCKET.get());

            // Copies the mob's custom name onto the bucket item.
            if (this.hasCustomName()) {
                out.set(DataComponents.CUSTOM_NAME, this.getCustomName());
            }

            // Consume one bucket
            if (!player.getAbilities().instabuild) {
                held.shrink(1);
            }

            // give bucket
            if (held.isEmpty()) {
                // If the last bucket was used, the result takes its place in the hand. Otherwise
                // it goes into the inventory, or is dropped when the inventory is full. In
                // creative mode the bucket is not consumed, so the result takes the inventory
                // path.
                player.setItemInHand(hand, out);
            } else if (!player.getInventory().add(out)) {
                player.drop(out, false);
            }

            // Play a little sound + remove mob
            this.level().playSound(null, this.blockPosition(),
                    ModSounds.BREAD_ATTACK.get(), SoundSource.NEUTRAL, 0.8f, 0.8f);

            // discard removes the mob without running death handling, so there is no death dust.
            this.discard();
            return InteractionResult.CONSUME;
        }

        return super.mobInteract(player, hand);
    }

    @Override
    public boolean isAffectedByPotions() {
        // Potion effects cannot be applied to this mob.
        return false;
    }

    // ---------------------------------------------------------------------
    // GeckoLib: MAIN animation controller (single controller)
    // ---------------------------------------------------------------------
    private static final RawAnimation ANIM_IDLE   = RawAnimation.begin().thenLoop("living_bread.idle");
    private static final RawAnimation ANIM_CRAWL  = RawAnimation.begin().thenLoop("living_bread.crawling");
    /**
     * Idle and crawl loop through mainPredicate; the attack clip plays once and only when
     * triggered.
     */
    private static final RawAnimation ANIM_ATTACK = RawAnimation.begin().thenPlay("living_bread.attacking");

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The transition length is 1 tick, and the trigger name "attack" has to match the name
        // used in triggerAttackAnim.
        controllers.add(new AnimationController<>(this, "main", 1, this::mainPredicate)
                .triggerableAnim("attack", ANIM_ATTACK)
        );
    }

    private <T extends LivingBreadEntity> PlayState mainPredicate(AnimationState<T> state) {
        // Movement alone chooses between crawl and idle; the attacking flag is not read here.
        if (state.isMoving()) {
            state.getController().setAnimation(ANIM_CRAWL);
        } else {
            state.getController().setAnimation(ANIM_IDLE);
        }
        return PlayState.CONTINUE;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }

    // ---------------------------------------------------------------------
    // Sounds
    // ---------------------------------------------------------------------
    private void playBreadAttackServer() {
        // A null player argument sends the sound to all nearby players.
        this.level().playSound(null, this.blockPosition(),
                ModSounds.BREAD_ATTACK.get(), SoundSource.HOSTILE, 0.3f, 1.1f);
    }

    @Override
    protected @NotNull SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.SLIME_HURT_SMALL;
    }

    @Override
    protected @NotNull SoundEvent getDeathSound() {
        return SoundEvents.SLIME_DEATH;
    }

    // ---------------------------------------------------------------------
    // Death dust (server-side particles, visible to clients)
    // ---------------------------------------------------------------------
    private static final Vector3f DEATH_DUST_COLOR = new Vector3f(0x1B / 255f, 0x5E / 255f, 0x20 / 255f);
    private static final float DEATH_DUST_SCALE = 1.2f;

    // Tuning
    private static final double DEATH_SPREAD_XZ = 0.30D;     // horizontal blob size
    private static final double DEATH_SPREAD_Y  = 0.20D;     // vertical blob size
    private static final int DEATH_PARTICLE_COUNT = 30;

    @Override
    protected void tickDeath() {
        if (!this.level().isClientSide) {
            // This override never advances deathTime, so it is still 0 and the dust is sent on the
            // first death tick.
            if (this.deathTime == 0) {
                spawnDeathDustServer();
            }
            // Discarding at once skips the vanilla death sequence of tipping over and removing the
            // body later.
            this.discard();
            return;
        }
        // The client copy also removes itself immediately, so it does not linger until the
        // server's removal arrives.
        this.discard();
    }

    private void spawnDeathDustServer() {
        if (!(this.level() instanceof ServerLevel serverLevel)) return;

        var dust = new DustParticleOptions(DEATH_DUST_COLOR, DEATH_DUST_SCALE);

        double cx = this.getX();
        // Raised slightly so the particles start just above the ground.
        double cy = this.getY() + 0.05D;
        double cz = this.getZ();

        // When the count is positive, each spread value scales a Gaussian offset on its axis and
        // 0.02 sets particle speed, giving 30 particles in a blob about 0.3 wide and 0.2 tall.
        serverLevel.sendParticles(
                dust,
                cx, cy, cz,
                DEATH_PARTICLE_COUNT,
                DEATH_SPREAD_XZ,
                DEATH_SPREAD_Y,
                DEATH_SPREAD_XZ,
                0.02D
        );
    }
}
