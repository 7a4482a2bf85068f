/*
 * Swaps the private chunkToZones map of a WorldZones owner for a CompactChunkMembershipMap,
 * provided the load mixin may activate and both config options are on. compactOwned does the work:
 * it rejects owners with methods merged from other mixins, reads the field through a cached
 * reflective handle, and copies the map. It writes the copy back only if the field still holds the
 * map that was copied. Any failure leaves the field unchanged, and only the first failure is
 * logged as a warning.
 */
package dev.syrelin.vhaccelerator.compat.worldzones;

import dev.syrelin.vhaccelerator.compat.CompatMixinGroups;
import dev.syrelin.vhaccelerator.config.VHAcceleratorConfig;

import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;

/** Replaces a loaded WorldZones membership map with a compact copy if the field was not changed meanwhile. */
public final class WorldZonesCompaction {
    /**
     * Set by the first failure so that only that failure is logged, and later failures are skipped
     * silently.
     */
    private static final AtomicBoolean WARNED = new AtomicBoolean();

    private static final ClassValue<Field> FIELD = new ClassValue<>() {
        // Computed once per owner class. It throws unless the class is WorldZones and chunkToZones
        // is still a private, non-static, non-final Long2ObjectMap field that can be made
        // accessible, and that exception ends up in compact's catch.
        @Override protected Field computeValue(Class<?> type) {
            if (!type.getName().equals("iskallia/vault/core/world/storage/WorldZones".replace('/', '.')))
                throw new IllegalArgumentException("Unexpected WorldZones owner");
            try {
                Field field = type.getDeclaredField("chunkToZones");
                if (!Modifier.isPrivate(field.getModifiers()) || Modifier.isStatic(field.getModifiers())
                        || Modifier.isFinal(field.getModifiers()) || field.getType() != Long2ObjectMap.class
                        || !field.trySetAccessible()) throw new IllegalStateException("WorldZones field layout changed");
                return field;
            } catch (ReflectiveOperationException failure) { throw new IllegalStateException(failure); }
        }
    };

    private WorldZonesCompaction() {}

    public static void compact(Object owner) {
        try {
            if (!CompatMixinGroups.activationAllowed("dev.syrelin.vhaccelerator.mixin.compat.vaulthunters.worldzones.WorldZonesLoadMixin")
                    || !VHAcceleratorConfig.commonOptimizationsEnabled() || !VHAcceleratorConfig.COMMON.compactWorldZonesMemberships.get()) return;
            // The use record and the debug timing line happen only when a copy was installed; a
            // null result from compactOwned logs nothing.
            long start = System.nanoTime();
            CompactChunkMembershipMap result = compactOwned(owner);
            if (result != null) {
                CompatMixinGroups.recordOptimizationUse("dev.syrelin.vhaccelerator.mixin.compat.vaulthunters.worldzones.WorldZonesLoadMixin");
                LogManager.getLogger("VH Accelerator").debug("WorldZones memberships: {} inline, {} original in {} us",
                        result.inlineCount(), result.originalCount(), (System.nanoTime() - start) / 1000L);
            }
        } catch (RuntimeException | ReflectiveOperationException | LinkageError failure) {
            if (WARNED.compareAndSet(false, true)) LogManager.getLogger("VH Accelerator")
                    .warn("WorldZones membership compaction skipped; original loaded lookup retained", failure);
        }
    }

    /** Skips owners whose methods carry MixinMerged annotations from any mixin other than the load mixin. */
    @SuppressWarnings("unchecked")
    static CompactChunkMembershipMap compactOwned(Object owner) throws ReflectiveOperationException {
        if (owner == null) return null;
        // Every declared method is scanned, with the annotation matched by name and its mixin
        // value read reflectively, and a merge from any other mixin stops compaction.
        for (Method method : owner.getClass().getDeclaredMethods())
            for (Annotation annotation : method.getDeclaredAnnotations())
                if (annotation.annotationType().getName()
                        .equals("org.spongepowered.asm.mixin.transformer.meta.MixinMerged")) {
                    Object source = annotation.annotationType().getMethod("mixin").invoke(annotation);
                    if (!"dev.syrelin.vhaccelerator.mixin.compat.vaulthunters.worldzones.WorldZonesLoadMixin".equals(source)) return null;
                }
        Field field = FIELD.get(owner.getClass());
        Long2ObjectMap<IntSet> source = (Long2ObjectMap<IntSet>) field.get(owner);
        CompactChunkMembershipMap result = CompactChunkMembershipMap.copyOf(source);
        // If the field was reassigned while copying, the copy is discarded so that the newer map
        // is not overwritten.
        if (result == null || field.get(owner) != source) return null;
        field.set(owner, result);
        return result;
    }
}
