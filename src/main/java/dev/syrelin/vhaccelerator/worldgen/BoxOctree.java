/*
 * Stores axis-aligned boxes and answers whether a candidate box leaves the boundary or overlaps
 * any stored box. addBox passes each box to the root Node, which keeps boxes in a flat double
 * array. On the ninth box a node splits into eight lazily created children and pushes down every
 * box that fits wholly in one octant, while boxes that straddle a midplane stay with the parent. A
 * query scans the node's own list, then descends only into children whose halves the candidate
 * reaches. Overlap is strict, so boxes that only share a face never count as intersecting.
 */
package dev.syrelin.vhaccelerator.worldgen;

import java.util.Arrays;

import net.minecraft.world.phys.AABB;

/**
 * Lightweight AABB octree. A node keeps boxes that do not fit entirely in one child
 * octant; subdivision stops at shallow depth or tiny node spans.
 */
public final class BoxOctree {
    /**
     * A node splits when its count exceeds this value, that is, on the ninth box it holds.
     */
    private static final int SUBDIVIDE_THRESHOLD = 8;
    /**
     * The root is depth 0, and nodes at this depth never split.
     */
    private static final int MAX_DEPTH = 6;
    private static final double MIN_NODE_SPAN = 4.0;
    /**
     * The unbounded root spans -512 to 512 on each axis, so the nodes at MAX_DEPTH are 1024 / 2^6
     * = 16 wide, which is still above MIN_NODE_SPAN.
     */
    private static final double UNBOUNDED_ROOT_HALF_EXTENT = 512.0;

    /**
     * When true, the bounds are infinite, the outside test is skipped, and the root's own extent
     * is not used to prune queries.
     */
    private final boolean unbounded;
    private final double boundMinX;
    private final double boundMinY;
    private final double boundMinZ;
    private final double boundMaxX;
    private final double boundMaxY;
    private final double boundMaxZ;
    private final Node root;

    public BoxOctree(AABB boundary) {
        this.unbounded = false;
        this.boundMinX = boundary.f_82288_;
        this.boundMinY = boundary.f_82289_;
        this.boundMinZ = boundary.f_82290_;
        this.boundMaxX = boundary.f_82291_;
        this.boundMaxY = boundary.f_82292_;
        this.boundMaxZ = boundary.f_82293_;
        this.root = new Node(
            boundary.f_82288_, boundary.f_82289_, boundary.f_82290_,
            boundary.f_82291_, boundary.f_82292_, boundary.f_82293_,
            0
        );
    }

    private BoxOctree() {
        this.unbounded = true;
        this.boundMinX = Double.NEGATIVE_INFINITY;
        this.boundMinY = Double.NEGATIVE_INFINITY;
        this.boundMinZ = Double.NEGATIVE_INFINITY;
        this.boundMaxX = Double.POSITIVE_INFINITY;
        this.boundMaxY = Double.POSITIVE_INFINITY;
        this.boundMaxZ = Double.POSITIVE_INFINITY;
        this.root = new Node(
            -UNBOUNDED_ROOT_HALF_EXTENT, -UNBOUNDED_ROOT_HALF_EXTENT, -UNBOUNDED_ROOT_HALF_EXTENT,
            UNBOUNDED_ROOT_HALF_EXTENT, UNBOUNDED_ROOT_HALF_EXTENT, UNBOUNDED_ROOT_HALF_EXTENT,
            0
        );
    }

    public static BoxOctree unbounded() {
        return new BoxOctree();
    }

    public void addBox(AABB box) {
        double x0 = box.f_82288_;
        double y0 = box.f_82289_;
        double z0 = box.f_82290_;
        double x1 = box.f_82291_;
        double y1 = box.f_82292_;
        double z1 = box.f_82293_;
        // Zero-sized or reversed boxes are ignored.
        if (x0 >= x1 || y0 >= y1 || z0 >= z1) {
            return;
        }
        // A box that extends past the root's region never fits an octant, so it stays in the root
        // list instead of being lost.
        this.root.insert(x0, y0, z0, x1, y1, z1);
    }

