package com.pelmerio.tf2_mobs;

import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;

/** Boots the mod through the host's start (client dist: one process, as in single-player). */
public final class TestHost {
    public final MinecraftServer server = Bootstrap.start(Dist.CLIENT);
    public final ServerLevel level = server.overworld();
    /**
     * Assumes the start leaves at least one player online. get(0) throws if there is none.
     */
    public final ServerPlayer player = server.getPlayerList().getPlayers().get(0);

    /** Whether the player has done the mod's advancement of that name, as the host loaded it from the data pack. */
    public static boolean advancementDone(ServerPlayer player, String name) {
        // getOrStartProgress gives empty progress for an advancement that has not been begun, so
        // the result is false rather than missing.
        return player.getAdvancements().getOrStartProgress(player.server.getAdvancements().get(
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("tf2_mobs", name))).isDone();
    }

    /**
     * Each server.tick runs one game tick, and there are 20 of them per second.
     */
    public void ticks(int n) {
        for (int i = 0; i < n; i++) server.tick();
    }
}
