/*
 * A rocket variant that keeps its parent's flight and impact handling, and overrides the hook
 * methods that the parent reads for blast radius, damage ceiling, falloff, explosion sound and
 * particle counts. Each launch helper builds the rocket, runs the inherited initRocket setup and
 * then adds it to the level, so the caller gets an entity that is already in the world. On impact
 * it raises the crit type to at least a mini-crit when the struck target is off the ground.
 */
package com.pelmerio.tf2_mobs.common.world.entity.projectile;

import com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritType;
import com.pelmerio.tf2_mobs.common.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/*
 * Direct Hit
 *
 * Uses the same base rocket behavior as Soldier rockets, but with smaller blast stats.
 */
public class DirectHitRocketEntity extends SoldierRocketEntity {
    public static final double DIRECT_HIT_EXPLOSION_RADIUS = 1.2800000000000002D;
    public static final float DIRECT_HIT_MAX_DAMAGE = 14.0F;

    public DirectHitRocketEntity(EntityType<? extends DirectHitRocketEntity> type, Level level) {
        super(type, level);
    }

    public static DirectHitRocketEntity launchDirectHit(
            Level level,
            EntityType<DirectHitRocketEntity> type,
            @Nullable Entity owner,
            Vec3 from,
            Vec3 dir,
            double speed,
            boolean crit) {
        // Maps the flag onto the enum, true to CRIT and false to NONE, and delegates to the enum
        // overload.
        return launchDirectHit(level, type, owner, from, dir, speed, crit ? Tf2CritType.CRIT : Tf2CritType.NONE);
    }

    public static DirectHitRocketEntity launchDirectHit(
            Level level,
            EntityType<DirectHitRocketEntity> type,
            @Nullable Entity owner,
            Vec3 from,
            Vec3 dir,
            double speed,
            Tf2CritType critType) {
        DirectHitRocketEntity rocket = new DirectHitRocketEntity(type, level);
        // initRocket runs before addFreshEntity so the rocket enters the level with its owner,
        // position, velocity and crit type already set.
        rocket.initRocket(owner, from, dir, speed, critType);
        level.addFreshEntity(rocket);
        return rocket;
    }

    public static DirectHitRocketEntity launchDirectHit(
            Level level,
            EntityType<DirectHitRocketEntity> type,
            @Nullable Entity owner,
            Vec3 from,
            Vec3 dir) {
        // The shortest overload fires at speed 0.95 with no crit.
        return launchDirectHit(level, type, owner, from, dir, 0.95D, Tf2CritType.NONE);
    }

    @Override
    protected double explosionDamageFalloffPower() {
        return 0.08D;
    }

    @Override
    protected double explosionDamageFalloffMin() {
        return 0.85D;
    }

    @Override
    protected double explosionRadius() {
        return DIRECT_HIT_EXPLOSION_RADIUS;
    }

    @Override
    protected float maxDamage() {
        return DIRECT_HIT_MAX_DAMAGE;
    }

    @Override
    protected SoundEvent explosionSound() {
        return ModSounds.DIRECTHIT_EXPLODE.get();
    }

    @Override
    protected int explosionParticleCount() {
        // A normal blast spawns one particle and a crit blast spawns eight (see below), with the
        // emitter particle switched off.
        return 1;
    }

    @Override
    protected boolean useExplosionEmitterParticle() {
        return false;
    }

    @Override
    protected int critExplosionParticleCount() {
        return 8;
    }

    @Override
    protected Tf2CritType resolveImpactCritType(LivingEntity target, DamageSource source) {
        // The parent's result is the starting value, so a grounded target gets exactly what the
        // parent decides.
        Tf2CritType result = super.resolveImpactCritType(target, source);

        if (!target.onGround()) {
            // For an airborne target that result is combined with MINI_CRIT through max.
            result = result.max(Tf2CritType.MINI_CRIT);
        }

        return result;
    }
}
