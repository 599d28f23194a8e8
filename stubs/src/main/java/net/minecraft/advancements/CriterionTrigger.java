// Stand-in for the host API net.minecraft.advancements.CriterionTrigger, written from the mod's calls.
package net.minecraft.advancements;

import com.mojang.serialization.Codec;

public interface CriterionTrigger<T extends CriterionTriggerInstance> {
    Codec<T> codec();
}
