// Stand-in for DataFixerUpper's DataResult: a value or an error message.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class DataResult<R> {
    private final R result;
    private final PartialResult<R> error;

    private DataResult(R result, PartialResult<R> error) {
        this.result = result;
        this.error = error;
    }

    public static <R> DataResult<R> success(R result) {
        return new DataResult<>(result, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        // The message supplier is called at once here, whereas DataFixerUpper's error keeps the
        // supplier and calls it only when the message is read.
        return new DataResult<>(null, new PartialResult<>(message.get(), Optional.empty()));
    }

    public Optional<R> result() {
        return Optional.ofNullable(result);
    }

    public Optional<PartialResult<R>> error() {
        return Optional.ofNullable(error);
    }

    /** The value; on error the message goes to onError and the partial value, if any, is given. */
    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (error != null) {
            onError.accept(error.message());
            return error.partialResult();
        }
        return Optional.ofNullable(result);
    }

    /** The value, or an IllegalStateException carrying the error message. */
    public R getOrThrow(boolean allowPartial, Consumer<String> onError) {
        if (error != null) {
            onError.accept(error.message());
            // The only error factory here always stores an empty partial value, so this branch
            // never returns. DataFixerUpper also has error overloads that carry a partial value.
            if (allowPartial && error.partialResult().isPresent()) return error.partialResult().get();
            throw new IllegalStateException(error.message());
        }
        return result;
    }

    @Override
    public String toString() {
        return error != null ? "DataResult.Error['" + error.message() + "']" : "DataResult.Success[" + result + "]";
    }

    /** What an error result carries: its message and a partial value when one was made. */
    public record PartialResult<R>(String message, Optional<R> partialResult) {
    }
}
