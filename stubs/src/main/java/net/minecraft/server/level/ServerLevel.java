// Stand-in for the host API net.minecraft.server.level.ServerLevel, written from the mod's calls.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final List<ServerPlayer> serverPlayers = new ArrayList<>();
    private final LongSet forcedChunks = new LongOpenHashSet();
    private final LongSet loadedChunks = new LongOpenHashSet();
    private final LongSet everLoaded = new LongOpenHashSet();
    private final long seed;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension, false, seed);
        this.server = server;
        this.seed = seed;
        bindServer(server);
        this.chunkSource = new ServerChunkCache(this);
        this.dataStorage = new DimensionDataStorage(server.registryAccess());
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public ServerLevel getLevel() { return this; }
    public long getSeed() { return seed; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    @Override public List<ServerPlayer> players() { return serverPlayers; }

    public void addNewPlayer(ServerPlayer player) {
        if (!serverPlayers.contains(player)) serverPlayers.add(player);
        if (addFreshEntity(player)) {
            updateLoadedChunks();
            for (Entity e : getAllEntities()) if (e != player) { e.startSeenByPlayer(player); post(new PlayerEvent.StartTracking(player, e)); }
        }
    }

    @Override protected void onEntityAdded(Entity entity) {
        if (entity instanceof ServerPlayer) return;
        for (ServerPlayer p : new ArrayList<>(serverPlayers)) { entity.startSeenByPlayer(p); post(new PlayerEvent.StartTracking(p, entity)); }
    }

    private static <E extends Event> E post(E event) { return NeoForge.EVENT_BUS.post(event); }

    @Override public boolean hasChunk(int x, int z) { return loadedChunks.contains(ChunkPos.asLong(x, z)); }

    public void updateLoadedChunks() {
        int r = server.getPlayerList().getSimulationDistance();
        LongSet want = new LongOpenHashSet(forcedChunks);
        want.addAll(net.neoforged.neoforge.common.world.chunk.TicketController.heldChunks(this));
        for (ServerPlayer p : serverPlayers) {
            int cx = p.getBlockX() >> 4, cz = p.getBlockZ() >> 4;
            for (int x = cx - r; x <= cx + r; x++) for (int z = cz - r; z <= cz + r; z++) want.add(ChunkPos.asLong(x, z));
        }
        for (long k : new LongOpenHashSet(loadedChunks)) if (!want.contains(k)) {
            loadedChunks.remove(k);
            ChunkPos c = new ChunkPos(k);
            post(new ChunkEvent.Unload(getChunk(c.x, c.z), this));
        }
        for (long k : want) if (loadedChunks.add(k)) {
            ChunkPos c = new ChunkPos(k);
            post(new ChunkEvent.Load(getChunk(c.x, c.z), this, everLoaded.add(k)));
        }
    }

    @Override public void removeEntity(Entity entity) {
        super.removeEntity(entity);
        if (entity instanceof ServerPlayer p) serverPlayers.remove(p);
    }

    /**
     * Picks among all players of the level, dead ones included; Minecraft picks only living
     * players.
     */
    public ServerPlayer getRandomPlayer() {
        return serverPlayers.isEmpty() ? null : serverPlayers.get(random.nextInt(serverPlayers.size()));
    }

    public boolean isPositionEntityTicking(BlockPos pos) { return isLoaded(pos) && hasChunkAt(pos); }
    public boolean setChunkForced(int x, int z, boolean forced) {
        long k = ChunkPos.asLong(x, z);
        return forced ? forcedChunks.add(k) : forcedChunks.remove(k);
    }
    public LongSet getForcedChunks() { return forcedChunks; }

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // Sends nothing and counts every player of the level; Minecraft counts only the players
        // near enough to be sent the particles.
        return serverPlayers.size();
    }
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean longDistance, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // True for any player in this level; Minecraft also requires the player to be within
        // particle range.
        return serverPlayers.contains(player);
    }

    public void tick(BooleanSupplier hasTimeLeft) {
        post(new LevelTickEvent.Pre(hasTimeLeft, this));
        advanceTime();
        updateLoadedChunks();
        // Only jukeboxes and lit furnaces are ticked here; Minecraft ticks every block entity that
        // has a ticker.
        for (BlockPos pos : blockEntityPositions()) {
            BlockEntity be = getBlockEntity(pos);
            if (be instanceof JukeboxBlockEntity j) JukeboxBlockEntity.tick(this, pos, be.getBlockState(), j);
            else if (be instanceof AbstractFurnaceBlockEntity f && f.isLit()) AbstractFurnaceBlockEntity.serverTick(this, pos, be.getBlockState(), f);
        }
        tickEntities(this::tickNonPassenger);
        post(new LevelTickEvent.Post(hasTimeLeft, this));
    }

    protected void tickNonPassenger(Entity entity) {
        if (post(new EntityTickEvent.Pre(entity)).isCanceled()) return;
        entity.tick();
        post(new EntityTickEvent.Post(entity));
    }

    /**
     * Only the dimension's saved data is written; Minecraft also saves chunks.
     */
    public void save() { dataStorage.save(); }
}
