// Stand-in for DataFixerUpper's MapCodec: encodes a value as some keys of a string-keyed map, and back.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

public abstract class MapCodec<A> {
    /** Puts the value's keys into the map and returns it. */
    public abstract DataResult<Map<String, Object>> encode(A value, Map<String, Object> map);

    public abstract DataResult<A> decode(Map<String, Object> map);

    public static <A> MapCodec<A> of(BiFunction<A, Map<String, Object>, DataResult<Map<String, Object>>> encoder,
                                     Function<Map<String, Object>, DataResult<A>> decoder) {
        return new MapCodec<>() {
            @Override public DataResult<Map<String, Object>> encode(A value, Map<String, Object> map) { return encoder.apply(value, map); }
            @Override public DataResult<A> decode(Map<String, Object> map) { return decoder.apply(map); }
        };
    }

    /** Writes no keys; reads the supplier's value. */
    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return of((v, map) -> DataResult.success(map), map -> DataResult.success(value.get()));
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return of((v, map) -> self.encode(from.apply(v), map), map -> self.decode(map).map(to));
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    /** The map itself as the encoded value. */
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return Codec.of(v -> self.encode(v, new LinkedHashMap<>()).map(m -> m), d -> {
            if (!(d instanceof Map<?, ?> in)) return DataResult.error(() -> "Not a map: " + d);
            Map<String, Object> map = new LinkedHashMap<>();
            in.forEach((k, v) -> map.put(String.valueOf(k), v));
            return self.decode(map);
        });
    }
}
