// Stand-in for the host API net.minecraft.world.entity.ai.goal.GoalSelector, written from the mod's calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Runs goals by priority (lower number first) and flags: a goal starts when it can be used and every
 * flag it needs is free or held by an interruptable goal of a worse priority, which is then stopped.
 * The owner calls {@link #tick()} every tick: every second call only ticks the running goals that require
 * an update every tick, so the others (and goal selection) run every second tick, which is what
 * {@link Goal#adjustedTickDelay} and {@code reducedTickDelay} account for.
 */
public class GoalSelector {
    private static final WrappedGoal NO_GOAL = new WrappedGoal(Integer.MAX_VALUE, new Goal() {
        @Override public boolean canUse() { return false; }
        @Override public boolean isInterruptable() { return true; }
    });

    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private int tickCount;

    public void addGoal(int priority, Goal goal) { availableGoals.add(new WrappedGoal(priority, goal)); }

    public void removeAllGoals(Predicate<Goal> filter) {
        availableGoals.removeIf(w -> {
            if (!filter.test(w.getGoal())) return false;
            if (w.isRunning()) w.stop();
            return true;
        });
    }

    public void removeGoal(Goal goal) { removeAllGoals(g -> g == goal); }

    private boolean goalCanBeReplacedForAllFlags(WrappedGoal goal) {
        for (Goal.Flag f : goal.getFlags()) if (!lockedFlags.getOrDefault(f, NO_GOAL).canBeReplacedBy(goal)) return false;
        return true;
    }

    public void tick() {
        if ((tickCount++ & 1) != 0) { tickRunningGoals(false); return; }
        for (WrappedGoal w : availableGoals.toArray(new WrappedGoal[0])) {
            if (w.isRunning() && !w.canContinueToUse()) w.stop();
        }
        lockedFlags.entrySet().removeIf(e -> !e.getValue().isRunning());
        // The game walks goals in the order they were added, unsorted, and priority decides only
        // through the flag check, so start order can differ here.
        for (WrappedGoal w : sorted()) {
            if (w.isRunning() || !goalCanBeReplacedForAllFlags(w) || !w.canUse()) continue;
            for (Goal.Flag f : w.getFlags()) {
                WrappedGoal old = lockedFlags.getOrDefault(f, NO_GOAL);
                old.stop();
                lockedFlags.put(f, w);
            }
            w.start();
        }
        tickRunningGoals(true);
    }

    public void tickRunningGoals(boolean tickAll) {
        for (WrappedGoal w : availableGoals.toArray(new WrappedGoal[0])) {
            if (w.isRunning() && (tickAll || w.requiresUpdateEveryTick())) w.tick();
        }
    }

    private WrappedGoal[] sorted() {
        WrappedGoal[] a = availableGoals.toArray(new WrappedGoal[0]);
        java.util.Arrays.sort(a, java.util.Comparator.comparingInt(WrappedGoal::getPriority));
        return a;
    }

    public Set<WrappedGoal> getAvailableGoals() { return availableGoals; }
}
