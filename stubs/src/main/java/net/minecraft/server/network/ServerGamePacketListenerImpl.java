// Stand-in for the host API net.minecraft.server.network.ServerGamePacketListenerImpl, written from the mod's calls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    protected final MinecraftServer server;
    private final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) { this.server = server; this.player = player; }

    /**
     * Only appends the packet to the list that sentPackets returns; Minecraft's send writes it to
     * the client's network connection.
     */
    public void send(Packet<?> packet) { sent.add(packet); }
    public List<Packet<?>> sentPackets() { return sent; }
    public ServerPlayer getPlayer() { return player; }
    public void disconnect(net.minecraft.network.chat.Component reason) { server.getPlayerList().remove(player); }
}
