/*
 * Keeps mercs and configured neutral mobs out of each other's fights in both directions. Target
 * changes between the two are cleared to null, and hurt events between them have their amount set
 * to zero. A mob counts as neutral when its registry id matches a neutralMobs config entry,
 * ignoring case and surrounding spaces, so "Minecraft:Wolf " matches minecraft:wolf.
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
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tf2_mobs", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MercNeutralMobsEvents {

    // ===== Targeting prevention =====

    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        LivingEntity attacker = event.getEntity();       // the mob that might pick a target
        LivingEntity newTarget = event.getNewTarget();   // candidate target
        // A cleared target has nothing to block.
        if (newTarget == null) return;

        boolean attackerIsMerc = attacker instanceof MercEntity;
        boolean targetIsMerc   = newTarget instanceof MercEntity;

        // Mercs must never target neutral mobs
        if (attackerIsMerc && isNeutralType(newTarget)) {
            // Clearing the target and returning means the second check never runs for this event.
            event.setNewTarget(null);
            return;
        }

        // Neutral mobs must never target mercs
        if (targetIsMerc && isNeutralType(attacker)) {
            event.setNewTarget(null);
            return;
        }
    }

    private static boolean isNeutralType(Entity e) {
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(e.m_6095_());
        if (id == null) return false;

        // The config list is read on every call, so edits take effect immediately. A null or empty
        // list means no mob is neutral.
        final List<? extends String> list = ModCommonConfig.COMMON.general.neutralMobs.get();
        if (list == null || list.isEmpty()) return false;

        final String key = id.toString();
        for (String s : list) {
            // Null entries are skipped, and entries are trimmed before the case-insensitive
            // compare.
            if (s != null && key.equalsIgnoreCase(s.trim())) {
                return true;
            }
        }
        return false;
    }

    // ===== Damage blocking (both directions) =====

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;

        LivingEntity victim = event.getEntity();
        DamageSource src = event.getSource();
        Entity attacker = src.m_7639_();           // e.g., player/mob owner
        Entity direct   = src.m_7640_();           // e.g., projectile

        // Resolve "owning" MercEntity for damage rules:
        MercEntity mercSource = null;
        // The merc source is resolved the same way as for damage scaling: the m_7639_ entity, or
        // the m_19749_ of a Projectile direct source.
        if (attacker instanceof MercEntity ma) {
            mercSource = ma;
        } else if (direct instanceof Projectile proj && proj.m_19749_() instanceof MercEntity mo) {
            mercSource = mo;
        }

        // 1) Merc -> Neutral: zero damage
        if (mercSource != null && isNeutralType(victim)) {
            event.setAmount(0.0f);
            return;
        }

        // 2) Neutral -> Merc: zero damage
        if (victim instanceof MercEntity && attacker != null && isNeutralType(attacker)) {
            event.setAmount(0.0f);
        }
    }
}
