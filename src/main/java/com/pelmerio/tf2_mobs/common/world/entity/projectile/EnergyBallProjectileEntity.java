/*
 * A gravity-free projectile that flies straight at a constant velocity, hurts each hostile living
 * entity it overlaps at most once, and deletes enemy projectiles it touches, without ever
 * exploding. Each launch helper builds it, calls initEnergyBall to set owner, position, team flag,
 * crit type and velocity, and then adds it to the level. Team and crit type are kept in synced
 * entity data, so server and client read the same values. Every tick moves the ball by hand and
 * discards it when its lifetime ends, when its speed is near zero or when a server-side ray along
 * its path hits a block. After that move, the server alone runs contact damage and projectile
 * deletion.
 */
package com.pelmerio.tf2_mobs.common.world.entity.projectile;

import com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritContext;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritType;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2Crits;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Soldier Rocket style projectile without blast damage.
 * Once fired, this projectile only disappears and does not explode.
 */
public class EnergyBallProjectileEntity extends Projectile {
    /**
     * tick discards the ball once tickCount reaches 26.
     */
    public static final int LIFETIME_TICKS = 26;
    public static final float CONTACT_DAMAGE = 4.0F;
    public static final double DEFAULT_SPEED = 0.75D;
    /**
     * Extra margin around the bounding box when searching for projectiles to delete, so ones just
     * outside the box still count.
     */
    public static final double PROJECTILE_DELETE_INFLATE = 0.05D;

