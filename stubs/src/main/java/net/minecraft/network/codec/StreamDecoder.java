// Stand-in for the host API net.minecraft.network.codec.StreamDecoder, written from the mod's calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<B, V> {
    V decode(B buffer);
}
