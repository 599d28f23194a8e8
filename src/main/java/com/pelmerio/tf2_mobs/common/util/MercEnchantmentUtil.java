/*
 * Applies enchantment effects in merc combat: it scales damage by a target's projectile protection
 * and tests a stack for the curse of vanishing. Both methods look up the enchantment in the merc
 * level's registry on every call, and that lookup throws if the entry is absent.
 */
package com.pelmerio.tf2_mobs.common.util;

import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;

public final class MercEnchantmentUtil {
    private MercEnchantmentUtil() {}

    /**
     * Each armor piece adds twice its projectile protection level, the total is capped at 20, and
     * the damage is cut by that many 25ths. E.g. levels 4 and 3 give 14, so 10 damage becomes 10 ×
     * 11 / 25 = 4.4. A null target or non-positive damage is returned unchanged.
     */
    public static float applyProjectileProtection(MercEntity merc, LivingEntity target, float damage) {
        if (target == null || damage <= 0.0f) {
            return damage;
        }

        Holder<Enchantment> projectileProtection = merc.level().registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(Enchantments.PROJECTILE_PROTECTION);

        int epf = 0;
        for (ItemStack stack : target.getArmorSlots()) {
            if (stack.isEmpty()) {
                continue;
            }
            int level = stack.getEnchantmentLevel(projectileProtection);
            if (level > 0) {
                epf += level * 2;
            }
        }

        if (epf <= 0) {
            return damage;
        }

        epf = Mth.clamp(epf, 0, 20);
        return damage * (float) (25 - epf) / 25.0f;
    }

    public static boolean hasVanishingCurse(MercEntity merc, ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }

        Holder<Enchantment> vanishing = merc.level().registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(Enchantments.VANISHING_CURSE);
        return stack.getEnchantmentLevel(vanishing) > 0;
    }
}
