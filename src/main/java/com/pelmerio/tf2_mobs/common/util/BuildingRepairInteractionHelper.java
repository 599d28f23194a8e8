/*
 * Decides whether a held item can repair a building and how the repair is paid. getMode sorts the
 * stack into iron ingot, tagged wrench or neither. Callers use canPay to test the cost and
 * consumeCost to take it, then getCooldownItem and getCooldownTicks to choose which item gets a
 * cooldown and for how long. Iron-ingot mode pays from the used stack itself, while wrench mode
 * pays one ingot from the inventory. Players with instabuild pay nothing.
 */
package com.pelmerio.tf2_mobs.common.util;

import com.pelmerio.tf2_mobs.common.registry.ModTags;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class BuildingRepairInteractionHelper {
    public static final int IRON_INGOT_COOLDOWN = 16;
    public static final int WRENCH_COOLDOWN = 13;

    private BuildingRepairInteractionHelper() {}

    public static Mode getMode(ItemStack stack) {
        // The ingot check runs first, so an iron ingot that is also in the wrench tag is treated
        // as an ingot.
        if (stack.is(Items.IRON_INGOT)) {
            return Mode.IRON_INGOT;
        }
        if (stack.is(ModTags.Items.BUILDING_WRENCHES)) {
            return Mode.WRENCH;
        }
        return Mode.NONE;
    }

    public static boolean isRepairInteractionItem(ItemStack stack) {
        return getMode(stack) != Mode.NONE;
    }

    public static Item getCooldownItem(ItemStack usedStack, Mode mode) {
        if (mode == Mode.IRON_INGOT) {
            return Items.IRON_INGOT;
        }
        return usedStack.getItem();
    }

    public static int getCooldownTicks(Mode mode) {
        // NONE falls through to the ingot cooldown of 16 ticks.
        return mode == Mode.WRENCH ? WRENCH_COOLDOWN : IRON_INGOT_COOLDOWN;
    }

    public static boolean canPay(Player player, ItemStack usedStack, Mode mode) {
        if (player.getAbilities().instabuild) {
            return true;
        }
        if (mode == Mode.IRON_INGOT) {
            return usedStack.is(Items.IRON_INGOT);
        }
        if (mode == Mode.WRENCH) {
            return hasIronIngot(player);
        }
        return false;
    }

    /**
     * Keeps the same cases as canPay: instabuild returns true without touching the inventory, and
     * NONE returns false. In ingot mode exactly one item is removed from the used stack.
     */
    public static boolean consumeCost(Player player, ItemStack usedStack, Mode mode) {
        if (player.getAbilities().instabuild) {
            return true;
        }

        if (mode == Mode.IRON_INGOT) {
            if (!usedStack.is(Items.IRON_INGOT)) {
                return false;
            }
            usedStack.shrink(1);
            player.getInventory().setChanged();
            return true;
        }

        if (mode == Mode.WRENCH) {
            return consumeIronIngot(player);
        }

        return false;
    }

    private static boolean hasIronIngot(Player player) {
        Inventory inventory = player.getInventory();
        for (ItemStack stack : inventory.items) {
            if (stack.is(Items.IRON_INGOT)) {
                return true;
            }
        }
        for (ItemStack stack : inventory.offhand) {
            if (stack.is(Items.IRON_INGOT)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes one ingot from the first main-inventory stack that holds any and checks the offhand
     * only if none is found, so armor slots are never drawn from.
     */
    private static boolean consumeIronIngot(Player player) {
        Inventory inventory = player.getInventory();

        for (ItemStack stack : inventory.items) {
            if (stack.is(Items.IRON_INGOT)) {
                stack.shrink(1);
                inventory.setChanged();
                return true;
            }
        }

        for (ItemStack stack : inventory.offhand) {
            if (stack.is(Items.IRON_INGOT)) {
                stack.shrink(1);
                inventory.setChanged();
                return true;
            }
        }

        return false;
    }

    public enum Mode {
        NONE,
        IRON_INGOT,
        WRENCH
    }
}
