// Stand-in for the host API net.minecraft.server.level.ClientInformation, written from the mod's calls.
package net.minecraft.server.level;

/**
 * Only two settings here; the real record holds more client options.
 */
public record ClientInformation(String language, int viewDistance) {
    public static ClientInformation createDefault() { return new ClientInformation("en_us", 2); }
}
