// Stand-in for the host API net.minecraft.world.item.ItemCooldowns, written from the mod's calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/** Per-item cooldowns counted in the owner's ticks. */
public class ItemCooldowns {
    private record Cooldown(int start, int end) {}

    private final Map<Item, Cooldown> cooldowns = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(Item item) { return getCooldownPercent(item, 0.0F) > 0.0F; }

    public float getCooldownPercent(Item item, float partialTick) {
        Cooldown c = cooldowns.get(item);
        if (c == null) return 0.0F;
        float total = c.end - c.start, left = c.end - (tickCount + partialTick);
        return Math.max(0.0F, Math.min(1.0F, left / total));
    }

    public void tick() {
        tickCount++;
        cooldowns.values().removeIf(c -> c.end <= tickCount);
    }

    /**
     * The game stores any length and runs a start hook; this stub drops lengths below one.
     */
    public void addCooldown(Item item, int ticks) { if (ticks > 0) cooldowns.put(item, new Cooldown(tickCount, tickCount + ticks)); }
}
