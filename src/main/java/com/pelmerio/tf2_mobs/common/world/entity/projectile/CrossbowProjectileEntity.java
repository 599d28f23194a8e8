/*
 * Fires a crossbow bolt that damages its owner's enemies, heals injured allies by a fixed amount,
 * and sticks in blocks until a timed despawn. launch sets owner, crit type, team colour and
 * velocity. Crit type and team are synced so clients can build a fading trail and coloured crit
 * particles. canHitEntity filters what the bolt may touch, and onHit sends the hit to the entity
 * or block handler. A block hit stores an exact pinned position and rotation. tick reapplies it
 * before and after the parent's movement, and the save data keeps it across reloads.
 */
package com.pelmerio.tf2_mobs.common.world.entity.projectile;

import com.pelmerio.tf2_mobs.client.particle.CritParticleOptions;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritContext;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritHandledDamage;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritType;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2Crits;
import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class CrossbowProjectileEntity extends AbstractArrow implements GeoEntity, Tf2CritHandledDamage {
    /**
     * Damage before the crit type's multiplier is applied in computeDamage.
     */
    public static final float BASE_DAMAGE = 5.0f;
    /**
     * Health restored to an injured ally on each hit.
     */
    public static final float HEAL_AMOUNT = 8.0f;
    /**
     * Ticks a stuck bolt stays before the server discards it: 80 ticks, or four seconds at the
     * normal 20 ticks per second.
     */
    public static final int DESPAWN_AFTER_STUCK = 80;
    /**
     * Trail spacing rules: moves shorter than 0.15 add no point, a jump over 6 restarts the trail,
     * and at most 32 points are kept.
     */
    private static final double TRAIL_MIN_POINT_DISTANCE = 0.15;
    private static final double TRAIL_RESET_DISTANCE = 6.0;
    private static final int TRAIL_MAX_STORED_POINTS = 32;

    /**
     * Client-side trail history, ordered oldest first and newest last.
     */
    private final Deque<Vec3> trailPoints = new ArrayDeque<>();
    @Nullable
    private Vec3 lastTrailPoint = null;

    /**
     * Crit type is synced as its enum ordinal; getCritType turns it back into the enum.
     */
    private static final EntityDataAccessor<Integer> DATA_CRIT_TYPE =
            SynchedEntityData.defineId(CrossbowProjectileEntity.class, EntityDataSerializers.INT);
    /**
     * Team flag, read on the client to colour the crit particles.
     */
    private static final EntityDataAccessor<Boolean> DATA_IS_BLU =
            SynchedEntityData.defineId(CrossbowProjectileEntity.class, EntityDataSerializers.BOOLEAN);

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Set once the owner's team has been read, so cacheOwnerTeam stops looking it up every tick.
     */
    private boolean teamCached = false;

    /**
     * Pinned state captured in onHitBlock; tick and readAdditionalSaveData use it to keep the bolt
     * fixed in place.
     */
    private float stuckYaw;
    private float stuckPitch;
    private boolean stuck;
    @Nullable
    private Vec3 stuckExactPos;
    private Direction stuckFace = Direction.UP;
    private int stuckLifeTicks;

    public CrossbowProjectileEntity(EntityType<? extends CrossbowProjectileEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(false);
        this.setCritArrow(false);
        this.setSoundEvent(ModSounds.ARROW_IMPACT_WORLD.get());
        this.pickup = Pickup.DISALLOWED;
    }

    public static CrossbowProjectileEntity launch(
            Level level,
            EntityType<CrossbowProjectileEntity> type,
            @Nullable Entity owner,
            Vec3 origin,
            Vec3 direction,
            float speed,
            float inaccuracy,
            boolean isCrit
    ) {
        return launch(level, type, owner, origin, direction, speed, inaccuracy, isCrit ? Tf2CritType.CRIT : Tf2CritType.NONE);
    }

    public static CrossbowProjectileEntity launch(
            Level level,
            EntityType<CrossbowProjectileEntity> type,
            @Nullable Entity owner,
            Vec3 origin,
            Vec3 direction,
            float speed,
            float inaccuracy,
            Tf2CritType critType
    ) {
        CrossbowProjectileEntity projectile = new CrossbowProjectileEntity(type, level);
        projectile.setOwner(owner);
        projectile.setPos(origin.x, origin.y, origin.z);
        projectile.setCritType(critType);
        if (owner instanceof MercEntity merc) {
            projectile.setTeamBlu(Tf2Teams.getTeam(merc) == Tf2Team.BLU);
            projectile.teamCached = true;
        }

        // A near-zero direction falls back to +Z, so a zero vector is never normalized.
        Vec3 dir = direction.lengthSqr() > 1.0E-6 ? direction.normalize() : new Vec3(0.0, 0.0, 1.0);
        // shoot applies the speed and the random spread from inaccuracy.
        projectile.shoot(dir.x, dir.y, dir.z, speed, inaccuracy);

        level.addFreshEntity(projectile);
        return projectile;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_CRIT_TYPE, Tf2CritType.NONE.ordinal());
        builder.define(DATA_IS_BLU, false);
    }

    public Tf2CritType getCritType() {
        return Tf2CritType.fromOrdinal(this.entityData.get(DATA_CRIT_TYPE));
    }

    public void setCritType(@Nullable Tf2CritType type) {
        // Null is stored as NONE, so the synced ordinal always maps to a valid type.
        Tf2CritType safeType = type == null ? Tf2CritType.NONE : type;
        this.entityData.set(DATA_CRIT_TYPE, safeType.ordinal());
    }

    public boolean isCrit() {
        return getCritType().isCrit();
    }

    public boolean isMiniCrit() {
        return getCritType().isMiniCrit();
    }

    public boolean isAnyCrit() {
        return getCritType().isAnyCrit();
    }

    public boolean isBluTeam() {
        return this.entityData.get(DATA_IS_BLU);
    }

    public void setTeamBlu(boolean isBlu) {
        this.entityData.set(DATA_IS_BLU, isBlu);
    }

    @Override
    public void tick() {
        // Pinning before super.tick keeps the parent's physics from moving a stuck bolt. A free
        // bolt gets physics back.
        if (stuck) {
            holdStuckPosition();
            // The despawn counter only advances on the server; clients just follow the removal.
            if (!level().isClientSide && ++stuckLifeTicks >= DESPAWN_AFTER_STUCK && !isRemoved()) {
                discard();
            }
        } else {
            this.noPhysics = false;
        }

        super.tick();

        // Adds 0.0125 upward each flying tick, cancelling part of the gravity the bolt gets in
        // super.tick, so it drops more slowly.
        if (!this.isNoGravity() && !this.inGround && !stuck) {
            this.setDeltaMovement(this.getDeltaMovement().add(0.0, 0.0125, 0.0));
        }

        // Pinned again after super.tick, which may have moved or turned the bolt. The old
        // rotations are also set so rendering doesn't swing between frames.
        if (stuck) {
            holdStuckPosition();
            this.setYRot(stuckYaw);
            this.setXRot(stuckPitch);
            this.yRotO = stuckYaw;
            this.xRotO = stuckPitch;
        }

        // Clients build the trail while the bolt flies and drop it once it lands.
        if (level().isClientSide && !this.inGround) {
            tickTrail();
            spawnCritTrail();
        } else if (level().isClientSide) {
            clearTrail();
        }

        // Runs each tick until the team is known, which covers owners that resolve after launch or
        // after loading.
        cacheOwnerTeam();
    }

    private void holdStuckPosition() {
        if (stuckExactPos != null) {
            this.setPos(stuckExactPos.x, stuckExactPos.y, stuckExactPos.z);
        }
        this.setDeltaMovement(Vec3.ZERO);
        this.inGround = true;
        this.noPhysics = true;
    }

    private void cacheOwnerTeam() {
        // Owners that are not MercEntity never set the flag, so for them this lookup repeats every
        // tick.
        if (teamCached) {
            return;
        }
        Entity owner = getOwner();
        if (owner instanceof MercEntity merc) {
            setTeamBlu(Tf2Teams.getTeam(merc) == Tf2Team.BLU);
            teamCached = true;
            return;
        }
    }

    private void spawnCritTrail() {
        // Only full crits leave particles, not mini-crits. BLU bolts give blue particles and
        // others give red.
        if (!isCrit()) {
            return;
        }

        boolean blu = isBluTeam();
        CritParticleOptions particle = new CritParticleOptions(
                blu ? 0.2f : 1.0f,
                blu ? 0.2f : 0.15f,
                blu ? 1.0f : 0.15f,
                0.1f,
                true,
                0.0f,
                0.015f
        );

        level().addParticle(
                particle,
                this.getX(),
                this.getY(),
                this.getZ(),
                0.0,
                1.0,
                0.0
        );
    }

    /**
     * Starts from the crit type the bolt was launched with and raises it, via max, to any crit the
     * target is set to take.
     */
    protected Tf2CritType resolveImpactCritType(LivingEntity target, Vec3 impactPos) {
        Tf2CritType result = getCritType();
        Tf2CritContext context = new Tf2CritContext(
                this,
                getOwner(),
                target,
                null,
                BASE_DAMAGE,
                MercEntity.WeaponSlot.SECONDARY,
                MercEntity.DamageKind.PROJECTILE
        );
        result = result.max(Tf2Crits.resolveTargetTakenCrits(context));
        return result;
    }

    public Iterator<Vec3> getTrailPointsNewestFirst() {
        // Reads the deque from the tail, so the newest point comes first.
        return trailPoints.descendingIterator();
    }

    private void clearTrail() {
        trailPoints.clear();
        lastTrailPoint = null;
    }

    private void tickTrail() {
        if (!level().isClientSide) {
            return;
        }

        if (inGround || isRemoved()) {
            clearTrail();
            return;
        }

        // Records the previous tick's position, so the trail trails one tick behind the bolt.
        Vec3 current = new Vec3(this.xOld, this.yOld, this.zOld);
        if (lastTrailPoint == null) {
            trailPoints.addLast(current);
            lastTrailPoint = current;
            return;
        }

        // Squared distances are compared with squared limits: 0.0225 for the 0.15 spacing and 36
        // for the 6-block reset. A teleport-sized jump restarts the trail instead of drawing a
        // long segment.
        double gap = lastTrailPoint.distanceToSqr(current);
        if (gap > TRAIL_RESET_DISTANCE * TRAIL_RESET_DISTANCE) {
            clearTrail();
            trailPoints.addLast(current);
            lastTrailPoint = current;
            return;
        }
        if (gap < TRAIL_MIN_POINT_DISTANCE * TRAIL_MIN_POINT_DISTANCE) {
            return;
        }

        trailPoints.addLast(current);
        lastTrailPoint = current;

        // Drops the oldest points once the cap of 32 is passed.
        while (trailPoints.size() > TRAIL_MAX_STORED_POINTS) {
            trailPoints.removeFirst();
        }
    }

    public boolean isInGround() {
        return this.inGround;
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        if (level().isClientSide) {
            return;
        }

        Entity targetEntity = result.getEntity();
        // Hitting a non-living entity just removes the bolt.
        if (!(targetEntity instanceof LivingEntity target)) {
            this.discard();
            return;
        }

        // Healing is checked before damage, and a healed ally uses up the bolt.
        if (isHealableAlly(target)) {
            healAlly(target);
            this.discard();
            return;
        }

        // A target that can't be damaged returns without discarding, so the bolt stays in the
        // world.
        if (!canDamage(target)) {
            return;
        }

        Entity owner = getOwner();
        Vec3 impactPos = computeEntityImpactPoint(result, target);
        Tf2CritType critType = resolveImpactCritType(target, impactPos);
        float baseDamage = computeDamage(target, impactPos, critType);
        if (baseDamage <= 0.0F) {
            this.discard();
            return;
        }
        // A living owner gives a mob-projectile source; otherwise an arrow source is used, with
        // the owner possibly null.
        DamageSource source = owner instanceof LivingEntity livingOwner
                ? this.level().damageSources().mobProjectile(this, livingOwner)
                : this.level().damageSources().arrow(this, owner);
        // Velocity, health and absorption are saved before the hit so the knockback can be undone
        // and the real damage measured.
        int previousInvulnerableTime = target.invulnerableTime;
        Vec3 previousVelocity = target.getDeltaMovement();
        float healthBefore = target.getHealth();
        float absorptionBefore = target.getAbsorptionAmount();
        target.invulnerableTime = 0;
        boolean hurt = target.hurt(source, baseDamage);
        if (!hurt) {
            target.invulnerableTime = previousInvulnerableTime;
            this.discard();
            return;
        }
        // Counts absorption as well as health. Example: 4 health and 3 absorption before a
        // 5-damage hit, then 2 health and 0 absorption after, gives 7 - 2 = 5.
        float actualDamage = Math.max(0.0F, (healthBefore + absorptionBefore) - target.getHealth() - target.getAbsorptionAmount());
        // Restoring velocity and clearing the impulse flags means the bolt deals damage but no
        // knockback.
        target.setDeltaMovement(previousVelocity);
        target.hurtMarked = false;
        target.hasImpulse = false;
        // Reset so the next hit from any source isn't blocked by invulnerability frames.
        target.invulnerableTime = 0;
        if (critType.isAnyCrit()) {
            Tf2Crits.playImpactSound(target, critType);
        }
        playFleshImpactSound();
        // Kill credit needs real damage from this hit plus a dead target, and only MercEntity
        // owners are notified, under the secondary slot.
        if (actualDamage > 0.0F && (!target.isAlive() || target.isDeadOrDying() || target.getHealth() <= 0.0F)) {
            if (owner instanceof MercEntity merc) {
                merc.onEnemyKilled(target, MercEntity.WeaponSlot.SECONDARY, MercEntity.DamageKind.PROJECTILE);
            }
        }
        this.discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        // Once stuck, later block hits are ignored so the pinned position never changes.
        if (stuck) {
            return;
        }
        level().playSound(
                null,
                this.getX(),
                this.getY(),
                this.getZ(),
                ModSounds.ARROW_IMPACT_WORLD.get(),
                SoundSource.NEUTRAL,
                0.7f,
                1.0f
        );

        stuck = true;
        stuckLifeTicks = 0;
        stuckFace = result.getDirection();
        stuckYaw = this.getYRot();
        stuckPitch = this.getXRot();

        Vec3 hitLoc = result.getLocation();
        // The face normal chooses the direction to push the bolt out of the block.
        Vec3 n = Vec3.atLowerCornerOf(stuckFace.getNormal()).normalize();
        if (n.lengthSqr() < 0.9) {
            n = new Vec3(0.0, 1.0, 0.0);
        }

        // Push the arrow out of the block along the face normal by its half-extent.
        double halfX = this.getBbWidth() * 0.5;
        double halfY = this.getBbHeight() * 0.5;
        double halfZ = this.getBbWidth() * 0.5;
        // Half the box extent along the normal plus 0.001. Example: with width 0.5 and height 0.5
        // on a top-face hit, n is (0,1,0) and proj = 0.25 + 0.001 = 0.251.
        double proj = Math.abs(n.x) * halfX + Math.abs(n.y) * halfY + Math.abs(n.z) * halfZ + 0.001;

        Vec3 finalPos = hitLoc.add(n.scale(proj));
        // Kept so tick and readAdditionalSaveData can re-pin the bolt to exactly this spot.
        stuckExactPos = finalPos;

        this.setPos(finalPos.x, finalPos.y, finalPos.z);
        this.setDeltaMovement(Vec3.ZERO);
        this.inGround = true;
        // Turns off the parent's crit-arrow flag once the bolt is stuck.
        this.setCritArrow(false);
        this.noPhysics = true;
    }

    @Override
    protected void onHit(HitResult result) {
        // Only entity and block hits are handled; any other hit type does nothing.
        if (result.getType() == HitResult.Type.ENTITY) {
            onHitEntity((EntityHitResult) result);
        } else if (result.getType() == HitResult.Type.BLOCK) {
            onHitBlock((BlockHitResult) result);
        }
    }
    @Override
    protected boolean canHitEntity(Entity target) {
        // Non-living entities and the owner are never hit. Everything else is hit only if it can
        // be damaged or healed.
        if (!(target instanceof LivingEntity living)) {
            return false;
        }
        if (target == getOwner()) {
            return false;
        }
        // Full-health allies are passed through; injured allies stay hittable so the arrow can heal them.
        if (isFullHealthAlly(living)) {
            return false;
        }
        return canDamage(living) || isHealableAlly(living);
    }

    private boolean isFullHealthAlly(LivingEntity target) {
        Entity owner = getOwner();
        // With no owner nobody counts as an ally, so this returns false.
        return owner != null && Tf2Teams.areAllies(owner, target) && target.getHealth() >= target.getMaxHealth();
    }

    private boolean isHealableAlly(LivingEntity target) {
        Entity owner = getOwner();
        if (target == owner) {
            return false;
        }
        // Creative and spectator players are excluded from healing, and canDamage excludes them
        // from damage too.
        if (target instanceof Player other && (other.isCreative() || other.isSpectator())) {
            return false;
        }
        return owner != null && Tf2Teams.areAllies(owner, target) && target.getHealth() < target.getMaxHealth();
    }

    private boolean canDamage(LivingEntity target) {
        Entity owner = getOwner();
        if (target == owner) {
            return false;
        }
        if (target instanceof Player other && (other.isCreative() || other.isSpectator())) {
            return false;
        }
        // A MercEntity owner can veto targets it doesn't consider valid combat targets.
        if (owner instanceof MercEntity merc && !merc.isValidCombatTarget(target)) {
            return false;
        }
        // An ownerless bolt damages any living target that passes the checks above.
        return owner == null || !Tf2Teams.areAllies(owner, target);
    }

    private void healAlly(LivingEntity target) {
        float before = target.getHealth();
        target.heal(HEAL_AMOUNT);
        // Sound plays only if health actually rose, so a heal that is blocked or capped makes no
        // sound.
        if (target.getHealth() <= before) {
            return;
        }

        level().playSound(
                null,
                target.getX(),
                target.getY(),
                target.getZ(),
                ModSounds.ARROW_IMPACT_CROSSBOW.get(),
                SoundSource.NEUTRAL,
                0.3f,
                1.0f
        );
    }

    private Vec3 computeEntityImpactPoint(EntityHitResult result, LivingEntity target) {
        AABB box = target.getBoundingBox();
        // Clamps the bolt's position into the target's box. Y uses the higher of the current and
        // previous height. Example: box Y from 64 to 65.8, bolt Y 63.9 and old Y 64.3 gives 64.3.
        double x = Mth.clamp(this.getX(), box.minX, box.maxX);
        double y = Mth.clamp(Math.max(this.getY(), this.yOld), box.minY, box.maxY);
        double z = Mth.clamp(this.getZ(), box.minZ, box.maxZ);
        return new Vec3(x, y, z);
    }

    protected float computeDamage(LivingEntity target, Vec3 impactPos, Tf2CritType critType) {
        // Base damage times the resolved crit type's multiplier. Subclasses may override this to
        // use the target or impact point.
        return BASE_DAMAGE * critType.damageMultiplier();
    }

    private void playFleshImpactSound() {
        level().playSound(
                null,
                this.getX(),
                this.getY(),
                this.getZ(),
                ModSounds.ARROW_IMPACT_FLESH.get(),
                SoundSource.NEUTRAL,
                0.7f,
                1.0f
        );
    }
    @Override
    protected float getWaterInertia() {
        // Velocity multiplier applied each tick while the bolt is in water.
        return 0.8f;
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        return new ItemStack(Items.ARROW);
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Crit type is saved by name, not ordinal; readAdditionalSaveData falls back to NONE for
        // unknown names.
        tag.putString("CritType", getCritType().name());
        tag.putBoolean("IsBLU", isBluTeam());
        tag.putBoolean("TeamCached", teamCached);
        tag.putBoolean("Stuck", stuck);
        tag.putInt("StuckFace", stuckFace.get3DDataValue());
        tag.putInt("StuckLife", stuckLifeTicks);
        // Position and rotation are written only once an exact stuck spot exists.
        if (stuckExactPos != null) {
            tag.putDouble("StuckX", stuckExactPos.x);
            tag.putDouble("StuckY", stuckExactPos.y);
            tag.putDouble("StuckZ", stuckExactPos.z);
            tag.putFloat("StuckYaw", stuckYaw);
            tag.putFloat("StuckPitch", stuckPitch);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Gravity is forced back on after the parent restores its saved state.
        this.setNoGravity(false);

        // Reads the name key first, then the boolean "Crit" key, and otherwise uses NONE.
        if (tag.contains("CritType")) {
            try {
                setCritType(Tf2CritType.valueOf(tag.getString("CritType")));
            } catch (IllegalArgumentException ignored) {
                setCritType(Tf2CritType.NONE);
            }
        } else if (tag.contains("Crit")) {
            setCritType(tag.getBoolean("Crit") ? Tf2CritType.CRIT : Tf2CritType.NONE);
        } else {
            setCritType(Tf2CritType.NONE);
        }
        if (tag.contains("IsBLU")) {
            setTeamBlu(tag.getBoolean("IsBLU"));
        }
        if (tag.contains("TeamCached")) {
            teamCached = tag.getBoolean("TeamCached");
        }

        // Missing keys read as false or 0, so a tag without stuck data leaves the bolt free.
        stuck = tag.getBoolean("Stuck");
        stuckFace = Direction.from3DDataValue(tag.getInt("StuckFace"));
        stuckLifeTicks = tag.getInt("StuckLife");
        if (tag.contains("StuckYaw")) {
            stuckYaw = tag.getFloat("StuckYaw");
        }
        if (tag.contains("StuckPitch")) {
            stuckPitch = tag.getFloat("StuckPitch");
        }

        // The bolt is re-pinned only when it is stuck and all three coordinates are present.
        if (stuck && tag.contains("StuckX") && tag.contains("StuckY") && tag.contains("StuckZ")) {
            double x = tag.getDouble("StuckX");
            double y = tag.getDouble("StuckY");
            double z = tag.getDouble("StuckZ");
            stuckExactPos = new Vec3(x, y, z);
            this.setPos(x, y, z);
            this.setDeltaMovement(Vec3.ZERO);
            this.inGround = true;
            this.noPhysics = true;
            this.setYRot(stuckYaw);
            this.setXRot(stuckPitch);
            this.yRotO = stuckYaw;
            this.xRotO = stuckPitch;
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }
}
