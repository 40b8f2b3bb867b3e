// Stand-in for DataFixerUpper's RecordCodecBuilder: one field per getter, grouped and applied to a constructor.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/** A field of a record O: its codec, and how to read it from an O. */
public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return builder.apply(new Instance<>()).codec;
    }

    /** The record codec over the fields: each is encoded from its getter, and decoded values go to the constructor. */
    @SuppressWarnings("unchecked")
    private static <O> RecordCodecBuilder<O, O> build(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> ctor) {
        MapCodec<O> codec = MapCodec.of((value, map) -> {
            for (RecordCodecBuilder<O, ?> f : fields) {
                RecordCodecBuilder<O, Object> field = (RecordCodecBuilder<O, Object>) f;
                DataResult<Map<String, Object>> r = field.codec.encode(field.getter.apply(value), map);
                if (r.isError()) return r;
            }
            return DataResult.success(map);
        }, map -> {
            Object[] values = new Object[fields.size()];
            for (int i = 0; i < values.length; i++) {
                DataResult<?> r = fields.get(i).codec.decode(map);
                if (r.isError()) return DataResult.error(() -> r.message().orElseThrow());
                values[i] = r.getOrThrow();
            }
            return DataResult.success(ctor.apply(values));
        });
        return new RecordCodecBuilder<>(o -> o, codec);
    }

    public interface Function3<A, B, C, R> { R apply(A a, B b, C c); }
    public interface Function4<A, B, C, D, R> { R apply(A a, B b, C c, D d); }
    public interface Function7<A, B, C, D, E, F, G, R> { R apply(A a, B b, C c, D d, E e, F f, G g); }

    /** Where a record's fields are grouped; group(...).apply(instance, constructor) makes the record's builder. */
    @SuppressWarnings("unchecked")
    public static final class Instance<O> {
        private Instance() {}

        /**
         * Instance here can group only two, three, four or seven fields, unlike DataFixerUpper,
         * whose group takes anywhere from one to sixteen.
         */
        public <F1, F2> P2<O, F1, F2> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
            return new P2<>(List.of(f1, f2));
        }

        public <F1, F2, F3> P3<O, F1, F2, F3> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
                                                    RecordCodecBuilder<O, F3> f3) {
            return new P3<>(List.of(f1, f2, f3));
        }

        public <F1, F2, F3, F4> P4<O, F1, F2, F3, F4> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
                                                            RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4) {
            return new P4<>(List.of(f1, f2, f3, f4));
        }

        public <F1, F2, F3, F4, F5, F6, F7> P7<O, F1, F2, F3, F4, F5, F6, F7> group(RecordCodecBuilder<O, F1> f1,
                RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4,
                RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6, RecordCodecBuilder<O, F7> f7) {
            return new P7<>(List.of(f1, f2, f3, f4, f5, f6, f7));
        }

        public record P2<O, F1, F2>(List<RecordCodecBuilder<O, ?>> fields) {
            public RecordCodecBuilder<O, O> apply(Instance<O> i, BiFunction<F1, F2, O> f) {
                return build(fields, a -> f.apply((F1) a[0], (F2) a[1]));
            }
        }

        public record P3<O, F1, F2, F3>(List<RecordCodecBuilder<O, ?>> fields) {
            public RecordCodecBuilder<O, O> apply(Instance<O> i, Function3<F1, F2, F3, O> f) {
                return build(fields, a -> f.apply((F1) a[0], (F2) a[1], (F3) a[2]));
            }
        }

        public record P4<O, F1, F2, F3, F4>(List<RecordCodecBuilder<O, ?>> fields) {
            public RecordCodecBuilder<O, O> apply(Instance<O> i, Function4<F1, F2, F3, F4, O> f) {
                return build(fields, a -> f.apply((F1) a[0], (F2) a[1], (F3) a[2], (F4) a[3]));
            }
        }

        public record P7<O, F1, F2, F3, F4, F5, F6, F7>(List<RecordCodecBuilder<O, ?>> fields) {
            public RecordCodecBuilder<O, O> apply(Instance<O> i, Function7<F1, F2, F3, F4, F5, F6, F7, O> f) {
                return build(fields, a -> f.apply((F1) a[0], (F2) a[1], (F3) a[2], (F4) a[3], (F5) a[4], (F6) a[5], (F7) a[6]));
            }
        }
    }
}
