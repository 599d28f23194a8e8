// Stand-in for the host API net.minecraft.client.KeyboardHandler, written from the mod's calls.
package net.minecraft.client;

public class KeyboardHandler {
    /**
     * Empty here; the game's handler acts on the key press.
     */
    public void keyPress(long window, int key, int scanCode, int action, int modifiers) {}
}
