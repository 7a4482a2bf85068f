/*
 * Routes parts of Building Gadgets template handling through PackedTemplatePositions and
 * BuildingGadgetsTemplateCompaction. Entry-set iteration in serialize, mirror, replace, normalize
 * and rotate, and view creation in createViewInContext, call the helper instead of the
 * ImmutableSet and PositionalBuildView methods. Templates returned by deserialize, normalize,
 * rotate and mirror are passed to the compaction helper. Every hook has require = 0, so a target
 * method that is not found is skipped rather than failing.
 */
package dev.syrelin.vhaccelerator.mixin.compat.buildinggadgets;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.UnmodifiableIterator;

import dev.syrelin.vhaccelerator.compat.buildinggadgets.BuildingGadgetsTemplateCompaction;
import dev.syrelin.vhaccelerator.compat.buildinggadgets.PackedTemplatePositions;

import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.direwolf20.buildinggadgets.common.tainted.template.Template", remap = false)
public abstract class TemplateLookupMixin {
	/**
	 * Replaces each ImmutableSet.iterator() call in the listed methods; the helper must return an
	 * iterator over the same entries, since the target code consumes it as if it were the set's
	 * own iterator.
	 */
	@Redirect(
			method = {
					"serialize",
					"mirror",
					"replace",
					"normalize",
					"rotate(Lnet/minecraft/core/Direction$Axis;Lnet/minecraft/world/level/block/Rotation;)Lcom/direwolf20/buildinggadgets/common/tainted/template/Template;",
			},
			at = @At(
					value = "INVOKE",
					target = "Lcom/google/common/collect/ImmutableSet;iterator()Lcom/google/common/collect/UnmodifiableIterator;"),
			require = 0,
			remap = false)
	private UnmodifiableIterator<?> vhaccelerator$packedEntries(ImmutableSet<? extends Map.Entry<?, ?>> entrySet) {
		return PackedTemplatePositions.entries(entrySet);
	}

	@Redirect(
			method = "createViewInContext",
			at = @At(
					value = "INVOKE",
					target = "Lcom/direwolf20/buildinggadgets/common/tainted/building/"
							+ "view/PositionalBuildView;createUnsafe(Lcom/direwolf20/buildinggadgets/common/tainted/"
							+ "building/view/BuildContext;Ljava/util/Map;"
							+ "Lcom/direwolf20/buildinggadgets/common/tainted/building/Region;)Lcom/direwolf20/"
							+ "buildinggadgets/common/tainted/building/view/PositionalBuildView;"),
			require = 0,
			remap = false)
	private @Coerce Object vhaccelerator$packedView(
			@Coerce Object context,
			Map<?, ?> map,
			@Coerce Object region) {
		return PackedTemplatePositions.createView(context, map, region);
	}

	/**
	 * Static hook on deserialize: its result is passed to compactFreshResult on every return, with
	 * no check against an existing instance.
	 */
	@Inject(
			method = "deserialize(Lnet/minecraft/nbt/CompoundTag;"
					+ "Lcom/direwolf20/buildinggadgets/common/tainted/"
					+ "template/TemplateHeader;Z)Lcom/direwolf20/buildinggadgets/"
					+ "common/tainted/template/Template;",
			at = @At("RETURN"),
			require = 0,
			remap = false)
	private static void vhaccelerator$compactLoadedTemplate(
			CallbackInfoReturnable<Object> callback) {
		BuildingGadgetsTemplateCompaction.compactFreshResult(callback.getReturnValue());
	}

	@Inject(
			method = {
					"normalize()Lcom/direwolf20/buildinggadgets/common/tainted/"
							+ "template/Template;",
					"rotate(Lnet/minecraft/core/Direction$Axis;Lnet/minecraft/world/level/block/Rotation;)"
							+ "Lcom/direwolf20/buildinggadgets/common/tainted/template/Template;",
					"mirror(Lnet/minecraft/core/Direction$Axis;)Lcom/direwolf20/buildinggadgets/common/"
							+ "tainted/template/Template;",
			},
			at = @At("RETURN"),
			require = 0,
			remap = false)
	private void vhaccelerator$compactFreshTemplate(CallbackInfoReturnable<Object> callback) {
		// These methods can return the receiver itself; only a distinct returned template is
		// compacted, which leaves the template the method was called on untouched.
		if (callback.getReturnValue() != this) {
			// getId gives the name of the injected method, so normalize results take the
			// normalized path, while rotate and mirror results take the fresh path.
			if ("normalize".equals(callback.getId())) {
				BuildingGadgetsTemplateCompaction.compactNormalizedResult(callback.getReturnValue());
			} else {
				BuildingGadgetsTemplateCompaction.compactFreshResult(callback.getReturnValue());
			}
		}
	}
}
