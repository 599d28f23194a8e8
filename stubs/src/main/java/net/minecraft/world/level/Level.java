// Stand-in for the host API net.minecraft.world.level.Level, written from the mod's calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));
    public static final int GROUND_TOP = 63;

    public final boolean isClientSide;
    public final RandomSource random;
    protected final ResourceKey<Level> dimension;
    protected final World world;

    protected static class World {
        final Map<BlockPos, BlockState> blocks = new HashMap<>();
        final java.util.Set<Long> touchedSections = new java.util.HashSet<>();
        final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
        final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
        final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
        final List<Player> players = new ArrayList<>();
        final WorldBorder border = new WorldBorder();
        final GameRules gameRules = new GameRules();
        long gameTime, dayTime;
        MinecraftServer server;
        DamageSources damageSources;
        final RecipeManager recipes = new RecipeManager();
        final net.minecraft.world.scores.Scoreboard scoreboard = new net.minecraft.world.scores.Scoreboard();
    }

    protected Level(ResourceKey<Level> dimension, boolean isClientSide, long seed) {
        this.dimension = dimension; this.isClientSide = isClientSide; this.random = RandomSource.create(seed); this.world = new World();
    }

    /**
     * A level built this way shares blocks, entities, time and rules with the given level, unlike
     * Minecraft, where client and server levels keep separate state.
     */
    protected Level(Level shared, boolean isClientSide) {
        this.dimension = shared.dimension; this.isClientSide = isClientSide; this.random = RandomSource.create(); this.world = shared.world;
    }

    // ---- entity hooks (the only places that read Entity state) ----
    protected static int idOf(Entity e) { return e.getId(); }
    protected static UUID uuidOf(Entity e) { return e.getUUID(); }
    protected static AABB boxOf(Entity e) { return e.getBoundingBox(); }
    protected static boolean removedOf(Entity e) { return e.isRemoved(); }
    protected void bindServer(MinecraftServer server) { world.server = server; }

    // ---- basics ----
    @Override public boolean isClientSide() { return isClientSide; }
    @Override public RandomSource getRandom() { return random; }
    public ResourceKey<Level> dimension() { return dimension; }
    @Override public long getGameTime() { return world.gameTime; }
    @Override public long getDayTime() { return world.dayTime; }
    public void setDayTime(long t) { world.dayTime = t; }
    public void setGameTime(long t) { world.gameTime = t; }
    protected void advanceTime() { world.gameTime++; if (world.gameRules.getBoolean(GameRules.RULE_DAYLIGHT)) world.dayTime++; }
    public boolean isDay() { long t = world.dayTime % 24000L; return t < 13000L || t >= 23000L; }
    public boolean isNight() { return !isDay(); }
    public int getMoonPhase() { return (int) (world.dayTime / 24000L % 8L + 8L) % 8; }
    /**
     * Weather is always clear in this stub, whereas Minecraft reports the level's rain and thunder
     * state.
     */
    public boolean isRaining() { return false; }
    public boolean isThundering() { return false; }
    public GameRules getGameRules() { return world.gameRules; }
    public WorldBorder getWorldBorder() { return world.border; }
    @Override public MinecraftServer getServer() { return world.server; }
    public RegistryAccess registryAccess() { return world.server != null ? world.server.registryAccess() : MinecraftServer.builtinRegistryAccess(); }
    public DamageSources damageSources() {
        if (world.damageSources == null) world.damageSources = new DamageSources(registryAccess());
        return world.damageSources;
    }
    public RecipeManager getRecipeManager() { return world.server != null ? world.server.getRecipeManager() : world.recipes; }
    public net.minecraft.world.scores.Scoreboard getScoreboard() { return world.server != null ? world.server.getScoreboard() : world.scoreboard; }
    @Override public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // Difficulty is always NORMAL here, and game time stands in for the chunk's inhabited time
        // that Minecraft uses.
        float moon = new float[] {1.0F, 0.75F, 0.5F, 0.25F, 0.0F, 0.25F, 0.5F, 0.75F}[getMoonPhase()];
        return new DifficultyInstance(net.minecraft.world.Difficulty.NORMAL, world.dayTime, world.gameTime, moon);
    }
    /**
     * Every position gives plains in this stub, unlike Minecraft, which looks up the biome at that
     * position.
     */
    public Holder<Biome> getBiome(BlockPos pos) { return BIOME_PLAINS; }
    private static final Holder<Biome> BIOME_PLAINS = new Holder.Reference<>(
            ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("plains")), new Biome());
    public BlockPos getSharedSpawnPos() { return new BlockPos(0, GROUND_TOP + 1, 0); }

    // ---- blocks ----
    protected BlockState generatedState(BlockPos pos) {
        int y = pos.getY();
        // Terrain here is a fixed flat column everywhere: bedrock, stone, 3 dirt layers, grass at
        // 63 and air above. Minecraft reads real chunk data instead.
        if (y < getMinBuildHeight() || y >= getMaxBuildHeight()) return Blocks.AIR.defaultBlockState();
        if (y == getMinBuildHeight()) return Blocks.BEDROCK.defaultBlockState();
        if (y < GROUND_TOP - 3) return Blocks.STONE.defaultBlockState();
        if (y < GROUND_TOP) return Blocks.DIRT.defaultBlockState();
        if (y == GROUND_TOP) return Blocks.GRASS_BLOCK.defaultBlockState();
        return Blocks.AIR.defaultBlockState();
    }

    protected static long sectionKey(int sx, int sy, int sz) { return ((long) sx & 0x3FFFFFL) << 42 | ((long) sz & 0x3FFFFFL) << 20 | ((long) sy & 0xFFFFFL); }
    public boolean isSectionUntouched(int sx, int sy, int sz) { return !world.touchedSections.contains(sectionKey(sx, sy, sz)); }
    public BlockState generatedStateAtY(int y) { return generatedState(new BlockPos(0, y, 0)); }

    @Override public BlockState getBlockState(BlockPos pos) {
        BlockState s = world.blocks.get(pos);
        return s != null ? s : generatedState(pos);
    }

    /**
     * The flags are ignored, so no neighbour updates or client syncs happen, unlike Minecraft.
     */
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY())) return false;
        BlockPos key = pos.immutable();
        BlockState old = getBlockState(key);
        if (old == state) return false;
        if (state == generatedState(key)) world.blocks.remove(key); else world.blocks.put(key, state);
        world.touchedSections.add(sectionKey(key.getX() >> 4, key.getY() >> 4, key.getZ() >> 4));
        old.onRemove(this, key, state, false);
        if (state.hasBlockEntity() && (old.getBlock() != state.getBlock() || !world.blockEntities.containsKey(key))) {
            BlockEntity be = ((EntityBlock) state.getBlock()).newBlockEntity(key, state);
            if (be != null) setBlockEntity(be);
        } else if (world.blockEntities.get(key) != null) {
            world.blockEntities.get(key).setBlockState(state);
        }
        state.onPlace(this, key, old, false);
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }
    /**
     * isMoving is ignored, and where there is fluid the current state is kept. Minecraft instead
     * places the fluid's own block.
     */
    @Override public boolean removeBlock(BlockPos pos, boolean isMoving) { return setBlock(pos, getFluidState(pos).isEmpty() ? Blocks.AIR.defaultBlockState() : getBlockState(pos), 3); }
    public boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null); }
    /**
     * The drop flag and the breaker are ignored, so no items drop and no break effect plays,
     * unlike Minecraft.
     */
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        BlockState s = getBlockState(pos);
        if (s.isAir()) return false;
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    @Override public BlockEntity getBlockEntity(BlockPos pos) { return world.blockEntities.get(pos); }
    public void setBlockEntity(BlockEntity be) { be.setLevel(this); be.clearRemoved(); world.blockEntities.put(be.getBlockPos(), be); }
    public void removeBlockEntity(BlockPos pos) { BlockEntity be = world.blockEntities.remove(pos); if (be != null) be.setRemoved(); }
    public Collection<BlockPos> blockEntityPositions() { return new ArrayList<>(world.blockEntities.keySet()); }

    public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            if (type.isOpaque().test(getBlockState(p.set(x, y, z)))) return y + 1;
        }
        return getMinBuildHeight();
    }
    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) { return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ()); }
    public boolean canSeeSky(BlockPos pos) { return pos.getY() >= getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ()); }
    /**
     * Only the height range is checked here, while Minecraft also requires the chunk to be loaded.
     */
    public boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos.getY()); }
    public boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    /**
     * Every chunk counts as present in this stub, unlike Minecraft, which checks the loaded
     * chunks.
     */
    public boolean hasChunk(int x, int z) { return true; }
    /**
     * Each call builds a new LevelChunk, whereas Minecraft returns the loaded chunk.
     */
    public LevelChunk getChunk(int x, int z) { return new LevelChunk(this, new ChunkPos(x, z)); }
    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    public boolean isInWorldBounds(BlockPos pos) { return !isOutsideBuildHeight(pos.getY()) && world.border.isWithinBounds(pos); }

    // ---- collisions and ray casts ----
    public Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        int x0 = (int) Math.floor(box.minX - 1.0E-7) , x1 = (int) Math.floor(box.maxX + 1.0E-7);
        int y0 = (int) Math.floor(box.minY - 1.0E-7) , y1 = (int) Math.floor(box.maxY + 1.0E-7);
        int z0 = (int) Math.floor(box.minZ - 1.0E-7) , z1 = (int) Math.floor(box.maxZ + 1.0E-7);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
            p.set(x, y, z);
            VoxelShape shape = getBlockState(p).getCollisionShape(this, p);
            if (shape.isEmpty()) continue;
            List<AABB> hits = new ArrayList<>();
            for (AABB b : shape.toAabbs()) { AABB w = b.move(x, y, z); if (w.intersects(box)) hits.add(w); }
            if (!hits.isEmpty()) out.add(new VoxelShape(hits));
        }
        return out;
    }
    public boolean noCollision(AABB box) { return noCollision(null, box); }
    public boolean noCollision(Entity entity) { return noCollision(entity, boxOf(entity)); }
    public boolean noCollision(Entity entity, AABB box) { return !getBlockCollisions(entity, box).iterator().hasNext(); }

    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        Vec3 d = to.subtract(from);
        double len = d.length();
        int steps = Math.max(1, (int) Math.ceil(len * 8));
        BlockPos last = null;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int i = 0; i <= steps; i++) {
            Vec3 at = from.add(d.scale((double) i / steps));
            p.set(at.x, at.y, at.z);
            if (p.equals(last)) continue;
            last = p.immutable();
            BlockState st = getBlockState(last);
            List<AABB> boxes = new ArrayList<>(ctx.getBlockShape(st, this, last).toAabbs());
            boxes.addAll(ctx.getFluidShape(st.getFluidState(), this, last).toAabbs());
            BlockHitResult best = null; double bestD = Double.MAX_VALUE;
            for (AABB b : boxes) {
                AABB w = b.move(last.getX(), last.getY(), last.getZ());
                if (w.contains(from)) return new BlockHitResult(from, Direction.getNearest(-d.x, -d.y, -d.z), last, true);
                var hit = w.clip(from, to);
                if (hit.isPresent() && hit.get().distanceToSqr(from) < bestD) {
                    bestD = hit.get().distanceToSqr(from);
                    best = new BlockHitResult(hit.get(), faceOf(w, hit.get()), last, false);
                }
            }
            if (best != null) return best;
        }
        return BlockHitResult.miss(to, Direction.getNearest(d.x, d.y, d.z), BlockPos.containing(to));
    }

    private static Direction faceOf(AABB b, Vec3 h) {
        double e = 1.0E-6;
        if (Math.abs(h.x - b.minX) < e) return Direction.WEST;
        if (Math.abs(h.x - b.maxX) < e) return Direction.EAST;
        if (Math.abs(h.y - b.minY) < e) return Direction.DOWN;
        if (Math.abs(h.y - b.maxY) < e) return Direction.UP;
        if (Math.abs(h.z - b.minZ) < e) return Direction.NORTH;
        return Direction.SOUTH;
    }

    // ---- entities ----
    public boolean addFreshEntity(Entity entity) {
        if (entity == null || removedOf(entity)) return false;
        if (world.entitiesByUuid.containsKey(uuidOf(entity))) return false;
        if (!isClientSide && net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        world.entitiesById.put(idOf(entity), entity);
        world.entitiesByUuid.put(uuidOf(entity), entity);
        if (entity instanceof Player p && !world.players.contains(p)) world.players.add(p);
        entity.onAddedToLevel();
        onEntityAdded(entity);
        return true;
    }

    protected void onEntityAdded(Entity entity) {}

    public void removeEntity(Entity entity) {
        world.entitiesById.remove(idOf(entity));
        world.entitiesByUuid.remove(uuidOf(entity));
        if (entity instanceof Player p) world.players.remove(p);
    }

    // A removed entity leaves the look-ups at once, though the lists drop it on the next tick.
    public Entity getEntity(int id) { return present(world.entitiesById.get(id)); }
    public Entity getEntity(UUID id) { return id == null ? null : present(world.entitiesByUuid.get(id)); }
    private static Entity present(Entity e) { return e == null || removedOf(e) ? null : e; }
    public Iterable<Entity> getAllEntities() { return new ArrayList<>(world.entitiesById.values()); }
    public List<? extends Player> players() { return world.players; }

    public Player getPlayerByUUID(UUID id) {
        for (Player p : world.players) if (uuidOf(p).equals(id)) return p;
        return null;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> pred) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : world.entitiesById.values()) {
            if (e != except && !removedOf(e) && boxOf(e).intersects(box) && (pred == null || pred.test(e))) out.add(e);
        }
        return out;
    }
    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, null); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box, Predicate<? super T> pred) {
        List<T> out = new ArrayList<>();
        for (Entity e : world.entitiesById.values()) {
            if (cls.isInstance(e) && !removedOf(e) && boxOf(e).intersects(box)) {
                T t = cls.cast(e);
                if (pred == null || pred.test(t)) out.add(t);
            }
        }
        return out;
    }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box) { return getEntitiesOfClass(cls, box, null); }

    public Player getNearestPlayer(double x, double y, double z, double maxDist, Predicate<Entity> pred) {
        Player best = null; double bestD = Double.MAX_VALUE;
        for (Player p : world.players) {
            if (removedOf(p) || (pred != null && !pred.test(p))) continue;
            Vec3 c = boxOf(p).getCenter();
            double dx = c.x - x, dy = boxOf(p).minY - y, dz = c.z - z, dd = dx * dx + dy * dy + dz * dz;
            if ((maxDist < 0 || dd < maxDist * maxDist) && dd < bestD) { bestD = dd; best = p; }
        }
        return best;
    }
    /**
     * The boolean is ignored, so no creative or spectator filtering applies, unlike Minecraft,
     * which chooses its filter by it.
     */
    public Player getNearestPlayer(double x, double y, double z, double maxDist, boolean creativeToo) { return getNearestPlayer(x, y, z, maxDist, (Predicate<Entity>) null); }
    public Player getNearestPlayer(Entity e, double maxDist) { AABB b = boxOf(e); return getNearestPlayer(b.getCenter().x, b.minY, b.getCenter().z, maxDist, false); }

    protected void tickEntities(java.util.function.Consumer<Entity> ticker) {
        for (Entity e : new ArrayList<>(world.entitiesById.values())) {
            if (removedOf(e)) { removeEntity(e); continue; }
            ticker.accept(e);
            if (removedOf(e)) removeEntity(e);
        }
    }

    // ---- effects: no sound or particles here ----
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player except, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}
    public void addParticle(ParticleOptions particle, double x, double y, double z, double vx, double vy, double vz) {}
    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double vx, double vy, double vz) {}
    public void levelEvent(int type, BlockPos pos, int data) {}
    public void levelEvent(Player except, int type, BlockPos pos, int data) {}
    public void broadcastEntityEvent(Entity entity, byte event) {}
}
