// Stand-in for the host API com.mojang.serialization.MapCodec, written from the mod's calls.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.BiConsumer;
import java.util.function.Function;

public interface MapCodec<A> {
    DataResult<A> read(JsonObject input);

    void write(A value, JsonObject output);

    static <A> MapCodec<A> of(Function<JsonObject, DataResult<A>> reader, BiConsumer<A, JsonObject> writer) {
        return new MapCodec<>() {
            @Override public DataResult<A> read(JsonObject in) {
                // A RuntimeException from the reader becomes an error result here; DataFixerUpper
                // does not catch it.
                try { return reader.apply(in); } catch (RuntimeException e) { return DataResult.error(() -> "Cannot read " + in + ": " + e.getMessage()); }
            }
            @Override public void write(A value, JsonObject out) { writer.accept(value, out); }
        };
    }

    default <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(getter, this);
    }

    default Codec<A> codec() {
        MapCodec<A> self = this;
        return Codec.of(in -> in != null && in.isJsonObject() ? self.read(in.getAsJsonObject()) : DataResult.error(() -> "Not a map: " + in),
                v -> { JsonObject o = new JsonObject(); self.write(v, o); return DataResult.success((JsonElement) o); });
    }
}
