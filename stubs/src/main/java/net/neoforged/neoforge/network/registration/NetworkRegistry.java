// Stand-in for the host API net.neoforged.neoforge.network.registration.NetworkRegistry, written from the mod's calls.
package net.neoforged.neoforge.network.registration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** The payloads recorded by {@link PayloadRegistrar}s, by type id. */
public final class NetworkRegistry {
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            boolean toClient, boolean toServer, String version) {}

    private static final Map<ResourceLocation, Registration<?>> PAYLOADS = new LinkedHashMap<>();

    /** The server player the single local client speaks for (server-bound payloads): the running server's first player. */
    public static Supplier<ServerPlayer> localServerPlayer = () -> {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || server.getPlayerList().getPlayers().isEmpty()) return null;
        return server.getPlayerList().getPlayers().get(0);
    };

    /** The client-side player that receives a client-bound payload: the local client's player, else the target itself. */
    public static Function<ServerPlayer, Player> clientPlayerFor = sp -> {
        Player local = Minecraft.getInstance().player;
        return local != null ? local : sp;
    };

    private NetworkRegistry() {}

    static void add(Registration<?> r) {
        if (PAYLOADS.containsKey(r.type().id())) throw new IllegalStateException("Payload " + r.type().id() + " registered twice");
        PAYLOADS.put(r.type().id(), r);
    }

    public static Registration<?> get(ResourceLocation id) { return PAYLOADS.get(id); }

    public static Map<ResourceLocation, Registration<?>> all() { return Collections.unmodifiableMap(PAYLOADS); }

    public static void clear() { PAYLOADS.clear(); }
}
