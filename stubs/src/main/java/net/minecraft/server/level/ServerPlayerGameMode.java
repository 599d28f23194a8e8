// Stand-in for the host API net.minecraft.server.level.ServerPlayerGameMode, written from the mod's calls.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    private GameType previousGameModeForPlayer;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType getGameModeForPlayer() { return gameModeForPlayer; }
    public GameType getPreviousGameModeForPlayer() { return previousGameModeForPlayer; }
    public boolean changeGameModeForPlayer(GameType t) {
        if (t == gameModeForPlayer) return false;
        previousGameModeForPlayer = gameModeForPlayer; gameModeForPlayer = t; return true;
    }
    public boolean isCreative() { return gameModeForPlayer.isCreative(); }
    public boolean isSurvival() { return gameModeForPlayer.isSurvival(); }
}
