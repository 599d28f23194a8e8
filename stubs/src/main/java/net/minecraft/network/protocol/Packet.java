// Stand-in for the host API net.minecraft.network.protocol.Packet, written from the mod's calls.
package net.minecraft.network.protocol;

/**
 * Empty here; the game's Packet also declares type() and handle().
 */
public interface Packet<T> {
}
