// Stand-in for DataFixerUpper's MapCodec: encodes into / decodes from the fields of a Map<String, Object>
// (the plain in-memory form of Codec).
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

public abstract class MapCodec<A> {
    /** Adds this codec's fields for {@code input} to {@code prefix}. */
    public abstract DataResult<Map<String, Object>> encode(A input, Map<String, Object> prefix);

    public abstract DataResult<A> decode(Map<String, Object> input);

    public static <A> MapCodec<A> of(BiFunction<A, Map<String, Object>, DataResult<Map<String, Object>>> encoder,
                                     Function<Map<String, Object>, DataResult<A>> decoder) {
        return new MapCodec<>() {
            @Override
            public DataResult<Map<String, Object>> encode(A input, Map<String, Object> prefix) {
                return encoder.apply(input, prefix);
            }

            @Override
            public DataResult<A> decode(Map<String, Object> input) {
                return decoder.apply(input);
            }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    @SuppressWarnings("unchecked")
    public Codec<A> codec() {
        return Codec.of(a -> encode(a, new LinkedHashMap<>()).map(m -> m),
                o -> o instanceof Map<?, ?> m ? decode((Map<String, Object>) m) : DataResult.error(() -> "Not a map: " + o));
    }
}
