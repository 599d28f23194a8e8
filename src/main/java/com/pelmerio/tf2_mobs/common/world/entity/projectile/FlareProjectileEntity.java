/*
 * Fires an arrow-based flare that flies under gravity, leaves smoke and crit trails on the client,
 * and burns out on the server after a fixed lifetime or on touching water. The launch helpers set
 * the owner, crit type, team and aim before spawning. The crit type and team are synced entity
 * data that the client reads for trail colours. On the server, a hit on a living target deals
 * damage, upgrading to a crit if the target is burning. It then cuts the vanilla knockback down,
 * sets the burn time, reports kills to a MercEntity owner and discards the flare. Crit type, team,
 * team-cache flag and age are saved and restored.
 */
package com.pelmerio.tf2_mobs.common.world.entity.projectile;

import com.pelmerio.tf2_mobs.client.particle.CritParticleOptions;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritHandledDamage;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritType;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2Crits;
import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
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

public class FlareProjectileEntity extends AbstractArrow
        implements GeoEntity, Tf2CritHandledDamage {
    /**
     * Server ticks the flare may live; lifeTicks is compared against it in tick.
     */
    public static final int MAX_LIFETIME_TICKS = 200;
    public static final float BASE_DAMAGE = 3.0F;
    /**
     * Minimum remaining fire ticks a hit leaves on the target; see refreshBurn.
     */
    public static final int BURN_TICKS = 139;

    /**
     * Fractions of the vanilla knockback impulse that survive a hit: 8% horizontally and 4%
     * vertically.
     */
    private static final double KNOCKBACK_KEEP_HORIZONTAL = 0.08D;
    private static final double KNOCKBACK_KEEP_VERTICAL = 0.04D;

    /**
     * Crit type is stored as its enum ordinal so the client can draw the crit trail.
     */
    private static final EntityDataAccessor<Integer> DATA_CRIT_TYPE =
            SynchedEntityData.defineId(FlareProjectileEntity.class, EntityDataSerializers.INT);
    /**
     * Team flag synced for the crit trail colour: true draws blue, false draws red.
     */
    private static final EntityDataAccessor<Boolean> DATA_IS_BLU =
            SynchedEntityData.defineId(FlareProjectileEntity.class, EntityDataSerializers.BOOLEAN);

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Server-side age counter, saved as "Life" so a reloaded flare keeps its remaining lifetime.
     */
    private int lifeTicks;
    /**
     * Set once the team has been read from a MercEntity owner, so the lookup is not repeated every
     * tick.
     */
    private boolean teamCached;

    /**
     * Gravity is on, and the vanilla arrow crit flag is cleared because crits are tracked through
     * DATA_CRIT_TYPE; the flare can never be picked up.
     */
    public FlareProjectileEntity(EntityType<? extends FlareProjectileEntity> entityType, Level level) {
        super(entityType, level);
        this.setNoGravity(false);
        this.setCritArrow(false);
        this.pickup = AbstractArrow.Pickup.DISALLOWED;
    }

    /**
     * Convenience overload: true maps to CRIT and false to NONE.
     */
    public static FlareProjectileEntity launch(
            Level level,
            EntityType<FlareProjectileEntity> entityType,
            @Nullable Entity owner,
            Vec3 start,
            Vec3 forward,
            float speed,
            float inaccuracy,
            boolean crit
    ) {
        return launch(level, entityType, owner, start, forward, speed, inaccuracy, crit ? Tf2CritType.CRIT : Tf2CritType.NONE);
    }

    public static FlareProjectileEntity launch(
            Level level,
            EntityType<FlareProjectileEntity> entityType,
            @Nullable Entity owner,
            Vec3 start,
            Vec3 forward,
            float speed,
            float inaccuracy,
            Tf2CritType critType
    ) {
        FlareProjectileEntity flare = new FlareProjectileEntity(entityType, level);
        flare.setOwner(owner);
        flare.setPos(start.x, start.y, start.z);
        flare.setCritType(critType);

        // The team is taken from the owner right away if possible; otherwise cacheOwnerTeam
        // retries each server tick.
        if (owner instanceof MercEntity mercEntity) {
            flare.setTeamBlu(Tf2Teams.getTeam(mercEntity) == Tf2Team.BLU);
            flare.teamCached = true;
        }

        // A near-zero forward vector cannot be normalized, so the shot falls back to +Z.
        Vec3 direction = forward.lengthSqr() > 1.0E-6D ? forward.normalize() : new Vec3(0.0D, 0.0D, 1.0D);
        if (inaccuracy > 0.0F) {
            // Each axis gets a triangular offset around 0 with spread 0.0172275 × inaccuracy
            // before renormalizing; with inaccuracy 2 the spread per axis is 0.034455.
            direction = direction.add(
                    level.random.triangle(0.0D, 0.0172275D * inaccuracy),
                    level.random.triangle(0.0D, 0.0172275D * inaccuracy),
                    level.random.triangle(0.0D, 0.0172275D * inaccuracy)
            ).normalize();
        }

        // Inaccuracy is passed as 0 here because the spread was already applied above.
        flare.shoot(direction.x, direction.y, direction.z, speed, 0.0F);
        // Setting the previous rotation equal to the current one stops the first rendered frame
        // from turning from the default angle.
        flare.updateRotationFromVelocity();
        flare.yRotO = flare.getYRot();
        flare.xRotO = flare.getXRot();

        level.addFreshEntity(flare);
        return flare;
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

    public void setCritType(@Nullable Tf2CritType critType) {
        // Null is stored as NONE, so getCritType always reads back a defined value.
        Tf2CritType safeCritType = critType == null ? Tf2CritType.NONE : critType;
        this.entityData.set(DATA_CRIT_TYPE, safeCritType.ordinal());
    }

    public boolean isCrit() {
        return this.getCritType().isCrit();
    }

    public boolean isMiniCrit() {
        return this.getCritType().isMiniCrit();
    }

    public boolean isAnyCrit() {
        return this.getCritType().isAnyCrit();
    }

    public boolean isBluTeam() {
        return this.entityData.get(DATA_IS_BLU);
    }

    public void setTeamBlu(boolean blu) {
        this.entityData.set(DATA_IS_BLU, blu);
    }

    /**
     * A target that is on fire or has fire ticks left raises the crit type to at least CRIT
     * through max; otherwise the launched type is used unchanged.
     */
    private Tf2CritType resolveImpactCritType(LivingEntity target) {
        Tf2CritType impactCritType = this.getCritType();
        if (target.isOnFire() || target.getRemainingFireTicks() > 0) {
            impactCritType = impactCritType.max(Tf2CritType.CRIT);
        }
        return impactCritType;
    }

    @Override
    public void tick() {
        super.tick();

        if (this.level().isClientSide) {
            this.spawnSmokeTrail();
            this.spawnCritTrail();
        } else {
            this.cacheOwnerTeam();
            this.lifeTicks++;
            // Expires after 200 counted server ticks, or on the first tick it is in water.
            if (this.lifeTicks >= MAX_LIFETIME_TICKS || this.isInWaterOrWaterBubble()) {
                this.impactAndDiscard();
                return;
            }
        }

        // Gravity bends the path, so the model is realigned to the velocity every tick.
        this.updateRotationFromVelocity();
    }

    private void cacheOwnerTeam() {
        // Retries until the owner resolves as a MercEntity; flares with any other owner never set
        // the team and keep the default.
        if (this.teamCached) return;

        Entity owner = this.getOwner();
        if (owner instanceof MercEntity mercEntity) {
            this.setTeamBlu(Tf2Teams.getTeam(mercEntity) == Tf2Team.BLU);
            this.teamCached = true;
        }
    }

    private void spawnCritTrail() {
        // Only full crits draw this trail; a mini-crit gets none.
        if (!this.isCrit()) return;

        boolean blu = this.isBluTeam();
        CritParticleOptions particle = new CritParticleOptions(
                blu ? 0.2F : 1.0F,
                blu ? 0.2F : 0.15F,
                blu ? 1.0F : 0.15F,
                0.16F,
                true,
                0.0F,
                0.010F
        );

        this.level().addParticle(particle, this.getX(), this.getY(), this.getZ(), 0.0D, 1.0D, 0.0D);
    }

    private boolean isInWaterOrWaterBubble() {
        // The flag from isInWater is combined with the fluid at the flare's own block position, so
        // water there also counts.
        return this.isInWater() || this.level().getFluidState(this.blockPosition()).is(FluidTags.WATER);
    }

    private void spawnSmokeTrail() {
        // One smoke particle per client tick at a random point inside the bounding box.
        AABB box = this.getBoundingBox();
        double x = Mth.lerp(this.level().random.nextDouble(), box.minX, box.maxX);
        double y = Mth.lerp(this.level().random.nextDouble(), box.minY, box.maxY);
        double z = Mth.lerp(this.level().random.nextDouble(), box.minZ, box.maxZ);
        this.level().addParticle(ParticleTypes.SMOKE, x, y, z, 0.0D, 0.0D, 0.0D);
    }

    private void updateRotationFromVelocity() {
        Vec3 motion = this.getDeltaMovement();
        // Near-zero motion keeps the last rotation instead of taking atan2 of a vanishing vector.
        if (motion.lengthSqr() < 1.0E-7D) return;

        double horizontal = motion.horizontalDistance();
        // Yaw comes from atan2(x, z) and pitch from atan2(y, horizontal speed); motion (1, 0, 1)
        // gives yaw 45° and pitch 0°.
        this.setYRot((float) (Mth.atan2(motion.x, motion.z) * (180.0D / Math.PI)));
        this.setXRot((float) (Mth.atan2(motion.y, horizontal) * (180.0D / Math.PI)));
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        if (this.level().isClientSide) return;

        Entity target = result.getEntity();
        // Living targets are handled by hurtTarget, which decides whether the flare ends; if
        // canAffect rejects the target the flare keeps flying.
        if (target instanceof LivingEntity livingEntity) {
            this.hurtTarget(livingEntity);
            return;
        }

        // A non-living entity ends the flare, unless that entity is the owner.
        if (target != this.getOwner()) {
            this.impactAndDiscard();
        }
    }

    private void hurtTarget(LivingEntity target) {
        if (!this.canAffect(target)) return;

        Tf2CritType impactCritType = this.resolveImpactCritType(target);
        // Damage is 3 × the multiplier of the impact crit type; a multiplier of 3 would give 9. A
        // zero result ends the flare without a hit.
        float damage = BASE_DAMAGE * impactCritType.damageMultiplier();
        if (damage <= 0.0F) {
            this.impactAndDiscard();
            return;
        }

        Entity owner = this.getOwner();
        // A living owner yields a mob-projectile source; otherwise an arrow source is built with
        // the possibly null owner.
        DamageSource source = owner instanceof LivingEntity ownerEntity
                ? this.level().damageSources().mobProjectile(this, ownerEntity)
                : this.level().damageSources().arrow(this, owner);

        // Saved so a rejected hit can restore the invulnerability window and the impulse added by
        // hurt can be isolated.
        int previousInvulnerableTime = target.invulnerableTime;
        Vec3 previousVelocity = target.getDeltaMovement();

        // Force the hit to land, read the vanilla impulse,
        // then keep only part of the horizontal and vertical knockback.
        target.invulnerableTime = 0;
        boolean hurt = target.hurt(source, damage);
        if (!hurt) {
            // The hit was refused, so the target's original invulnerability window comes back and
            // the flare still ends.
            target.invulnerableTime = previousInvulnerableTime;
            this.impactAndDiscard();
            return;
        }

        Vec3 vanillaVelocity = target.getDeltaMovement();
        // Impulse is the velocity after hurt minus the velocity before it; a vanilla impulse of
        // (0.4, 0.36, 0) is kept as (0.032, 0.0144, 0).
        Vec3 vanillaImpulse = vanillaVelocity.subtract(previousVelocity);
        Vec3 keptImpulse = new Vec3(
                vanillaImpulse.x * KNOCKBACK_KEEP_HORIZONTAL,
                vanillaImpulse.y * KNOCKBACK_KEEP_VERTICAL,
                vanillaImpulse.z * KNOCKBACK_KEEP_HORIZONTAL
        );

        target.setDeltaMovement(previousVelocity.add(keptImpulse));
        // Marks the rewritten velocity as changed so it is sent out instead of the vanilla
        // knockback.
        target.hurtMarked = true;
        target.hasImpulse = true;

        // Cleared again after hurt so the invulnerability window set by the hit does not block the
        // next hit.
        target.invulnerableTime = 0;
        this.refreshBurn(target);

        if (impactCritType.isAnyCrit()) {
            Tf2Crits.playImpactSound(target, impactCritType);
        }

        // Any of the three death checks counts as a kill, but only a MercEntity owner is told, as
        // a secondary-slot projectile kill.
        if ((!target.isAlive() || target.isDeadOrDying() || target.getHealth() <= 0.0F)
                && owner instanceof MercEntity mercEntity) {
            mercEntity.onEnemyKilled(target, MercEntity.WeaponSlot.SECONDARY, MercEntity.DamageKind.PROJECTILE);
        }

        this.impactAndDiscard();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        // Block hits end the flare on the server instead of leaving it stuck like an arrow.
        if (!this.level().isClientSide) {
            this.impactAndDiscard();
        }
    }

    @Override
    protected void onHit(HitResult result) {
        // Dispatches by hit type; a MISS result does nothing.
        if (result.getType() == HitResult.Type.ENTITY) {
            this.onHitEntity((EntityHitResult) result);
        } else if (result.getType() == HitResult.Type.BLOCK) {
            this.onHitBlock((BlockHitResult) result);
        }
    }

    private void refreshBurn(LivingEntity target) {
        int current = target.getRemainingFireTicks();
        // Below 139 the fire time is raised to 139; with 50 ticks left it becomes 139.
        if (current < BURN_TICKS) {
            target.setRemainingFireTicks(BURN_TICKS);
            return;
        }

        // At or above 139, a count that is a multiple of 20 is lowered by one, so 200 becomes 199
        // and 150 stays 150.
        if (current % 20 == 0) {
            target.setRemainingFireTicks(current - 1);
        }
    }

    private void impactAndDiscard() {
        // Sound and particles are only made on the server, but the flare is discarded on both
        // sides.
        if (!this.level().isClientSide) {
            this.playImpactSound();
            this.spawnImpactParticles();
        }
        this.discard();
    }

    private void playImpactSound() {
        // Passing a null player sends the sound to every nearby player, at volume 0.4 and normal
        // pitch.
        this.level().playSound(
                null,
                this.getX(),
                this.getY(),
                this.getZ(),
                ModSounds.FLARE_IMPACT.get(),
                SoundSource.NEUTRAL,
                0.4F,
                1.0F
        );
    }

    private void spawnImpactParticles() {
        // Eight flame particles with zero spread and speed, broadcast from the server at random
        // points in the bounding box.
        if (!(this.level() instanceof ServerLevel serverLevel)) return;

        AABB box = this.getBoundingBox();
        for (int i = 0; i < 8; i++) {
            double x = Mth.lerp(this.random.nextDouble(), box.minX, box.maxX);
            double y = Mth.lerp(this.random.nextDouble(), box.minY, box.maxY);
            double z = Mth.lerp(this.random.nextDouble(), box.minZ, box.maxZ);
            serverLevel.sendParticles(ParticleTypes.FLAME, x, y, z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    private boolean canAffect(LivingEntity target) {
        Entity owner = this.getOwner();
        // Checks run in order: the owner, creative or spectator players, the MercEntity owner's
        // own target rule, then allies; a flare without an owner affects any target that passes
        // the player check.
        if (target == owner) return false;
        if (target instanceof Player player && (player.isCreative() || player.isSpectator())) return false;
        if (owner instanceof MercEntity mercEntity && !mercEntity.isValidCombatTarget(target)) return false;
        return owner == null || !Tf2Teams.areAllies(owner, target);
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        Entity owner = this.getOwner();
        if (target == owner) return false;
        if (owner != null && Tf2Teams.areAllies(owner, target)) return false;
        return super.canHitEntity(target);
    }

    @Override
    protected float getWaterInertia() {
        // Velocity multiplier applied while in water.
        return 0.8F;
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
    protected ItemStack getDefaultPickupItem() {
        return new ItemStack(Items.ARROW);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Crit type is saved by enum name, not ordinal.
        tag.putString("CritType", this.getCritType().name());
        tag.putBoolean("IsBLU", this.isBluTeam());
        tag.putBoolean("TeamCached", this.teamCached);
        tag.putInt("Life", this.lifeTicks);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Gravity is forced back on after the superclass load.
        this.setNoGravity(false);

        if (tag.contains("CritType")) {
            try {
                // An unknown name falls back to NONE; a boolean "Crit" key is also accepted,
                // mapping true to CRIT.
                this.setCritType(Tf2CritType.valueOf(tag.getString("CritType")));
            } catch (IllegalArgumentException ignored) {
                this.setCritType(Tf2CritType.NONE);
            }
        } else if (tag.contains("Crit")) {
            this.setCritType(tag.getBoolean("Crit") ? Tf2CritType.CRIT : Tf2CritType.NONE);
        } else {
            this.setCritType(Tf2CritType.NONE);
        }

        // Missing keys keep the defaults: not BLU, not cached, age zero.
        if (tag.contains("IsBLU")) {
            this.setTeamBlu(tag.getBoolean("IsBLU"));
        }
        if (tag.contains("TeamCached")) {
            this.teamCached = tag.getBoolean("TeamCached");
        }
        if (tag.contains("Life")) {
            this.lifeTicks = tag.getInt("Life");
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }
}
