// Stand-in for the host API net.minecraft.network.chat.ComponentContents, written from the mod's calls.
package net.minecraft.network.chat;

public interface ComponentContents {
    String text();
}
