/*
 * Listens for damage after it has been applied, and acts only when the damaged entity has the mad
 * milk effect. In that case it heals the living attacker by 60% of the damage dealt, counting
 * damage taken by absorption. Self-inflicted hits, non-living sources and attackers that are no
 * longer alive give nothing.
 */
package com.pelmerio.tf2_mobs.common.effect;

import com.pelmerio.tf2_mobs.common.registry.ModEffects;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

@EventBusSubscriber(modid = "tf2_mobs")
public final class MadMilkEvents {

    /**
     * Share of dealt damage returned as healing: 10 health damage plus 4 absorbed gives 14 * 0.6 =
     * 8.4 healed.
     */
    private static final float HEAL_FRACTION = 0.60f;

    private MadMilkEvents() {
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Post event) {

        LivingEntity target = event.getEntity();

        if (!target.hasEffect(ModEffects.MAD_MILK)) return;

        DamageSource source = event.getSource();
        // The causing entity, not the direct one, so the shooter of a projectile is the one healed
        // when the source records it.
        Entity attacker = source.getEntity();

        if (!(attacker instanceof LivingEntity livingAttacker)) return;

        if (livingAttacker == target) return;
        if (!livingAttacker.isAlive()) return;

        // Damage absorbed by absorption hearts still counts toward the heal
        float actualDamage = event.getNewDamage() + event.getReduction(DamageContainer.Reduction.ABSORPTION);
        // Hits that were fully blocked add up to zero and give no healing.
        if (actualDamage <= 0.0f) return;

        float healAmount = actualDamage * HEAL_FRACTION;

        livingAttacker.heal(healAmount);
    }
}
