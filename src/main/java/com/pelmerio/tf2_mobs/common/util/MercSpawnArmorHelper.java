/*
 * Gives an eligible merc a random set of boots, leggings and chestplate, on the server only.
 * tryApplySpawnArmor first checks eligibility and a configured chance, then picks a material by
 * weighted roll and dyes leather to a team color. It enchants each piece on its own, with a second
 * configured chance, before equipping all three. A helmet is never given, but a filled helmet slot
 * still blocks the whole set.
 */
package com.pelmerio.tf2_mobs.common.util;

import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractDispenserEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSentryEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractTeamBannerEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractTeleporterEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.robots.RobotMercEntity;

import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

public final class MercSpawnArmorHelper {
    private MercSpawnArmorHelper() {}

    /**
     * Returns without change for null, on the client, for ineligible mercs and when the chance
     * roll fails. Random draws come in a fixed order: chance, set, then each piece's enchant roll.
     */
    public static void tryApplySpawnArmor(MercEntity merc) {
        if (merc == null || merc.level().isClientSide) {
            return;
        }
        if (!canReceiveSpawnArmor(merc)) {
            return;
        }

        RandomSource random = merc.getRandom();
        // nextDouble is in [0, 1), so a configured chance of 0 never gives armor and 1 always
        // does.
        if (random.nextDouble() >= ModCommonConfig.COMMON.spawning.mercSpawnArmorChance.get()) {
            return;
        }

        ArmorSet set = pickArmorSet(random);
        ItemStack boots = new ItemStack(set.boots);
        ItemStack leggings = new ItemStack(set.leggings);
        ItemStack chestplate = new ItemStack(set.chestplate);

        if (set.leather) {
            // BLU mercs get the first dye color, and every other team value gets the second.
            int color = Tf2Teams.getTeam(merc) == Tf2Team.BLU ? 0x3F6FD8 : 0xB83838;
            dyeLeather(boots, color);
            dyeLeather(leggings, color);
            dyeLeather(chestplate, color);
        }

        boots = maybeEnchant(merc, random, boots);
        leggings = maybeEnchant(merc, random, leggings);
        chestplate = maybeEnchant(merc, random, chestplate);

        merc.setItemSlot(EquipmentSlot.FEET, boots);
        merc.setItemSlot(EquipmentSlot.LEGS, leggings);
        merc.setItemSlot(EquipmentSlot.CHEST, chestplate);
    }

    /**
     * Robot, banner, sentry, dispenser and teleporter subclasses are excluded. Any item already in
     * one of the four armor slots leaves the merc untouched, so spawn gear never replaces existing
     * equipment.
     */
    private static boolean canReceiveSpawnArmor(MercEntity merc) {
        return merc.isAlive()
                && !(merc instanceof RobotMercEntity)
                && !(merc instanceof AbstractTeamBannerEntity)
                && !(merc instanceof AbstractSentryEntity)
                && !(merc instanceof AbstractDispenserEntity)
                && !(merc instanceof AbstractTeleporterEntity)
                && merc.getItemBySlot(EquipmentSlot.FEET).isEmpty()
                && merc.getItemBySlot(EquipmentSlot.LEGS).isEmpty()
                && merc.getItemBySlot(EquipmentSlot.HEAD).isEmpty()
                && merc.getItemBySlot(EquipmentSlot.CHEST).isEmpty();
    }

    private static ArmorSet pickArmorSet(RandomSource random) {
        // Rolls 0–999; e.g. 600 falls in 550–649 and gives gold, and only 999 gives netherite.
        int roll = random.nextInt(1000);
        if (roll < 550) return ArmorSet.LEATHER;       // 55%
        if (roll < 650) return ArmorSet.GOLD;          // 10%
        if (roll < 800) return ArmorSet.CHAINMAIL;     // 15%
        if (roll < 950) return ArmorSet.IRON;          // 15%
        if (roll < 999) return ArmorSet.DIAMOND;       // 4.9%
        return ArmorSet.NETHERITE;                     // 0.1%
    }

    private static ItemStack maybeEnchant(MercEntity merc, RandomSource random, ItemStack stack) {
        if (random.nextDouble() >= ModCommonConfig.COMMON.spawning.mercSpawnArmorEnchantmentChance.get()) {
            return stack;
        }

        // The enchanting level is uniform from 8 to 22 inclusive. The enchanted stack is returned
        // in place of the input, so callers must keep the return value.
        int level = Mth.nextInt(random, 8, 22);
        return EnchantmentHelper.enchantItem(random, stack, level, merc.level().registryAccess(), Optional.empty());
    }

    private static void dyeLeather(ItemStack stack, int color) {
        // Passing true for the second argument shows the color in the tooltip.
        stack.set(DataComponents.DYED_COLOR, new DyedItemColor(color, true));
    }

    /**
     * Each set holds its three armor item types and whether they are leather and so take team dye.
     */
    private enum ArmorSet {
        LEATHER(Items.LEATHER_BOOTS, Items.LEATHER_LEGGINGS, Items.LEATHER_CHESTPLATE, true),
        CHAINMAIL(Items.CHAINMAIL_BOOTS, Items.CHAINMAIL_LEGGINGS, Items.CHAINMAIL_CHESTPLATE, false),
        IRON(Items.IRON_BOOTS, Items.IRON_LEGGINGS, Items.IRON_CHESTPLATE, false),
        GOLD(Items.GOLDEN_BOOTS, Items.GOLDEN_LEGGINGS, Items.GOLDEN_CHESTPLATE, false),
        DIAMOND(Items.DIAMOND_BOOTS, Items.DIAMOND_LEGGINGS, Items.DIAMOND_CHESTPLATE, false),
        NETHERITE(Items.NETHERITE_BOOTS, Items.NETHERITE_LEGGINGS, Items.NETHERITE_CHESTPLATE, false);

        private final Item boots;
        private final Item leggings;
        private final Item chestplate;
        private final boolean leather;

        ArmorSet(Item boots, Item leggings, Item chestplate, boolean leather) {
            this.boots = boots;
            this.leggings = leggings;
            this.chestplate = chestplate;
            this.leather = leather;
        }
    }
}
