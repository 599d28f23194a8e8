// Stand-in for the host API net.minecraft.world.entity.ai.goal.WrappedGoal, written from the mod's calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

public class WrappedGoal extends Goal {
    private final Goal goal;
    private final int priority;
    private boolean running;

    public WrappedGoal(int priority, Goal goal) { this.priority = priority; this.goal = goal; }

    public boolean canBeReplacedBy(WrappedGoal other) { return isInterruptable() && other.getPriority() < getPriority(); }
    @Override public boolean canUse() { return goal.canUse(); }
    @Override public boolean canContinueToUse() { return goal.canContinueToUse(); }
    @Override public boolean isInterruptable() { return goal.isInterruptable(); }
    @Override public void start() { if (!running) { running = true; goal.start(); } }
    @Override public void stop() { if (running) { running = false; goal.stop(); } }
    @Override public boolean requiresUpdateEveryTick() { return goal.requiresUpdateEveryTick(); }
    @Override protected int adjustedTickDelay(int ticks) { return goal.adjustedTickDelay(ticks); }
    @Override public void tick() { goal.tick(); }
    @Override public void setFlags(EnumSet<Flag> set) { goal.setFlags(set); }
    @Override public EnumSet<Flag> getFlags() { return goal.getFlags(); }

    public boolean isRunning() { return running; }
    public int getPriority() { return priority; }
    public Goal getGoal() { return goal; }

    @Override public boolean equals(Object o) { return this == o || o instanceof WrappedGoal w && goal.equals(w.goal); }
    @Override public int hashCode() { return goal.hashCode(); }
}
