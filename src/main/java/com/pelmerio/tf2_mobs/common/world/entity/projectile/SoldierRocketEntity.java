/*
 * A straight-flying rocket projectile that blows up when it hits a block or entity, when its fuse
 * runs out, or when it leaves the world border. Each tick, maintainConstantSpeed rescales velocity
 * before the vanilla arrow movement runs. On the server, tick then copies the team from a
 * MercEntity owner and counts down the fuse; on the client it draws the trail and re-aims the
 * model. Hit handlers store the hit point as the blast center plus a knockback center stepped back
 * along the flight path. explodeAndDiscard then runs explodeCustom once, which hurts nearby living
 * targets with distance falloff and crit multipliers and pushes them away.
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
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSoldierEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.List;

import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class SoldierRocketEntity extends AbstractArrow implements GeoEntity, Tf2CritHandledDamage {
    /**
     * Holds the Tf2CritType ordinal so clients can read it; getCritType converts it back with
     * fromOrdinal, so the stored number depends on the enum's declaration order.
     */
    private static final EntityDataAccessor<Integer> DATA_CRIT_TYPE =
            SynchedEntityData.defineId(SoldierRocketEntity.class, EntityDataSerializers.INT);

    /**
     * Synced team flag that picks the crit particle colours; false means RED. The server sets it
     * from the owner's team.
     */
    private static final net.minecraft.network.syncher.EntityDataAccessor<Boolean> DATA_IS_BLU =
            net.minecraft.network.syncher.SynchedEntityData.defineId(SoldierRocketEntity.class, net.minecraft.network.syncher.EntityDataSerializers.BOOLEAN);

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Target speed in blocks per tick that maintainConstantSpeed restores every tick; saved under
     * "Speed".
     */
    private double constantSpeed = 0.95D;
    /**
     * Server ticks left before the rocket explodes by itself. Because tick tests with a
     * post-decrement, a fuse of 60 fires on the 61st server tick.
     */
    private int fuseTicks = 60;
    /**
     * True once the team flag has been copied from a MercEntity owner. While false, tick retries
     * every server tick, which covers owners that are not yet resolvable at launch.
     */
    private boolean teamCached;

    // ====== Explosion tuning ======
    public static final double EXPLOSION_RADIUS = 3.2D;  /// Increases damage area (Default 3.2)
    /**
     * Damage at full falloff, before the crit damage multiplier.
     */
    public static final float  MAX_DAMAGE = 12.0F; /// Default(12.0F)
    /**
     * Scaled by falloff and the crit recoil multiplier in applyExplosionKnockback.
     */
    public static final double KNOCKBACK_BASE = 1.3D; /// Default (1.3D)

    /**
     * One-shot guard, so a hit and an expiring fuse in the same tick cannot explode the rocket
     * twice.
     */
    private boolean exploded;

    /**
     * Hit location used as the blast center; null means the rocket's own position. It is cleared
     * at the end of explodeCustom.
     */
    private @Nullable Vec3 explosionCenterOverride;
    private @Nullable Vec3 explosionKnockbackCenterOverride;

    /**
     * Rockets fly without gravity, never use the vanilla arrow crit flag (crits go through
     * Tf2CritType instead), and cannot be picked up.
     */
    public SoldierRocketEntity(EntityType<? extends SoldierRocketEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
        this.setCritArrow(false);
        this.pickup = Pickup.DISALLOWED;
    }

    // ====== Spawn helpers ======
    public static SoldierRocketEntity launch(Level level, EntityType<SoldierRocketEntity> type, @Nullable Entity owner,
                                             Vec3 spawnPos, Vec3 dir, double speed, boolean crit) {
        // Maps true to CRIT and false to NONE.
        return launch(level, type, owner, spawnPos, dir, speed, crit ? Tf2CritType.CRIT : Tf2CritType.NONE);
    }

    /**
     * Builds, initializes and adds the rocket to the level, so the caller gets an entity that is
     * already spawned.
     */
    public static SoldierRocketEntity launch(Level level, EntityType<SoldierRocketEntity> type, @Nullable Entity owner,
                                             Vec3 spawnPos, Vec3 dir, double speed, Tf2CritType critType) {
        SoldierRocketEntity rocket = new SoldierRocketEntity(type, level);
        rocket.initRocket(owner, spawnPos, dir, speed, critType);
        level.addFreshEntity(rocket);
        return rocket;
    }

    public static SoldierRocketEntity launch(Level level, EntityType<SoldierRocketEntity> type, @Nullable Entity owner,
                                             Vec3 spawnPos, Vec3 dir) {
        // Default speed 0.95 with no crit, matching the field's initial value.
        return launch(level, type, owner, spawnPos, dir, 0.95D, Tf2CritType.NONE);
    }

    /**
     * The team is cached only when the owner is a MercEntity at this point; otherwise tick keeps
     * retrying.
     */
    protected void initRocket(@Nullable Entity owner, Vec3 spawnPos, Vec3 dir, double speed, Tf2CritType critType) {
        this.setOwner(owner);
        this.setPos(spawnPos.x, spawnPos.y, spawnPos.z);
        this.constantSpeed = speed;
        this.setCritType(critType);

        if (owner instanceof MercEntity merc) {
            this.setTeamBlu(com.pelmerio.tf2_mobs.common.team.Tf2Teams.getTeam(merc) == com.pelmerio.tf2_mobs.common.team.Tf2Team.BLU);
            this.teamCached = true;
        }

        // A near-zero direction cannot be normalized, so the rocket falls back to flying along +Z.
        Vec3 d = dir.lengthSqr() > 1.0E-6D ? dir.normalize() : new Vec3(0.0D, 0.0D, 1.0D);
        this.shoot(d.x, d.y, d.z, (float) speed, 0.0F);
        // Aims the model along the new velocity so the first frame already points the right way.
        this.updateRotationFromVelocity();
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // New rockets start as non-crit and RED until initRocket or loaded data overrides them.
        builder.define(DATA_CRIT_TYPE, Tf2CritType.NONE.ordinal());
        builder.define(DATA_IS_BLU, false);
    }

    public Tf2CritType getCritType() {
        return Tf2CritType.fromOrdinal(this.entityData.get(DATA_CRIT_TYPE));
    }

    public void setCritType(Tf2CritType critType) {
        // A null crit type is stored as NONE.
        this.entityData.set(DATA_CRIT_TYPE, (critType == null ? Tf2CritType.NONE : critType).ordinal());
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

    // ====== Flight ======
    @Override
    public void tick() {
        // Speed is restored before super.tick so the vanilla movement step uses the rescaled
        // velocity; a rocket stuck in the ground or removed is left alone.
        if (!this.inGround && !this.isRemoved()) {
            this.maintainConstantSpeed();
        }

        super.tick();

        if (!this.level().isClientSide) {
            if (!this.teamCached && this.getOwner() instanceof MercEntity merc) {
                this.setTeamBlu(com.pelmerio.tf2_mobs.common.team.Tf2Teams.getTeam(merc) == com.pelmerio.tf2_mobs.common.team.Tf2Team.BLU);
                this.teamCached = true;
            }

            // Explodes once the fuse reaches zero, or immediately when the block position is
            // outside the world border.
            if (this.fuseTicks-- <= 0 || !this.level().getWorldBorder().isWithinBounds(this.blockPosition())) {
                this.explodeAndDiscard();
            }
        } else {
            // Client side only: velocity changes arrive from the server, so rotation is recomputed
            // here each tick to keep the model aligned.
            this.spawnTrailParticles();
            this.updateRotationFromVelocity();
        }
    }

    /**
     * Sets velocity to constantSpeed divided by the drag factor. Example: at 0.95 in air the
     * velocity becomes 0.95 / 0.99 ≈ 0.9596, and the later 0.99 drag brings it back to 0.95. A
     * velocity that is effectively zero is skipped, so a stopped rocket stays stopped.
     */
    protected void maintainConstantSpeed() {
        Vec3 motion = this.getDeltaMovement();
        if (motion.lengthSqr() <= 1.0E-6D) return;

        Vec3 direction = motion.normalize();
        // Pre-divide by the drag applied afterwards so the rocket keeps its speed.
        float drag = this.isInWater() ? 0.6F : 0.99F;

        this.setDeltaMovement(direction.scale(this.constantSpeed / drag));
    }

    protected void spawnTrailParticles() {
        this.level().addParticle(ParticleTypes.SMOKE, this.getX(), this.getY(), this.getZ(), 0.0D, 0.0D, 0.0D);

        // Coloured crit trail dust appears only for full crits, not mini-crits; BLU uses blue, any
        // other team red.
        if (!this.isCrit()) return;

        boolean blu = this.isBluTeam();
        float r, g, b;
        if (blu) {
            r = 0.20F;
            g = 0.20F;
            b = 1.00F;
        } else {
            r = 1.00F;
            g = 0.15F;
            b = 0.15F;
        }

        CritParticleOptions dust = new CritParticleOptions(r, g, b, 0.2F, true, 0.0F, 0.02F);

        this.level().addParticle(dust, this.getX(), this.getY(), this.getZ(), 0.0D, 1.0D, 0.0D);
    }

    /**
     * Yaw comes from atan2(x, z) and pitch from atan2(y, horizontal length); straight up motion
     * (0, 1, 0) gives pitch 90. The previous-rotation fields are set to the same values so
     * rendering does not interpolate from a stale angle. Near-zero motion keeps the last rotation.
     */
    protected void updateRotationFromVelocity() {
        Vec3 motion = this.getDeltaMovement();
        if (motion.lengthSqr() < 1.0E-7D) return;

        double horizontalLength = motion.horizontalDistance();
        this.setYRot((float) (Mth.atan2(motion.x, motion.z) * (180D / Math.PI)));
        this.setXRot((float) (Mth.atan2(motion.y, horizontalLength) * (180D / Math.PI)));
        this.yRotO = this.getYRot();
        this.xRotO = this.getXRot();
    }

    // ====== Hits ======
    /**
     * @return exponent used in explosion damage falloff. 1.0 is linear. <1.0 gives more damage further out.
     */
    protected double explosionDamageFalloffPower() {
        // With 0.55, a target halfway to the edge gets 0.5^0.55 ≈ 0.683 of full damage instead of
        // 0.5.
        return 0.55D;
    }

    /**
     * @return lowest falloff factor for a target that is still inside the radius.
     */
    protected double explosionDamageFalloffMin() {
        // Example: at 3.15 of a 3.2 radius the raw falloff is about 0.10, which is raised to 0.15.
        return 0.15D;
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        // Damage and explosion are server-side; the client ignores the hit and waits for the
        // removal.
        if (this.level().isClientSide) return;

        this.setExplosionCenterOverride(hit);
        this.explodeAndDiscard();
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        if (this.level().isClientSide) return;

        this.setExplosionCenterOverride(hit);
        this.explodeAndDiscard();
    }

    /**
     * Treats any hit result like the specific handlers do: its location becomes the blast center
     * before exploding.
     */
    protected void onHit(HitResult result) {
        if (this.level().isClientSide) return;

        this.setExplosionCenterOverride(result);
        this.explodeAndDiscard();
    }

    /**
     * The center override must be set before this call, and discard comes after the explosion, so
     * explodeCustom still sees the live entity and its position.
     */
    protected final void explodeAndDiscard() {
        if (this.exploded || this.level().isClientSide) return;

        this.exploded = true;
        this.explodeCustom();
        this.discard();
    }

    /**
     * The cube search box is only a coarse filter; canAffect then measures the real distance from
     * each target's bounding box. The overrides are cleared afterwards so a later call would fall
     * back to the rocket's position.
     */
    protected void explodeCustom() {
        this.playExplosionSound();
        this.spawnExplosionParticles();

        Vec3 center = this.explosionCenter();
        double radius = this.explosionRadius();
        double radiusSq = radius * radius;
        Entity owner = this.getOwner();

        List<LivingEntity> targets = this.level().getEntitiesOfClass(
                LivingEntity.class,
                this.explosionSearchBox(center, radius),
                candidate -> this.canAffect(candidate, owner, center, radiusSq)
        );

        for (LivingEntity target : targets) {
            this.hurtExplosionTarget(target, owner, center, radius);
        }

        this.explosionCenterOverride = null;
        this.explosionKnockbackCenterOverride = null;
    }

    /**
     * Excludes dead targets, the shooter, creative and spectator players, anything beyond the
     * radius, targets the MercEntity owner rejects, and the owner's allies. An ownerless rocket
     * hits everything else in range.
     */
    protected boolean canAffect(LivingEntity target, @Nullable Entity owner, Vec3 center, double radiusSq) {
        if (!target.isAlive()) return false;
        if (target == owner) return false;

        if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }

        // Distance is measured from the target's bounding box to the explosion center.
        if (target.getBoundingBox().distanceToSqr(center) > radiusSq) {
            return false;
        }

        if (owner instanceof MercEntity ownerMerc && !ownerMerc.isValidCombatTarget(target)) {
            return false;
        }

        // Allies of the shooter are not affected.
        return owner == null || !Tf2Teams.areAllies(owner, target);
    }

    /**
     * Example with radius 3.2: a target box 1.6 away gives distance01 0.5, falloff ≈ 0.683 and 12
     * × 0.683 ≈ 8.2 damage before the crit multiplier. A target whose box contains the center gets
     * distance 0 and the full 12.
     */
    protected void hurtExplosionTarget(LivingEntity target, @Nullable Entity owner, Vec3 center, double radius) {
        double distance = Math.sqrt(target.getBoundingBox().distanceToSqr(center));
        double distance01 = Mth.clamp(distance / radius, 0.0D, 1.0D);

        // Non-linear falloff: exponents below 1.0 keep damage higher further out.
        double inverted = 1.0D - distance01;
        double falloff = Math.pow(inverted, this.explosionDamageFalloffPower());

        // The true edge is still zero, but any target inside the radius gets at
        // least the minimum falloff.
        if (falloff > 0.0D) {
            falloff = Math.max(falloff, this.explosionDamageFalloffMin());
        }

        // Only a target exactly on the radius reaches zero falloff, and it is skipped.
        if (falloff <= 0.0D) return;

        DamageSource source = this.level().damageSources().explosion(this, owner);

        // The crit type is resolved per target, so one blast can crit some targets and not others.
        Tf2CritType impactCrit = this.resolveImpactCritType(target, source);
        float damage = (float) (this.maxDamage() * falloff * impactCrit.damageMultiplier());
        if (damage <= 0.0F) return;

        // Ignore vanilla invulnerability frames for this hit; restore them if
        // the damage was not applied.
        int oldInvulnerableTime = target.invulnerableTime;
        target.invulnerableTime = 0;
        // If the hurt is rejected, the earlier invulnerability timer is restored so this skipped
        // hit does not strip the target's protection.
        boolean damaged = target.hurt(source, damage);
        if (!damaged) {
            target.invulnerableTime = oldInvulnerableTime;
            return;
        }

        if (owner instanceof AbstractSoldierEntity soldier) {
            // Rage is fed the computed damage amount, not the health the target actually lost.
            soldier.addSoldierRageFromDamage(target, damage);
        }

        // Clears the invulnerability frames that hurt just granted, so following explosive hits
        // are not blocked by them.
        target.invulnerableTime = 0;

        if (impactCrit.isAnyCrit()) {
            com.pelmerio.tf2_mobs.common.crit_handler.Tf2Crits.playImpactSound(target, impactCrit);
        }

        // Knockback pushes from the stepped-back knockback center, not the damage center, so a
        // target at the impact point is shoved along the rocket's flight direction.
        this.applyExplosionKnockback(target, this.explosionKnockbackCenter(), falloff, impactCrit);

        // The kill credit checks several death signals, so a target that is dying but not yet
        // removed still counts.
        if ((!target.isAlive() || target.isDeadOrDying() || target.getHealth() <= 0.0F)
                && owner instanceof com.pelmerio.tf2_mobs.common.world.entity.MercEntity merc) {
            merc.onEnemyKilledExplosive(target, com.pelmerio.tf2_mobs.common.world.entity.MercEntity.WeaponSlot.PRIMARY);
        }
    }

    /**
     * The context carries this rocket, the shooter, the target, the blast source, a 0 amount, the
     * PRIMARY slot and BLAST kind. max keeps whichever of the fired and resolved crit types ranks
     * higher.
     */
    protected Tf2CritType resolveImpactCritType(LivingEntity target, DamageSource source) {
        Tf2CritType result = this.getCritType();
        Entity shooter = this.getOwner();
        Tf2CritContext context = new Tf2CritContext(
                this,
                shooter,
                target,
                source,
                0.0F,
                com.pelmerio.tf2_mobs.common.world.entity.MercEntity.WeaponSlot.PRIMARY,
                com.pelmerio.tf2_mobs.common.world.entity.MercEntity.DamageKind.BLAST
        );

        // The rocket already carries the crit type from when it was fired; the
        // impact-time result can only raise it.
        result = result.max(com.pelmerio.tf2_mobs.common.crit_handler.Tf2Crits.resolveCommon(context));
        return result;
    }

    /**
     * Example with falloff 1: strength is 1.3 × (0.75 + 0.25) = 1.3 times the recoil multiplier,
     * horizontal push is 0.6 of that, and upward push is 0.15 + 0.25 = 0.4. At falloff 0.15 the
     * strength factor drops to 0.7875 and the upward push to 0.1875. The upward part ignores
     * direction and crits.
     */
    protected void applyExplosionKnockback(LivingEntity hit, Vec3 knockbackCenter, double falloff, Tf2CritType critType) {
        Vec3 targetCenter = hit.position().add(0.0D, hit.getBbHeight() * 0.5D, 0.0D);
        Vec3 push = targetCenter.subtract(knockbackCenter);
        if (push.lengthSqr() < 1.0E-6D) {
            // A target centered on the knockback point gets a straight-up push with no horizontal
            // part.
            push = new Vec3(0.0D, 1.0D, 0.0D);
        } else {
            push = push.normalize();
        }

        double strength = this.knockbackBase() * (0.75D + falloff * 0.25D);
        double recoilMultiplier = critType.recoilMultiplier();
        strength *= recoilMultiplier;

        Vec3 impulse = new Vec3(
                push.x * strength * 0.60D,
                0.15D + falloff * 0.25D,
                push.z * strength * 0.60D
        );

        hit.push(impulse.x, impulse.y, impulse.z);
        // hurtMarked makes the server send the new velocity to clients, which players need to
        // actually feel the push.
        hit.hurtMarked = true;
        hit.hasImpulse = true;
    }

    protected void playExplosionSound() {
        net.minecraft.sounds.SoundEvent sound = this.explosionSound();
        // A null sound makes the explosion silent while damage still applies.
        if (sound == null) return;

        Vec3 c = this.explosionCenter();
        this.level().playSound(null,
                c.x, c.y, c.z,
                sound,
                net.minecraft.sounds.SoundSource.NEUTRAL,
                this.explosionSoundVolume(),
                this.explosionSoundPitch());
    }

    protected void spawnExplosionParticles() {
        // sendParticles broadcasts to nearby clients, which is why the explosion particles are
        // spawned from the server level.
        if (!(this.level() instanceof ServerLevel serverLevel)) return;

        Vec3 c = this.explosionCenter();
        serverLevel.sendParticles(ParticleTypes.EXPLOSION, c.x, c.y, c.z, this.explosionParticleCount(), 0.0D, 0.0D, 0.0D, 0.0D);

        if (this.useExplosionEmitterParticle()) {
            serverLevel.sendParticles(ParticleTypes.EXPLOSION_EMITTER, c.x, c.y, c.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }

        // Crits add dust fading from the team colour to white, spread about 0.45 horizontally and
        // 0.35 vertically around the center.
        if (this.isCrit()) {
            org.joml.Vector3f from = this.critParticleColor();
            org.joml.Vector3f to = new org.joml.Vector3f(1.0F, 1.0F, 1.0F);

            float size = 1.0F;

            net.minecraft.core.particles.DustColorTransitionOptions dust =
                    new net.minecraft.core.particles.DustColorTransitionOptions(from, to, size);

            serverLevel.sendParticles(
                    dust,
                    c.x, c.y, c.z,
                    this.critExplosionParticleCount(),
                    0.45D, 0.35D, 0.45D,
                    0.01D
            );
        }
    }

    /**
     * These burst colours differ slightly from the trail colours chosen in spawnTrailParticles.
     */
    protected org.joml.Vector3f critParticleColor() {
        return this.isBluTeam()
                ? new org.joml.Vector3f(0.25F, 0.45F, 1.0F) // BLU
                : new org.joml.Vector3f(1.0F, 0.15F, 0.15F); // RED
    }

    /**
     * Called before exploding so the blast happens at the exact contact point rather than at the
     * rocket's current position; a null hit leaves the overrides unchanged.
     */
    protected void setExplosionCenterOverride(@Nullable HitResult hit) {
        if (hit == null) return;
        Vec3 hitPos = hit.getLocation();
        this.explosionCenterOverride = hitPos;
        this.explosionKnockbackCenterOverride = this.computeKnockbackCenter(hitPos);
    }

    /**
     * Example: a rocket moving along +X that hits at (10, 64, 5) gets a knockback center of (9.35,
     * 64, 5). Without velocity the knockback center is the blast center.
     */
    protected Vec3 computeKnockbackCenter(Vec3 explosionCenter) {
        Vec3 velocity = this.getDeltaMovement();
        if (velocity.lengthSqr() <= 1.0E-6D) return explosionCenter;

        Vec3 direction = velocity.normalize();
        return explosionCenter.subtract(direction.scale(this.knockbackCenterBackstep()));
    }

    protected double knockbackCenterBackstep() {
        return 0.65D;
    }

    protected Vec3 explosionKnockbackCenter() {
        return this.explosionKnockbackCenterOverride != null ? this.explosionKnockbackCenterOverride : this.explosionCenter();
    }

    protected Vec3 explosionCenter() {
        if (this.explosionCenterOverride != null) return this.explosionCenterOverride;
        return this.position();
    }

    /**
     * A cube twice the radius wide; corners beyond the true radius are dropped later by canAffect.
     */
    protected AABB explosionSearchBox(Vec3 center, double radius) {
        return new AABB(
                center.x - radius, center.y - radius, center.z - radius,
                center.x + radius, center.y + radius, center.z + radius
        );
    }

    /**
     * This and the following small getters are override points for subclasses; the defaults return
     * the public tuning constants or fixed values.
     */
    protected double explosionRadius() {
        return EXPLOSION_RADIUS;
    }

    protected float maxDamage() {
        return MAX_DAMAGE;
    }

    protected double knockbackBase() {
        return KNOCKBACK_BASE;
    }

    protected net.minecraft.sounds.SoundEvent explosionSound() {
        return ModSounds.EXPLOSION.get();
    }

    protected float explosionSoundVolume() {
        return 2.0F;
    }

    protected float explosionSoundPitch() {
        return 1.0F;
    }

    protected int explosionParticleCount() {
        return 1;
    }

    protected boolean useExplosionEmitterParticle() {
        return true;
    }

    protected int critExplosionParticleCount() {
        return 25;
    }

    /**
     * Lets the rocket fly through its owner and the owner's allies instead of exploding on them.
     */
    @Override
    protected boolean canHitEntity(Entity target) {
        Entity owner = this.getOwner();
        if (target == owner) return false;
        if (owner != null && com.pelmerio.tf2_mobs.common.team.Tf2Teams.areAllies(owner, target)) return false;
        return super.canHitEntity(target);
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        // Nothing is dropped or given back.
        return ItemStack.EMPTY;
    }

    @Override
    protected float getWaterInertia() {
        // An inertia of 1.0 removes any extra in-water slowdown from the vanilla step.
        return 1.0F;
    }

    @Override
    public boolean isInWaterOrRain() {
        return false;
    }

    @Override
    public boolean isPickable() {
        // Players cannot target the rocket with crosshair interactions.
        return false;
    }

    @Override
    public boolean isAttackable() {
        // Attacks cannot hit or deflect the rocket.
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // The crit type is saved by enum name rather than ordinal.
        compound.putInt("Fuse", this.fuseTicks);
        compound.putDouble("Speed", this.constantSpeed);
        compound.putString("CritType", this.getCritType().name());
        compound.putBoolean("IsBLU", this.isBluTeam());
        compound.putBoolean("TeamCached", this.teamCached);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        // Gravity is turned off again because loaded data could otherwise restore it.
        this.setNoGravity(true);

        if (compound.contains("Fuse")) this.fuseTicks = compound.getInt("Fuse");
        if (compound.contains("Speed")) this.constantSpeed = compound.getDouble("Speed");

        // An unknown crit name falls back to NONE. Without "CritType", a boolean "Crit" key maps
        // to CRIT or NONE; with neither, NONE is used.
        if (compound.contains("CritType")) {
            try {
                this.setCritType(Tf2CritType.valueOf(compound.getString("CritType")));
            } catch (IllegalArgumentException ignored) {
                this.setCritType(Tf2CritType.NONE);
            }
        } else if (compound.contains("Crit")) {
            this.setCritType(compound.getBoolean("Crit") ? Tf2CritType.CRIT : Tf2CritType.NONE);
        } else {
            this.setCritType(Tf2CritType.NONE);
        }

        if (compound.contains("IsBLU")) this.setTeamBlu(compound.getBoolean("IsBLU"));
        if (compound.contains("TeamCached")) this.teamCached = compound.getBoolean("TeamCached");
    }

    @Override
    public boolean shouldBeSaved() {
        // The rocket is not written out with the world, so an unloaded rocket disappears instead
        // of being restored.
        return false;
    }

    // ====== GeckoLib: no model/animation required ======
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Model-less projectile: no controllers are added.
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        // Returns the cache created at construction; no animation controllers are registered.
        return this.geoCache;
    }
}
