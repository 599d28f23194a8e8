// Stand-in for the host API net.minecraft.network.protocol.game.ServerboundPlayerActionPacket, written from the mod's calls.
package net.minecraft.network.protocol.game;

public class ServerboundPlayerActionPacket {
    /**
     * Only the first three of the game's actions, in the same order, so their ordinals match.
     */
    public enum Action { START_DESTROY_BLOCK, ABORT_DESTROY_BLOCK, STOP_DESTROY_BLOCK }
}
