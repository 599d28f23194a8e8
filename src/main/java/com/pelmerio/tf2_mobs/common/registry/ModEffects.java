/*
 * Declares seven mob effects under the tf2_mobs namespace through a deferred register, each built
 * from its effect class's no-argument constructor when registration runs. EFFECTS has to be
 * attached to the mod event bus before these holders resolve, and calling get() on any holder
 * before then fails. Other code refers to these effects through the holders rather than through
 * the effect instances themselves.
 */
package com.pelmerio.tf2_mobs.common.registry;

import com.pelmerio.tf2_mobs.common.effect.BuffBannerEffect;
import com.pelmerio.tf2_mobs.common.effect.EnlargedKidneysEffect;
import com.pelmerio.tf2_mobs.common.effect.HealingCompoundEffect;
import com.pelmerio.tf2_mobs.common.effect.MadMilkEffect;
import com.pelmerio.tf2_mobs.common.effect.QuickFixUberEffect;
import com.pelmerio.tf2_mobs.common.effect.SoakedEffect;
import com.pelmerio.tf2_mobs.common.effect.UberEffect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffect;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEffects {
    /**
     * The register uses the built-in mob effect registry, so each name below becomes an id such as
     * tf2_mobs:uber.
     */
    public static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(BuiltInRegistries.MOB_EFFECT, "tf2_mobs");

    /**
     * The string is the registry path and forms the effect's id; the holder is typed as plain
     * MobEffect, so callers see the base type rather than UberEffect.
     */
    public static final DeferredHolder<MobEffect, MobEffect> UBER = EFFECTS.register("uber", UberEffect::new);
    public static final DeferredHolder<MobEffect, MobEffect> QUICK_FIX_UBER = EFFECTS.register("quick_fix_uber", QuickFixUberEffect::new);
    public static final DeferredHolder<MobEffect, MobEffect> HEALING_COMPOUND = EFFECTS.register("healing_compound", HealingCompoundEffect::new);
    public static final DeferredHolder<MobEffect, MobEffect> SOAKED = EFFECTS.register("soaked", SoakedEffect::new);
    public static final DeferredHolder<MobEffect, MobEffect> ENLARGED_KIDNEYS = EFFECTS.register("enlarged_kidneys", EnlargedKidneysEffect::new);
    public static final DeferredHolder<MobEffect, MobEffect> MAD_MILK = EFFECTS.register("mad_milk", MadMilkEffect::new);
    /**
     * Names must be unique within this register, and the same holds for each registration above.
     */
    public static final DeferredHolder<MobEffect, MobEffect> BUFF_BANNER = EFFECTS.register("buff_banner", BuffBannerEffect::new);

    private ModEffects() {
    }
}
