// Stand-in for the host API com.mojang.datafixers.Products, written from the mod's calls.
package com.mojang.datafixers;

import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function6;
import com.mojang.datafixers.util.Function7;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

public interface Products {
    @SuppressWarnings("unchecked")
    private static <R> RecordCodecBuilder<R, R> build(List<RecordCodecBuilder<?, ?>> fields, Function<Object[], R> ctor) {
        List<RecordCodecBuilder<R, ?>> f = new ArrayList<>();
        for (RecordCodecBuilder<?, ?> b : fields) f.add((RecordCodecBuilder<R, ?>) b);
        return RecordCodecBuilder.record(f, ctor);
    }

    final class P1<M, T1> {
        private final List<RecordCodecBuilder<?, ?>> fields;
        public P1(RecordCodecBuilder<?, T1> t1) { this.fields = List.of(t1); }
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<R, R> apply(RecordCodecBuilder.Instance<R> instance, Function<T1, R> f) {
            // The instance argument is ignored and the record is built from the field list;
            // DataFixerUpper combines the fields through the instance.
            return build(fields, a -> f.apply((T1) a[0]));
        }
        @SuppressWarnings("unchecked")
        public <T2> P2<M, T1, T2> and(RecordCodecBuilder<?, T2> next) {
            return new P2<>((RecordCodecBuilder<?, T1>) fields.get(0), next);
        }
    }

    /**
     * This and later groups have no and(), unlike DataFixerUpper's.
     */
    final class P2<M, T1, T2> {
        private final List<RecordCodecBuilder<?, ?>> fields;
        public P2(RecordCodecBuilder<?, T1> t1, RecordCodecBuilder<?, T2> t2) { this.fields = List.of(t1, t2); }
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<R, R> apply(RecordCodecBuilder.Instance<R> instance, BiFunction<T1, T2, R> f) {
            return build(fields, a -> f.apply((T1) a[0], (T2) a[1]));
        }
    }

    final class P3<M, T1, T2, T3> {
        private final List<RecordCodecBuilder<?, ?>> fields;
        public P3(RecordCodecBuilder<?, T1> t1, RecordCodecBuilder<?, T2> t2, RecordCodecBuilder<?, T3> t3) { this.fields = List.of(t1, t2, t3); }
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<R, R> apply(RecordCodecBuilder.Instance<R> instance, Function3<T1, T2, T3, R> f) {
            return build(fields, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2]));
        }
    }

    final class P4<M, T1, T2, T3, T4> {
        private final List<RecordCodecBuilder<?, ?>> fields;
        public P4(RecordCodecBuilder<?, T1> t1, RecordCodecBuilder<?, T2> t2, RecordCodecBuilder<?, T3> t3, RecordCodecBuilder<?, T4> t4) { this.fields = List.of(t1, t2, t3, t4); }
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<R, R> apply(RecordCodecBuilder.Instance<R> instance, Function4<T1, T2, T3, T4, R> f) {
            return build(fields, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3]));
        }
    }

    final class P5<M, T1, T2, T3, T4, T5> {
        private final List<RecordCodecBuilder<?, ?>> fields;
        public P5(RecordCodecBuilder<?, T1> t1, RecordCodecBuilder<?, T2> t2, RecordCodecBuilder<?, T3> t3, RecordCodecBuilder<?, T4> t4, RecordCodecBuilder<?, T5> t5) { this.fields = List.of(t1, t2, t3, t4, t5); }
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<R, R> apply(RecordCodecBuilder.Instance<R> instance, Function5<T1, T2, T3, T4, T5, R> f) {
            return build(fields, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4]));
        }
    }

    final class P6<M, T1, T2, T3, T4, T5, T6> {
        private final List<RecordCodecBuilder<?, ?>> fields;
        public P6(RecordCodecBuilder<?, T1> t1, RecordCodecBuilder<?, T2> t2, RecordCodecBuilder<?, T3> t3, RecordCodecBuilder<?, T4> t4, RecordCodecBuilder<?, T5> t5, RecordCodecBuilder<?, T6> t6) { this.fields = List.of(t1, t2, t3, t4, t5, t6); }
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<R, R> apply(RecordCodecBuilder.Instance<R> instance, Function6<T1, T2, T3, T4, T5, T6, R> f) {
            return build(fields, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5]));
        }
    }

    final class P7<M, T1, T2, T3, T4, T5, T6, T7> {
        private final List<RecordCodecBuilder<?, ?>> fields;
        public P7(RecordCodecBuilder<?, T1> t1, RecordCodecBuilder<?, T2> t2, RecordCodecBuilder<?, T3> t3, RecordCodecBuilder<?, T4> t4, RecordCodecBuilder<?, T5> t5, RecordCodecBuilder<?, T6> t6, RecordCodecBuilder<?, T7> t7) { this.fields = List.of(t1, t2, t3, t4, t5, t6, t7); }
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<R, R> apply(RecordCodecBuilder.Instance<R> instance, Function7<T1, T2, T3, T4, T5, T6, T7, R> f) {
            return build(fields, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6]));
        }
    }
}
