package com.pelmerio.tf2_mobs.common.misc;

import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.ArmorHurtEvent;

/**
 * Merc-specific armor durability tuning.
 *
 * This hook does not change damage calculations; it only discards armor durability loss
 * for small hits from mercs, so armor still blocks/reduces damage as usual.
 */
@EventBusSubscriber(modid = "tf2_mobs")
public final class MercArmorWearTuning {
    private MercArmorWearTuning() {}

    // Chance that a small hit (<=1 dmg) still wears the armor.
    private static final float SMALL_HIT_ARMOR_WEAR_CHANCE = 0.05F;

    @SubscribeEvent
    public static void onArmorHurt(ArmorHurtEvent event) {
        // Armor durability is server-authoritative, so the client side of the event is left
        // untouched.
        if (event.getEntity().level().isClientSide) return;

        // Either the projectile or its shooter may be the merc, so both are checked in isMercFrom.
        if (!isFromMerc(event.getDamageSource())) return;

        // Only dampen wear on very small hits (<= 1.0 in any slot).
        boolean anyTinyHit = false;
        for (EquipmentSlot slot : event.getArmorMap().keySet()) {
            float dmg = event.getOriginalDamage(slot);
            // Zero-damage slots are ignored; if any slot took between 0 and 1, the whole event
            // counts as a small hit.
            if (dmg > 0.0F && dmg <= 1.0F) {
                anyTinyHit = true;
                break;
            }
        }
        if (!anyTinyHit) return;

        // Probability roll: on success the normal wear still applies.
        if (event.getEntity().getRandom().nextFloat() <= SMALL_HIT_ARMOR_WEAR_CHANCE) return;

        // Discard durability loss for every armor slot.
        for (EquipmentSlot slot : event.getArmorMap().keySet()) {
            // Setting every slot to zero discards wear on all pieces, including any slot that took
            // more than 1 damage in the same event.
            event.setNewDamage(slot, 0.0F);
        }
    }

    private static boolean isFromMerc(DamageSource source) {
        Entity direct = source.getDirectEntity();
        if (direct instanceof MercEntity) return true;
        Entity attacker = source.getEntity();
        return attacker instanceof MercEntity;
    }
}
