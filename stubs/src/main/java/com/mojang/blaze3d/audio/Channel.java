// Stand-in for the host API com.mojang.blaze3d.audio.Channel, written from the mod's calls.
package com.mojang.blaze3d.audio;

public class Channel {
    private final int source;

    public Channel(int source) { this.source = source; }
}
