// Stand-in for DataFixerUpper's Codec. Instead of DynamicOps, values are encoded to and decoded from a plain
// in-memory form: Number, String, Boolean, List<Object> and Map<String, Object> (e.g. what gson yields).
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

public interface Codec<A> {
    DataResult<Object> encodeStart(A input);

    DataResult<A> parse(Object input);

    static <A> Codec<A> of(Function<? super A, DataResult<Object>> encoder, Function<Object, DataResult<A>> decoder) {
        return new Codec<>() {
            @Override
            public DataResult<Object> encodeStart(A input) {
                return encoder.apply(input);
            }

            @Override
            public DataResult<A> parse(Object input) {
                return decoder.apply(input);
            }
        };
    }

    private static <N> Codec<N> number(String kind, Function<Number, N> convert) {
        return of(DataResult::success, o -> o instanceof Number n ? DataResult.success(convert.apply(n))
                : DataResult.error(() -> "Not a " + kind + ": " + o));
    }

    Codec<Integer> INT = number("int", Number::intValue);
    Codec<Float> FLOAT = number("float", Number::floatValue);
    Codec<String> STRING = of(DataResult::success, o -> o instanceof String s ? DataResult.success(s)
            : DataResult.error(() -> "Not a string: " + o));

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return of(s -> encodeStart(from.apply(s)), o -> parse(o).map(to));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return of(s -> encodeStart(from.apply(s)), o -> parse(o).flatMap(a -> to.apply(a).map(s -> (S) s)));
    }

    default Codec<List<A>> listOf() {
        return of(list -> {
            List<Object> out = new ArrayList<>();
            for (A element : list) {
                DataResult<Object> r = encodeStart(element);
                if (r.isError()) {
                    return r;
                }
                out.add(r.getOrThrow());
            }
            return DataResult.success(out);
        }, o -> {
            if (!(o instanceof List<?> in)) {
                return DataResult.error(() -> "Not a list: " + o);
            }
            List<A> out = new ArrayList<>();
            for (Object element : in) {
                DataResult<A> r = parse(element);
                if (r.isError()) {
                    // On the first bad element this returns only that element's message and no
                    // partial list, whereas DataFixerUpper's list codec can return an error that
                    // carries the elements it did decode.
                    return DataResult.error(r.error().get().messageSupplier());
                }
                out.add(r.getOrThrow());
            }
            return DataResult.success(List.copyOf(out));
        });
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> elementCodec) {
        return of(map -> {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<K, V> e : map.entrySet()) {
                DataResult<Object> k = keyCodec.encodeStart(e.getKey());
                DataResult<Object> v = elementCodec.encodeStart(e.getValue());
                if (k.isError()) {
                    return k;
                }
                if (v.isError()) {
                    return v;
                }
                if (!(k.getOrThrow() instanceof String key)) {
                    return DataResult.error(() -> "Map key is not a string: " + k.getOrThrow());
                }
                out.put(key, v.getOrThrow());
            }
            return DataResult.success(out);
        }, o -> {
            if (!(o instanceof Map<?, ?> in)) {
                return DataResult.error(() -> "Not a map: " + o);
            }
            Map<K, V> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : in.entrySet()) {
                DataResult<K> k = keyCodec.parse(e.getKey());
                DataResult<V> v = elementCodec.parse(e.getValue());
                // As with lists, the first bad key or value ends decoding with its message alone
                // and no partial map.
                if (k.isError()) {
                    return DataResult.error(k.error().get().messageSupplier());
                }
                if (v.isError()) {
                    return DataResult.error(v.error().get().messageSupplier());
                }
                out.put(k.getOrThrow(), v.getOrThrow());
            }
            return DataResult.success(Map.copyOf(out));
        });
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.of((value, map) -> encodeStart(value).map(v -> {
            map.put(name, v);
            return map;
        }), map -> map.containsKey(name) ? parse(map.get(name))
                .flatMap(a -> DataResult.success(a)) : DataResult.error(() -> "No key " + name + " in " + map));
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.of((value, map) -> value.isEmpty() ? DataResult.success(map) : encodeStart(value.get()).map(v -> {
            map.put(name, v);
            return map;
        }), map -> map.containsKey(name) ? parse(map.get(name)).map(Optional::of) : DataResult.success(Optional.empty()));
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        MapCodec<Optional<A>> optional = optionalFieldOf(name);
        return MapCodec.of((value, map) -> optional.encode(Objects.equals(value, defaultValue) ? Optional.empty() : Optional.of(value), map),
                map -> optional.decode(map).map(o -> o.orElse(defaultValue)));
    }
}
