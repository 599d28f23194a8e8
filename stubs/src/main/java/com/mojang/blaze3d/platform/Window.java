// Stand-in for the host API com.mojang.blaze3d.platform.Window, written from the mod's calls.
package com.mojang.blaze3d.platform;

public class Window {
    private final long window;
    /**
     * Fixed here; real Window computes it.
     */
    private int guiScaledWidth = 427, guiScaledHeight = 240;

    public Window(long window) { this.window = window; }

    public long getWindow() { return window; }
    public int getGuiScaledWidth() { return guiScaledWidth; }
    public int getGuiScaledHeight() { return guiScaledHeight; }
}
