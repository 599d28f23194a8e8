// Stand-in for the host API net.minecraft.advancements.critereon.EntityPredicate, written from the mod's calls.
package net.minecraft.advancements.critereon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public final class EntityPredicate {
    private EntityPredicate() {}

    /**
     * Accepts any JSON and matches every player.
     */
    public static final Codec<ContextAwarePredicate> ADVANCEMENT_CODEC = Codec.of(
            json -> DataResult.success(new ContextAwarePredicate(json, p -> true)),
            p -> DataResult.success(p.json()));
}
