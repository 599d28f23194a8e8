// Stand-in for the host API net.minecraft.world.item.enchantment.ItemEnchantments, written from the mod's calls.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());
    private final Map<Holder<Enchantment>, Integer> levels;

    /**
     * Accepts any level; the real constructor throws for one outside 0 to 255.
     */
    public ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) { this.levels = Map.copyOf(levels); }

    public int getLevel(Holder<Enchantment> e) { Integer l = levels.get(e); return l == null ? 0 : l; }
    public Set<Holder<Enchantment>> keySet() { return levels.keySet(); }
    public int size() { return levels.size(); }
    public boolean isEmpty() { return levels.isEmpty(); }

    public ItemEnchantments with(Holder<Enchantment> e, int level) {
        Map<Holder<Enchantment>, Integer> m = new LinkedHashMap<>(levels);
        if (level <= 0) m.remove(e); else m.put(e, level);
        return new ItemEnchantments(m);
    }

    @Override public boolean equals(Object o) { return o instanceof ItemEnchantments i && i.levels.equals(levels); }
    @Override public int hashCode() { return levels.hashCode(); }
}