    private static final EntityDataAccessor<Boolean> DATA_IS_BLU =
            SynchedEntityData.defineId(EnergyBallProjectileEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Crit type is synced as the enum ordinal and read back through Tf2CritType.fromOrdinal.
     */
    private static final EntityDataAccessor<Integer> DATA_CRIT_TYPE =
            SynchedEntityData.defineId(EnergyBallProjectileEntity.class, EntityDataSerializers.INT);

    /**
     * Entity ids already hurt by this ball; a repeat add returns false, which limits each target
     * to one hit. The set is not written to save data.
     */
    private final Set<Integer> damagedEntities = new HashSet<>();

    public EnergyBallProjectileEntity(EntityType<? extends EnergyBallProjectileEntity> type, Level level) {
        super(type, level);
        // No gravity is set here, again in tick and on load, and isNoGravity always returns true.
        this.setNoGravity(true);
    }

    public static EnergyBallProjectileEntity launch(
            Level level,
            EntityType<EnergyBallProjectileEntity> type,
            @Nullable Entity owner,
            Vec3 from,
            Vec3 dir,
            double speed,
            Tf2CritType critType) {
        EnergyBallProjectileEntity ball = new EnergyBallProjectileEntity(type, level);
        ball.initEnergyBall(owner, from, dir, speed, critType);
        level.addFreshEntity(ball);
        return ball;
    }

    public static EnergyBallProjectileEntity launch(
            Level level,
            EntityType<EnergyBallProjectileEntity> type,
            @Nullable Entity owner,
            Vec3 from,
            Vec3 dir,
            double speed,
            boolean crit) {
        return launch(level, type, owner, from, dir, speed, crit ? Tf2CritType.CRIT : Tf2CritType.NONE);
    }

    public static EnergyBallProjectileEntity launch(
            Level level,
            EntityType<EnergyBallProjectileEntity> type,
            @Nullable Entity owner,
            Vec3 from,
            Vec3 dir) {
        return launch(level, type, owner, from, dir, DEFAULT_SPEED, Tf2CritType.NONE);
    }

    @SuppressWarnings("null")
    protected void initEnergyBall(
            @Nullable Entity owner,
            Vec3 from,
            Vec3 dir,
            double speed,
            Tf2CritType critType) {
        this.setOwner(owner);
        this.setPos(from.x, from.y, from.z);
        this.setCritType(critType);

        // Only a MercEntity owner sets the team flag; any other owner leaves it at its default of
        // false.
        if (owner instanceof MercEntity merc) {
            this.setTeamBlu(Tf2Teams.getTeam(merc) == Tf2Team.BLU);
        }

        // A direction with a squared length of 1e-6 or less falls back to +Z. For example, (3,0,4)
        // normalizes to (0.6,0,0.8), and at speed 0.75 the velocity becomes (0.45,0,0.6).
        Vec3 aim = dir.lengthSqr() > 1.0E-6D ? dir.normalize() : new Vec3(0.0D, 0.0D, 1.0D);
        this.setDeltaMovement(aim.scale(speed));
        this.updateRotationFromVelocity();
    }

    @Override
    @SuppressWarnings("null")
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_IS_BLU, false);
        builder.define(DATA_CRIT_TYPE, Tf2CritType.NONE.ordinal());
    }

    public boolean isBluTeam() {
        return this.entityData.get(DATA_IS_BLU);
    }

    public void setTeamBlu(boolean blu) {
        this.entityData.set(DATA_IS_BLU, blu);
    }

    public Tf2CritType getCritType() {
        return Tf2CritType.fromOrdinal(this.entityData.get(DATA_CRIT_TYPE));
    }

    public void setCritType(@Nullable Tf2CritType critType) {
        // A null crit type is stored as NONE.
        Tf2CritType safeType = critType == null ? Tf2CritType.NONE : critType;
        this.entityData.set(DATA_CRIT_TYPE, safeType.ordinal());
    }

    @Override
    public void tick() {
        super.tick();
        this.setNoGravity(true);

        if (this.tickCount >= LIFETIME_TICKS) {
            this.discard();
            return;
        }

        Vec3 velocity = this.getDeltaMovement();
        // A near-zero velocity could not move the ball, so it is removed.
        if (velocity.lengthSqr() <= 1.0E-8D) {
            this.discard();
            return;
        }

        @SuppressWarnings("null")
        Vec3 current = this.position();
        Vec3 next = current.add(velocity);

        // The ray from the current to the next position is tested only on the server; on the
        // client the ball moves on without this check.
        if (!this.level().isClientSide && this.centerPathHitsBlock(current, next)) {
            this.discard();
            return;
        }

        this.setPos(next.x, next.y, next.z);
        // Velocity is written back unchanged, so speed and direction stay constant with no drag.
        this.setDeltaMovement(velocity);
        this.updateRotationFromVelocity();

        if (!this.level().isClientSide) {
            this.damageTouchedEnemies();
            this.destroyTouchedProjectiles();
        }
    }

    protected boolean centerPathHitsBlock(Vec3 from, Vec3 to) {
        // Only collision shapes are tested and fluids are ignored; any result other than a BLOCK
        // hit returns false.
        HitResult result = this.level().clip(new ClipContext(
                from,
                to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                this));
        return result.getType() == HitResult.Type.BLOCK;
    }

    protected void damageTouchedEnemies() {
        // Candidates are the living entities overlapping the ball's own box that also pass
        // canDamage.
        @SuppressWarnings("null")
        var targets = this.level().getEntitiesOfClass(
                LivingEntity.class,
                this.getBoundingBox(),
                this::canDamage);

        for (LivingEntity target : targets) {
            if (!this.damagedEntities.add(target.getId())) {
                continue;
            }
            this.hurtTarget(target);
        }
    }

    /**
     * Rejects dead targets, the owner, creative or spectator players, targets a Merc owner
     * rejects, and the owner's allies. With no owner, every other living target passes.
     */
    protected boolean canDamage(LivingEntity target) {
        if (!target.isAlive()) {
            return false;
        }
        if (target == this.getOwner()) {
            return false;
        }
        if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }

        Entity owner = this.getOwner();
        if (owner instanceof MercEntity merc && !merc.isValidCombatTarget(target)) {
            return false;
        }

        return owner == null || !Tf2Teams.areAllies(owner, target);
    }

    @SuppressWarnings("null")
    protected void hurtTarget(LivingEntity target) {
        Entity owner = this.getOwner();
        // The ball is the direct source and the owner, which may be null, is the cause.
        DamageSource source = this.level().damageSources().indirectMagic(this, owner);
        Tf2CritType critType = this.resolveImpactCritType(target, source);
        // Damage is 4 times the crit type's multiplier; a result of zero or less skips the hit
        // entirely.
        float damage = CONTACT_DAMAGE * critType.damageMultiplier();
        if (damage <= 0.0F) {
            return;
        }

        int previousInvulnerableTime = target.invulnerableTime;
        // Clearing the immunity timer lets this hit land even inside another attack's immunity
        // window.
        target.invulnerableTime = 0;
        boolean hurt = target.hurt(source, damage);
        if (!hurt) {
            // If the hit was rejected, the old timer is put back so the attempt changes nothing.
            target.invulnerableTime = previousInvulnerableTime;
            return;
        }

        // After a landed hit the timer stays at 0, so the target gets no immunity from this ball.
        target.invulnerableTime = 0;

        if (critType.isAnyCrit()) {
            Tf2Crits.playImpactSound(target, critType);
        }

        // Kill credit goes to a Merc owner as a secondary-slot projectile kill.
        if ((!target.isAlive() || target.isDeadOrDying() || target.getHealth() <= 0.0F) && owner instanceof MercEntity merc) {
            merc.onEnemyKilled(target, MercEntity.WeaponSlot.SECONDARY, MercEntity.DamageKind.PROJECTILE);
        }
    }

    @SuppressWarnings("null")
    protected Tf2CritType resolveImpactCritType(LivingEntity target, DamageSource source) {
        // The stored crit type is combined through max with Tf2Crits.resolveCommon for this hit,
        // using CONTACT_DAMAGE as the base.
        Tf2CritType result = this.getCritType();
        Tf2CritContext context = new Tf2CritContext(
                this,
                this.getOwner(),
                target,
                source,
                CONTACT_DAMAGE,
                MercEntity.WeaponSlot.SECONDARY,
                MercEntity.DamageKind.PROJECTILE);
        return result.max(Tf2Crits.resolveCommon(context));
    }

    @SuppressWarnings("null")
    protected void destroyTouchedProjectiles() {
        // The search skips this ball and uses the box grown by PROJECTILE_DELETE_INFLATE.
        List<Entity> targets = this.level().getEntities(
                this,
                this.getBoundingBox().inflate(PROJECTILE_DELETE_INFLATE),
                this::canDestroyProjectile);

        for (Entity target : targets) {
            target.discard();
        }
    }

    protected boolean canDestroyProjectile(Entity entity) {
        if (!entity.isAlive() || entity == this) {
            return false;
        }

        // Two energy balls remove each other only when their team flags differ; owners are not
        // compared.
        if (entity instanceof EnergyBallProjectileEntity other) {
            return other.isBluTeam() != this.isBluTeam();
        }

        // Another projectile is kept if it shares this ball's owner or that owner's ally. If
        // either owner is null, it is deleted.
        if (entity instanceof Projectile projectile) {
            Entity owner = this.getOwner();
            Entity projectileOwner = projectile.getOwner();

            if (owner != null && projectileOwner == owner) {
                return false;
            }

            if (owner != null && projectileOwner != null && Tf2Teams.areAllies(owner, projectileOwner)) {
                return false;
            }

            return true;
        }

        // Entities that are not projectiles are never deleted.
        return false;
    }

    protected void updateRotationFromVelocity() {
        Vec3 velocity = this.getDeltaMovement();
        // Below this speed the previous rotation is kept.
        if (velocity.lengthSqr() < 1.0E-7D) {
            return;
        }

        double horizontal = velocity.horizontalDistance();
        // Yaw comes from atan2(x, z) and pitch from atan2(y, horizontal), both in degrees; a
        // velocity of (1,0,0) gives yaw 90 and pitch 0.
        this.setYRot((float)(Mth.atan2(velocity.x, velocity.z) * 180.0D / Math.PI));
        this.setXRot((float)(Mth.atan2(velocity.y, horizontal) * 180.0D / Math.PI));
        // Copying the new values into the previous rotation fields means the turn is not
        // interpolated between ticks.
        this.yRotO = this.getYRot();
        this.xRotO = this.getXRot();
    }

    @Override
    public boolean isNoGravity() {
        return true;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putBoolean("IsBLU", this.isBluTeam());
        // Crit type is saved by its enum name, not its ordinal.
        tag.putString("CritType", this.getCritType().name());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        this.setNoGravity(true);
        // A missing IsBLU key leaves the current flag as it is.
        if (tag.contains("IsBLU")) {
            this.setTeamBlu(tag.getBoolean("IsBLU"));
        }

        if (tag.contains("CritType")) {
            try {
                this.setCritType(Tf2CritType.valueOf(tag.getString("CritType")));
            } catch (IllegalArgumentException exception) {
                // An unknown crit name falls back to NONE. Without a CritType key, a boolean Crit
                // key is used, and with neither key the crit type is NONE.
                this.setCritType(Tf2CritType.NONE);
            }
        } else if (tag.contains("Crit")) {
            this.setCritType(tag.getBoolean("Crit") ? Tf2CritType.CRIT : Tf2CritType.NONE);
        } else {
            this.setCritType(Tf2CritType.NONE);
        }
    }

    @Override
    public boolean shouldBeSaved() {
        // The ball is left out of world saves, so it does not survive a reload.
        return false;
    }

    @Override
    public boolean isPickable() {
        // The ball cannot be targeted by picking or hit by attacks.
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }
}
