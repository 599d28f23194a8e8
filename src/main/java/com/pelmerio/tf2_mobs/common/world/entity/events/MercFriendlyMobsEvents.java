/*
 * Keeps mercs and the configured neutral mob types from fighting each other, in both directions.
 * onChangeTarget clears a pending target when one side is a merc and the other matches the neutral
 * list. onIncomingDamage cancels hits between them as a backstop. isFriendlyType does the matching
 * against the neutralMobs config by entity type ID.
 */
package com.pelmerio.tf2_mobs.common.world.entity.events;

import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "tf2_mobs")
public final class MercFriendlyMobsEvents {

    private MercFriendlyMobsEvents() {}

    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        LivingEntity actor = event.getEntity();
        LivingEntity newTarget = event.getNewAboutToBeSetTarget();
        // Nothing needs blocking when the target is being cleared, so null targets are ignored.
        if (newTarget == null) return;

        boolean actorIsMerc = actor instanceof MercEntity;
        boolean targetIsMerc = newTarget instanceof MercEntity;

        // If a Merc is about to target a configured neutral mob, cancel.
        if (actorIsMerc && isFriendlyType(newTarget)) {
            // Replacing the pending target with null stops the switch without cancelling the event
            // itself.
            event.setNewAboutToBeSetTarget(null);
            return;
        }

        // Reverse direction: a neutral mob about to target a merc is also denied.
        if (targetIsMerc && isFriendlyType(actor)) {
            event.setNewAboutToBeSetTarget(null);
        }
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        DamageSource source = event.getSource();

        Entity attacker = source.getEntity();
        Entity direct = source.getDirectEntity();

        // A merc counts as the attacker either directly or as the owner of the projectile that
        // hit.
        MercEntity merc = null;
        if (attacker instanceof MercEntity m) merc = m;
        else if (direct instanceof Projectile proj && proj.getOwner() instanceof MercEntity pm) merc = pm;

        // Merc -> friendly type
        if (merc != null && isFriendlyType(victim)) {
            event.setCanceled(true);
            return;
        }

        // Friendly type -> Merc (prevents them from biting mercs once targeted by other means)
        if (victim instanceof MercEntity && attacker != null && isFriendlyType(attacker)) {
            event.setCanceled(true);
        }
    }

    /**
     * Compares the type's registry ID against each config entry after trimming it and ignoring
     * case, so an entry of " Minecraft:Cat " matches minecraft:cat. A null or empty list matches
     * nothing.
     */
    private static boolean isFriendlyType(Entity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (id == null) return false;

        List<? extends String> list = ModCommonConfig.COMMON.general.neutralMobs.get();
        if (list == null || list.isEmpty()) return false;

        String key = id.toString(); // "minecraft:cat"
        for (String entry : list) {
            // Null entries are skipped rather than failing the whole check.
            if (entry == null) continue;
            if (key.equalsIgnoreCase(entry.trim())) return true;
        }
        return false;
    }
}
