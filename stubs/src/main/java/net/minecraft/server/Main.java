// Stand-in for the host API net.minecraft.server.Main, written from the mod's calls.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;

/**
 * Loads the mods, starts the server with one player at the spawn, then runs each line of standard
 * input as a command of that player (op level 4), prints the feedback and ticks the server 20 times.
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        MinecraftServer server = Bootstrap.start(Dist.DEDICATED_SERVER);
        ServerPlayer player = server.getPlayerList().getPlayers().get(0);
        System.out.println("Server started; running commands as " + player.getGameProfile().getName());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            // Commands run as the player at level 4; a real dedicated server's console uses the
            // server's own source.
            CommandSourceStack source = new CommandSourceStack(server, player.serverLevel(), player.position(), player, 4);
            server.getCommands().performPrefixedCommand(source, line);
            source.getFeedback().forEach(f -> System.out.println(f.message().getString()));
            for (int i = 0; i < 20; i++) server.tick();
        }
        server.stopServer();
    }
}
