/*
 * Blocks damage between allied entities in two stages. onIncomingDamage cancels an allied hit
 * outright unless the attacker is a sneaking player, and onDamagePre then sets any allied damage
 * that still arrives to zero, with no sneak check. Both handlers work out who is responsible
 * through resolveAttacker.
 */
package com.pelmerio.tf2_mobs.common.team;

import com.pelmerio.tf2_mobs.common.world.entity.ReanimatorEntity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "tf2_mobs")
public final class FriendlyFireHandler {
    private FriendlyFireHandler() {}

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        Entity attacker = resolveAttacker(event.getSource());

        if (attacker == null) return;
        if (attacker == victim) return;
        // Neither handler blocks a player hitting a ReanimatorEntity, even when both are on the
        // same team.
        if (victim instanceof ReanimatorEntity && attacker instanceof Player) return;

        if (!Tf2Teams.areAllies(attacker, victim)) return;

        // A sneaking player's hit on an ally is not cancelled here, but onDamagePre still sees the
        // same allied pair and sets the damage to 0.
        if (attacker instanceof Player player && player.isShiftKeyDown()) return;

        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onDamagePre(LivingDamageEvent.Pre event) {
        LivingEntity victim = event.getEntity();
        Entity attacker = resolveAttacker(event.getSource());

        if (attacker == null) return;
        if (attacker == victim) return;
        if (victim instanceof ReanimatorEntity && attacker instanceof Player) return;

        if (Tf2Teams.areAllies(attacker, victim)) {
            event.setNewDamage(0.0F);
        }
    }

    /**
     * Credits the damage to the source entity first, then to a projectile's owner, then to the
     * direct entity. The result is null when none of these exist, and both handlers then let the
     * damage through.
     */
    private static Entity resolveAttacker(DamageSource source) {
        Entity attacker = source.getEntity();
        if (attacker != null) return attacker;

        Entity directEntity = source.getDirectEntity();
        if (directEntity instanceof Projectile projectile) {
            Entity owner = projectile.getOwner();
            if (owner != null) return owner;
        }

        return directEntity;
    }
}
