/*
 * Controls the rocket-jump cooldown and a timed assist that carries a horizontal direction (dirX,
 * dirZ).
 */
package com.pelmerio.tf2_mobs.common.world.entity.api;

public interface SoldierLike {
    boolean isRocketJumpOnCooldown();
    void setRocketJumpCooldown(int ticks);
    void beginRocketJumpAssist(int ticks, double dirX, double dirZ);
    boolean isRocketJumpAssistActive();
}
