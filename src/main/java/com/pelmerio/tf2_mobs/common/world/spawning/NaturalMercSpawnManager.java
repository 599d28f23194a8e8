/*
 * Spawns, on a random chance, two opposing teams of mercs near players in the overworld during the
 * day and sets them fighting each other. onLevelTick applies the global gates and throttles checks
 * with a tick counter. trySpawnForPlayer checks biome, simulation distance and merc crowding, then
 * findTeamCenters picks two surface points on either side of a midpoint. spawnTeam fills each
 * point with random classes, and forceBattle points each team at the other. The static cooldown
 * map and counter hold state across ticks; a per-player cooldown is set only when both teams reach
 * the minimum size.
 */
package com.pelmerio.tf2_mobs.common.world.spawning;

import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.MagmaBlock;
import net.minecraft.world.level.block.WitherRoseBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "tf2_mobs")
public final class NaturalMercSpawnManager {
    /**
     * Counted only on overworld ticks that pass the first gates; 200 ticks is 10 seconds at 20
     * ticks per second.
     */
    private static final int CHECK_INTERVAL_TICKS = 200;
    /**
     * 1800 ticks is 90 seconds at 20 ticks per second, started only after both teams spawn.
     */
    private static final int PLAYER_COOLDOWN_TICKS = 1800;
    /**
     * Full distance between the two team-center guesses; half of it is applied on each side of the
     * midpoint.
     */
    private static final int TEAM_SEPARATION_MIN = 80;
    private static final int TEAM_SEPARATION_MAX = 96;
    /**
     * Horizontal distance range from the player to the point halfway between the two teams.
     */
    private static final int MIDPOINT_MIN_FROM_PLAYER = 24;
    private static final int MIDPOINT_MAX_FROM_PLAYER = 48;
    /**
     * Members land within -10..10 blocks of their team center on both X and Z, a 21-by-21 square.
     */
    private static final int TEAM_RADIUS = 10;
    private static final int MAX_TEAM_CENTER_TRIES = 24;
    private static final int MAX_MEMBER_PLACE_TRIES = 12;
    /**
     * Spawning stops only when the count exceeds this, so 25 or more living mercs nearby block it.
     */
    private static final int MAX_EXISTING_MERCS_NEARBY = 24;

    /**
     * Remaining cooldown ticks per player UUID; entries are removed on reaching zero, so a missing
     * entry means no cooldown.
     */
    private static final Map<UUID, Integer> PLAYER_COOLDOWNS = new HashMap<>();

    /**
     * Shared interval counter, advanced by overworld ticks only.
     */
    private static int ticker = 0;

    private NaturalMercSpawnManager() {
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // The tick event also fires for client levels, which this pattern check skips.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        if (level.dimension() != Level.OVERWORLD) {
            return;
        }

        if (level.getServer() == null) {
            return;
        }

