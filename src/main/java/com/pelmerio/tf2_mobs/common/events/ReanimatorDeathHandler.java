/*
 * Before damage lands, this checks whether a hit would kill a MercEntity that has a reanimator
 * installed. If it would, it spawns a ReanimatorEntity built from the merc, zeroes the damage and
 * removes the merc. Reanimators, teleporters, dispensers, sentries and team banners are excluded.
 * The merc takes the hit normally if the reanimator can't be created or added.
 */
package com.pelmerio.tf2_mobs.common.events;

import com.pelmerio.tf2_mobs.common.world.entity.AbstractDispenserEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSentryEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractTeamBannerEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractTeleporterEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.ReanimatorEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

@EventBusSubscriber(modid = "tf2_mobs")
public final class ReanimatorDeathHandler {

    private ReanimatorDeathHandler() {
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        LivingEntity entity = event.getEntity();
        if (!(entity instanceof MercEntity merc)) return;
        // These types are left to die normally; excluding reanimators also stops a reanimator from
        // spawning another one.
        if (merc instanceof ReanimatorEntity) return;
        if (merc instanceof AbstractTeleporterEntity) return;
        if (merc instanceof AbstractDispenserEntity) return;
        if (merc instanceof AbstractSentryEntity) return;
        if (merc instanceof AbstractTeamBannerEntity) return;
        if (!(merc.level() instanceof ServerLevel level)) return;
        if (!merc.hasInstalledReanimator()) return;
        // Skips mercs that are already dying, so one death can't spawn a second reanimator.
        if (!merc.isAlive() || merc.isDeadOrDying()) return;

        float incoming = event.getNewDamage();
        float health = merc.getHealth();

        // A hit is lethal when the incoming damage is at least the current health: 8 damage
        // against 8 health triggers, and 7.9 does not.
        if (incoming < health) return;

        // Lethal hit: replace the merc with a reanimator instead of letting it die
        ReanimatorEntity reanimator = ReanimatorEntity.createFromMerc(level, merc);
        // If creation or spawning fails, the damage goes through unchanged and the merc dies
        // normally.
        if (reanimator == null) return;

        boolean added = level.addFreshEntity(reanimator);
        if (!added) return;

        // Zeroing the damage keeps the hit from killing the merc, so it is removed by discard
        // without dying.
        event.setNewDamage(0.0F);

        // Dismounting and ejecting passengers first keeps mounts and riders from staying attached
        // to a removed entity.
        merc.stopRiding();
        merc.ejectPassengers();
        merc.discard();
    }
}
