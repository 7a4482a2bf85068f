/*
 * Keeps a process-wide table from a shape's class and content words to the first VoxelShape seen
 * with them, so callers can swap later equal shapes for that one instance. A one-time probe tells
 * whether Shapes.m_83064_ already returns one instance for equal boxes.
 */
package dev.syrelin.vhaccelerator.shape;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Shares one instance among leaf shapes of the same class and content. */
public final class LaunchShapeCache {
    /**
     * Concurrent so leaf can be called from several threads; entries are never removed.
     */
    private static final Map<Leaf, VoxelShape> LEAVES = new ConcurrentHashMap<>();
    /**
     * Null until probed. True is answered while the probe runs, so a factory hook that shares
     * leaves through this cache passes the probe's shapes through unchanged.
     */
    private static volatile Boolean boxesShared;

    private LaunchShapeCache() {
    }

    /**
     * Whether the box factory already returns one instance for equal boxes, in which case leaf
     * shapes need no further sharing. Probed once with a box that is not the full block.
     */
    public static boolean boxesShared() {
        Boolean shared = boxesShared;
        if (shared == null) {
            boxesShared = Boolean.TRUE;
            AABB box = new AABB(0.0, 0.0, 0.0, 0.5, 0.5, 0.5);
            // The same box passed twice: getting the same reference back both times means the
            // factory already shares boxes.
            shared = Shapes.m_83064_(box) == Shapes.m_83064_(box);
            boxesShared = shared;
        }
        return shared;
    }

    /** The first shape registered for this class and content; {@code shape} itself when it is the first. */
    public static VoxelShape leaf(Class<?> type, long[] content, VoxelShape shape) {
        // putIfAbsent lets the first registration win when threads race; the content array itself
        // becomes part of the key, so it must not change afterwards.
        VoxelShape existing = LEAVES.putIfAbsent(new Leaf(type, content), shape);
        return existing == null ? shape : existing;
    }

    private record Leaf(Class<?> type, long[] content) {
        @Override
        public boolean equals(Object other) {
            // Overridden because a record's default equality compares the array by reference; here
            // the class must be the same object and the words must match element by element.
            return other instanceof Leaf leaf && leaf.type == type && Arrays.equals(leaf.content, content);
        }

        @Override
        public int hashCode() {
            return 31 * type.hashCode() + Arrays.hashCode(content);
        }
    }
}
