package com.pelmerio.tf2_mobs.common.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class UberEffect extends MobEffect {
    public UberEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xFF2222);
    }
}
