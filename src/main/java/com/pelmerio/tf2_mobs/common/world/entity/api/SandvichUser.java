/*
 * Sandvich controls: a cooldown, an eating flag and an eating duration in ticks.
 */
package com.pelmerio.tf2_mobs.common.world.entity.api;

public interface SandvichUser {
    boolean isSandvichOnCooldown();
    void setSandvichCooldown(int ticks);
    boolean isEatingSandvich();
    void setEatingSandvich(boolean value);
    void setSandvichEatingTicks(int ticks);
}
