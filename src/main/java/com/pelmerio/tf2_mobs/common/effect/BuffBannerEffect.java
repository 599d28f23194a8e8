/*
 * Defines a beneficial status effect with a fixed display color and no tick or attribute behavior
 * of its own.
 */
package com.pelmerio.tf2_mobs.common.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class BuffBannerEffect extends MobEffect {
    public BuffBannerEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xD4A017);
    }
}
