// Stand-in for the host API com.mojang.serialization.Codec, written from the mod's calls.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public interface Codec<A> {
    DataResult<A> read(JsonElement input);

    DataResult<JsonElement> write(A value);

    /**
     * The ops argument is ignored; this stub only reads Gson JSON.
     */
    default DataResult<A> parse(JsonOps ops, JsonElement input) { return read(input); }

    default DataResult<JsonElement> encodeStart(JsonOps ops, A value) { return write(value); }

    static <A> Codec<A> of(Function<JsonElement, DataResult<A>> reader, Function<A, DataResult<JsonElement>> writer) {
        return new Codec<>() {
            @Override public DataResult<A> read(JsonElement in) {
                // Any RuntimeException thrown by the reader becomes an error result, whereas
                // DataFixerUpper's Codec.of does not catch exceptions.
                try { return reader.apply(in); } catch (RuntimeException e) { return DataResult.error(() -> "Cannot read " + in + ": " + e.getMessage()); }
            }
            @Override public DataResult<JsonElement> write(A value) { return writer.apply(value); }
        };
    }

    private static <A> Codec<A> primitive(Function<JsonPrimitive, A> reader, Function<A, JsonPrimitive> writer) {
        return of(in -> in != null && in.isJsonPrimitive() ? DataResult.success(reader.apply(in.getAsJsonPrimitive()))
                : DataResult.error(() -> "Not a primitive: " + in), v -> DataResult.success(writer.apply(v)));
    }

    Codec<Boolean> BOOL = primitive(p -> p.isBoolean() ? p.getAsBoolean() : p.getAsInt() != 0, JsonPrimitive::new);
    Codec<Integer> INT = primitive(JsonPrimitive::getAsInt, JsonPrimitive::new);
    Codec<Long> LONG = primitive(JsonPrimitive::getAsLong, JsonPrimitive::new);
    Codec<Float> FLOAT = primitive(JsonPrimitive::getAsFloat, JsonPrimitive::new);
    Codec<Double> DOUBLE = primitive(JsonPrimitive::getAsDouble, JsonPrimitive::new);
    Codec<String> STRING = primitive(JsonPrimitive::getAsString, JsonPrimitive::new);

    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        Codec<A> self = this;
        return of(in -> self.read(in).map(to), b -> self.write(from.apply(b)));
    }

    default <B> Codec<B> comapFlatMap(Function<? super A, ? extends DataResult<? extends B>> to, Function<? super B, ? extends A> from) {
        Codec<A> self = this;
        return of(in -> self.read(in).flatMap(a -> to.apply(a).map(b -> (B) b)), b -> self.write(from.apply(b)));
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return of(in -> {
            if (in == null || !in.isJsonArray()) return DataResult.error(() -> "Not a list: " + in);
            List<A> out = new ArrayList<>();
            for (JsonElement e : in.getAsJsonArray()) {
                DataResult<A> r = self.read(e);
                // Stops at the first bad element with no partial list, while DataFixerUpper keeps
                // decoding and reports a partial result alongside the error.
                if (r.isError()) return DataResult.error(() -> r.errorMessage().orElse(""));
                out.add(r.getOrThrow());
            }
            return DataResult.success(out);
        }, list -> {
            JsonArray arr = new JsonArray();
            for (A a : list) {
                DataResult<JsonElement> r = self.write(a);
                if (r.isError()) return r;
                arr.add(r.getOrThrow());
            }
            return DataResult.success(arr);
        });
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        // On encode, a value whose codec fails is silently left out of the object, whereas
        // DataFixerUpper reports the encoding error.
        return MapCodec.of(obj -> obj.has(name) ? self.read(obj.get(name)) : DataResult.error(() -> "No key " + name),
                (value, obj) -> self.write(value).result().ifPresent(j -> obj.add(name, j)));
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return MapCodec.of(obj -> obj.has(name) ? self.read(obj.get(name)).map(Optional::of) : DataResult.success(Optional.empty()),
                (value, obj) -> value.ifPresent(v -> self.write(v).result().ifPresent(j -> obj.add(name, j))));
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        Codec<A> self = this;
        return MapCodec.of(obj -> obj.has(name) ? self.read(obj.get(name)) : DataResult.success(defaultValue),
                (value, obj) -> { if (!java.util.Objects.equals(value, defaultValue)) self.write(value).result().ifPresent(j -> obj.add(name, j)); });
    }

    static <A> Codec<A> unit(A value) {
        return of(in -> DataResult.success(value), v -> DataResult.success(new JsonObject()));
    }
}
