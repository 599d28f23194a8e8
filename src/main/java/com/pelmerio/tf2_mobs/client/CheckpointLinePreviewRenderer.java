/*
 * While the local player holds a red or BLU checkpoint item in either hand, previews the
 * checkpoint route with coloured dust particles every client tick. Matching checkpoint blocks in
 * loaded chunks near the player are grouped by their INDEX value and cached in static state. The
 * cache is rebuilt when the held team changes or a countdown runs out, and it is cleared when
 * nothing relevant is held. Each block of an index gets lines to the nearest blocks of the next
 * index present, from index 1 up to 9.
 */
package com.pelmerio.tf2_mobs.client;

import com.pelmerio.tf2_mobs.common.block.TeamCheckpointBlock;
import com.pelmerio.tf2_mobs.common.registry.ModBlocks;
import com.pelmerio.tf2_mobs.common.registry.ModItems;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "tf2_mobs", value = Dist.CLIENT)
public final class CheckpointLinePreviewRenderer {
    private static final Vector3f RED_COLOR = new Vector3f(1.0F, 0.20F, 0.20F);
    private static final Vector3f BLU_COLOR = new Vector3f(0.25F, 0.45F, 1.0F);
    private static final float PARTICLE_SIZE = 0.8F;
    private static final double PARTICLE_SPACING = 0.9D;
    /**
     * Caps the scan radius even when the client render distance is larger, so at most 17 by 17
     * chunks are scanned.
     */
    private static final int MAX_SCAN_CHUNK_RADIUS = 8;
    private static final int RESCAN_INTERVAL_TICKS = 30;

    private static Tf2Team cachedTeam = Tf2Team.NONE;
    /**
     * Maps a checkpoint index to every matching block position found with that index, since
     * several blocks can share one index.
     */
    private static Map<Integer, List<BlockPos>> cachedPointsByIndex = new HashMap<>();
    /**
     * Ticks remaining before the next rescan; a value of zero forces a rescan on the next tick
     * that has a checkpoint item held.
     */
    private static int rescanCooldown = 0;

    private CheckpointLinePreviewRenderer() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        ClientLevel level = minecraft.level;
        if (player == null || level == null) {
            // Resetting here makes the next tick with a held item scan immediately instead of
            // waiting for a cooldown.
            clearCache();
            return;
        }

        Tf2Team heldTeam = getHeldCheckpointTeam(player);
        if (heldTeam == Tf2Team.NONE) {
            clearCache();
            return;
        }

        // After a rescan sets the countdown to 30, it is decremented on 30 ticks before reaching
        // zero, so a steady hold rescans every 31 ticks.
        if (heldTeam != cachedTeam || rescanCooldown <= 0) {
            cachedTeam = heldTeam;
            cachedPointsByIndex = scanLoadedCheckpoints(level, player, heldTeam);
            rescanCooldown = RESCAN_INTERVAL_TICKS;
        } else {
            rescanCooldown--;
        }

        if (cachedPointsByIndex.isEmpty()) {
            return;
        }