        // Returning here also skips tickCooldowns, so cooldowns stay frozen while mob spawning is
        // turned off.
        if (!level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)) {
            return;
        }

        // Runs on every passing tick before the interval check, so cooldowns count real overworld
        // ticks, not checks.
        tickCooldowns();

        ticker++;
        if (ticker < CHECK_INTERVAL_TICKS) {
            return;
        }
        // Reset before the config and daytime checks, so a disabled config or night still uses up
        // the interval.
        ticker = 0;

        if (!ModCommonConfig.COMMON.spawning.naturalMercs.enabled.get()) {
            return;
        }

        if (!isDayForNaturalSpawn(level)) {
            return;
        }

        for (ServerPlayer player : level.players()) {
            if (!player.isAlive() || player.isSpectator()) {
                continue;
            }

            // A player whose attempt failed gets no cooldown and is tried again at the next check.
            if (PLAYER_COOLDOWNS.getOrDefault(player.getUUID(), 0) > 0) {
                continue;
            }

            trySpawnForPlayer(level, player);
        }
    }

    /**
     * Decrements every entry by one and drops it when it reaches zero; an entry at 1 is removed on
     * this call.
     */
    private static void tickCooldowns() {
        if (PLAYER_COOLDOWNS.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<UUID, Integer>> iterator = PLAYER_COOLDOWNS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Integer> entry = iterator.next();
            int ticks = entry.getValue() - 1;
            if (ticks <= 0) {
                iterator.remove();
            } else {
                entry.setValue(ticks);
            }
        }
    }

    private static boolean isDayForNaturalSpawn(ServerLevel level) {
        return level.isDay() && !level.isNight();
    }

    private static void trySpawnForPlayer(ServerLevel level, ServerPlayer player) {
        RandomSource random = level.random;

        double chance = ModCommonConfig.COMMON.spawning.naturalMercs.chancePerCheck.get();
        // nextDouble is in [0,1), so a chance of 1 or more always passes and 0.25 passes about one
        // check in four.
        if (chance <= 0.0D || random.nextDouble() >= chance) {
            return;
        }

        // The surface comes from the heightmap column, not the player's Y, and must see the sky
        // and lie in an allowed biome.
        BlockPos playerSurface = findSurfaceAt(level, player.blockPosition());
        if (playerSurface == null) {
            return;
        }

        if (!isAllowedBiome(level, playerSurface)) {
            return;
        }

        int simulationDistanceChunks = level.getServer().getPlayerList().getSimulationDistance();
        // Chunks to blocks: a simulation distance of 10 chunks gives 160 blocks.
        int simulationDistanceBlocks = simulationDistanceChunks * 16;

        // 112 blocks is 7 chunks; smaller simulation distances disable natural merc spawns.
        int neededDistance = 112;
        if (simulationDistanceBlocks < neededDistance) {
            return;
        }

        // The search box is the player's block inflated by the radius on every axis, a cube rather
        // than a sphere.
        if (countMercsNearby(level, player.blockPosition(), simulationDistanceBlocks) > MAX_EXISTING_MERCS_NEARBY) {
            return;
        }

        TeamCenters centers = findTeamCenters(level, player, simulationDistanceBlocks);
        if (centers == null) {
            return;
        }

        int minTeamSize = ModCommonConfig.COMMON.spawning.naturalMercs.teamSizeMin.get();
        int maxTeamSize = ModCommonConfig.COMMON.spawning.naturalMercs.teamSizeMax.get();
        // Swaps a misordered configured range so Mth.nextInt gets min <= max.
        if (minTeamSize > maxTeamSize) {
            int temp = minTeamSize;
            minTeamSize = maxTeamSize;
            maxTeamSize = temp;
        }

        // Mth.nextInt includes both bounds, so a range of 2..4 yields 2, 3 or 4 per team.
        int redCount = Mth.nextInt(random, minTeamSize, maxTeamSize);
        int bluCount = Mth.nextInt(random, minTeamSize, maxTeamSize);

        List<MercEntity> redTeam = spawnTeam(level, centers.red(), Tf2Team.RED, redCount);
        // Members are already in the world, so a short red team is discarded before any blue
        // member is made.
        if (redTeam.size() < minTeamSize) {
            discardAll(redTeam);
            return;
        }

        List<MercEntity> bluTeam = spawnTeam(level, centers.blu(), Tf2Team.BLU, bluCount);
        if (bluTeam.size() < minTeamSize) {
            // Red is discarded too, so a failed attempt never leaves a single team behind.
            discardAll(redTeam);
            discardAll(bluTeam);
            return;
        }

        forceBattle(redTeam, bluTeam);

        PLAYER_COOLDOWNS.put(player.getUUID(), PLAYER_COOLDOWN_TICKS);
    }

    private static TeamCenters findTeamCenters(ServerLevel level, ServerPlayer player, int simulationDistanceBlocks) {
        RandomSource random = level.random;

        // Each try picks a random bearing and a midpoint 24..48 blocks away, then places the teams
        // either side of it.
        for (int i = 0; i < MAX_TEAM_CENTER_TRIES; i++) {
            double angleToMid = random.nextDouble() * (Math.PI * 2.0D);
            double midDistance = Mth.nextInt(random, MIDPOINT_MIN_FROM_PLAYER, MIDPOINT_MAX_FROM_PLAYER);

            Vec3 midpoint = player.position().add(
                    Math.cos(angleToMid) * midDistance,
                    0.0D,
                    Math.sin(angleToMid) * midDistance
            );

            // Turning the bearing by ±90° puts the teams side by side as seen from the player.
            // Example: bearing 0, midpoint 30, separation 90 give red at (+30, +45) and blue at
            // (+30, -45), about 54 blocks from the player.
            double separationAngle = angleToMid + (random.nextBoolean() ? (Math.PI / 2.0D) : -(Math.PI / 2.0D));
            double separation = Mth.nextInt(random, TEAM_SEPARATION_MIN, TEAM_SEPARATION_MAX);
            double halfSeparation = separation * 0.5D;

            double offsetX = Math.cos(separationAngle) * halfSeparation;
            double offsetZ = Math.sin(separationAngle) * halfSeparation;

            Vec3 redGuess = midpoint.add(offsetX, 0.0D, offsetZ);
            Vec3 bluGuess = midpoint.add(-offsetX, 0.0D, -offsetZ);

            // Both guesses must stay 16 blocks inside simulation distance, measured from the
            // player's position.
            if (redGuess.distanceTo(player.position()) > simulationDistanceBlocks - 16.0D) {
                continue;
            }
            if (bluGuess.distanceTo(player.position()) > simulationDistanceBlocks - 16.0D) {
                continue;
            }

            // Only X and Z of each guess count; findSurfaceAt takes Y from the heightmap.
            BlockPos redPos = findSurfaceAt(level, BlockPos.containing(redGuess));
            BlockPos bluPos = findSurfaceAt(level, BlockPos.containing(bluGuess));

            if (redPos == null || bluPos == null) {
                continue;
            }

            if (!isSafeSpawnPos(level, redPos) || !isSafeSpawnPos(level, bluPos)) {
                continue;
            }

            if (!isAllowedBiome(level, redPos) || !isAllowedBiome(level, bluPos)) {
                continue;
            }

            if (redPos.closerThan(bluPos, 76.0D)) {
                continue;
            }

            return new TeamCenters(redPos, bluPos);
        }

        return null;
    }

    /**
     * Makes count attempts; failed members are dropped, so the list can be shorter than count and
     * the caller checks it against the minimum.
     */
    private static List<MercEntity> spawnTeam(ServerLevel level, BlockPos center, Tf2Team team, int count) {
        List<MercEntity> result = new ArrayList<>();
        RandomSource random = level.random;

        for (int i = 0; i < count; i++) {
            MercEntity spawned = trySpawnTeamMember(level, center, team, random);
            if (spawned != null) {
                result.add(spawned);
            }
        }

        return result;
    }

    private static MercEntity trySpawnTeamMember(ServerLevel level, BlockPos center, Tf2Team team, RandomSource random) {
        // Each of up to 12 attempts picks a new offset and a new class; null means all attempts
        // failed.
        for (int attempt = 0; attempt < MAX_MEMBER_PLACE_TRIES; attempt++) {
            int dx = random.nextInt((TEAM_RADIUS * 2) + 1) - TEAM_RADIUS;
            int dz = random.nextInt((TEAM_RADIUS * 2) + 1) - TEAM_RADIUS;

            // The offset column is snapped to its surface, so members can sit at different heights
            // from the center.
            BlockPos pos = findSurfaceAt(level, center.offset(dx, 0, dz));
            if (pos == null) {
                continue;
            }

            if (!isSafeSpawnPos(level, pos)) {
                continue;
            }

            EntityType<? extends MercEntity> type = pickRandomMercType(team, random);
            if (type == null) {
                continue;
            }

            // The entity is not yet in the world, so a failed check below only needs discard.
            MercEntity entity = type.create(level);
            if (entity == null) {
                continue;
            }

            // Centers the entity in the block and gives it a random yaw.
            entity.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, random.nextFloat() * 360.0F, 0.0F);

            if (!level.noCollision(entity)) {
                entity.discard();
                continue;
            }

            // Runs the placement rules registered for this type, as for a natural spawn, at the
            // chosen position.
            if (!SpawnPlacements.checkSpawnRules(type, level, MobSpawnType.NATURAL, pos, random)) {
                entity.discard();
                continue;
            }

            // Runs the NeoForge finalize-spawn hook with no extra spawn data before the entity
            // enters the world.
            EventHooks.finalizeMobSpawn(entity, level, level.getCurrentDifficultyAt(pos), MobSpawnType.NATURAL, null);
            entity.setNaturalSpawned(true);

            level.addFreshEntity(entity);
            return entity;
        }

        return null;
    }

    /**
     * Both centroids are taken before either team moves, so the two rallies use the same snapshot.
     */
    private static void forceBattle(List<MercEntity> redTeam, List<MercEntity> bluTeam) {
        BlockPos redCenter = findTeamCenter(redTeam);
        BlockPos bluCenter = findTeamCenter(bluTeam);

        rallyTeamAgainst(redTeam, bluTeam, bluCenter);
        rallyTeamAgainst(bluTeam, redTeam, redCenter);
    }

    /**
     * Each living merc gets its nearest living enemy as a forced target with a 400-tick rally
     * approach, then a path toward the enemy centroid at speed 1.0.
     */
    private static void rallyTeamAgainst(List<MercEntity> team, List<MercEntity> enemies, BlockPos enemyCenter) {
        for (MercEntity merc : team) {
            if (merc == null || !merc.isAlive()) {
                continue;
            }

            MercEntity nearest = findNearest(merc, enemies);
            if (nearest != null) {
                merc.addForcedTarget(nearest);
                merc.beginRallyApproach(nearest, 400);
            }

            if (enemyCenter != null) {
                merc.getNavigation().moveTo(enemyCenter.getX() + 0.5D, enemyCenter.getY(), enemyCenter.getZ() + 0.5D, 1.0D);
            }
        }
    }

    /**
     * Averages the positions of living members only; returns null for an empty team or one with no
     * living member.
     */
    private static BlockPos findTeamCenter(List<MercEntity> team) {
        if (team.isEmpty()) {
            return null;
        }

        double x = 0.0D;
        double y = 0.0D;
        double z = 0.0D;
        int count = 0;

        for (MercEntity merc : team) {
            if (merc == null || !merc.isAlive()) {
                continue;
            }

            x += merc.getX();
            y += merc.getY();
            z += merc.getZ();
            count++;
        }

        if (count == 0) {
            return null;
        }

        return BlockPos.containing(x / count, y / count, z / count);
    }

    /**
     * Squared distances keep the same order as real ones; on a tie the first candidate in the list
     * wins.
     */
    private static MercEntity findNearest(MercEntity from, List<MercEntity> candidates) {
        MercEntity best = null;
        double bestDistance = Double.MAX_VALUE;

        for (MercEntity candidate : candidates) {
            if (candidate == null || !candidate.isAlive()) {
                continue;
            }

            double distance = from.distanceToSqr(candidate);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }

        return best;
    }

    /**
     * Skips entries already removed, so calling this on a partly discarded list is harmless.
     */
    private static void discardAll(List<MercEntity> entities) {
        for (MercEntity entity : entities) {
            if (entity == null || entity.isRemoved()) {
                continue;
            }
            entity.discard();
        }
    }

    /**
     * Counts living mercs of both teams in the box.
     */
    private static int countMercsNearby(ServerLevel level, BlockPos pos, int radius) {
        return level.getEntitiesOfClass(
                MercEntity.class,
                new AABB(pos).inflate(radius),
                entity -> entity.isAlive()
        ).size();
    }

    /**
     * The heightmap position is the first block above the top motion-blocking non-leaf block, the
     * block the feet will occupy. Columns with nothing above the minimum build height, or with no
     * sky view, return null.
     */
    private static BlockPos findSurfaceAt(ServerLevel level, BlockPos origin) {
        BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(origin.getX(), 0, origin.getZ()));
        if (top.getY() <= level.getMinBuildHeight()) {
            return null;
        }
        if (!level.canSeeSky(top)) {
            return null;
        }
        return top;
    }

    /**
     * Checks the floor block below, the feet block and the head block above it.
     */
    private static boolean isSafeSpawnPos(ServerLevel level, BlockPos pos) {
        BlockPos belowPos = pos.below();
        BlockState below = level.getBlockState(belowPos);
        BlockState feet = level.getBlockState(pos);
        BlockState head = level.getBlockState(pos.above());

        // Must be a real floor
        if (!below.isFaceSturdy(level, belowPos, Direction.UP)) {
            return false;
        }

        // No fluid at feet, head or floor
        if (!feet.getFluidState().isEmpty()) {
            return false;
        }
        if (!head.getFluidState().isEmpty()) {
            return false;
        }
        if (!below.getFluidState().isEmpty()) {
            return false;
        }

        // Space for player-size
        if (!feet.canBeReplaced()) {
            return false;
        }
        if (!head.canBeReplaced()) {
            return false;
        }

        // Disallow fluid blocks below
        if (below.getFluidState().is(FluidTags.WATER)) {
            return false;
        }
        if (below.getFluidState().is(FluidTags.LAVA)) {
            return false;
        }

        // Disallow “water-like” floors
        if (below.is(Blocks.WATER)) {
            return false;
        }
        if (below.is(Blocks.LAVA)) {
            return false;
        }

        if (below.is(Blocks.MAGMA_BLOCK)) {
            return false;
        }

        if (below.is(Blocks.CACTUS)) {
            return false;
        }

        if (below.is(Blocks.WITHER_ROSE)) {
            return false;
        }

        if (below.is(Blocks.SWEET_BERRY_BUSH)) {
            return false;
        }

        if (below.is(Blocks.FIRE)) {
            return false;
        }

        if (below.is(Blocks.SOUL_FIRE)) {
            return false;
        }

        if (below.is(Blocks.CAMPFIRE)) {
            return false;
        }

        if (below.is(Blocks.SOUL_CAMPFIRE)) {
            return false;
        }

        if (below.is(Blocks.POWDER_SNOW)) {
            return false;
        }

        // Class checks also catch subclasses of these blocks, beyond the exact blocks matched
        // above.
        if (below.getBlock() instanceof MagmaBlock) {
            return false;
        }

        if (below.getBlock() instanceof CampfireBlock) {
            return false;
        }

        if (below.getBlock() instanceof BaseFireBlock) {
            return false;
        }

        if (below.getBlock() instanceof WitherRoseBlock) {
            return false;
        }

        if (below.getBlock() instanceof BushBlock) {
            return false;
        }

        return true;
    }

    /**
     * A biome with no registry key is rejected, as is any biome missing from the configured list.
     */
    private static boolean isAllowedBiome(ServerLevel level, BlockPos pos) {
        ResourceLocation biomeId = level.getBiome(pos)
                .unwrapKey()
                .map(key -> key.location())
                .orElse(null);
        if (biomeId == null) {
            return false;
        }

        return getAllowedBiomes().contains(biomeId);
    }

    /**
     * Rebuilt from config on each call; entries that fail to parse are skipped, and an empty list
     * allows no biome at all.
     */
    private static Set<ResourceLocation> getAllowedBiomes() {
        Set<ResourceLocation> result = new HashSet<>();
        for (String value : ModCommonConfig.COMMON.spawning.naturalMercs.biomes.get()) {
            ResourceLocation id = ResourceLocation.tryParse(value);
            if (id != null) {
                result.add(id);
            }
        }
        return result;
    }

    private static EntityType<? extends MercEntity> pickRandomMercType(Tf2Team team, RandomSource random) {
        // Any other team gets an empty pool and so a null type, which counts as a failed placement
        // attempt.
        List<Supplier<? extends EntityType<? extends MercEntity>>> pool = switch (team) {
            case RED -> redPool();
            case BLU -> bluPool();
            default -> List.of();
        };

        if (pool.isEmpty()) {
            return null;
        }

        // Uniform pick among the pool entries, with the supplier resolved at call time.
        return pool.get(random.nextInt(pool.size())).get();
    }

    private static List<Supplier<? extends EntityType<? extends MercEntity>>> redPool() {
        return List.of(
                ModEntities.RED_SCOUT,
                ModEntities.RED_SOLDIER,
                ModEntities.RED_PYRO,
                ModEntities.RED_DEMOMAN,
                ModEntities.RED_HEAVY,
                ModEntities.RED_ENGINEER,
                ModEntities.RED_SNIPER,
                ModEntities.RED_MEDIC,
                ModEntities.RED_SPY
        );
    }

    private static List<Supplier<? extends EntityType<? extends MercEntity>>> bluPool() {
        return List.of(
                ModEntities.BLU_SCOUT,
                ModEntities.BLU_SOLDIER,
                ModEntities.BLU_PYRO,
                ModEntities.BLU_DEMOMAN,
                ModEntities.BLU_HEAVY,
                ModEntities.BLU_ENGINEER,
                ModEntities.BLU_SNIPER,
                ModEntities.BLU_MEDIC,
                ModEntities.BLU_SPY
        );
    }

    /**
     * Surface positions of the two team centers from findTeamCenters.
     */
    private record TeamCenters(BlockPos red, BlockPos blu) {
    }
}
