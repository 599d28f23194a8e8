package com.pelmerio.tf2_mobs.common.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class SoakedEffect extends MobEffect {
    public SoakedEffect() {
        super(MobEffectCategory.HARMFUL, 0xE6D44A);
    }
}
