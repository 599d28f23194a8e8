// Stand-in for the host API net.neoforged.neoforge.server.ServerLifecycleHooks, written from the mod's calls.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

/** The server that is running, for code with no level or player at hand. */
public class ServerLifecycleHooks {
    private static MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() { return currentServer; }

    /** Called by the server when it starts (its instance) and stops (null). */
    public static void setCurrentServer(MinecraftServer server) { currentServer = server; }
}
