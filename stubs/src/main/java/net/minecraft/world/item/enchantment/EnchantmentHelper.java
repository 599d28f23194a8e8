// Stand-in for the host API net.minecraft.world.item.enchantment.EnchantmentHelper, written from the mod's calls.
package net.minecraft.world.item.enchantment;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    /**
     * Always reads the ENCHANTMENTS component; the real helper reads STORED_ENCHANTMENTS for an
     * enchanted book, and setEnchantments does likewise.
     */
    public static ItemEnchantments getEnchantmentsForCrafting(ItemStack stack) {
        return stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
    }

    public static int getTagEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) {
        return getEnchantmentsForCrafting(stack).getLevel(enchantment);
    }

    public static boolean has(ItemStack stack, DataComponentType<?> effect) {
        for (Holder<Enchantment> e : getEnchantmentsForCrafting(stack).keySet()) {
            if (e.value().effects().has(effect)) return true;
        }
        return false;
    }

    public static void setEnchantments(ItemStack stack, ItemEnchantments enchantments) {
        stack.set(DataComponents.ENCHANTMENTS, enchantments);
    }

    // Plain stand-in: picks one enchantment from the candidates (or, without candidates, none) at a level scaled by the given cost.
    public static ItemStack enchantItem(RandomSource random, ItemStack stack, int level, RegistryAccess access, Optional<? extends Iterable<Holder<Enchantment>>> candidates) {
        if (stack.isEmpty() || candidates.isEmpty()) return stack;
        List<Holder<Enchantment>> pool = new ArrayList<>();
        for (Holder<Enchantment> h : candidates.get()) pool.add(h);
        if (pool.isEmpty()) return stack;
        Holder<Enchantment> pick = pool.get(random.nextInt(pool.size()));
        // Cost 25 gives min(max level, 1 + 25 / 10) = 3, never below 1.
        int lvl = Math.max(1, Math.min(pick.value().getMaxLevel(), 1 + level / 10));
        setEnchantments(stack, getEnchantmentsForCrafting(stack).with(pick, lvl));
        return stack;
    }
}
