/*
 * Advancement criterion that passes when a player's reported kill count reaches a threshold. The
 * threshold is read from JSON as "kills" with default 0, and the player predicate is optional.
 */
package com.pelmerio.tf2_mobs.common.advancement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.advancements.critereon.ContextAwarePredicate;
import net.minecraft.advancements.critereon.EntityPredicate;
import net.minecraft.advancements.critereon.SimpleCriterionTrigger;
import net.minecraft.server.level.ServerPlayer;

public final class MercKillCountTrigger extends SimpleCriterionTrigger<MercKillCountTrigger.TriggerInstance> {
    @Override
    public Codec<TriggerInstance> codec() {
        return TriggerInstance.CODEC;
    }

    public void trigger(ServerPlayer player, int kills) {
        // The caller supplies the current total; each listening instance whose threshold is met
        // fires for this player.
        this.trigger(player, ti -> ti.matches(kills));
    }

    public record TriggerInstance(Optional<ContextAwarePredicate> player, int kills) implements SimpleInstance {
        public static final Codec<TriggerInstance> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("player").forGetter(TriggerInstance::player),
                Codec.INT.optionalFieldOf("kills", 0).forGetter(TriggerInstance::kills)
        ).apply(instance, TriggerInstance::new));

        public boolean matches(int current) {
            // Negative thresholds are raised to 0, so kills of -5 matches any count of 0 or more;
            // a count equal to the threshold matches.
            return current >= Math.max(0, this.kills);
        }
    }
}
