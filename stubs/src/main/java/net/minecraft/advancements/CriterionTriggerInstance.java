// Stand-in for the host API net.minecraft.advancements.CriterionTriggerInstance, written from the mod's calls.
package net.minecraft.advancements;

public interface CriterionTriggerInstance {
}
