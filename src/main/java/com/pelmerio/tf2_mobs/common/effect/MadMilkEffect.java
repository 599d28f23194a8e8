/*
 * Defines a harmful status effect with a white display color and no tick behavior overridden here.
 */
package com.pelmerio.tf2_mobs.common.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class MadMilkEffect extends MobEffect {
    public MadMilkEffect() {
        super(MobEffectCategory.HARMFUL, 0xFFFFFF);
    }
}
