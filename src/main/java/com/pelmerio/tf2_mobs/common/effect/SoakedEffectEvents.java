package com.pelmerio.tf2_mobs.common.effect;

import com.pelmerio.tf2_mobs.common.registry.ModEffects;
import com.pelmerio.tf2_mobs.common.registry.ModSounds;

import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Soaked: doubles the damage taken while the effect is active.
 *
 * <p>On every hit taken while {@code SOAKED} is active, plays
 * {@link com.pelmerio.tf2_mobs.common.registry.ModSounds#IMPACT_CRIT_MINI} at the
 * victim ({@code 0.3f} volume / {@code 1.0f} pitch).
 */
@Mod.EventBusSubscriber(modid = "tf2_mobs")
public final class SoakedEffectEvents {

    private SoakedEffectEvents() {}

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        // Entities without the Soaked effect fall through here untouched; the doubling below
        // applies only while the effect is present.
        if (victim == null) {
            return;
        }
        if (!victim.m_21023_(ModEffects.SOAKED.get())) {
            return;
        }
        float amount = event.getAmount();
        // The doubling is applied to whatever amount reached this handler, so a 5-point hit
        // becomes 10.
        event.setAmount(amount * 2.0f);
        // A null player means the sound is broadcast to all nearby players, including the victim.
        victim.m_9236_().m_6263_(null, victim.m_20185_(), victim.m_20186_(), victim.m_20189_(),
                ModSounds.IMPACT_CRIT_MINI.get(), SoundSource.NEUTRAL, 0.3f, 1.0f);
    }
}
