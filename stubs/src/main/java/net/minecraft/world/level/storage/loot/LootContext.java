// Stand-in for the host API net.minecraft.world.level.storage.loot.LootContext, written from the mod's calls.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

public class LootContext {
    private final ServerLevel level;
    private final RandomSource random;
    private final Map<LootContextParam<?>, Object> params;
    private final ResourceLocation queriedLootTableId;

    private LootContext(ServerLevel level, RandomSource random, Map<LootContextParam<?>, Object> params, ResourceLocation id) {
        this.level = level; this.random = random; this.params = params; this.queriedLootTableId = id;
    }

    public ServerLevel getLevel() { return level; }
    public RandomSource getRandom() { return random; }
    public ResourceLocation getQueriedLootTableId() { return queriedLootTableId; }
    public boolean hasParam(LootContextParam<?> p) { return params.containsKey(p); }
    @SuppressWarnings("unchecked") public <T> T getParamOrNull(LootContextParam<T> p) { return (T) params.get(p); }
    public <T> T getParam(LootContextParam<T> p) {
        T v = getParamOrNull(p);
        if (v == null) throw new java.util.NoSuchElementException(p.toString());
        return v;
    }

    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();
        private RandomSource random;
        private ResourceLocation queriedLootTableId;

        public Builder(ServerLevel level) { this.level = level; }
        public Builder(LootContext from) { this.level = from.level; this.params.putAll(from.params); this.random = from.random; this.queriedLootTableId = from.queriedLootTableId; }

        public <T> Builder withParameter(LootContextParam<T> p, T v) { params.put(p, v); return this; }
        public <T> Builder withOptionalParameter(LootContextParam<T> p, T v) { if (v != null) params.put(p, v); return this; }
        public Builder withRandom(RandomSource r) { random = r; return this; }
        public Builder withQueriedLootTableId(ResourceLocation id) { queriedLootTableId = id; return this; }
        /**
         * Falls back to the level's random; the real builder tries a named random sequence first.
         */
        public LootContext create() { return new LootContext(level, random != null ? random : level.getRandom(), new HashMap<>(params), queriedLootTableId); }
    }
}
