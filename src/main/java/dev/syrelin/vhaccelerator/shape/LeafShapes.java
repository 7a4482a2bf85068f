package dev.syrelin.vhaccelerator.shape;

import java.util.Set;

import net.minecraft.world.phys.shapes.VoxelShape;

public final class LeafShapes {
    // The leaf classes are recognised by exact class name rather than Class identity, so the
    // Canary classes need not be present.
    private static final Set<String> CUBOID_TYPES = Set.of(
        "com.abdelaziz.canary.common.shapes.VoxelShapeSimpleCube",
        "com.abdelaziz.canary.common.shapes.VoxelShapeAlignedCuboid"
    );

    /**
     * ClassValue caches the name check per class, so the set lookup runs once for each shape
     * class, not on every call.
     */
    private static final ClassValue<Boolean> MATCHED = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            return CUBOID_TYPES.contains(type.getName());
        }
    };

    private LeafShapes() {
    }

    /**
     * Swaps a leaf cuboid shape for the canonical shared instance of its content.
     *
     * <p>Only the exact leaf classes are recognised; every other shape, and every shape while
     * boxes are shared, is returned unchanged.
     */
    public static VoxelShape canonical(VoxelShape shape) {
        Class<?> type = shape.getClass();
        // Matching by name alone does not prove the interface is implemented, so the pattern check
        // is still needed. While boxes are shared, nothing is swapped.
        if (LaunchShapeCache.boxesShared() || !MATCHED.get(type) || !(shape instanceof LeafContentSource source)) {
            return shape;
        }
        return LaunchShapeCache.leaf(type, source.vhaccelerator$leafContent(), shape);
    }
}
