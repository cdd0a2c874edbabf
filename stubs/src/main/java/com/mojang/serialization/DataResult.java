// Stand-in for DataFixerUpper's DataResult: a value, or an error message with an optional partial value.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Carries no lifecycle, unlike DataFixerUpper's DataResult, so nothing here records or checks
 * whether a result is stable or experimental.
 */
public final class DataResult<R> {
    private final R value;
    private final Supplier<String> message;
    private final boolean success;

    private DataResult(R value, Supplier<String> message, boolean success) {
        this.value = value;
        this.message = message;
        this.success = success;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null, true);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, message, false);
    }

    public static <R> DataResult<R> error(Supplier<String> message, R partial) {
        return new DataResult<>(partial, message, false);
    }

    /** The error of a failed result. */
    public record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) {
        public String message() {
            return messageSupplier.get();
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isError() {
        return !success;
    }

    public Optional<R> result() {
        return success ? Optional.ofNullable(value) : Optional.empty();
    }

    public Optional<Error<R>> error() {
        return success ? Optional.empty() : Optional.of(new Error<>(message, Optional.ofNullable(value)));
    }

    public R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (!success) throw exception.apply(message.get());
        return value;
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
        return success ? success(f.apply(value)) : new DataResult<>(value == null ? null : f.apply(value), message, false);
    }

    public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> f) {
        if (success) return f.apply(value);
        if (value == null) return error(message);
        DataResult<T> next = f.apply(value);
        Supplier<String> msg = next.success ? message : () -> message.get() + "; " + next.message.get();
        return new DataResult<>(next.value, msg, false);
    }

    public DataResult<R> mapError(Function<String, String> f) {
        return success ? this : new DataResult<>(value, () -> f.apply(message.get()), false);
    }

    @Override
    public String toString() {
        return success ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + message.get() + "']";
    }
}
