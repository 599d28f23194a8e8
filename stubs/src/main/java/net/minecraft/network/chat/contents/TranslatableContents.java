// Stand-in for the host API net.minecraft.network.chat.contents.TranslatableContents, written from the mod's calls.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

/**
 * Lacks the fallback text that Minecraft's TranslatableContents carries.
 */
public record TranslatableContents(String key, Object[] args) implements ComponentContents {
    public String getKey() { return key; }
    public Object[] getArgs() { return args; }

    @Override
    public String text() { return key; }

    @Override public boolean equals(Object o) { return o instanceof TranslatableContents t && t.key.equals(key) && java.util.Arrays.equals(t.args, args); }
    @Override public int hashCode() { return 31 * key.hashCode() + java.util.Arrays.hashCode(args); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + java.util.Arrays.toString(args) + "}"; }
}
