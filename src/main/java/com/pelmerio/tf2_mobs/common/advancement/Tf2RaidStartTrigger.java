/*
 * Advancement criterion fired when a raid starts, matched on whether that raid is hostile. JSON
 * must give a boolean "hostile" and may give a player predicate.
 */
package com.pelmerio.tf2_mobs.common.advancement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.advancements.critereon.ContextAwarePredicate;
import net.minecraft.advancements.critereon.EntityPredicate;
import net.minecraft.advancements.critereon.SimpleCriterionTrigger;
import net.minecraft.server.level.ServerPlayer;

public final class Tf2RaidStartTrigger extends SimpleCriterionTrigger<Tf2RaidStartTrigger.TriggerInstance> {
    @Override
    public Codec<Tf2RaidStartTrigger.TriggerInstance> codec() {
        return TriggerInstance.CODEC;
    }

    public void trigger(ServerPlayer player, boolean hostile) {
        // The caller reports one raid's hostility, and every listening instance with the same flag
        // and a passing player predicate triggers.
        this.trigger(player, ti -> ti.matches(hostile));
    }

    public record TriggerInstance(Optional<ContextAwarePredicate> player, boolean hostile)
            implements SimpleInstance {

        /**
         * "hostile" uses fieldOf with no default, so advancement JSON that lacks it fails to
         * decode.
         */
        public static final Codec<Tf2RaidStartTrigger.TriggerInstance> CODEC = RecordCodecBuilder.create(instance ->
                instance.group(
                        EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("player").forGetter(Tf2RaidStartTrigger.TriggerInstance::player),
                        Codec.BOOL.fieldOf("hostile").forGetter(Tf2RaidStartTrigger.TriggerInstance::hostile)
                ).apply(instance, Tf2RaidStartTrigger.TriggerInstance::new)
        );

        public boolean matches(boolean hostile) {
            // Exact equality, so an instance with hostile true matches only hostile raids, and one
            // with false matches only non-hostile ones.
            return this.hostile == hostile;
        }
    }
}
