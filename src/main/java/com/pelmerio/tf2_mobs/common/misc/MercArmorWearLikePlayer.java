/*
 * Wears a merc's armor by pairing two damage events through a shared static map keyed by the
 * merc's UUID. At highest priority, onHurtPre stores the game tick, a key for the damage source,
 * the raw amount, the helmet and bypass-armor tags, and each armor slot's item and damage value.
 * At lowest priority, onDamagePost removes that entry. It wears armor only if the hit still did
 * damage after reductions and happened on the same tick from the same source. It touches only
 * slots whose item and damage value still match the stored ones. Both handlers run only on a
 * server level.
 */
package com.pelmerio.tf2_mobs.common.misc;

import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Adds player-style armor wear to mercs: the incoming-damage event records the raw hit and the
 * armor state, and the later damage Post event applies wear only if it matches the same hit.
 */
@EventBusSubscriber(modid = "tf2_mobs")
public final class MercArmorWearLikePlayer {

    /**
     * Holds at most one pending snapshot per merc; a second incoming hit before the Post event
     * replaces the first, and only onDamagePost removes entries.
     */
    private static final Map<UUID, Snapshot> PRE = new HashMap<>();

    /**
     * An empty slot is stored as a null item with damage 0, and damageOneSlotIfUnchanged skips it.
     */
    private record SlotSnap(Item item, int dmg) {}

    private record Snapshot(
            long tick,
            int srcKey,
            float hurtAmount,

            boolean damagesHelmet,
            boolean bypassesArmor,

            SlotSnap head,
            SlotSnap chest,
            SlotSnap legs,
            SlotSnap feet
    ) {}

    private MercArmorWearLikePlayer() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHurtPre(LivingIncomingDamageEvent e) {
        if (!(e.getEntity() instanceof MercEntity merc)) return;
        if (!(merc.level() instanceof ServerLevel)) return;

        DamageSource src = e.getSource();
        float amount = e.getAmount(); // pre-armor raw amount
        // Hits of zero or less record nothing, so a later Post event for this merc finds no entry
        // from this hit.
        if (amount <= 0.0F) return;

        long tick = merc.level().getGameTime();
        int srcKey = sourceKey(src);

        PRE.put(merc.getUUID(), new Snapshot(
                tick,
                srcKey,
                amount,

                src.is(DamageTypeTags.DAMAGES_HELMET),
                src.is(DamageTypeTags.BYPASSES_ARMOR),

                snap(merc.getItemBySlot(EquipmentSlot.HEAD)),
                snap(merc.getItemBySlot(EquipmentSlot.CHEST)),
                snap(merc.getItemBySlot(EquipmentSlot.LEGS)),
                snap(merc.getItemBySlot(EquipmentSlot.FEET))
        ));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamagePost(LivingDamageEvent.Post e) {
        if (!(e.getEntity() instanceof MercEntity merc)) return;
        if (!(merc.level() instanceof ServerLevel)) return;

        DamageSource src = e.getSource();
        float finalDamage = e.getNewDamage(); // post-armor
        // When the damage is reduced to nothing, no armor wears, but the snapshot is still dropped
        // so it cannot pair with a later hit.
        if (finalDamage <= 0.0F) {
            PRE.remove(merc.getUUID());
            return;
        }

        Snapshot pre = PRE.remove(merc.getUUID());
        if (pre == null) return;

        long tick = merc.level().getGameTime();
        // A snapshot from an earlier tick is stale and is thrown away without wearing anything.
        if (pre.tick != tick) return;

        int key = sourceKey(src);
        if (pre.srcKey != key) return;

        // One point of wear per 4 raw damage, rounded down, with a minimum of 1: raw 10 gives
        // floor(2.5)=2, and raw 3 gives floor(0.75)=0, which is raised to 1.
        int wear = Math.max(1, Mth.floor(pre.hurtAmount / 4.0F));
        if (wear <= 0) return;

        if (pre.damagesHelmet) {
            damageOneSlotIfUnchanged(merc, EquipmentSlot.HEAD, pre.head, wear);
        }
        // Sources that bypass armor can still wear the helmet above, but never the other slots.
        if (pre.bypassesArmor) return;

        damageOneSlotIfUnchanged(merc, EquipmentSlot.CHEST, pre.chest, wear);
        damageOneSlotIfUnchanged(merc, EquipmentSlot.LEGS,  pre.legs,  wear);
        damageOneSlotIfUnchanged(merc, EquipmentSlot.FEET,  pre.feet,  wear);

        // If the helmet was already worn at the damagesHelmet step and its damage value changed,
        // this call fails the unchanged check and does nothing.
        damageOneSlotIfUnchanged(merc, EquipmentSlot.HEAD, pre.head, wear);
    }

    /**
     * Records only the item type and damage value, which is enough to tell later whether the slot
     * was swapped or already worn.
     */
    private static SlotSnap snap(ItemStack st) {
        if (st.isEmpty()) return new SlotSnap(null, 0);
        return new SlotSnap(st.getItem(), st.getDamageValue());
    }

    /**
     * Wears the slot only if it still holds the same damageable item with the same damage value as
     * the snapshot, so a piece that was swapped in or already worn during this hit is left alone.
     */
    private static void damageOneSlotIfUnchanged(LivingEntity ent, EquipmentSlot slot, SlotSnap pre, int wear) {
        if (pre == null || pre.item == null) return;

        ItemStack cur = ent.getItemBySlot(slot);
        if (cur.isEmpty()) return;
        if (!cur.isDamageableItem()) return;

        if (cur.getItem() != pre.item) return;
        if (cur.getDamageValue() != pre.dmg) return;

        cur.hurtAndBreak(wear, ent, slot);
        ent.setItemSlot(slot, cur);
    }

    /**
     * Keys a source by its attacker's id, or else by the negated id of the direct entity, or else
     * 0. For example, an arrow whose shooter has id 57 gives 57, an arrow with no owner and id 12
     * gives -12, and damage with no entity gives 0. All sources without an entity in the same tick
     * therefore match each other.
     */
    private static int sourceKey(DamageSource src) {
        Entity owner = src.getEntity();
        if (owner != null) return owner.getId();

        Entity direct = src.getDirectEntity();
        if (direct != null) return -direct.getId();

        return 0;
    }
}
