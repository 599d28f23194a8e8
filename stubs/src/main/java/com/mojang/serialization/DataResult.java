// Stand-in for the host API com.mojang.serialization.DataResult, written from the mod's calls.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
    private final R value;
    private final String error;

    private DataResult(R value, String error) { this.value = value; this.error = error; }

    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, null); }
    /**
     * The supplier runs at once, unlike DataFixerUpper, which defers it; no partial value is kept,
     * so resultOrPartial returns empty on any error.
     */
    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, message.get()); }

    public boolean isSuccess() { return error == null; }
    public boolean isError() { return error != null; }
    public Optional<R> result() { return isSuccess() ? Optional.ofNullable(value) : Optional.empty(); }
    public Optional<String> errorMessage() { return Optional.ofNullable(error); }

    public R getOrThrow() {
        if (error != null) throw new IllegalStateException(error);
        return value;
    }

    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (error != null) onError.accept(error);
        return result();
    }

    @SuppressWarnings("unchecked")
    public <T> DataResult<T> map(Function<? super R, ? extends T> f) { return error != null ? (DataResult<T>) this : success(f.apply(value)); }

    @SuppressWarnings("unchecked")
    public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> f) { return error != null ? (DataResult<T>) this : f.apply(value); }

    @Override public String toString() { return error != null ? "DataResult.Error[" + error + "]" : "DataResult.Success[" + value + "]"; }
}
