/*
 * Each server tick, a hired spy whose owner is a living, non-spectator server player in the same
 * level draws nearby experience orbs toward itself and hands close ones to that owner. Orbs in
 * pull range get a capped velocity nudge toward a point slightly above the spy. Orbs in pickup
 * range are first offered to the normal player touch; if that neither consumes them nor changes
 * the owner's experience, and the owner's pickup delay has run out, their value is credited
 * directly and the orb is removed.
 */
package com.pelmerio.tf2_mobs.common.ai;

import com.pelmerio.tf2_mobs.common.world.entity.AbstractSpyEntity;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SpyXpVacuumHelper {

  private static final double VACUUM_RADIUS = 10.0D;
  private static final double PICKUP_RADIUS = 1.6D;
  /**
   * Caps how many orbs one call handles; orbs skipped by the distance check still count, and any
   * left over wait for a later tick.
   */
  private static final int MAX_ORBS_PER_TICK = 24;

  private static final double PULL_STRENGTH = 0.16D;
  private static final double MAX_PULL_SPEED = 0.40D;

  private SpyXpVacuumHelper() {}

  public static void tick(AbstractSpyEntity spy) {
    if (spy.level().isClientSide) return;
    if (!spy.isAlive()) return;
    if (!spy.isHired()) return;
    if (spy.isSpecialToggleOn()) return;
    if (spy.isPassenger()) return;

    if (!(spy.getOwner() instanceof ServerPlayer owner)) return;
    if (!owner.isAlive()) return;
    if (owner.level() != spy.level()) return;

    // Spectatori ignorati
    if (owner.isSpectator()) return;

    // The box extends 10 blocks past each face of the spy's hitbox, so its corners hold orbs
    // beyond the radius; the squared-distance check below trims them to a sphere around the spy
    // center.
    AABB box = spy.getBoundingBox().inflate(VACUUM_RADIUS);
    List<ExperienceOrb> orbs = spy.level().getEntitiesOfClass(
        ExperienceOrb.class,
        box,
        orb -> orb != null && orb.isAlive()
    );

    if (orbs.isEmpty()) return;

    int handled = 0;
    Vec3 spyCenter = spy.position().add(0.0D, 0.60D, 0.0D);

    for (ExperienceOrb orb : orbs) {
      if (handled >= MAX_ORBS_PER_TICK) break;
      if (orb == null || !orb.isAlive()) continue;

      handled++;

      Vec3 orbPos = orb.position();
      Vec3 delta = spyCenter.subtract(orbPos);
      double distSqr = delta.lengthSqr();

      if (distSqr > (VACUUM_RADIUS * VACUUM_RADIUS)) continue;

      // 1) Se è davvero vicino, prova pickup vanilla.
      if (distSqr <= PICKUP_RADIUS * PICKUP_RADIUS) {
        // Checking the delay keeps the direct credit from bypassing the owner's pickup cooldown
        // when the vanilla touch declined the orb.
        if (!tryVanillaPickup(orb, owner) && owner.takeXpDelay <= 0) {
          fallbackGiveXp(orb, owner);
        }
        continue;
      }

      // 2) Altrimenti tira verso la spia con una velocità hard cap.
      if (distSqr > 1.0E-6D) {
        Vec3 pull = delta.normalize().scale(PULL_STRENGTH);
        Vec3 next = orb.getDeltaMovement().add(pull);

        double len = next.length();
        // Example: an orb already moving at 0.35 toward the spy gains 0.16 to reach 0.51, which is
        // scaled back to 0.40 in the same direction.
        if (len > MAX_PULL_SPEED) {
          next = next.scale(MAX_PULL_SPEED / len);
        }

        orb.setDeltaMovement(next);
        orb.hurtMarked = true;
        orb.hasImpulse = true;
      }
    }
  }

  private static boolean tryVanillaPickup(ExperienceOrb orb, ServerPlayer owner) {
    // A dead orb counts as already collected, so no direct credit follows.
    if (!orb.isAlive()) return true;

    int before = owner.totalExperience;

    try {
      orb.playerTouch(owner);
    } catch (Throwable ignored) {
      return false;
    }

    // Success means the orb died or the owner's total changed; a thrown exception counts as
    // failure, so the caller may still credit the value directly.
    return !orb.isAlive() || owner.totalExperience != before;
  }

  private static void fallbackGiveXp(ExperienceOrb orb, ServerPlayer owner) {
    if (!orb.isAlive()) return;

    int value = readOrbValue(orb);
    if (value > 0) {
      owner.giveExperiencePoints(value);
    }

    orb.discard();
  }

  /**
   * Legge il valore dell'orb (campo {@code value}, altrimenti {@code getValue()} via reflection).
   */
  private static int readOrbValue(ExperienceOrb orb) {
    try {
      // Negative values clamp to zero, and the caller still discards a zero-valued orb.
      return Math.max(0, orb.value);
    } catch (Throwable ignored) {
      try {
        return Math.max(0, (Integer) ExperienceOrb.class.getMethod("getValue").invoke(orb));
      } catch (Throwable ignored2) {
        return 0;
      }
    }
  }
}
