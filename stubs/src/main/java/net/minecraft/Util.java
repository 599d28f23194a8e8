// Stand-in for the host API net.minecraft.Util, written from the mod's calls.
package net.minecraft;

import java.util.function.Consumer;

public final class Util {
    private Util() {}

    public static <T> T make(T object, Consumer<? super T> initializer) {
        initializer.accept(object);
        return object;
    }

    public static long getMillis() { return System.nanoTime() / 1_000_000L; }
}