    public boolean isOutsideOrIntersects(AABB candidate) {
        double x0 = candidate.f_82288_;
        double y0 = candidate.f_82289_;
        double z0 = candidate.f_82290_;
        double x1 = candidate.f_82291_;
        double y1 = candidate.f_82292_;
        double z1 = candidate.f_82293_;
        // A reversed or zero-sized candidate cannot intersect.
        if (x0 >= x1 || y0 >= y1 || z0 >= z1) {
            return false;
        }
        // A candidate poking past any face counts as outside even if it touches no stored box; a
        // candidate lying exactly on the boundary is still inside.
        if (!this.unbounded && (x0 < this.boundMinX || y0 < this.boundMinY || z0 < this.boundMinZ
            || x1 > this.boundMaxX || y1 > this.boundMaxY || z1 > this.boundMaxZ)) {
            return true;
        }
        // Passing unbounded as skipSelfBounds stops the root from rejecting candidates outside its
        // ±512 region, where root-held boxes can still lie.
        return this.root.intersects(x0, y0, z0, x1, y1, z1, this.unbounded);
    }

    private static final class Node {
        final double minX;
        final double minY;
        final double minZ;
        final double maxX;
        final double maxY;
        final double maxZ;
        final double midX;
        final double midY;
        final double midZ;
        final int depth;
        // Flat storage: each box is six consecutive values (x0, y0, z0, x1, y1, z1).
        double[] boxes = new double[24];
        /**
         * Number of boxes held, not array slots; valid data ends at count * 6.
         */
        int count;
        /**
         * Null until subdivide; the individual child slots stay null until a box is routed into
         * them.
         */
        Node[] children;

        Node(double minX, double minY, double minZ, double maxX, double maxY, double maxZ, int depth) {
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
            this.midX = 0.5 * (minX + maxX);
            this.midY = 0.5 * (minY + maxY);
            this.midZ = 0.5 * (minZ + maxZ);
            this.depth = depth;
        }

        void insert(double x0, double y0, double z0, double x1, double y1, double z1) {
            // Once split, a box that fits one octant goes to that child, and a straddling box
            // stays in this node.
            if (this.children != null) {
                int octant = fitSingleOctant(x0, y0, z0, x1, y1, z1);
                if (octant >= 0) {
                    getOrCreateChild(octant).insert(x0, y0, z0, x1, y1, z1);
                    return;
                }
            }

            appendBox(x0, y0, z0, x1, y1, z1);
            // The children == null test makes a node split at most once, after which its straddler
            // list can grow without limit. All three spans must exceed MIN_NODE_SPAN.
            if (this.children == null && this.count > SUBDIVIDE_THRESHOLD
                && this.depth < MAX_DEPTH
                && this.maxX - this.minX > MIN_NODE_SPAN
                && this.maxY - this.minY > MIN_NODE_SPAN
                && this.maxZ - this.minZ > MIN_NODE_SPAN) {
                subdivide();
            }
        }

