// Stand-in for the host API net.minecraft.server.level.ServerChunkCache, written from the mod's calls.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) { this.level = level; }

    public ServerLevel getLevel() { return level; }
    public boolean hasChunk(int x, int z) { return level.hasChunk(x, z); }
    public LevelChunk getChunkNow(int x, int z) { return level.hasChunk(x, z) ? level.getChunk(x, z) : null; }
    /** Sends the packet to the players tracking the entity (every player of its level here) and to the entity if it is a player. */
    public void broadcastAndSend(net.minecraft.world.entity.Entity entity, net.minecraft.network.protocol.Packet<?> packet) {
        for (ServerPlayer p : level.players()) p.connection.send(packet);
    }
    public LevelChunk getChunk(int x, int z, boolean load) { return load || level.hasChunk(x, z) ? level.getChunk(x, z) : null; }
}
