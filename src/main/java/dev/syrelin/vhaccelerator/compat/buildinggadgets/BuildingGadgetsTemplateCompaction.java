/*
 * Hooks into Building Gadgets template normalization and swaps the template's position map for a
 * more compact lookup. compactNormalizedResult drops null templates, templates with fewer than 8
 * entries, and normalizations whose caller is Template.serialize, then hands the rest to
 * compactFreshResult. compactFreshResult checks the mixin gate, the config switch and the runtime
 * dependencies, reads the private ImmutableMap field "map" through reflection, and installs a
 * packed or deferred lookup depending on size. Any failure logs one warning per process and leaves
 * the original lookup in place.
 */
package dev.syrelin.vhaccelerator.compat.buildinggadgets;

import com.google.common.collect.ImmutableMap;

import dev.syrelin.vhaccelerator.compat.CompatMixinGroups;
import dev.syrelin.vhaccelerator.config.VHAcceleratorConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;

import org.apache.logging.log4j.LogManager;

/** Replaces the position lookup of Building Gadgets templates with a more compact form. */
public final class BuildingGadgetsTemplateCompaction {
	public static final String MIXIN = "dev.syrelin.vhaccelerator.mixin.compat.buildinggadgets.TemplateLookupMixin";

	/**
	 * The slash path is converted to the dotted name so it can be compared with Class.getName and
	 * with stack-frame class names.
	 */
	private static final String TEMPLATE_CLASS = "com/direwolf20/buildinggadgets/common/tainted/template/Template"
			.replace('/', '.');
	private static final AtomicBoolean WARNED = new AtomicBoolean();
	/**
	 * The field is resolved per class, and any class other than Template is rejected, so only the
	 * expected owner is ever read.
	 */
	private static final ClassValue<Field> MAP_FIELDS = new ClassValue<>() {
		@Override
		protected Field computeValue(Class<?> type) {
			if (!type.getName().equals(TEMPLATE_CLASS)) {
				throw new IllegalArgumentException("Unexpected template owner");
			}
			try {
				Field field = type.getDeclaredField("map");
				int modifiers = field.getModifiers();
				if (field.getType() != ImmutableMap.class || !Modifier.isPrivate(modifiers)
						|| !Modifier.isFinal(modifiers) || !field.trySetAccessible()) {
					throw new IllegalStateException("Template map field is not accessible with its reviewed layout");
				}
				return field;
			} catch (ReflectiveOperationException failure) {
				throw new IllegalStateException("Template map field is unavailable", failure);
			}
		}
	};

	private BuildingGadgetsTemplateCompaction() {
	}

	/**
	 * Compacts the lookup of a normalized template, unless it is too small or the normalization
	 * was called from Template.serialize.
	 */
	public static void compactNormalizedResult(Object template) {
		if (template == null || tooSmallToCompact(template)) {
			return;
		}
		compactNormalizedResult(template, TEMPLATE_CLASS, "serialize",
				BuildingGadgetsTemplateCompaction::compactFreshResult);
	}

	private static boolean tooSmallToCompact(Object template) {
		try {
			// A map of 7 entries is skipped and one of 8 continues; a failed read returns false,
			// so compactFreshResult decides what happens and warns.
			return ((ImmutableMap<?, ?>) MAP_FIELDS.get(template.getClass()).get(template)).size() < 8;
		} catch (RuntimeException | ReflectiveOperationException | LinkageError unknown) {
			return false;
		}
	}

	/**
	 * This overload takes the owner, the caller and the compactor as parameters, so the caller
	 * check and the action can be supplied separately.
	 */
	static void compactNormalizedResult(Object template, String ownerClass, String temporaryCaller,
			Consumer<Object> compactor) {
		if (template == null || calledFrom(ownerClass, temporaryCaller)) {
			return;
		}
		compactor.accept(template);
	}

	/**
	 * Walks the stack from the newest frame to the first frame named normalize, from any class,
	 * and tests the frame just below it, which is normalize's caller. If Template.serialize called
	 * normalize, the result is true; with no normalize frame on the stack, the result is false.
	 */
	static boolean calledFrom(String owner, String method) {
		return StackWalker.getInstance().walk(frames -> frames
				.dropWhile(frame -> !frame.getMethodName().equals("normalize"))
				.skip(1L)
				.findFirst()
				.map(frame -> frame.getClassName().equals(owner)
						&& frame.getMethodName().equals(method))
				.orElse(false));
	}

	public static void compactFreshResult(Object template) {
		if (template == null || !CompatMixinGroups.activationAllowed(MIXIN)
				|| !VHAcceleratorConfig.buildingGadgetsTemplateCompactionEnabled()) {
			return;
		}
		try {
			if (!BuildingGadgetsTemplateLayouts.runtimeDependenciesSafe()) {
				warnOnce("the loaded coordinate classes do not have the reviewed lookup semantics");
				return;
			}
			Field field = MAP_FIELDS.get(template.getClass());
			ImmutableMap<BlockPos, ?> map = (ImmutableMap<BlockPos, ?>) field.get(template);
			// Null and empty maps are left alone, and so is a map that
			// PackedTemplatePositions.isMarker recognizes.
			if (map == null || map.isEmpty() || PackedTemplatePositions.isMarker(map)) {
				return;
			}
			// Recording use is passed to the installers rather than done here, so use is recorded
			// when an installer runs the callback.
			Runnable used = () -> CompatMixinGroups.recordOptimizationUse(MIXIN);
			// Larger maps get packed positions; smaller ones keep their ImmutableMap and only
			// get a deferred lookup.
			if (map.size() >= PackedTemplatePositions.MINIMUM_SIZE) {
				PackedTemplatePositions.installDeferred(template, field, map, used);
			} else {
				CompactTemplateLookup.installDeferred(map, used);
			}
		} catch (RuntimeException | ReflectiveOperationException | LinkageError failure) {
			// The original lookup remains in place.
			warnOnce(failure.toString());
		}
	}

	/**
	 * Only the first reason is logged; later failures return silently.
	 */
	private static void warnOnce(String reason) {
		if (WARNED.compareAndSet(false, true)) {
			LogManager.getLogger("VH Accelerator").warn(
					"Building Gadgets template lookup compaction is unavailable; retaining its original lookup: {}",
					reason);
		}
	}
}
