// Stand-in for the host API net.minecraft.advancements.critereon.SimpleCriterionTrigger, written from the mod's calls.
package net.minecraft.advancements.critereon;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.server.level.ServerPlayer;

public abstract class SimpleCriterionTrigger<T extends SimpleCriterionTrigger.SimpleInstance> implements CriterionTrigger<T> {
    private final List<T> instances = new ArrayList<>();
    private final Map<UUID, List<T>> fired = new LinkedHashMap<>();

    public interface SimpleInstance extends CriterionTriggerInstance {
        Optional<ContextAwarePredicate> player();
    }

    public void addInstance(T instance) { instances.add(instance); }

    public List<T> getInstances() { return instances; }

    protected void trigger(ServerPlayer player, Predicate<T> test) {
        for (T instance : instances) {
            if (instance.player().map(p -> p.matches(player)).orElse(true) && test.test(instance)) {
                List<T> done = fired.computeIfAbsent(player.getUUID(), k -> new ArrayList<>());
                if (!done.contains(instance)) done.add(instance);
            }
        }
    }

    public Set<UUID> getFiredPlayers() { return fired.keySet(); }

    public List<T> getFired(ServerPlayer player) { return fired.getOrDefault(player.getUUID(), List.of()); }

    public boolean hasFired(ServerPlayer player) { return !getFired(player).isEmpty(); }
}
