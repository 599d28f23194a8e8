// Stand-in for the host API com.mojang.serialization.JsonOps, written from the mod's calls.
package com.mojang.serialization;

/**
 * Carries no operations, unlike the library's JsonOps.
 */
public final class JsonOps {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {}
}
