/*
 * Drives a short flyby that drops a SaxtonHaleEntity into the world. The plane sits fixed at its
 * spawn point without gravity, collision or damage, while the server counts its lifetime in synced
 * data. From tick 160 it tries once to spawn the Saxton entity 2 blocks below itself, and at tick
 * 300 it discards itself. The tick count and the dropped flag are saved and restored, so a
 * reloaded plane resumes its schedule and does not drop a second passenger.
 */
package com.pelmerio.tf2_mobs.common.world.entity;

import com.pelmerio.tf2_mobs.common.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class SaxtonAirplaneEntity extends PathfinderMob implements GeoEntity {

    /**
     * Total lifetime in ticks; at 20 ticks per second this is 15 seconds, and at 160 the drop
     * comes 8 seconds in.
     */
    public static final int FLYBY_DURATION_TICKS = 300;
    /**
     * The drop check runs on every tick from here on, not just at tick 160, so a plane loaded past
     * this point without a drop still drops on its next tick.
     */
    public static final int DROP_TICK            = 160;

    private static final EntityDataAccessor<Integer> DATA_LIFETIME_TICKS =
        SynchedEntityData.defineId(SaxtonAirplaneEntity.class, EntityDataSerializers.INT);
    /**
     * Set after the drop attempt or through markDroppedSaxton; once true, tryDropSaxton does
     * nothing.
     */
    private static final EntityDataAccessor<Boolean> DATA_DROPPED_SAXTON =
        SynchedEntityData.defineId(SaxtonAirplaneEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Plays the flyby once and holds the final pose instead of looping.
     */
    private static final RawAnimation FLYBY =
        RawAnimation.begin().then("airplane.flyby", Animation.LoopType.HOLD_ON_LAST_FRAME);

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    public SaxtonAirplaneEntity(EntityType<? extends SaxtonAirplaneEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
        this.xpReward = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 1.0D)
            .add(Attributes.MOVEMENT_SPEED, 0.0D)
            .add(Attributes.FOLLOW_RANGE, 0.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_LIFETIME_TICKS, 0);
        builder.define(DATA_DROPPED_SAXTON, false);
    }

    @Override
    protected void registerGoals() {
    }

    @Override
    public void tick() {
        super.tick();

        if (!this.isNoGravity()) {
            this.setNoGravity(true);
        }

        this.fallDistance = 0.0F;
        this.setDeltaMovement(Vec3.ZERO);
        if (this.level().isClientSide) {
            return;
        }

        int t = this.entityData.get(DATA_LIFETIME_TICKS) + 1;
        this.entityData.set(DATA_LIFETIME_TICKS, t);

        if (t >= DROP_TICK) {
            this.tryDropSaxton();
        }
        if (t >= FLYBY_DURATION_TICKS) {
            this.discard();
        }
    }

    public int getLifetimeTicks() {
        return this.entityData.get(DATA_LIFETIME_TICKS);
    }

    public boolean hasDroppedSaxton() {
        return this.entityData.get(DATA_DROPPED_SAXTON);
    }

    /**
     * Public way to suppress the drop, for example when the passenger has been spawned some other
     * way.
     */
    public void markDroppedSaxton() {
        this.entityData.set(DATA_DROPPED_SAXTON, true);
    }

    /**
     * Places the Saxton entity 2 blocks below the plane with yaw 180, and runs finalizeSpawn as an
     * EVENT spawn with the difficulty at that spot before the airplane-specific setup. If create
     * returns null the flag stays false, so the attempt repeats each tick until discard. After an
     * add, the flag is set even if addFreshEntity returns false.
     */
    private void tryDropSaxton() {
        if (this.level().isClientSide) return;
        if (this.entityData.get(DATA_DROPPED_SAXTON)) return;
        if (!(this.level() instanceof ServerLevel server)) return;

        SaxtonHaleEntity saxton = ModEntities.SAXTON_HALE.get().create(server);
        if (saxton == null) return;

        double spawnX = this.getX();
        double spawnY = this.getY() - 2.0D;
        double spawnZ = this.getZ();
        saxton.moveTo(spawnX, spawnY, spawnZ, 180.0F, 0.0F);
        saxton.finalizeSpawn(
            server,
            server.getCurrentDifficultyAt(BlockPos.containing(spawnX, spawnY, spawnZ)),
            MobSpawnType.EVENT,
            null);
        saxton.finalizeSpawnFromAirplane();
        server.addFreshEntity(saxton);

        this.entityData.set(DATA_DROPPED_SAXTON, true);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "main", 0, state -> state.setAndContinue(FLYBY)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("LifetimeTicks", this.entityData.get(DATA_LIFETIME_TICKS));
        tag.putBoolean("DroppedSaxton", this.entityData.get(DATA_DROPPED_SAXTON));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Missing keys read as 0 and false, so a plane saved without them restarts its flyby from
        // the beginning.
        this.entityData.set(DATA_LIFETIME_TICKS, tag.getInt("LifetimeTicks"));
        this.entityData.set(DATA_DROPPED_SAXTON, tag.getBoolean("DroppedSaxton"));
    }

    // immovable
    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean canBeCollidedWith() { return false; }
    @Override public boolean isPickable() { return false; }
    @Override protected void pushEntities() {}
    @Override public void push(Entity entity) {}
    @Override protected void doPush(Entity entity) {}
    @Override public void travel(Vec3 travelVector) {}
    /**
     * Falling and despawning are also disabled, so the plane stays until its own timer removes it.
     */
    @Override public boolean causeFallDamage(float fallDistance, float damageMultiplier, DamageSource source) { return false; }
    @Override public boolean removeWhenFarAway(double distanceToClosestPlayerSquared) { return false; }

    /**
     * Null sounds keep the plane silent for ambient, hurt and death sounds.
     */
    @Override protected SoundEvent getAmbientSound() { return null; }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return null; }
    @Override protected SoundEvent getDeathSound() { return null; }
}
