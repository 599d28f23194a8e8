// Stand-in for the host API net.neoforged.neoforge.common.loot.IGlobalLootModifier, written from the mod's calls.
package net.neoforged.neoforge.common.loot;

import com.google.gson.JsonArray;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public interface IGlobalLootModifier {
    /** The "conditions" list. The stand-in reads no loot-condition types: only an empty list decodes. */
    Codec<LootItemCondition[]> LOOT_CONDITIONS_CODEC = Codec.of(
            in -> in != null && in.isJsonArray() && in.getAsJsonArray().isEmpty()
                    ? DataResult.success(new LootItemCondition[0])
                    : DataResult.error(() -> "Unsupported loot conditions: " + in),
            conditions -> conditions.length == 0
                    ? DataResult.success(new JsonArray())
                    : DataResult.error(() -> "Cannot write loot conditions"));

    ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);

    MapCodec<? extends IGlobalLootModifier> codec();
}
