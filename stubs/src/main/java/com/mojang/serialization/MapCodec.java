// Stand-in for Mojang DataFixerUpper (com.mojang.serialization.MapCodec): only the members the mod uses.
package com.mojang.serialization;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

public abstract class MapCodec<A> implements MapEncoder<A>, MapDecoder<A> {
    public <T> KeyCompressor<T> compressor(DynamicOps<T> ops) {
        return new KeyCompressor<>(this.keys(ops));
    }

    public <T> RecordBuilder<T> compressedBuilder(DynamicOps<T> ops) {
        // Always a plain map builder; DataFixerUpper returns a compressed, list-based builder when
        // ops.compressMaps() is true, which this stub's DynamicOps cannot report.
        return ops.mapBuilder();
    }

    public <T> DataResult<A> compressedDecode(DynamicOps<T> ops, T input) {
        // Always reads a map; DataFixerUpper reads a list indexed by the key compressor when
        // ops.compressMaps() is true.
        return ops.getMap(input).flatMap(map -> this.decode(ops, map));
    }

    public static <A> MapCodec<A> of(MapEncoder<A> encoder, MapDecoder<A> decoder) {
        return of(encoder, decoder, () -> "MapCodec[" + encoder + " " + decoder + "]");
    }

    private static <A> MapCodec<A> of(MapEncoder<A> encoder, MapDecoder<A> decoder, Supplier<String> name) {
        return new MapCodec<>() {
            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return Stream.concat(encoder.keys(ops), decoder.keys(ops)).distinct();
            }

            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                return decoder.decode(ops, input);
            }

            @Override
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return encoder.encode(input, ops, prefix);
            }

            @Override
            public String toString() {
                return name.get();
            }
        };
    }

    public MapCodec<A> orElseGet(Consumer<String> onError, Supplier<? extends A> value) {
        MapCodec<A> self = this;
        return of(this, new MapDecoder<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                DataResult<A> result = self.decode(ops, input);
                if (result.result().isPresent()) return result;
                result.error().ifPresent(onError);
                return DataResult.success(value.get());
            }

            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return self.keys(ops);
            }
        }, () -> "OrElse[" + self + "]");
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return of(new MapEncoder<S>() {
            @Override
            public <T> RecordBuilder<T> encode(S input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return self.encode(from.apply(input), ops, prefix);
            }

            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return self.keys(ops);
            }
        }, new MapDecoder<S>() {
            @Override
            public <T> DataResult<S> decode(DynamicOps<T> ops, MapLike<T> input) {
                return self.decode(ops, input).map(to);
            }

            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return self.keys(ops);
            }
        }, () -> self + "[xmapped]");
    }
}
