// Stand-in for the host API net.minecraft.client.gui.Font, written from the mod's calls.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    public final int lineHeight = 9;

    /**
     * Six units per character here; the game measures each glyph.
     */
    public int width(String text) { return text == null ? 0 : text.length() * 6; }
    public int width(Component text) { return width(text.getString()); }
}