        boolean intersects(double x0, double y0, double z0, double x1, double y1, double z1,
                           boolean skipSelfBounds) {
            // Comparisons are strict, so a candidate that only touches this node's face is
            // rejected.
            if (!skipSelfBounds && (x1 <= this.minX || x0 >= this.maxX || y1 <= this.minY
                || y0 >= this.maxY || z1 <= this.minZ || z0 >= this.maxZ)) {
                return false;
            }

            double[] arr = this.boxes;
            int limit = this.count * 6;
            for (int i = 0; i < limit; i += 6) {
                // Strict on all six sides: with a stored x range of [0,4], a candidate with x1 ==
                // 0 does not overlap.
                if (x0 < arr[i + 3] && x1 > arr[i]
                    && y0 < arr[i + 4] && y1 > arr[i + 1]
                    && z0 < arr[i + 5] && z1 > arr[i + 2]) {
                    return true;
                }
            }

            Node[] kids = this.children;
            if (kids == null) {
                return false;
            }
            // Bit 0 marks that the candidate reaches the lower half and bit 1 that it reaches the
            // upper half. For example, x0 = 0 and x1 = 10 with midX = 5 gives a mask of 3, so both
            // halves are visited. With x1 == midX the upper half is skipped, which is sound
            // because every box stored there starts at or above midX.
            int xMask = (x0 < this.midX ? 1 : 0) | (x1 > this.midX ? 2 : 0);
            int yMask = (y0 < this.midY ? 1 : 0) | (y1 > this.midY ? 2 : 0);
            int zMask = (z0 < this.midZ ? 1 : 0) | (z1 > this.midZ ? 2 : 0);
            for (int xi = 0; xi < 2; xi++) {
                if ((xMask & (1 << xi)) == 0) {
                    continue;
                }
                for (int yi = 0; yi < 2; yi++) {
                    if ((yMask & (1 << yi)) == 0) {
                        continue;
                    }
                    for (int zi = 0; zi < 2; zi++) {
                        if ((zMask & (1 << zi)) == 0) {
                            continue;
                        }
                        // Uses the same index layout as fitSingleOctant and getOrCreateChild: x in
                        // bit 4, y in bit 2 and z in bit 1.
                        Node child = kids[(xi << 2) | (yi << 1) | zi];
                        if (child != null && child.intersects(x0, y0, z0, x1, y1, z1, false)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        private void appendBox(double x0, double y0, double z0, double x1, double y1, double z1) {
            int offset = this.count * 6;
            // Doubles the array when the next six values would not fit, so the fifth box grows it
            // from 24 to 48 slots.
            if (offset + 6 > this.boxes.length) {
                this.boxes = Arrays.copyOf(this.boxes, this.boxes.length * 2);
            }
            this.boxes[offset] = x0;
            this.boxes[offset + 1] = y0;
            this.boxes[offset + 2] = z0;
            this.boxes[offset + 3] = x1;
            this.boxes[offset + 4] = y1;
            this.boxes[offset + 5] = z1;
            this.count++;
        }

        /**
         * Compacts the straddling boxes to the front of the same array. dst never exceeds off, so
         * entries not yet read are never overwritten, and the array is not shrunk.
         */
        private void subdivide() {
            this.children = new Node[8];
            int oldCount = this.count;
            this.count = 0;
            double[] arr = this.boxes;
            for (int i = 0; i < oldCount; i++) {
                int off = i * 6;
                double x0 = arr[off];
                double y0 = arr[off + 1];
                double z0 = arr[off + 2];
                double x1 = arr[off + 3];
                double y1 = arr[off + 4];
                double z1 = arr[off + 5];
                int octant = fitSingleOctant(x0, y0, z0, x1, y1, z1);
                if (octant >= 0) {
                    // The child's insert can itself trigger a split if more than eight boxes land
                    // in the same octant.
                    getOrCreateChild(octant).insert(x0, y0, z0, x1, y1, z1);
                } else {
                    int dst = this.count * 6;
                    if (dst != off) {
                        arr[dst] = x0;
                        arr[dst + 1] = y0;
                        arr[dst + 2] = z0;
                        arr[dst + 3] = x1;
                        arr[dst + 4] = y1;
                        arr[dst + 5] = z1;
                    }
                    this.count++;
                }
            }
        }

        private int fitSingleOctant(double x0, double y0, double z0, double x1, double y1, double z1) {
            // A box must lie fully inside this node; for the unbounded root, this is what keeps
            // out-of-region boxes at the root.
            if (x0 < this.minX || x1 > this.maxX || y0 < this.minY || y1 > this.maxY
                || z0 < this.minZ || z1 > this.maxZ) {
                return -1;
            }
            int xi;
            // A box ending exactly at the midpoint goes to the lower half and one starting there
            // goes to the upper half; with midX = 0, the range [-2, 0] gives xi = 0.
            if (x1 <= this.midX) {
                xi = 0;
            } else if (x0 >= this.midX) {
                xi = 1;
            } else {
                return -1;
            }
            int yi;
            if (y1 <= this.midY) {
                yi = 0;
            } else if (y0 >= this.midY) {
                yi = 1;
            } else {
                return -1;
            }
            int zi;
            if (z1 <= this.midZ) {
                zi = 0;
            } else if (z0 >= this.midZ) {
                zi = 1;
            } else {
                return -1;
            }
            // For example, upper x, lower y and upper z give 4 | 0 | 1 = 5.
            return (xi << 2) | (yi << 1) | zi;
        }

        private Node getOrCreateChild(int octant) {
            Node child = this.children[octant];
            if (child == null) {
                // Each bit of the octant index picks the upper half of its axis, so the child
                // spans from the midpoint to the max on that axis.
                double cMinX = (octant & 4) == 0 ? this.minX : this.midX;
                double cMaxX = (octant & 4) == 0 ? this.midX : this.maxX;
                double cMinY = (octant & 2) == 0 ? this.minY : this.midY;
                double cMaxY = (octant & 2) == 0 ? this.midY : this.maxY;
                double cMinZ = (octant & 1) == 0 ? this.minZ : this.midZ;
                double cMaxZ = (octant & 1) == 0 ? this.midZ : this.maxZ;
                child = new Node(cMinX, cMinY, cMinZ, cMaxX, cMaxY, cMaxZ, this.depth + 1);
                this.children[octant] = child;
            }
            return child;
        }
    }
}
