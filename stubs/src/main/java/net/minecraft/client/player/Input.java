// Stand-in for the host API net.minecraft.client.player.Input, written from the mod's calls.
package net.minecraft.client.player;

public class Input {
    public float leftImpulse;
    public float forwardImpulse;
    public boolean up, down, left, right, jumping, shiftKeyDown;
}
