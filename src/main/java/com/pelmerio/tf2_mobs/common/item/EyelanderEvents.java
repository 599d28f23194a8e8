/*
 * Server-side NeoForge event handlers that run the Eyelander behaviour for any living entity. Each
 * tick, they collect the Eyelander stacks an entity carries (the hotbar for players, both hands
 * for other entities), tick each stack, then rebuild max-health and movement-speed modifiers from
 * the stack with the most heads. The modifiers are removed first, so they never stack. A kill with
 * an Eyelander in hand adds heads to that stack (four for a merc that is not a building, one
 * otherwise) and heals the killer by 1. Any hit that deals damage with one plays a slice sound at
 * the victim. For players only the main hand counts in combat, while other entities may also use
 * their offhand.
 */
package com.pelmerio.tf2_mobs.common.item;

import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractDispenserEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSentryEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractTeleporterEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "tf2_mobs")
public final class EyelanderEvents {

    private EyelanderEvents() {
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        // The tick event fires for every entity, so non-living ones are skipped.
        if (!(event.getEntity() instanceof LivingEntity living)) {
            return;
        }

        if (living.level().isClientSide) {
            return;
        }

        // An empty list is still handled below: it clears the bonuses and clamps health, so
        // bonuses drop off once no Eyelander is carried.
        List<ItemStack> trackedStacks = collectTrackedEyelanderStacks(living);

        for (ItemStack stack : trackedStacks) {
            EyelanderItem.tickCarriedStack(stack, living);
        }

        // On a tie, the earliest stack wins: the lowest hotbar slot, or the main hand before the
        // offhand.
        ItemStack activeStack = chooseBestStackForBonuses(trackedStacks);
        updateEyelanderAttributeModifiers(living, activeStack);
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        DamageSource source = event.getSource();
        Entity sourceEntity = source.getEntity();

        // Deaths with no living source entity, such as falling or lava, grant no heads.
        if (!(sourceEntity instanceof LivingEntity killer)) {
            return;
        }

        if (killer.level().isClientSide) {
            return;
        }

        // Killing yourself grants nothing.
        if (dead == killer) {
            return;
        }

        ItemStack killingStack = findKillingEyelander(killer);
        if (killingStack.isEmpty()) {
            return;
        }

        // Mercs (but not their buildings) are worth more heads
        int headsToGain;
        // For example, killing a sentry gives 1 head, while killing a merc that is none of the
        // three building types gives 4.
        if (dead instanceof MercEntity
                && !(dead instanceof AbstractSentryEntity)
                && !(dead instanceof AbstractDispenserEntity)
                && !(dead instanceof AbstractTeleporterEntity)) {
            headsToGain = 4;
        } else {
            headsToGain = 1;
        }

        EyelanderItem.addHeads(killingStack, killer, headsToGain);
        // The heal is a flat 1 health per kill, whatever the number of heads gained.
        killer.heal(1.0F);
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();

        if (victim.level().isClientSide) {
            return;
        }

        // A hit whose final damage is zero or less, such as one fully blocked, plays no sound.
        if (event.getNewDamage() <= 0.0F) {
            return;
        }

        Entity sourceEntity = event.getSource().getEntity();
        if (!(sourceEntity instanceof LivingEntity attacker)) {
            return;
        }

        ItemStack eyelanderStack = findEyelanderForHit(attacker);
        if (eyelanderStack.isEmpty()) {
            return;
        }

        // A null player means everyone nearby hears the sound, including the attacker; it plays at
        // 0.3 volume from the victim's position.
        attacker.level().playSound(
                null,
                victim.getX(),
                victim.getY(),
                victim.getZ(),
                ModSounds.BLADE_SLICE.get(),
                SoundSource.NEUTRAL,
                0.3F,
                1.0F
        );
    }

    /**
     * The main hand is checked first. Players never use the offhand, so an offhand Eyelander on a
     * player deals no Eyelander hits.
     */
    private static ItemStack findEyelanderForHit(LivingEntity attacker) {
        ItemStack main = attacker.getMainHandItem();
        if (main.getItem() instanceof EyelanderItem) {
            return main;
        }

        if (attacker instanceof Player) {
            return ItemStack.EMPTY;
        }

        ItemStack off = attacker.getOffhandItem();
        if (off.getItem() instanceof EyelanderItem) {
            return off;
        }

        return ItemStack.EMPTY;
    }

