// Stand-in for DataFixerUpper's Codec: encodes to and decodes from JSON (the only format used here).
package com.mojang.serialization;

import com.google.gson.JsonElement;
import java.util.function.BiFunction;

import net.minecraft.resources.RegistryOps;

public interface Codec<A> {

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    /**
     * Builds a JSON codec from an encode and a decode function, each given the ops (JsonOps or a RegistryOps over it,
     * see RegistryOps.lookup); an exception thrown by either becomes an error result.
     */
    static <A> Codec<A> of(BiFunction<DynamicOps<JsonElement>, ? super A, JsonElement> encode,
            BiFunction<DynamicOps<JsonElement>, JsonElement, ? extends A> decode) {
        return new Codec<>() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                // Only JsonOps, or a RegistryOps wrapping it, is accepted here, whereas a
                // DataFixerUpper Codec built with Codec.of works with any DynamicOps and takes an
                // Encoder and a Decoder rather than two functions.
                if (!isJson(ops)) return DataResult.error(() -> "only JSON is supported, not " + ops);
                try {
                    JsonElement out = encode.apply((DynamicOps<JsonElement>) ops, input);
                    return out == null ? DataResult.error(() -> "cannot encode " + input) : DataResult.success((T) out);
                } catch (RuntimeException failed) {
                    return DataResult.error(() -> String.valueOf(failed.getMessage()));
                }
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                if (!isJson(ops)) return DataResult.error(() -> "only JSON is supported, not " + ops);
                if (input == null) return DataResult.error(() -> "no input");
                try {
                    A out = decode.apply((DynamicOps<JsonElement>) ops, (JsonElement) input);
                    return out == null ? DataResult.error(() -> "cannot decode " + input) : DataResult.success(out);
                } catch (RuntimeException failed) {
                    return DataResult.error(() -> String.valueOf(failed.getMessage()));
                }
            }
        };
    }

    private static boolean isJson(DynamicOps<?> ops) {
        return ops instanceof JsonOps || ops instanceof RegistryOps<?> registryOps && isJson(registryOps.delegate());
    }
}
