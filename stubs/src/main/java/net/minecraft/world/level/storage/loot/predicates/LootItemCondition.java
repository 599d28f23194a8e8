// Stand-in for the host API net.minecraft.world.level.storage.loot.predicates.LootItemCondition, written from the mod's calls.
package net.minecraft.world.level.storage.loot.predicates;

import java.util.function.Predicate;
import net.minecraft.world.level.storage.loot.LootContext;

public interface LootItemCondition extends Predicate<LootContext> {
}
