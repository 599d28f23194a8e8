/*
 * Defines a beneficial status effect with a fixed display color; it overrides no tick or attribute
 * behavior.
 */
package com.pelmerio.tf2_mobs.common.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class EnlargedKidneysEffect extends MobEffect {
    public EnlargedKidneysEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xC9D84A);
    }
}
