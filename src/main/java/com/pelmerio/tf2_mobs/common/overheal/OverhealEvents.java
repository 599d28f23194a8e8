/*
 * Server-side event hooks that make overheal act as a damage buffer and let it drain over time.
 * onDamage takes incoming damage out of the overheal pool before it reaches health. onLivingTick
 * keeps the gain timestamp current while the healing compound effect is active; otherwise, once
 * the grace delay has passed, it removes a fixed slice each tick. Both send changed values to
 * clients through OverhealHelper.sync.
 */
package com.pelmerio.tf2_mobs.common.overheal;

import com.pelmerio.tf2_mobs.common.registry.ModEffects;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "tf2_mobs")
public final class OverhealEvents {

    private OverhealEvents() {}

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Pre event) {
        LivingEntity e = event.getEntity();
        if (e.level().isClientSide) {
            return;
        }

        float incoming = event.getNewDamage();
        if (incoming <= 0) {
            return;
        }

        IOverheal cap = OverhealCapability.get(e);
        float current = cap.get();
        if (current <= 0) {
            return;
        }

        // For example, with 4 overheal and 10 incoming damage, 4 is absorbed, 6 damage reaches
        // health, and overheal drops to 0.
        float absorbed = Math.min(current, incoming);
        if (absorbed <= 0) {
            return;
        }

        event.setNewDamage(incoming - absorbed);

        // Overheal absorbs the damage first
        float newValue = current - absorbed;
        if (newValue != current) {
            cap.set(newValue);
            OverhealHelper.sync(e, newValue);
        }
    }

    @SubscribeEvent
    public static void onLivingTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity e)) {
            return;
        }
        if (e.level().isClientSide) {
            return;
        }

        IOverheal cap = OverhealCapability.get(e);

        // Healing compound active: do not decay overheal
        if (e.hasEffect(ModEffects.HEALING_COMPOUND)) {
            // Holding the gain time at the current tick means decay still waits a full grace
            // period after the effect ends.
            cap.touchGain(e.level().getGameTime());
            return;
        }

        // ---- NORMAL OVERHEAL DECAY BELOW ----
        float current = cap.get();
        if (current <= 0f) {
            return;
        }

        // The drain per tick comes from the cap, not the current value. For example, at max health
        // 20 the cap is 10; over 300 ticks that is about 0.033 per tick, so a full pool empties in
        // 300 ticks and a smaller pool sooner.
        float max = OverhealHelper.capAmount(e, cap);
        long nowTick = e.level().getGameTime();

        long since = nowTick - cap.lastGainGameTime();
        int grace = Math.max(0, cap.decayGraceTicks());

        // With a grace of 30 and a gain at tick 100, ticks 100 to 129 return here and decay starts
        // at tick 130. A negative gap, from a gain time later than now, skips the grace.
        if (since >= 0 && since < grace) {
            return;
        }

        int total = Math.max(1, cap.decayTotalTicks());
        float per = max / total;
        float next = Math.max(0f, current - per);

        if (next != current) {
            cap.set(next);
            OverhealHelper.sync(e, next);

            // Optional safety net
            if (next == 0f && e.getHealth() > e.getMaxHealth()) {
                e.setHealth(e.getMaxHealth());
            }
        }
    }

}
