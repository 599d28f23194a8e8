// Stand-in for the host API net.minecraft.advancements.critereon.SimpleCriterionTrigger, written from the mod's calls.
package net.minecraft.advancements.critereon;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;

public abstract class SimpleCriterionTrigger<T extends SimpleCriterionTrigger.SimpleInstance> implements CriterionTrigger<T> {
    private final Map<PlayerAdvancements, Set<Listener<T>>> players = new WeakHashMap<>();

    public interface SimpleInstance extends CriterionTriggerInstance {
        Optional<ContextAwarePredicate> player();
    }

    @Override
    public void addPlayerListener(PlayerAdvancements advancements, Listener<T> listener) {
        players.computeIfAbsent(advancements, k -> new LinkedHashSet<>()).add(listener);
    }

    /** Awards every criterion of the player's advancements whose instance matches. */
    protected void trigger(ServerPlayer player, Predicate<T> test) {
        PlayerAdvancements advancements = player.getAdvancements();
        Set<Listener<T>> listeners = players.get(advancements);
        if (listeners == null) return;
        for (Listener<T> listener : List.copyOf(listeners)) {
            T instance = listener.trigger();
            if (instance.player().map(p -> p.matches(player)).orElse(true) && test.test(instance)) listener.run(advancements);
        }
    }
}
