// Stand-in for the host API net.minecraft.network.codec.StreamEncoder, written from the mod's calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<B, V> {
    void encode(B buffer, V value);
}
