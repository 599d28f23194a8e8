// Stand-in for the host API net.minecraft.server.ServerAdvancementManager, written from the mod's calls.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The data packs' advancements, data/<ns>/advancement/<path>.json: each criterion's "trigger" is looked up in
 *  the trigger registry and its "conditions" decoded with that trigger's codec. */
public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();

    public ServerAdvancementManager() {
        MinecraftServer.readJson("advancement", (id, json) -> {
            try {
                Map<String, Criterion<?>> criteria = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("criteria").entrySet()) {
                    JsonObject c = e.getValue().getAsJsonObject();
                    ResourceLocation triggerId = ResourceLocation.parse(c.get("trigger").getAsString());
                    CriterionTrigger<?> trigger = BuiltInRegistries.TRIGGER_TYPES.get(triggerId);
                    if (trigger == null) throw new IllegalArgumentException("Unknown trigger " + triggerId);
                    criteria.put(e.getKey(), criterion(trigger, c.has("conditions") ? c.get("conditions") : new JsonObject()));
                }
                // Only criteria are read; Minecraft also decodes the parent, display, rewards and
                // requirements, which this stub ignores.
                advancements.put(id, new AdvancementHolder(id, new Advancement(criteria)));
            } catch (RuntimeException ex) {
                System.err.println("Advancement " + id + ": " + ex.getMessage());
            }
        });
    }

    private static <T extends CriterionTriggerInstance> Criterion<T> criterion(CriterionTrigger<T> trigger, JsonElement conditions) {
        return new Criterion<>(trigger, trigger.codec().parse(JsonOps.INSTANCE, conditions).getOrThrow());
    }

    public AdvancementHolder get(ResourceLocation id) { return advancements.get(id); }

    public Collection<AdvancementHolder> getAllAdvancements() { return advancements.values(); }
}