    private static List<ItemStack> collectTrackedEyelanderStacks(LivingEntity living) {
        List<ItemStack> result = new ArrayList<>();

        // Players: scan the hotbar slots
        if (living instanceof Player player) {
            // Only inventory slots 0 to 8 are scanned, so a player's offhand and armour are not
            // included, while any hotbar slot counts even when not held.
            for (int i = 0; i < 9; i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (stack.getItem() instanceof EyelanderItem) {
                    result.add(stack);
                }
            }
            return result;
        }

        ItemStack main = living.getMainHandItem();
        if (main.getItem() instanceof EyelanderItem) {
            result.add(main);
        }

        ItemStack off = living.getOffhandItem();
        if (off.getItem() instanceof EyelanderItem) {
            result.add(off);
        }

        return result;
    }

    private static ItemStack chooseBestStackForBonuses(List<ItemStack> trackedStacks) {
        if (trackedStacks.isEmpty()) {
            return ItemStack.EMPTY;
        }

        ItemStack best = ItemStack.EMPTY;
        // Because of the best.isEmpty() check and the strict greater-than, the first stack is
        // always taken and later stacks replace it only with more heads.
        int bestHeads = Integer.MIN_VALUE;

        for (ItemStack stack : trackedStacks) {
            int heads = EyelanderItem.getHeadCount(stack);
            if (best.isEmpty() || heads > bestHeads) {
                best = stack;
                bestHeads = heads;
            }
        }

        return best;
    }

    /**
     * Uses the same hand rules as findEyelanderForHit, so a kill counts only when that lookup
     * finds a stack.
     */
    private static ItemStack findKillingEyelander(LivingEntity killer) {
        ItemStack main = killer.getMainHandItem();
        if (main.getItem() instanceof EyelanderItem) {
            return main;
        }

        if (killer instanceof Player) {
            return ItemStack.EMPTY;
        }

        ItemStack off = killer.getOffhandItem();
        if (off.getItem() instanceof EyelanderItem) {
            return off;
        }

        return ItemStack.EMPTY;
    }

    /**
     * Runs every tick: old modifiers are removed, then new transient ones are added, so they are
     * never saved and never pile up. ADD_MULTIPLIED_BASE adds (multiplier - 1) times the base
     * value; for example, a health multiplier of 1.25 on a base of 20 adds 5, for a max of 25. A
     * multiplier of exactly 1.0 adds no modifier.
     */
    private static void updateEyelanderAttributeModifiers(LivingEntity living, ItemStack sourceStack) {
        AttributeInstance maxHealth = living.getAttribute(Attributes.MAX_HEALTH);
        AttributeInstance movementSpeed = living.getAttribute(Attributes.MOVEMENT_SPEED);

        if (maxHealth != null) {
            maxHealth.removeModifier(EyelanderItem.HEADS_HEALTH_ID);
        }

        if (movementSpeed != null) {
            movementSpeed.removeModifier(EyelanderItem.HEADS_SPEED_ID);
        }

        // With no Eyelander, both bonuses stay removed and only the health clamp runs.
        if (sourceStack.isEmpty() || !(sourceStack.getItem() instanceof EyelanderItem)) {
            clampHealthIfNeeded(living);
            return;
        }

        double healthMultiplier = EyelanderItem.getHealthMultiplier(sourceStack);
        double speedMultiplier = EyelanderItem.getSpeedMultiplier(sourceStack);

        if (maxHealth != null && healthMultiplier != 1.0D) {
            maxHealth.addTransientModifier(new AttributeModifier(
                    EyelanderItem.HEADS_HEALTH_ID,
                    healthMultiplier - 1.0D,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE
            ));
        }

        if (movementSpeed != null && speedMultiplier != 1.0D) {
            movementSpeed.addTransientModifier(new AttributeModifier(
                    EyelanderItem.HEADS_SPEED_ID,
                    speedMultiplier - 1.0D,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE
            ));
        }

        clampHealthIfNeeded(living);
    }

    /**
     * Trims current health after the max drops. For example, 25 health with the max back at 20
     * becomes 20.
     */
    private static void clampHealthIfNeeded(LivingEntity living) {
        float maxHealth = living.getMaxHealth();
        if (living.getHealth() > maxHealth) {
            living.setHealth(maxHealth);
        }
    }
}
