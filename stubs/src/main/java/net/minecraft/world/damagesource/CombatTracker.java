// Stand-in for the host API net.minecraft.world.damagesource.CombatTracker, written from the mod's calls.
package net.minecraft.world.damagesource;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public class CombatTracker {
    public record CombatEntry(DamageSource source, float damage) {}

    private final List<CombatEntry> entries = new ArrayList<>();
    private final LivingEntity mob;
    private int lastDamageTime;

    public CombatTracker(LivingEntity mob) { this.mob = mob; }

    public void recordDamage(DamageSource source, float damage) { entries.add(new CombatEntry(source, damage)); lastDamageTime = mob.tickCount; }
    @Nullable public CombatEntry getLastEntry() { return entries.isEmpty() ? null : entries.get(entries.size() - 1); }
    public Component getDeathMessage() {
        CombatEntry last = getLastEntry();
        return last == null ? Component.translatable("death.attack.generic", mob.getDisplayName()) : last.source().getLocalizedDeathMessage(mob);
    }
    /**
     * The stub always waits 300 ticks and clears only while the mob is alive. The game waits 100
     * ticks outside combat and also clears the entries once the mob is dead.
     */
    public void recheckStatus() { if (mob.tickCount - lastDamageTime > 300 && mob.isAlive()) entries.clear(); }
}
