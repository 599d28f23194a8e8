// Stand-in for the host API net.minecraft.advancements.AdvancementProgress, written from the mod's calls.
package net.minecraft.advancements;

import java.util.HashSet;
import java.util.Set;

/** A player's progress on one advancement: done once every criterion is granted. */
public class AdvancementProgress {
    private final Set<String> required;
    private final Set<String> granted = new HashSet<>();

    public AdvancementProgress(Set<String> required) { this.required = Set.copyOf(required); }

    public boolean grantProgress(String criterion) { return required.contains(criterion) && granted.add(criterion); }

    public boolean isDone() { return !required.isEmpty() && granted.containsAll(required); }
}
