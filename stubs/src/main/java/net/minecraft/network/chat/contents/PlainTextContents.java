// Stand-in for the host API net.minecraft.network.chat.contents.PlainTextContents, written from the mod's calls.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record PlainTextContents(String text) implements ComponentContents {
}
