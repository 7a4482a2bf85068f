package dev.syrelin.vhaccelerator.compat.statecodec;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Decoder;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.Encoder;
import com.mojang.serialization.KeyCompressor;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;

import dev.syrelin.vhaccelerator.compat.CompatMixinGroups;

import java.util.Arrays;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * A {@link MapCodec} that defers building the codec chain of a {@code StateDefinition} until the
 * first time it is used.
 *
 * <p>This codec carries the pending properties as data and resolves to an eager codec chain the
 * first time anything needs it, building that chain the same way vanilla would have at
 * construction.
 */
public final class LazyStateCodec<S extends StateHolder<?, S>> extends MapCodec<S> {

	public static final String MIXIN =
			"dev.syrelin.vhaccelerator.mixin.compat.statecodec.StateDefinitionLazyCodecMixin";

	private static final Object[] NONE = new Object[0];

	private final Supplier<S> supplier;

	/**
	 * Alternating property name and {@code Property} in construction order, consumed by
	 * {@link #resolve()} and cleared there. Empty once resolved.
	 */
	private volatile Object[] steps;

	/** Non-null once resolved, the eager codec every method delegates to. */
	private volatile MapCodec<S> built;

	private LazyStateCodec(Supplier<S> supplier, String name, Property<?> property) {
		this.supplier = supplier;
		this.steps = new Object[] { name, property };
	}

	/**
	 * Appends one property as vanilla's {@code appendPropertyCodec} would, deferring the step when
	 * the previous codec is already lazy or the mixin group is allowed to activate.
	 */
	public static <S extends StateHolder<?, S>, T extends Comparable<T>> MapCodec<S> append(
			MapCodec<S> previous, Supplier<S> supplier, String name, Property<T> property) {
		return append(previous, supplier, name, property,
				previous instanceof LazyStateCodec<S>
						|| CompatMixinGroups.activationAllowed(MIXIN));
	}

	/**
	 * {@link #append} with the deferral decision supplied by the caller.
	 */
	public static <S extends StateHolder<?, S>, T extends Comparable<T>> MapCodec<S> append(
			MapCodec<S> previous, Supplier<S> supplier, String name, Property<T> property,
			boolean defer) {
		// Once the chain is lazy, every later property joins this same instance, so a whole
		// constructor run allocates one LazyStateCodec. A property whose m_61705_() is null is
		// never deferred: the pending steps are built first and it is appended eagerly, keeping
		// the chain's order.
		if (previous instanceof LazyStateCodec<S> lazy) {
			if (property.m_61705_() != null) {
				lazy.add(name, property);
				return lazy;
			}
			return vanillaStep(lazy.resolve(), supplier, name, property);
		}
		if (property.m_61705_() == null || !defer) {
			return vanillaStep(previous, supplier, name, property);
		}
		// previous is dropped here because build() restarts from base(supplier); deferring is only
		// equivalent when previous is that empty seed.
		return new LazyStateCodec<>(supplier, name, property);
	}

	/**
	 * Vanilla's per-property codec, transcribed from the pinned 1.18.2 StateDefinition.appendPropertyCodec.
	 * The consumer passed to {@code orElseGet} ignores the missing-field error.
	 */
	public static <S extends StateHolder<?, S>, T extends Comparable<T>> MapCodec<S> vanillaStep(
			MapCodec<S> previous, Supplier<S> supplier, String name, Property<T> property) {
		// A failed field decode falls back to the property's value on a fresh supplier.get()
		// state, and the error message is discarded.
		return Codec.mapPair(previous, property.m_61705_().fieldOf(name)
				.orElseGet(error -> {
				}, () -> property.m_61694_(supplier.get()))).xmap(
						pair -> pair.getFirst().m_61124_(property, pair.getSecond().f_61713_()),
						state -> Pair.of(state, property.m_61694_(state)));
	}

	/** Vanilla's initial {@code MapCodec.of(Encoder.empty(), Decoder.unit(supplier))} seed. */
	public static <S> MapCodec<S> base(Supplier<S> supplier) {
		return MapCodec.of(Encoder.empty(), Decoder.unit(supplier));
	}

	/** Whether the eager chain has been built. */
	public boolean isBuilt() {
		return built != null;
	}

	/** How many properties are pending; zero once the chain is built. */
	public int propertyCount() {
		Object[] pending = steps;
		// Each property takes two slots, so six slots mean three pending properties.
		return pending.length / 2;
	}

	private void add(String name, Property<?> property) {
		Object[] current = steps;
		Object[] grown = Arrays.copyOf(current, current.length + 2);
		grown[current.length] = name;
		grown[current.length + 1] = property;
		// The array is replaced, never mutated in place, so a reader of the volatile field sees
		// only complete name and property pairs.
		steps = grown;
	}

	/** Builds and caches the eager chain. Double-checked so only one codec is published. */
	public MapCodec<S> resolve() {
		MapCodec<S> codec = built;
		if (codec != null) {
			return codec;
		}
		MapCodec<S> candidate = build();
		synchronized (this) {
			codec = built;
			if (codec == null) {
				built = candidate;
				steps = NONE;
				codec = candidate;
			}
		}
		return codec;
	}

	private <T extends Comparable<T>> MapCodec<S> build() {
		Object[] pending = steps;
		MapCodec<S> codec = base(supplier);
		// Pairs are replayed in insertion order, which fixes the field order of the built codec. A
		// trailing unpaired slot is ignored.
		for (int index = 0; index + 1 < pending.length; index += 2) {
			codec = vanillaStep(codec, supplier, (String) pending[index],
					(Property<?>) pending[index + 1]);
		}
		return codec;
	}

	@Override
	public <T> Stream<T> keys(DynamicOps<T> ops) {
		// Every MapCodec method, toString included, goes through resolve(), so first use of any of
		// them triggers the build.
		return resolve().keys(ops);
	}

	@Override
	public <T> DataResult<S> decode(DynamicOps<T> ops, MapLike<T> input) {
		return resolve().decode(ops, input);
	}

	@Override
	public <T> RecordBuilder<T> encode(S input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
		return resolve().encode(input, ops, prefix);
	}

	@Override
	public <T> KeyCompressor<T> compressor(DynamicOps<T> ops) {
		return resolve().compressor(ops);
	}

	@Override
	public <T> RecordBuilder<T> compressedBuilder(DynamicOps<T> ops) {
		return resolve().compressedBuilder(ops);
	}

	@Override
	public <T> DataResult<S> compressedDecode(DynamicOps<T> ops, T input) {
		return resolve().compressedDecode(ops, input);
	}

	@Override
	public String toString() {
		return resolve().toString();
	}
}
