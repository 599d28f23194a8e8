// Stand-in for the host API net.minecraft.world.item.enchantment.Enchantment, written from the mod's calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponentMap;

public class Enchantment {
    private final int maxLevel;
    private final DataComponentMap effects;

    public Enchantment(int maxLevel, DataComponentMap effects) { this.maxLevel = maxLevel; this.effects = effects; }

    public int getMaxLevel() { return maxLevel; }
    public int getMinLevel() { return 1; }
    public DataComponentMap effects() { return effects; }
}
