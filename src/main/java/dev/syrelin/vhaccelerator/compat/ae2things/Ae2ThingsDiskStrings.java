/*
 * Walks the disk data of an AE2Things storage manager and makes equal StringTag values point at
 * one shared instance. shareLoaded is the entry point: it reads the manager's disks map through
 * reflection, reads each storage's stackKeys list, and walks every list with a single Sharer, so
 * sharing spans all disks in one call. A CompoundTag of exactly that class has its backing HashMap
 * rewritten in place; any other compound goes through its accessor methods. Field lookups are
 * cached per class, the first failure is logged once, and each successful run logs its counts.
 */
package dev.syrelin.vhaccelerator.compat.ae2things;

import dev.syrelin.vhaccelerator.compat.CompatMixinGroups;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

import org.apache.logging.log4j.LogManager;

/**
 * Replaces equal StringTag values in the disk data AE2Things has just loaded with one shared
 * instance, walking nested compounds and lists. Nesting deeper than vanilla allows stops the walk.
 */
public final class Ae2ThingsDiskStrings {
	public static final String MIXIN = "dev.syrelin.vhaccelerator.mixin.compat.ae2things.StorageManagerLoadMixin";

	/**
	 * The stackKeys list is walked at depth 0, and each nested list or compound adds one; a walk
	 * that passes depth 512 throws.
	 */
	private static final int MAX_DEPTH = 512;
	/**
	 * Set on the first failure, so later failures in the same process are silent.
	 */
	private static final AtomicBoolean WARNED = new AtomicBoolean();
	/**
	 * Resolved per manager class; a field that does not match the expected shape makes get throw
	 * IllegalStateException, which shareLoaded catches.
	 */
	private static final ClassValue<Field> DISKS = new ClassValue<>() {
		@Override
		protected Field computeValue(Class<?> type) {
			return accessible(type, "disks", Map.class, true);
		}
	};
	private static final ClassValue<Field> STACK_KEYS = new ClassValue<>() {
		@Override
		protected Field computeValue(Class<?> type) {
			return accessible(type, "stackKeys", ListTag.class, false);
		}
	};
	/** {@code null} makes the compatible recursive walker the semantic fallback. */
	private static final Field COMPOUND_TAGS = resolveCompoundTagsField();

	private Ae2ThingsDiskStrings() {
	}

	/**
	 * The four-argument constructor sets both compound counters to zero.
	 */
	public record Result(int disks, long stringSlots, long replaced, int distinct,
			long inPlaceCompounds, long fallbackCompounds) {
		public Result(int disks, long stringSlots, long replaced, int distinct) {
			this(disks, stringSlots, replaced, distinct, 0L, 0L);
		}
	}

	/** No-op when the manager is missing or this mixin is not allowed to activate. */
	public static void shareLoaded(Object manager) {
		if (manager == null || !CompatMixinGroups.activationAllowed(MIXIN)) {
			return;
		}
		long started = System.nanoTime();
		try {
			Result result = share(manager);
			// Use is recorded only after share returns without throwing.
			CompatMixinGroups.recordOptimizationUse(MIXIN);
			LogManager.getLogger("VH Accelerator").info(
					"AE2Things disks: shared {} of {} string values across {} disks ({} distinct, {} in-place / {} fallback compounds) in {} ms",
					result.replaced(), result.stringSlots(), result.disks(), result.distinct(),
					result.inPlaceCompounds(), result.fallbackCompounds(),
					(System.nanoTime() - started) / 1_000_000L);
		} catch (RuntimeException | ReflectiveOperationException | LinkageError failure) {
			// A failure partway through leaves the slots already visited pointing at an instance
			// with the same key.
			if (WARNED.compareAndSet(false, true)) {
				LogManager.getLogger("VH Accelerator").warn(
						"AE2Things disk string sharing stopped early; the part already shared is value-equal and the disk data is otherwise unchanged",
						failure);
			}
		}
	}

	static Result share(Object manager) throws ReflectiveOperationException {
		Object disks = DISKS.get(manager.getClass()).get(manager);
		if (disks instanceof Map<?, ?> map) {
			Sharer sharer = new Sharer();
			int count = 0;
			// Copying the values to an array first means the loop does not iterate the live map.
			for (Object storage : map.values().toArray()) {
				if (storage == null) {
					continue;
				}
				Object keys = STACK_KEYS.get(storage.getClass()).get(storage);
				if (keys instanceof ListTag list) {
					sharer.list(list, 0);
				}
				// A storage is counted even when its stackKeys value is not a ListTag.
				count++;
			}
			return new Result(count, sharer.slots, sharer.replaced, sharer.canonical.size(),
					sharer.inPlaceCompounds, sharer.fallbackCompounds);
		}
		throw new IllegalStateException("disk map is not a Map");
	}

