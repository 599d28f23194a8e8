/*
 * Fires a rocket that heals its living shooter by a share of the health its explosion removes from
 * each living target. The three launchBlackBox overloads all end in one factory, which sets up the
 * rocket and adds it to the level. hurtExplosionTarget replaces the parent's per-target hit. It
 * scales damage by distance falloff and crit type, then heals the shooter, adds soldier rage,
 * applies knockback and reports kills.
 */
package com.pelmerio.tf2_mobs.common.world.entity.projectile;

import com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritType;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2Crits;
import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSoldierEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class BlackBoxRocketEntity extends SoldierRocketEntity {

    /**
     * Share of the health actually removed that goes back to the shooter; for example, 10 health
     * removed heals 2.
     */
    public static final float HEAL_FRACTION = 0.20f;

    public BlackBoxRocketEntity(EntityType<? extends BlackBoxRocketEntity> type, Level level) {
        super(type, level);
    }

    public static BlackBoxRocketEntity launchBlackBox(
            Level level,
            EntityType<BlackBoxRocketEntity> type,
            @Nullable Entity shooter,
            Vec3 start,
            Vec3 direction,
            double speed,
            Tf2CritType critType
    ) {
        BlackBoxRocketEntity entity = new BlackBoxRocketEntity(type, level);
        // The rocket is fully set up before addFreshEntity, so it enters the level already
        // carrying its shooter, position, velocity and crit state.
        entity.initRocket(shooter, start, direction, speed, critType);
        level.addFreshEntity(entity);
        return entity;
    }

    public static BlackBoxRocketEntity launchBlackBox(
            Level level,
            EntityType<BlackBoxRocketEntity> type,
            @Nullable Entity shooter,
            Vec3 start,
            Vec3 direction,
            double speed,
            boolean isCrit
    ) {
        // A boolean can only express a full crit or none; mini-crits need the Tf2CritType
        // overload.
        return launchBlackBox(level, type, shooter, start, direction, speed, isCrit ? Tf2CritType.CRIT : Tf2CritType.NONE);
    }

    public static BlackBoxRocketEntity launchBlackBox(
            Level level,
            EntityType<BlackBoxRocketEntity> type,
            @Nullable Entity shooter,
            Vec3 start,
            Vec3 direction
    ) {
        // Default launch is speed 0.95 with no crit.
        return launchBlackBox(level, type, shooter, start, direction, 0.95, Tf2CritType.NONE);
    }

    @Override
    protected SoundEvent explosionSound() {
        return ModSounds.BLACK_BOX_EXPLODE.get();
    }

    @Override
    protected void hurtExplosionTarget(LivingEntity target, @Nullable Entity shooter, Vec3 center, double radius) {
        // Measures to the nearest point of the target's box rather than its centre, so a target
        // the explosion centre lies inside gets distance 0.
        double distance = Math.sqrt(target.getBoundingBox().distanceToSqr(center));
        // Example: with radius 4 and distance 1, normalized is 0.25 and linear is 0.75, so falloff
        // is 0.75 raised to the falloff power. Any positive result is then lifted to at least the
        // minimum falloff.
        double normalized = Mth.clamp(distance / radius, 0.0, 1.0);
        double linear = 1.0 - normalized;
        double falloff = Math.pow(linear, explosionDamageFalloffPower());
        if (falloff > 0.0) {
            falloff = Math.max(falloff, explosionDamageFalloffMin());
        }
        // A zero falloff (for example at or beyond the radius with a positive power) skips the
        // target entirely: no damage, heal or knockback.
        if (falloff <= 0.0) {
            return;
        }

        DamageSource source = this.level().damageSources().explosion(this, shooter);
        Tf2CritType critType = resolveImpactCritType(target, source);
        float damage = (float) (maxDamage() * falloff * critType.damageMultiplier());
        if (damage <= 0.0F) {
            return;
        }
        // Invulnerability frames are cleared so an earlier hit can't swallow this one; the old
        // value is put back if hurt refuses the damage.
        int previousInvulnerableTime = target.invulnerableTime;
        target.invulnerableTime = 0;
        float before = target.getHealth();
        boolean hurt = target.hurt(source, damage);
        if (!hurt) {
            target.invulnerableTime = previousInvulnerableTime;
            return;
        }
        // Healing is based on the health actually lost, so damage that is blocked or reduced heals
        // less. Absorption loss is not counted.
        float dealt = Math.max(0.0F, before - target.getHealth());
        if (shooter instanceof LivingEntity living && living.isAlive() && dealt > 0.0F) {
            living.heal(dealt * HEAL_FRACTION);
        }
        // Rage is fed the requested damage, not the health actually lost.
        if (shooter instanceof AbstractSoldierEntity soldier) {
            soldier.addSoldierRageFromDamage(target, damage);
        }
        // Cleared again after the hit so the next rocket or damage source can land at once.
        target.invulnerableTime = 0;
        if (critType.isAnyCrit()) {
            Tf2Crits.playImpactSound(target, critType);
        }
        applyExplosionKnockback(target, explosionKnockbackCenter(), falloff, critType);
        // Death is checked after knockback. Only MercEntity shooters are told of the kill,
        // credited to the primary slot.
        if (!target.isAlive() || target.isDeadOrDying() || target.getHealth() <= 0.0F) {
            if (shooter instanceof MercEntity mercShooter) {
                mercShooter.onEnemyKilledExplosive(target, MercEntity.WeaponSlot.PRIMARY);
            }
        }
    }
}
