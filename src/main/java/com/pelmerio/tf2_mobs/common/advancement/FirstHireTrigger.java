/*
 * An advancement criterion with no conditions of its own. The codec reads only an optional
 * "player" field. trigger passes an always-true test to the base class, so the only filter is the
 * player predicate the base class checks.
 */
package com.pelmerio.tf2_mobs.common.advancement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.advancements.critereon.ContextAwarePredicate;
import net.minecraft.advancements.critereon.EntityPredicate;
import net.minecraft.advancements.critereon.SimpleCriterionTrigger;
import net.minecraft.server.level.ServerPlayer;

public final class FirstHireTrigger extends SimpleCriterionTrigger<FirstHireTrigger.TriggerInstance> {
    @Override
    public Codec<TriggerInstance> codec() {
        return TriggerInstance.CODEC;
    }

    /**
     * Fired when the player hires a merc through its menu.
     */
    public void trigger(ServerPlayer player) {
        // Every instance is accepted. Only the base class's check of the player predicate can stop
        // the criterion from being met.
        this.trigger(player, ti -> true);
    }

    public record TriggerInstance(Optional<ContextAwarePredicate> player) implements SimpleInstance {
        /**
         * A missing "player" field decodes to an empty Optional, and an empty predicate matches
         * any player.
         */
        public static final Codec<TriggerInstance> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("player").forGetter(TriggerInstance::player)
        ).apply(instance, TriggerInstance::new));
    }
}