	private static Field resolveCompoundTagsField() {
		// The names are tried in order; the first one that is a non-static Map field and can be
		// made accessible wins, and null means neither qualified.
		for (String name : new String[] { "f_128329_", "tags" }) {
			try {
				Field field = CompoundTag.class.getDeclaredField(name);
				if (!Modifier.isStatic(field.getModifiers())
						&& Map.class.isAssignableFrom(field.getType())
						&& field.trySetAccessible()) {
					return field;
				}
			} catch (ReflectiveOperationException ignored) {
			}
		}
		return null;
	}

	/**
	 * With privateFinal the field must be private and final, otherwise public; either way it must
	 * have exactly fieldType and be non-static, and a missing field or any mismatch becomes
	 * IllegalStateException.
	 */
	private static Field accessible(Class<?> type, String name, Class<?> fieldType, boolean privateFinal) {
		try {
			Field field = type.getDeclaredField(name);
			int modifiers = field.getModifiers();
			if (field.getType() != fieldType || Modifier.isStatic(modifiers)
					|| (privateFinal && (!Modifier.isPrivate(modifiers) || !Modifier.isFinal(modifiers)))
					|| (!privateFinal && !Modifier.isPublic(modifiers))
					|| !field.trySetAccessible()) {
				throw new IllegalStateException(type.getName() + "." + name + " does not have the reviewed layout");
			}
			return field;
		} catch (ReflectiveOperationException failure) {
			throw new IllegalStateException(type.getName() + "." + name + " is unavailable", failure);
		}
	}

	private static final class Sharer {
		/**
		 * The first tag seen for each key stays here and becomes the instance that later tags with
		 * the same key are replaced by.
		 */
		final Map<String, StringTag> canonical = new HashMap<>();
		long slots;
		long replaced;
		long inPlaceCompounds;
		long fallbackCompounds;

		/**
		 * Every visit counts a slot, but replaced only grows when a different instance already
		 * holds the key. For example, three distinct tags that all give "a" produce slots 3,
		 * replaced 2 and one canonical entry, while the same instance met twice counts two slots
		 * and no replacement.
		 */
		StringTag share(StringTag tag) {
			slots++;
			StringTag first = canonical.putIfAbsent(tag.m_7916_(), tag);
			if (first != null && first != tag) {
				replaced++;
				return first;
			}
			return tag;
		}

		void list(ListTag list, int depth) {
			if (depth > MAX_DEPTH) {
				throw new IllegalStateException("NBT nesting is deeper than vanilla allows");
			}
			int size = list.size();
			for (int i = 0; i < size; i++) {
				Tag element = list.get(i);
				if (element instanceof StringTag string) {
					StringTag shared = share(string);
					// The list is written only when the instance actually changes.
					if (shared != string) {
						list.set(i, shared);
					}
				} else if (element instanceof CompoundTag compound) {
					compound(compound, depth + 1);
				} else if (element instanceof ListTag nested) {
					list(nested, depth + 1);
				}
			}
		}

		@SuppressWarnings("unchecked")
		void compound(CompoundTag compound, int depth) {
			if (depth > MAX_DEPTH) {
				throw new IllegalStateException("NBT nesting is deeper than vanilla allows");
			}
			// Subclasses of CompoundTag are excluded and always take the accessor path below.
			if (COMPOUND_TAGS != null && compound.getClass() == CompoundTag.class) {
				try {
					Object raw = COMPOUND_TAGS.get(compound);
					if (raw instanceof HashMap<?, ?>) {
						HashMap<String, Tag> tags = (HashMap<String, Tag>) raw;
						inPlaceCompounds++;
						// An empty map still counts as an in-place compound.
						if (tags.isEmpty()) {
							return;
						}
						// Values are replaced directly in the backing map; keys are left untouched.
						tags.replaceAll((key, value) -> {
							if (value instanceof StringTag string) {
								return share(string);
							}
							if (value instanceof CompoundTag nestedCompound) {
								compound(nestedCompound, depth + 1);
							} else if (value instanceof ListTag nestedList) {
								list(nestedList, depth + 1);
							}
							return value;
						});
						return;
					}
				} catch (IllegalAccessException ignored) {
				}
			}
			// This path is reached when the field is unresolved, the class is a subclass, the
			// backing value is not a HashMap, or the read fails with IllegalAccessException.
			fallbackCompounds++;
			// Keys are copied to an array first because m_128365_ writes into the same compound
			// while the loop runs.
			for (String key : compound.m_128431_().toArray(new String[0])) {
				Tag value = compound.m_128423_(key);
				if (value instanceof StringTag string) {
					StringTag shared = share(string);
					if (shared != string) {
						compound.m_128365_(key, shared);
					}
				} else if (value instanceof CompoundTag nestedCompound) {
					compound(nestedCompound, depth + 1);
				} else if (value instanceof ListTag nestedList) {
					list(nestedList, depth + 1);
				}
			}
		}
	}
}
