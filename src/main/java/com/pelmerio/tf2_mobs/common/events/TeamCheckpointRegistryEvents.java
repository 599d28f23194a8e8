/*
 * Keeps TeamCheckpointRegistry in step with loaded terrain on the server. Chunks are added when
 * they load and removed by position when they unload. All entries for a level are cleared when
 * that level unloads. Client levels are ignored by every handler.
 */
package com.pelmerio.tf2_mobs.common.events;

import com.pelmerio.tf2_mobs.common.ai.TeamCheckpointRegistry;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = "tf2_mobs")
public final class TeamCheckpointRegistryEvents {

    private TeamCheckpointRegistryEvents() {
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }

        // Only full LevelChunks are scanned; other chunk types that fire a load event are skipped.
        if (!(event.getChunk() instanceof LevelChunk levelChunk)) {
            return;
        }

        TeamCheckpointRegistry.addFromChunk(serverLevel, levelChunk);
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }

        // Removal needs only the chunk position, so it runs for every chunk type.
        TeamCheckpointRegistry.removeFromChunk(serverLevel, event.getChunk().getPos());
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }

        // Clears everything still registered for the level so no entries outlive it.
        TeamCheckpointRegistry.clearLevel(serverLevel);
    }
}
