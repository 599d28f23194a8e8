// Stand-in for the host API net.minecraft.advancements.Criterion, written from the mod's calls.
package net.minecraft.advancements;

/** One named condition of an advancement: the trigger and the instance decoded with its codec. */
public record Criterion<T extends CriterionTriggerInstance>(CriterionTrigger<T> trigger, T triggerInstance) {}
