// Stand-in for the host API net.neoforged.neoforge.common.world.chunk.TicketController, written from the mod's calls.
package net.neoforged.neoforge.common.world.chunk;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/** Issues forced-chunk tickets for one owner kind; must be registered with RegisterTicketControllersEvent first. */
public class TicketController {
    public record Ticket(Object owner, int chunkX, int chunkZ, boolean ticking) {}

    static final java.util.List<TicketController> REGISTERED = new java.util.concurrent.CopyOnWriteArrayList<>();

    private final ResourceLocation id;
    private final Map<ServerLevel, Set<Ticket>> tickets = new WeakHashMap<>();
    boolean registered;

    public TicketController(ResourceLocation id) { this.id = id; }

    public ResourceLocation id() { return id; }

    public boolean forceChunk(ServerLevel level, BlockPos owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return force(level, owner.immutable(), chunkX, chunkZ, add, ticking);
    }

    public boolean forceChunk(ServerLevel level, Entity owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return force(level, owner.getUUID(), chunkX, chunkZ, add, ticking);
    }

    public boolean forceChunk(ServerLevel level, UUID owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return force(level, owner, chunkX, chunkZ, add, ticking);
    }

    private boolean force(ServerLevel level, Object owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        if (!registered) throw new IllegalStateException("Cannot use unregistered ticket controller " + id);
        Set<Ticket> set = tickets.computeIfAbsent(level, l -> new LinkedHashSet<>());
        Ticket t = new Ticket(owner, chunkX, chunkZ, ticking);
        // This stub only records the ticket in a per-level set and never adds a ticket to the
        // level's chunk source, so unlike NeoForge no chunk is kept loaded.
        return add ? set.add(t) : set.remove(t);
    }

    /** The tickets this controller holds in the level. */
    public Set<Ticket> getTickets(ServerLevel level) { return Collections.unmodifiableSet(tickets.getOrDefault(level, Set.of())); }

    /** Chunks the tickets of every registered controller keep loaded in the level. */
    public static it.unimi.dsi.fastutil.longs.LongSet heldChunks(ServerLevel level) {
        it.unimi.dsi.fastutil.longs.LongSet out = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
        for (TicketController c : REGISTERED) for (Ticket t : c.getTickets(level)) out.add(net.minecraft.world.level.ChunkPos.asLong(t.chunkX(), t.chunkZ()));
        return out;
    }

    public boolean isChunkForced(ServerLevel level, int chunkX, int chunkZ) {
        for (Ticket t : tickets.getOrDefault(level, Set.of())) if (t.chunkX() == chunkX && t.chunkZ() == chunkZ) return true;
        return false;
    }
}
