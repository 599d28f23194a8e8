/*
 * Sentry gun rocket, built on the soldier rocket and changing only its numbers, its target filter,
 * its crit resolution and its particles. A launch helper creates the rocket, initializes its
 * owner, position, direction, speed and crit type, and adds it to the level in one step. The
 * inherited rocket code reads the radius, damage, knockback and falloff values through the
 * overridden getters and calls canAffect for each entity near the blast.
 */
package com.pelmerio.tf2_mobs.common.world.entity.projectile;

import com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritType;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2Crits;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * TF2 哨戒火箭：
 * <ul>
 *   <li>队友与创造/旁观玩家不受影响；</li>
 *   <li>伤害按半径线性衰减。</li>
 * </ul>
 */
public class SentryRocketEntity extends SoldierRocketEntity {
    public static final double SENTRY_EXPLOSION_RADIUS = 2.8D;
    public static final float SENTRY_MAX_DAMAGE = 12.0f;
    public static final double SENTRY_KNOCKBACK_BASE = 1.3D;

    public SentryRocketEntity(EntityType<? extends SentryRocketEntity> type, Level level) {
        super(type, level);
    }

    /**
     * The shorter overloads fall back to a speed of 0.95 and no crit. initRocket runs before
     * addFreshEntity, so the rocket enters the world already set up.
     */
    public static SentryRocketEntity sentryRocketLaunch(
            Level level,
            EntityType<SentryRocketEntity> type,
            @Nullable Entity owner,
            Vec3 from,
            Vec3 dir,
            double speed,
            Tf2CritType critType
    ) {
        SentryRocketEntity rocket = new SentryRocketEntity(type, level);
        rocket.initRocket(owner, from, dir, speed, critType);
        level.addFreshEntity(rocket);
        return rocket;
    }

    public static SentryRocketEntity sentryRocketLaunch(
            Level level,
            EntityType<SentryRocketEntity> type,
            @Nullable Entity owner,
            Vec3 from,
            Vec3 dir,
            double speed
    ) {
        return sentryRocketLaunch(level, type, owner, from, dir, speed, Tf2CritType.NONE);
    }

    public static SentryRocketEntity sentryRocketLaunch(
            Level level,
            EntityType<SentryRocketEntity> type,
            @Nullable Entity owner,
            Vec3 from,
            Vec3 dir
    ) {
        return sentryRocketLaunch(level, type, owner, from, dir, 0.95D, Tf2CritType.NONE);
    }

    @Override
    protected double explosionRadius() {
        return SENTRY_EXPLOSION_RADIUS;
    }

    @Override
    protected float maxDamage() {
        return SENTRY_MAX_DAMAGE;
    }

    @Override
    protected double knockbackBase() {
        return SENTRY_KNOCKBACK_BASE;
    }

    /**
     * The falloff power and minimum are constants, so every sentry rocket passes the same falloff
     * settings to the inherited blast code.
     */
    @Override
    protected double explosionDamageFalloffPower() {
        return 1.0D;
    }

    @Override
    protected double explosionDamageFalloffMin() {
        return 0.0D;
    }

    @Override
    protected Tf2CritType resolveImpactCritType(LivingEntity target, DamageSource source) {
        // The crit is resolved against the full 12 damage as base, not the falloff-reduced amount,
        // and is tagged as blast damage.
        float baseDamage = maxDamage();
        return Tf2Crits.resolveProjectileImpactCritType(this, getOwner(), target, getCritType(), baseDamage, null, MercEntity.DamageKind.BLAST);
    }

    @Override
    protected boolean canAffect(LivingEntity target, @Nullable Entity shooter, Vec3 center, double radiusSqr) {
        // The cheap entity checks run first, and the team lookup runs last.
        if (!target.isAlive()) return false;
        if (target == shooter) return false;
        if (target instanceof Player player && (player.isCreative() || player.isSpectator())) return false;
        // The distance is measured from the blast center to the nearest point of the target's box,
        // so a large entity whose center is outside the radius can still be hit.
        if (target.getBoundingBox().distanceToSqr(center) > radiusSqr) return false;
        // With no shooter, every remaining target is affected, because there is no team to compare
        // against.
        return shooter == null || !Tf2Teams.areAllies(shooter, target);
    }

    @Override
    protected void spawnTrailParticles() {
        // One smoke puff is placed at the rocket's current position with no velocity.
        level().addParticle(ParticleTypes.SMOKE, getX(), getY(), getZ(), 0.0D, 0.0D, 0.0D);
    }

    @Override
    protected void spawnExplosionParticles() {
        // Explosion particles are broadcast from the server level only. On a client this method
        // does nothing.
        if (level() instanceof ServerLevel serverLevel) {
            Vec3 center = explosionCenter();
            // The spread scales with the radius: 2.8 gives 0.28 horizontally and 0.196 vertically.
            double spreadXZ = explosionRadius() * 0.10D;
            double spreadY = explosionRadius() * 0.07D;
            serverLevel.sendParticles(
                    ParticleTypes.EXPLOSION,
                    center.x, center.y, center.z,
                    explosionParticleCount(), spreadXZ, spreadY, spreadXZ, 0.01D
            );
            return;
        }
    }

    @Override
    protected int explosionParticleCount() {
        // A radius of 2.8 gives ceil(3.5) = 4 particles. The minimum of 2 applies only to radii of
        // 1.6 or less.
        return Math.max(2, Mth.ceil(explosionRadius() * 1.25D));
    }
}
