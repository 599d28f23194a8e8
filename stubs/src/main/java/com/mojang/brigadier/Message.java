// Stand-in for the host API com.mojang.brigadier.Message, written from the mod's calls.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
