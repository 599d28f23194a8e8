// Stand-in for the host API net.minecraft.client.MouseHandler, written from the mod's calls.
package net.minecraft.client;

public class MouseHandler {
    private double accumulatedDX;
    private double accumulatedDY;

    /**
     * Only clears the deltas here; the game also turns the player by them.
     */
    public void turnPlayer(double movementTime) { accumulatedDX = 0; accumulatedDY = 0; }
}
