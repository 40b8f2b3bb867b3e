// Stand-in for DataFixerUpper's Codec: encodes a value to plain Java data (maps, lists, numbers, strings) and back.
package com.mojang.serialization;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public interface Codec<A> {
    /** The value as plain data: Map (string keys), List, Number, String or Boolean; bytes are a list of Byte. */
    DataResult<Object> encodeStart(A value);

    DataResult<A> parse(Object data);

    static <A> Codec<A> of(Function<? super A, DataResult<Object>> encoder, Function<Object, DataResult<A>> decoder) {
        return new Codec<>() {
            @Override public DataResult<Object> encodeStart(A value) { return encoder.apply(value); }
            @Override public DataResult<A> parse(Object data) { return decoder.apply(data); }
        };
    }

    /** A codec for values stored as one Java type, read by a conversion from that type. */
    private static <T, A> Codec<A> primitive(String name, Class<T> stored, Function<T, A> read, Function<A, Object> write) {
        return of(v -> v == null ? DataResult.error(() -> "Null " + name) : DataResult.success(write.apply(v)),
            d -> stored.isInstance(d) ? DataResult.success(read.apply(stored.cast(d)))
                : DataResult.error(() -> "Not a " + name + ": " + d));
    }

    Codec<Boolean> BOOL = of(v -> DataResult.success(v),
        d -> d instanceof Boolean b ? DataResult.success(b)
            : d instanceof Number n ? DataResult.success(n.intValue() != 0)   // numbers stand for booleans in NBT
            : DataResult.error(() -> "Not a boolean: " + d));
    Codec<Integer> INT = primitive("number", Number.class, Number::intValue, v -> v);
    Codec<Float> FLOAT = primitive("number", Number.class, Number::floatValue, v -> v);
    Codec<Double> DOUBLE = primitive("number", Number.class, Number::doubleValue, v -> v);
    Codec<String> STRING = primitive("string", String.class, s -> s, v -> v);
    Codec<ByteBuffer> BYTE_BUFFER = of(
        v -> {
            List<Byte> bytes = new ArrayList<>(v.remaining());
            for (int i = v.position(); i < v.limit(); i++) bytes.add(v.get(i));
            return DataResult.success(bytes);
        },
        d -> {
            if (d instanceof List<?> l && l.stream().allMatch(Number.class::isInstance)) {
                byte[] bytes = new byte[l.size()];
                for (int i = 0; i < bytes.length; i++) bytes[i] = ((Number) l.get(i)).byteValue();
                return DataResult.success(ByteBuffer.wrap(bytes));
            }
            return DataResult.error(() -> "Not a byte array: " + d);
        });

    static Codec<String> string(int minLength, int maxLength) {
        return STRING.validate(s -> s.length() >= minLength && s.length() <= maxLength ? DataResult.success(s)
            : DataResult.error(() -> "String \"" + s + "\" is " + s.length() + " long, outside [" + minLength + ";" + maxLength + "]"));
    }

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(v -> v >= min && v <= max ? DataResult.success(v)
            : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]"));
    }

    static Codec<Double> doubleRange(double min, double max) {
        return DOUBLE.validate(v -> v >= min && v <= max ? DataResult.success(v)
            : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]"));
    }

    /** A map of any keys: each key must encode to a string. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keys, Codec<V> values) {
        return of(map -> {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<K, V> e : map.entrySet()) {
                DataResult<Object> k = keys.encodeStart(e.getKey());
                DataResult<Object> v = values.encodeStart(e.getValue());
                if (k.isError()) return k;
                if (v.isError()) return v;
                if (!(k.getOrThrow() instanceof String s)) return DataResult.error(() -> "Map key is not a string: " + e.getKey());
                out.put(s, v.getOrThrow());
            }
            return DataResult.success(out);
        }, d -> {
            if (!(d instanceof Map<?, ?> in)) return DataResult.error(() -> "Not a map: " + d);
            Map<K, V> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : in.entrySet()) {
                DataResult<K> k = keys.parse(e.getKey());
                DataResult<V> v = values.parse(e.getValue());
                // The first bad entry ends decoding here, unlike DataFixerUpper's map codec, which
                // collects every entry error and keeps the good entries as a partial result.
                if (k.isError()) return DataResult.error(() -> k.message().orElseThrow());
                if (v.isError()) return DataResult.error(() -> "Key " + e.getKey() + ": " + v.message().orElseThrow());
                out.put(k.getOrThrow(), v.getOrThrow());
            }
            return DataResult.success(out);
        });
    }

    /** This codec, refusing values (either way) that the check turns into errors. */
    default Codec<A> validate(Function<A, DataResult<A>> check) {
        Codec<A> self = this;
        return of(v -> check.apply(v).flatMap(self::encodeStart), d -> self.parse(d).flatMap(check));
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return of(v -> self.encodeStart(from.apply(v)), d -> self.parse(d).map(to));
    }

    default Codec<List<A>> listOf(int minSize, int maxSize) {
        Codec<A> self = this;
        Function<Integer, Optional<String>> size = n -> n < minSize || n > maxSize
            ? Optional.of("List has " + n + " elements, outside [" + minSize + ";" + maxSize + "]") : Optional.empty();
        return of(list -> {
            Optional<String> bad = size.apply(list.size());
            if (bad.isPresent()) return DataResult.error(bad::get);
            List<Object> out = new ArrayList<>(list.size());
            for (A a : list) {
                DataResult<Object> r = self.encodeStart(a);
                if (r.isError()) return r;
                out.add(r.getOrThrow());
            }
            return DataResult.success(out);
        }, d -> {
            if (!(d instanceof List<?> in)) return DataResult.error(() -> "Not a list: " + d);
            Optional<String> bad = size.apply(in.size());
            if (bad.isPresent()) return DataResult.error(bad::get);
            List<A> out = new ArrayList<>(in.size());
            for (int i = 0; i < in.size(); i++) {
                DataResult<A> r = self.parse(in.get(i));
                int at = i;
                // The first bad element ends decoding here with no partial list, unlike
                // DataFixerUpper's list codec, which gathers every element error together with the
                // elements that did decode.
                if (r.isError()) return DataResult.error(() -> "Element " + at + ": " + r.message().orElseThrow());
                out.add(r.getOrThrow());
            }
            return DataResult.success(List.copyOf(out));
        });
    }

    /** This codec as the value of one key of a record. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return MapCodec.of((value, map) -> self.encodeStart(value).map(v -> {
            map.put(name, v);
            return map;
        }), map -> {
            if (!map.containsKey(name)) return DataResult.error(() -> "No key " + name + " in " + map);
            DataResult<A> r = self.parse(map.get(name));
            return r.isSuccess() ? r : DataResult.error(() -> name + ": " + r.message().orElseThrow());
        });
    }

    /** A key that may be absent: an absent key reads as empty, and empty writes nothing. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return MapCodec.of((value, map) -> value.isEmpty() ? DataResult.success(map)
            : self.encodeStart(value.get()).map(v -> {
                map.put(name, v);
                return map;
            }), map -> map.containsKey(name) ? self.parse(map.get(name)).map(Optional::of)
            : DataResult.success(Optional.empty()));
    }

    /** A key that may be absent: an absent key reads as the default, and the default writes nothing. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue),
            v -> v == null || v.equals(defaultValue) ? Optional.empty() : Optional.of(v));
    }
}
