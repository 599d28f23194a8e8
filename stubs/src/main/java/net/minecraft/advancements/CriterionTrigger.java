// Stand-in for the host API net.minecraft.advancements.CriterionTrigger, written from the mod's calls.
package net.minecraft.advancements;

import com.mojang.serialization.Codec;
import net.minecraft.server.PlayerAdvancements;

public interface CriterionTrigger<T extends CriterionTriggerInstance> {
    Codec<T> codec();

    void addPlayerListener(PlayerAdvancements advancements, Listener<T> listener);

    /** A player's unfinished criterion waiting on this trigger. */
    record Listener<T extends CriterionTriggerInstance>(T trigger, AdvancementHolder advancement, String criterion) {
        public void run(PlayerAdvancements advancements) { advancements.award(advancement, criterion); }
    }
}
