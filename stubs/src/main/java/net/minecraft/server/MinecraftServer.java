// Stand-in for the host API net.minecraft.server.MinecraftServer, written from the mod's calls.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private static RegistryAccess.Frozen builtinAccess;
    private static final List<Registry<?>> DATA_PACK_REGISTRIES = List.of(
            new MappedRegistry<>(Registries.DAMAGE_TYPE), new MappedRegistry<>(Registries.ENCHANTMENT),
            new MappedRegistry<>(Registries.JUKEBOX_SONG), new MappedRegistry<>(Registries.TRIM_MATERIAL),
            new MappedRegistry<>(Registries.BIOME));

    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final GameProfileCache profileCache = new GameProfileCache();
    private final RecipeManager recipeManager = new RecipeManager();
    private final Scoreboard scoreboard = new Scoreboard();
    private final net.minecraft.commands.Commands commands = new net.minecraft.commands.Commands();
    private net.minecraft.world.item.alchemy.PotionBrewing potionBrewing;
    private ServerAdvancementManager advancements;
    private int tickCount;
    private boolean running = true;

    public MinecraftServer() { this(0L); }

    public MinecraftServer(long seed) {
        this.playerList = new PlayerList(this);
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, seed));
        net.neoforged.neoforge.server.ServerLifecycleHooks.setCurrentServer(this);
        loadTags(registryAccess());
        loadLootModifiers();
        loadCookingRecipes();
        advancements = new ServerAdvancementManager();
        potionBrewing = net.minecraft.world.item.alchemy.PotionBrewing.bootstrap(registryAccess());
        for (ServerLevel level : levels.values()) NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.RegisterCommandsEvent(commands.getDispatcher()));
    }

    public net.minecraft.commands.Commands getCommands() { return commands; }

    /** The data packs' smelting, blasting and smoking recipes (item or tag ingredient). */
    private void loadCookingRecipes() {
        Map<String, net.minecraft.world.item.crafting.RecipeType<net.minecraft.world.item.crafting.AbstractCookingRecipe>> types = Map.of(
                "minecraft:smelting", net.minecraft.world.item.crafting.RecipeType.SMELTING, "minecraft:blasting", net.minecraft.world.item.crafting.RecipeType.BLASTING,
                "minecraft:smoking", net.minecraft.world.item.crafting.RecipeType.SMOKING);
        readJson("recipe", (id, j) -> {
            var type = types.get(j.get("type").getAsString());
            if (type == null) return;
            com.google.gson.JsonObject in = j.get("ingredient").isJsonArray() ? j.getAsJsonArray("ingredient").get(0).getAsJsonObject() : j.getAsJsonObject("ingredient");
            var ingredient = in.has("tag") ? net.minecraft.world.item.crafting.Ingredient.of(net.minecraft.tags.TagKey.create(Registries.ITEM, net.minecraft.resources.ResourceLocation.parse(in.get("tag").getAsString())))
                    : net.minecraft.world.item.crafting.Ingredient.of(BuiltInRegistries.ITEM.get(net.minecraft.resources.ResourceLocation.parse(in.get("item").getAsString())));
            com.google.gson.JsonObject out = j.getAsJsonObject("result");
            var result = new net.minecraft.world.item.ItemStack(BuiltInRegistries.ITEM.get(net.minecraft.resources.ResourceLocation.parse(out.get("id").getAsString())), out.has("count") ? out.get("count").getAsInt() : 1);
            // A missing cookingtime becomes 200 for all three types, whereas the game's blasting
            // and smoking serializers default to 100. For an array ingredient, only its first
            // alternative is used.
            recipeManager.add(new net.minecraft.world.item.crafting.RecipeHolder<>(id, new net.minecraft.world.item.crafting.AbstractCookingRecipe(type, ingredient, result,
                    j.has("experience") ? j.get("experience").getAsFloat() : 0.0F, j.has("cookingtime") ? j.get("cookingtime").getAsInt() : 200) {}));
        });
    }

    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        ServerLevel o = overworld();
        return new net.minecraft.commands.CommandSourceStack(this, o, net.minecraft.world.phys.Vec3.atBottomCenterOf(o.getSharedSpawnPos()), null, 4);
    }

    /**
     * The registry access is built once per process and shared by every server made here, unlike
     * the game, where each server holds its own.
     */
    public static synchronized RegistryAccess.Frozen builtinRegistryAccess() {
        if (builtinAccess == null) {
            List<Registry<?>> all = new ArrayList<>();
            for (Registry<?> r : BuiltInRegistries.REGISTRY) all.add(r);
            all.addAll(DATA_PACK_REGISTRIES);
            builtinAccess = new RegistryAccess.ImmutableRegistryAccess(all);
            Registry<net.minecraft.world.damagesource.DamageType> damage = builtinAccess.registryOrThrow(Registries.DAMAGE_TYPE);
            net.minecraft.world.damagesource.DamageTypes.VANILLA.forEach(damage::register);
            java.util.Map<TagKey<net.minecraft.world.damagesource.DamageType>, List<net.minecraft.core.Holder<net.minecraft.world.damagesource.DamageType>>> damageTags = new LinkedHashMap<>();
            net.minecraft.world.damagesource.DamageTypes.VANILLA_TAGS.forEach((t, keys) -> damageTags.put(t, new ArrayList<>(keys.stream().map(damage::getHolderOrThrow).toList())));
            damage.bindTags(damageTags);
            net.minecraft.world.item.enchantment.Enchantments.bootstrap(builtinAccess.registryOrThrow(Registries.ENCHANTMENT)::register);
            loadDataPackEntries(builtinAccess);
        }
        return builtinAccess;
    }

    private static void loadDataPackEntries(RegistryAccess access) {
        // Only message_id and exhaustion are read, whereas the game's damage type also decodes
        // scaling, effects and death message type.
        readJson("damage_type", (id, j) -> access.registryOrThrow(Registries.DAMAGE_TYPE).register(ResourceKey.create(Registries.DAMAGE_TYPE, id),
                new net.minecraft.world.damagesource.DamageType(j.get("message_id").getAsString(), j.has("exhaustion") ? j.get("exhaustion").getAsFloat() : 0.1F)));
        readJson("jukebox_song", (id, j) -> access.registryOrThrow(Registries.JUKEBOX_SONG).register(ResourceKey.create(Registries.JUKEBOX_SONG, id),
                new net.minecraft.world.item.JukeboxSong(soundHolder(j.get("sound_event")), component(j.get("description")),
                        j.get("length_in_seconds").getAsFloat(), j.has("comparator_output") ? j.get("comparator_output").getAsInt() : 0)));
        readJson("trim_material", (id, j) -> access.registryOrThrow(Registries.TRIM_MATERIAL).register(ResourceKey.create(Registries.TRIM_MATERIAL, id),
                new net.minecraft.world.item.armortrim.TrimMaterial(j.get("asset_name").getAsString(),
                        ((MappedRegistry<net.minecraft.world.item.Item>) BuiltInRegistries.ITEM).getOrCreateHolderOrThrow(
                                ResourceKey.create(Registries.ITEM, net.minecraft.resources.ResourceLocation.parse(j.get("ingredient").getAsString()))),
                        j.has("item_model_index") ? j.get("item_model_index").getAsFloat() : 0.0F, component(j.get("description")))));
    }

    /** NeoForge's global loot modifiers: the list data/neoforge/loot_modifiers/global_loot_modifiers.json names
     *  the files data/<ns>/loot_modifiers/<path>.json, each decoded with the codec its "type" names. */
    private static void loadLootModifiers() {
        net.minecraft.resources.ResourceLocation listId = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("neoforge", "global_loot_modifiers");
        Map<net.minecraft.resources.ResourceLocation, com.google.gson.JsonObject> files = new LinkedHashMap<>();
        List<net.minecraft.resources.ResourceLocation> entries = new ArrayList<>();
        readJson("loot_modifiers", (id, j) -> {
            if (!id.equals(listId)) { files.put(id, j); return; }
            if (j.has("replace") && j.get("replace").getAsBoolean()) entries.clear();
            for (com.google.gson.JsonElement e : j.getAsJsonArray("entries")) {
                net.minecraft.resources.ResourceLocation r = net.minecraft.resources.ResourceLocation.parse(e.getAsString());
                entries.remove(r);
                entries.add(r);
            }
        });
        net.neoforged.neoforge.common.loot.LootModifierManager.clear();
        for (net.minecraft.resources.ResourceLocation id : entries) {
            if (!files.containsKey(id)) { System.err.println("Missing loot modifier " + id); continue; }
            net.neoforged.neoforge.common.loot.LootModifierManager.decode(files.get(id))
                    .resultOrPartial(msg -> System.err.println("Loot modifier " + id + ": " + msg))
                    .ifPresent(net.neoforged.neoforge.common.loot.LootModifierManager::add);
        }
    }

    private static final Map<Registry<?>, Map<?, List<?>>> BUILT_IN_TAGS = new java.util.IdentityHashMap<>();

    private static void loadTags(RegistryAccess access) {
        List<Registry<?>> all = new ArrayList<>();
        for (Registry<?> r : BuiltInRegistries.REGISTRY) all.add(r);
        all.addAll(DATA_PACK_REGISTRIES);
        for (Registry<?> r : all) loadTags(r);
    }

    @SuppressWarnings("unchecked")
    private static <T> void loadTags(Registry<T> registry) {
        Map<TagKey<T>, List<net.minecraft.core.Holder<T>>> base = (Map<TagKey<T>, List<net.minecraft.core.Holder<T>>>) (Map<?, ?>) BUILT_IN_TAGS.computeIfAbsent(registry, r -> {
            Map<TagKey<T>, List<net.minecraft.core.Holder<T>>> m = new LinkedHashMap<>();
            registry.getTagNames().forEach(t -> { List<net.minecraft.core.Holder<T>> l = new ArrayList<>(); registry.getTagOrEmpty(t).forEach(l::add); m.put(t, l); });
            return (Map<?, List<?>>) (Map<?, ?>) m;
        });
        Map<net.minecraft.resources.ResourceLocation, com.google.gson.JsonObject> files = new LinkedHashMap<>();
        readJson("tags/" + registry.key().location().getPath(), files::put);
        if (files.isEmpty() && base.isEmpty()) return;
        Map<TagKey<T>, List<net.minecraft.core.Holder<T>>> out = new LinkedHashMap<>();
        for (net.minecraft.resources.ResourceLocation id : files.keySet()) resolveTag(registry, id, files, base, out, new java.util.HashSet<>());
        base.forEach(out::putIfAbsent);
        registry.bindTags(out);
    }

    private static <T> List<net.minecraft.core.Holder<T>> resolveTag(Registry<T> registry, net.minecraft.resources.ResourceLocation id,
            Map<net.minecraft.resources.ResourceLocation, com.google.gson.JsonObject> files, Map<TagKey<T>, List<net.minecraft.core.Holder<T>>> base,
            Map<TagKey<T>, List<net.minecraft.core.Holder<T>>> out, java.util.Set<net.minecraft.resources.ResourceLocation> visiting) {
        TagKey<T> key = TagKey.create(registry.key(), id);
        if (out.containsKey(key)) return out.get(key);
        List<net.minecraft.core.Holder<T>> list = new ArrayList<>();
        com.google.gson.JsonObject json = files.get(id);
        if (json == null || !visiting.add(id)) { list.addAll(base.getOrDefault(key, List.of())); out.put(key, list); return list; }
        if (!(json.has("replace") && json.get("replace").getAsBoolean())) list.addAll(base.getOrDefault(key, List.of()));
        for (com.google.gson.JsonElement e : json.getAsJsonArray("values")) {
            String ref = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
            if (ref.startsWith("#")) {
                for (net.minecraft.core.Holder<T> h : resolveTag(registry, net.minecraft.resources.ResourceLocation.parse(ref.substring(1)), files, base, out, visiting))
                    if (!list.contains(h)) list.add(h);
            } else {
                // A reference to an absent element is skipped silently, whatever its "required"
                // flag says. In the game, a missing required entry makes the tag fail to load.
                registry.getHolder(net.minecraft.resources.ResourceLocation.parse(ref)).ifPresent(h -> { if (!list.contains(h)) list.add(h); });
            }
        }
        out.put(key, list);
        return list;
    }

    private static net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> soundHolder(com.google.gson.JsonElement e) {
        String id = e.isJsonObject() ? e.getAsJsonObject().get("sound_id").getAsString() : e.getAsString();
        return ((MappedRegistry<net.minecraft.sounds.SoundEvent>) BuiltInRegistries.SOUND_EVENT).getOrCreateHolderOrThrow(
                ResourceKey.create(Registries.SOUND_EVENT, net.minecraft.resources.ResourceLocation.parse(id)));
    }

    private static net.minecraft.network.chat.Component component(com.google.gson.JsonElement e) {
        return e == null ? net.minecraft.network.chat.Component.empty() : net.minecraft.network.chat.Component.Serializer.fromJson(e.toString(), null);
    }

    static void readJson(String registryPath, java.util.function.BiConsumer<net.minecraft.resources.ResourceLocation, com.google.gson.JsonObject> sink) {
        try {
            java.util.Enumeration<java.net.URL> roots = MinecraftServer.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                java.net.URI uri = roots.nextElement().toURI();
                java.nio.file.Path data;
                if ("jar".equals(uri.getScheme())) {
                    java.nio.file.FileSystem fs;
                    try { fs = java.nio.file.FileSystems.getFileSystem(uri); }
                    catch (java.nio.file.FileSystemNotFoundException ex) { fs = java.nio.file.FileSystems.newFileSystem(uri, Map.of()); }
                    data = fs.getPath("data");
                } else data = java.nio.file.Path.of(uri);
                try (java.util.stream.Stream<java.nio.file.Path> nss = java.nio.file.Files.list(data)) {
                    for (java.nio.file.Path ns : nss.toList()) {
                        java.nio.file.Path dir = ns.resolve(registryPath);
                        if (!java.nio.file.Files.isDirectory(dir)) continue;
                        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(dir)) {
                            for (java.nio.file.Path f : files.filter(x -> x.toString().endsWith(".json")).sorted().toList()) {
                                String rel = dir.relativize(f).toString().replace('\\', '/');
                                String name = rel.substring(0, rel.length() - 5);
                                String nsName = ns.getFileName().toString().replace("/", "");
                                sink.accept(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(nsName, name),
                                        com.google.gson.JsonParser.parseString(java.nio.file.Files.readString(f)).getAsJsonObject());
                            }
                        }
                    }
                }
            }
        } catch (java.io.IOException | java.net.URISyntaxException ex) {
            throw new IllegalStateException("Cannot read data/*/" + registryPath, ex);
        }
    }

    public RegistryAccess.Frozen registryAccess() { return builtinRegistryAccess(); }
    public PlayerList getPlayerList() { return playerList; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public net.minecraft.world.item.alchemy.PotionBrewing potionBrewing() { return potionBrewing; }
    public GameProfileCache getProfileCache() { return profileCache; }
    public RecipeManager getRecipeManager() { return recipeManager; }
    public Scoreboard getScoreboard() { return scoreboard; }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }
    public int getTickCount() { return tickCount; }
    public boolean isRunning() { return running; }
    /**
     * These are fixed values regardless of the dist passed to Bootstrap, while the game answers
     * them from the kind of server that is running.
     */
    public boolean isDedicatedServer() { return true; }
    public boolean isSingleplayer() { return false; }
    public String getMotd() { return "A Minecraft Server"; }
    public int getPlayerCount() { return playerList.getPlayerCount(); }
    /**
     * The task runs at once on the caller's thread; the game queues it to run on the server
     * thread.
     */
    public void execute(Runnable task) { task.run(); }

    public void tickServer(java.util.function.BooleanSupplier hasTimeLeft) {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTimeLeft, this));
        for (ServerLevel level : levels.values()) level.tick(hasTimeLeft);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTimeLeft, this));
    }

    /**
     * The game has no such method; this runs one tickServer pass that always reports time left.
     */
    public void tick() { tickServer(() -> true); }

    /**
     * The game's saveAllChunks takes flags for logging, flushing and forcing; this one takes none
     * and saves each level.
     */
    public void saveAllChunks() { for (ServerLevel level : levels.values()) level.save(); }

    public void stopServer() {
        if (!running) return;
        saveAllChunks();
        for (ServerPlayer p : new ArrayList<>(playerList.getPlayers())) playerList.remove(p);
        for (ServerLevel level : levels.values()) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        running = false;
        net.neoforged.neoforge.server.ServerLifecycleHooks.setCurrentServer(null);
    }
}
