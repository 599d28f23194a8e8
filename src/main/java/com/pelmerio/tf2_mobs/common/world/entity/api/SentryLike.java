package com.pelmerio.tf2_mobs.common.world.entity.api;

import net.minecraft.world.phys.Vec3;

/**
 * Rocket-firing sentry with level-dependent fire rate and render angles.
 */
public interface SentryLike {

    /**
     * True when cooldown is ready to fire.
     */
    boolean canFireRocket();

    /**
     * Try to fire a rocket from the sentry toward target.
     * Implementations should spawn via their ammo/projectile type and set cooldown on success.
     */
    boolean tryFireRocket(Vec3 muzzlePos, Vec3 target);

    /**
     * Current ticks between shots (depending on the sentry level).
     */
    int rocketIntervalTicks();

    int getBuildLevel();

    float getCenterYawDeg();

    float getBarrelSpinAngleRad();

}
