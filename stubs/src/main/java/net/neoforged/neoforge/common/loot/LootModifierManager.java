// Stand-in for the host API net.neoforged.neoforge.common.loot.LootModifierManager, written from the mod's calls.
package net.neoforged.neoforge.common.loot;

import com.google.gson.JsonElement;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** The active global loot modifiers, applied in order to every generated loot list. */
public final class LootModifierManager {
    /**
     * In this stub the modifiers are a static list filled only through add and emptied by clear,
     * while NeoForge's manager is a reload listener that loads them from data packs.
     */
    private static final List<IGlobalLootModifier> MODIFIERS = new ArrayList<>();

    private LootModifierManager() {}

    public static List<IGlobalLootModifier> getAllLootMods() { return Collections.unmodifiableList(MODIFIERS); }

    public static void add(IGlobalLootModifier modifier) { MODIFIERS.add(modifier); }

    public static void clear() { MODIFIERS.clear(); }

    /** Decodes one modifier file: its "type" names a codec in the loot-modifier-serializer registry. */
    public static DataResult<IGlobalLootModifier> decode(JsonElement json) {
        if (json == null || !json.isJsonObject() || !json.getAsJsonObject().has("type")) return DataResult.error(() -> "No type in " + json);
        ResourceLocation type = ResourceLocation.tryParse(json.getAsJsonObject().get("type").getAsString());
        MapCodec<? extends IGlobalLootModifier> codec = type == null ? null : NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS.get(type);
        if (codec == null) return DataResult.error(() -> "Unknown loot modifier type " + type);
        return codec.read(json.getAsJsonObject()).map(m -> (IGlobalLootModifier) m);
    }

    public static ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> loot, LootContext context) {
        for (IGlobalLootModifier m : MODIFIERS) loot = m.apply(loot, context);
        return loot;
    }
}