        Vector3f color = heldTeam == Tf2Team.BLU ? BLU_COLOR : RED_COLOR;
        spawnAllLines(level, player, cachedPointsByIndex, color);
    }

    private static void clearCache() {
        cachedTeam = Tf2Team.NONE;
        cachedPointsByIndex = new HashMap<>();
        rescanCooldown = 0;
    }

    /**
     * The main hand is checked first, so it decides the team when the two hands hold different
     * checkpoint items.
     */
    private static Tf2Team getHeldCheckpointTeam(LocalPlayer player) {
        Item mainHand = player.getMainHandItem().getItem();
        if (mainHand == ModItems.RED_CHECKPOINT.get()) {
            return Tf2Team.RED;
        }
        if (mainHand == ModItems.BLU_CHECKPOINT.get()) {
            return Tf2Team.BLU;
        }

        Item offHand = player.getOffhandItem().getItem();
        if (offHand == ModItems.RED_CHECKPOINT.get()) {
            return Tf2Team.RED;
        }
        if (offHand == ModItems.BLU_CHECKPOINT.get()) {
            return Tf2Team.BLU;
        }

        return Tf2Team.NONE;
    }

    private static Map<Integer, List<BlockPos>> scanLoadedCheckpoints(ClientLevel level, LocalPlayer player, Tf2Team team) {
        Map<Integer, List<BlockPos>> result = new HashMap<>();

        Block targetBlock = switch (team) {
            case RED -> ModBlocks.RED_CHECKPOINT.get();
            case BLU -> ModBlocks.BLU_CHECKPOINT.get();
            default -> null;
        };
        // Team NONE yields an empty map.
        if (targetBlock == null) {
            return result;
        }

        Minecraft minecraft = Minecraft.getInstance();
        int renderDistance = Math.min(minecraft.options.renderDistance().get(), MAX_SCAN_CHUNK_RADIUS);
        int playerChunkX = SectionPos.blockToSectionCoord(Mth.floor(player.getX()));
        int playerChunkZ = SectionPos.blockToSectionCoord(Mth.floor(player.getZ()));
        int minSection = level.getMinSection();

        for (int chunkX = playerChunkX - renderDistance; chunkX <= playerChunkX + renderDistance; chunkX++) {
            for (int chunkZ = playerChunkZ - renderDistance; chunkZ <= playerChunkZ + renderDistance; chunkZ++) {
                // Skips chunks the client has not loaded, so only nearby loaded terrain is ever
                // searched.
                if (!level.hasChunk(chunkX, chunkZ)) {
                    continue;
                }

                LevelChunk chunk = level.getChunk(chunkX, chunkZ);
                LevelChunkSection[] sections = chunk.getSections();
                for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
                    LevelChunkSection section = sections[sectionIndex];
                    // Null or all-air sections cannot contain a checkpoint, so their 4096 block
                    // lookups are skipped.
                    if (section == null || section.hasOnlyAir()) {
                        continue;
                    }

                    // Array position 0 is the lowest section, so the world section Y is offset
                    // from the level's minimum section.
                    int sectionY = minSection + sectionIndex;
                    int baseX = SectionPos.sectionToBlockCoord(chunkX);
                    int baseY = SectionPos.sectionToBlockCoord(sectionY);
                    int baseZ = SectionPos.sectionToBlockCoord(chunkZ);

                    for (int x = 0; x < 16; x++) {
                        for (int y = 0; y < 16; y++) {
                            for (int z = 0; z < 16; z++) {
                                BlockState state = section.getBlockState(x, y, z);
                                // The instanceof check ensures the block really has the INDEX
                                // property before getValue reads it.
                                if (state.getBlock() != targetBlock || !(state.getBlock() instanceof TeamCheckpointBlock)) {
                                    continue;
                                }

                                int index = state.getValue(TeamCheckpointBlock.INDEX);
                                BlockPos pos = new BlockPos(baseX + x, baseY + y, baseZ + z);
                                result.computeIfAbsent(index, ignored -> new ArrayList<>()).add(pos);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    private static void spawnAllLines(ClientLevel level, LocalPlayer player, Map<Integer, List<BlockPos>> pointsByIndex, Vector3f color) {
        // Only indices 1 through 9 are used as line sources, and findNextExistingIndex also stops
        // at 9, so blocks with any other index are never linked.
        for (int index = 1; index <= 9; index++) {
            List<BlockPos> fromList = pointsByIndex.get(index);
            if (fromList == null || fromList.isEmpty()) {
                continue;
            }

            // Gaps are bridged: if only indices 1 and 3 exist, index 1 connects to 3; the highest
            // present index returns -1 and gets no outgoing line.
            int nextIndex = findNextExistingIndex(pointsByIndex, index);
            if (nextIndex < 0) {
                continue;
            }

            List<BlockPos> targetList = pointsByIndex.get(nextIndex);
            if (targetList == null || targetList.isEmpty()) {
                continue;
            }

            for (BlockPos from : fromList) {
                List<BlockPos> chosenTargets = chooseTargetsForPreview(from, targetList);
                for (BlockPos to : chosenTargets) {
                    spawnDustLine(level, from, to, color, player.tickCount);
                }
            }
        }
    }

    private static int findNextExistingIndex(Map<Integer, List<BlockPos>> pointsByIndex, int currentIndex) {
        for (int next = currentIndex + 1; next <= 9; next++) {
            List<BlockPos> list = pointsByIndex.get(next);
            if (list != null && !list.isEmpty()) {
                return next;
            }
        }
        return -1;
    }

    /**
     * Returns the nearest candidate plus every candidate whose distance is within 5 blocks of the
     * nearest one; distances 10, 13 and 16 keep 10 and 13 but not 16. Because the list is sorted,
     * the loop can stop at the first miss.
     */
    private static List<BlockPos> chooseTargetsForPreview(BlockPos from, List<BlockPos> candidates) {
        if (candidates.isEmpty()) {
            return List.of();
        }

        List<BlockPos> sorted = new ArrayList<>(candidates);
        sorted.sort(Comparator.comparingDouble(candidate -> distance(from, candidate)));

        BlockPos nearest = sorted.get(0);
        double nearestDist = distance(from, nearest);
        List<BlockPos> result = new ArrayList<>();
        result.add(nearest);

        for (int i = 1; i < sorted.size(); i++) {
            BlockPos pos = sorted.get(i);
            double dist = distance(from, pos);
            if (Math.abs(dist - nearestDist) <= 5D) {
                result.add(pos);
            } else {
                break;
            }
        }

        return result;
    }

    /**
     * Returns the Euclidean distance between the two block centres; the half-block offsets cancel
     * out.
     */
    private static double distance(BlockPos a, BlockPos b) {
        double dx = (a.getX() + 0.5D) - (b.getX() + 0.5D);
        double dy = (a.getY() + 0.5D) - (b.getY() + 0.5D);
        double dz = (a.getZ() + 0.5D) - (b.getZ() + 0.5D);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static void spawnDustLine(ClientLevel level, BlockPos from, BlockPos to, Vector3f color, int tickCount) {
        Vec3 start = Vec3.atCenterOf(from);
        Vec3 end = Vec3.atCenterOf(to);
        Vec3 delta = end.subtract(start);
        double length = delta.length();
        // Two identical positions would give a zero vector that cannot be normalized, so no line
        // is drawn.
        if (length <= 0.001D) {
            return;
        }

        Vec3 dir = delta.normalize();
        // A 9-block line gives 9 / 0.9 = 10 steps, which places 11 particles because both ends are
        // included.
        int steps = Math.max(1, Mth.ceil(length / PARTICLE_SPACING));
        // The phase cycles through 0, 0.15, 0.30 and 0.45 over four ticks, moving every particle
        // forward along the line so the dots appear to crawl toward the target.
        double phase = (tickCount % 4) * 0.15D;
        DustParticleOptions dust = new DustParticleOptions(color, PARTICLE_SIZE);

        for (int i = 0; i <= steps; i++) {
            // For length 9 and phase 0.30, each t is shifted by about 0.033, so the last
            // particle's t of about 1.033 wraps back to about 0.033 near the start.
            double t = (double) i / (double) steps + phase / Math.max(length, 1.0D);
            if (t > 1.0D) {
                t -= 1.0D;
            }
            Vec3 p = start.add(dir.scale(length * t));
            // Zero velocity keeps each dust particle where it was placed.
            level.addParticle(dust, p.x, p.y, p.z, 0.0D, 0.0D, 0.0D);
        }
    }
}
