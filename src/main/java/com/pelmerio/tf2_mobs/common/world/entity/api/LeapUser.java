/*
 * Checks the leap cooldown and sets the cooldown and invulnerability, both in ticks.
 */
package com.pelmerio.tf2_mobs.common.world.entity.api;

public interface LeapUser {
    boolean isLeapOnCooldown();
    void setLeapCooldown(int ticks);

    void grantLeapInvulnerability(int ticks);
}
