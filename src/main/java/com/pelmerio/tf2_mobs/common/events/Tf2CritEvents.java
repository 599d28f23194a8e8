/*
 * Before damage lands, this applies critical hits to damage that is not already handled elsewhere.
 * Tf2Crits decides the crit type from a context built from the direct entity, attacker, target,
 * source and current damage. A crit scales the damage and plays an impact sound at the target.
 */
package com.pelmerio.tf2_mobs.common.events;

import com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritContext;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritHandledDamage;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2CritType;
import com.pelmerio.tf2_mobs.common.crit_handler.Tf2Crits;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

@EventBusSubscriber(modid = "tf2_mobs")
public final class Tf2CritEvents {
    private Tf2CritEvents() {
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        LivingEntity target = event.getEntity();

        DamageSource source = event.getSource();
        Entity attacker = source.getEntity();
        Entity direct = source.getDirectEntity();

        // Mercs and self-handling damage sources apply their own crits
        if (attacker instanceof MercEntity) {
            return;
        }

        // Direct entities marked with Tf2CritHandledDamage are skipped, so this handler leaves
        // their damage alone.
        if (direct instanceof Tf2CritHandledDamage) {
            return;
        }

        // Built from the damage as already modified by earlier handlers; the two trailing values
        // are not supplied here.
        Tf2CritContext ctx = new Tf2CritContext(
                direct,
                attacker,
                target,
                source,
                event.getNewDamage(),
                null,
                null
        );

        Tf2CritType type = Tf2Crits.resolveCommon(ctx);

        // Non-crits leave both the damage and the sound untouched.
        if (!type.isAnyCrit()) {
            return;
        }

        // Scales the current damage, so reductions applied before this handler carry into the crit
        // result.
        event.setNewDamage(Tf2Crits.applyDamage(event.getNewDamage(), type));

        Tf2Crits.playImpactSound(target, type);
    }
}
