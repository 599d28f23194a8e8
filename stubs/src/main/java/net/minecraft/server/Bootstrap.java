// Stand-in for the host API net.minecraft.server.Bootstrap, written from the mod's calls.
package net.minecraft.server;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.authlib.GameProfile;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The one public start used by {@link Main} and by tests: loads the mods once per process (in the
 * given dist) and fires their registration, config and setup events, then starts a server with one
 * player at the world spawn.
 */
public final class Bootstrap {
    private static Dist loadedDist;
    /** What the client-side registration events collected, for whoever draws (nobody here). */
    public static final Map<String, Object> CLIENT_REGISTRATIONS = new HashMap<>();

    private Bootstrap() {}

    /**
     * Unlike the game's Bootstrap, which only fills the vanilla registries, this method loads the
     * mods itself and posts their registration, config and setup events in one fixed order on the
     * calling thread. Later calls return at once even with another dist.
     */
    public static synchronized void loadMods(Dist dist) {
        if (loadedDist != null) return;
        loadedDist = dist;
        FMLEnvironment.dist = dist;
        List<ModContainer> mods = ModLoader.loadMods(dist);
        List<Registry<?>> registries = new ArrayList<>();
        for (Registry<?> r : BuiltInRegistries.REGISTRY) registries.add(r);
        registries.add(NeoForgeRegistries.ATTACHMENT_TYPES);
        registries.add(NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS);
        for (Registry<?> r : registries) ModLoader.postModBus(new RegisterEvent(r.key(), r));
        EntityAttributeCreationEvent attributes = ModLoader.postModBus(new EntityAttributeCreationEvent());
        attributes.getAttributes().forEach(DefaultAttributes::put);
        ModLoader.postModBus(new RegisterPayloadHandlersEvent());
        ModLoader.postModBus(new RegisterCapabilitiesEvent());
        ModLoader.postModBus(new RegisterTicketControllersEvent());
        for (ModContainer mod : mods) {
            for (ModConfig config : mod.getConfigs()) loadConfig(config);
        }
        for (ModContainer mod : mods) mod.getEventBus().post(new FMLCommonSetupEvent(mod));
        // Key mappings, renderers, screens and particles are collected into a map instead of being
        // wired into a real client. AddLayers is posted only after client setup has run.
        if (dist.isClient()) {
            CLIENT_REGISTRATIONS.put("keys", ModLoader.postModBus(new RegisterKeyMappingsEvent()));
            CLIENT_REGISTRATIONS.put("renderers", ModLoader.postModBus(new EntityRenderersEvent.RegisterRenderers()));
            CLIENT_REGISTRATIONS.put("screens", ModLoader.postModBus(new RegisterMenuScreensEvent()));
            CLIENT_REGISTRATIONS.put("particles", ModLoader.postModBus(new RegisterParticleProvidersEvent()));
            for (ModContainer mod : mods) mod.getEventBus().post(new FMLClientSetupEvent(mod));
            CLIENT_REGISTRATIONS.put("layers", ModLoader.postModBus(addLayers((EntityRenderersEvent.RegisterRenderers) CLIENT_REGISTRATIONS.get("renderers"))));
        }
    }

    /** As the client's renderer reload: each registered provider builds its renderer, then AddLayers gets them and the player renderers. */
    private static EntityRenderersEvent.AddLayers addLayers(EntityRenderersEvent.RegisterRenderers registered) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        var context = new net.minecraft.client.renderer.entity.EntityRendererProvider.Context(mc.getEntityRenderDispatcher(), mc.font);
        Map<net.minecraft.world.entity.EntityType<?>, net.minecraft.client.renderer.entity.EntityRenderer<?>> renderers = new java.util.LinkedHashMap<>();
        registered.getProviders().forEach((type, provider) -> renderers.put(type, provider.create(context)));
        mc.getEntityRenderDispatcher().renderers.putAll(renderers);
        Map<net.minecraft.client.resources.PlayerSkin.Model, net.minecraft.client.renderer.entity.EntityRenderer<? extends net.minecraft.world.entity.player.Player>> skins =
                new java.util.EnumMap<>(net.minecraft.client.resources.PlayerSkin.Model.class);
        skins.put(net.minecraft.client.resources.PlayerSkin.Model.WIDE, new net.minecraft.client.renderer.entity.player.PlayerRenderer(context, false));
        skins.put(net.minecraft.client.resources.PlayerSkin.Model.SLIM, new net.minecraft.client.renderer.entity.player.PlayerRenderer(context, true));
        return new EntityRenderersEvent.AddLayers(renderers, skins, context);
    }

    /** A config starts at its defaults; a file config/NAME in the working folder sets the values it holds. */
    private static void loadConfig(ModConfig config) {
        // Every config type, server configs included, is read once from config/ at load. NeoForge
        // instead loads server configs per world, and it writes a default file where none exists;
        // here a missing file only leaves the defaults.
        config.getSpec().resetToDefaults();
        Path file = Path.of("config", config.getFileName());
        if (!Files.exists(file)) return;
        try (Reader in = Files.newBufferedReader(file)) {
            Map<String, Object> flat = new HashMap<>();
            flatten("", new TomlParser().parse(in).valueMap(), flat);
            config.getSpec().load(flat);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void flatten(String prefix, Map<String, Object> in, Map<String, Object> out) {
        in.forEach((k, v) -> {
            if (v instanceof UnmodifiableConfig c) flatten(prefix + k + ".", c.valueMap(), out);
            else out.put(prefix + k, v);
        });
    }

    /** Loads the mods (first call only), starts a fresh server and joins one player at the spawn. */
    public static MinecraftServer start(Dist dist) {
        loadMods(dist);
        MinecraftServer server = new MinecraftServer();
        joinPlayer(server, "Player");
        // Single-player: the client's level is a view of the server's overworld.
        if (dist.isClient()) net.minecraft.client.Minecraft.getInstance().level = new net.minecraft.client.multiplayer.ClientLevel(server.overworld());
        return server;
    }

    public static ServerPlayer joinPlayer(MinecraftServer server, String name) {
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level,
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name), ClientInformation.createDefault());
        var spawn = level.getSharedSpawnPos();
        player.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0F, 0.0F);
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }
}
