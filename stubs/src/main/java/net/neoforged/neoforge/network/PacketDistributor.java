// Stand-in for the host API net.neoforged.neoforge.network.PacketDistributor, written from the mod's calls.
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Sends payloads inside the one process: each payload is encoded with its registered stream codec,
 * decoded back and handed to its registered handler.
 */
public final class PacketDistributor {
    private PacketDistributor() {}

    /**
     * Runs each handler at once in this process, with the running server's first player as sender,
     * unlike NeoForge, which sends over the client's connection.
     */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ServerPlayer sender = NetworkRegistry.localServerPlayer.get();
        deliver(payload, false, sender);
        for (CustomPacketPayload p : payloads) deliver(p, false, sender);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        player.connection.send(new net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket(payload));
        // Besides the vanilla packet, this also runs the client handler here at once, which
        // NeoForge does not do.
        deliver(payload, true, player);
        for (CustomPacketPayload p : payloads) sendToPlayer(player, p);
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer sp : playersOf(level)) sendToPlayer(sp, payload, payloads);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ServerPlayer local = NetworkRegistry.localServerPlayer.get();
        // Reaches only the server's first player, unlike NeoForge, which sends to every player on
        // the server.
        if (local != null) sendToPlayer(local, payload, payloads);
    }

    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer sp : tracking(entity)) if (sp != entity) sendToPlayer(sp, payload, payloads);
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Set<ServerPlayer> targets = new LinkedHashSet<>();
        if (entity instanceof ServerPlayer self) targets.add(self);
        targets.addAll(tracking(entity));
        for (ServerPlayer sp : targets) sendToPlayer(sp, payload, payloads);
    }

    /** Players that see the entity: every server player in the entity's level. */
    private static List<ServerPlayer> tracking(Entity entity) {
        // Counts every server player in the level, unlike NeoForge, which uses only the players
        // tracking the entity.
        if (entity.level() instanceof ServerLevel sl) return playersOf(sl);
        return List.of();
    }

    private static List<ServerPlayer> playersOf(ServerLevel level) {
        List<ServerPlayer> out = new ArrayList<>();
        for (Player p : level.players()) if (p instanceof ServerPlayer sp) out.add(sp);
        return out;
    }

    /** Encodes, decodes and handles one payload; the player is the client-bound target or the server-bound sender. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void deliver(T payload, boolean toClient, ServerPlayer player) {
        NetworkRegistry.Registration<?> reg = NetworkRegistry.get(payload.type().id());
        if (reg == null) throw new IllegalStateException("Payload " + payload.type().id() + " is not registered");
        if (toClient ? !reg.toClient() : !reg.toServer())
            throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent " + (toClient ? "to the client" : "to the server"));
        NetworkRegistry.Registration<T> r = (NetworkRegistry.Registration<T>) reg;
        RegistryAccess access = player == null ? null : player.level().registryAccess();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(access);
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec = r.codec();
        codec.encode(buf, payload);
        T decoded = codec.decode(buf);
        if (buf.readableBytes() > 0)
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread after decoding");
        Player ctxPlayer = toClient && player != null ? NetworkRegistry.clientPlayerFor.apply(player) : player;
        r.handler().handle(decoded, new Context(ctxPlayer, toClient, player));
    }

    private record Context(Player player, boolean isClientbound, ServerPlayer serverPlayer) implements IPayloadContext {
        @Override public void reply(CustomPacketPayload payload) { deliver(payload, !isClientbound, serverPlayer); }
    }
}
