package dev.syrelin.vhaccelerator.worldgen;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.biome.Climate;

/**
 * Array-backed copy of a {@link Climate.RTree}, read from the source tree via
 * reflection. Node bounds are packed into one {@code long[]}, child ranges and
 * leaf indices into two parallel {@code int[]}, and leaf values into an
 * {@code Object[]}.
 *
 * <p>Lookups are a nearest-leaf branch-and-bound over the squared per-axis
 * distance to each node's bounds. A per-thread {@link #lastLeaf} hint seeds
 * the search with the previous result's distance so more subtrees can be
 * pruned on consecutive nearby queries.
 */
public final class FlatClimateTree<T> {
   // 7 dims = temperature, humidity, continentalness, erosion, depth, weirdness, offset.
   private static final int DIMENSIONS = 7;
   // Per-node bounds: lo+hi for each dim.
   private static final int STRIDE = DIMENSIONS * 2;

   // Packed geometry: node i occupies [i*STRIDE, i*STRIDE + STRIDE).
   private final long[] bounds;
   // Per-node child range: >=0 in childrenStart means SubTree with child indices [childrenStart[i], childrenEnd[i]);
   // negative means Leaf with childrenEnd[i] = leaf index.
   private final int[] childrenStart;
   private final int[] childrenEnd;
   // Parallel array of resolved leaf values.
   private final Object[] leafValues;

   // Per-thread index of the last leaf found. -1 means cold.
   private final ThreadLocal<int[]> lastLeaf = ThreadLocal.withInitial(() -> new int[] { -1 });

   /**
    * Arrays are kept as given, not copied. Node 0 is the root. For a subtree node i,
    * childrenStart[i] >= 0 and its children are nodes [childrenStart[i], childrenEnd[i]). For a
    * leaf, childrenStart[i] < 0 and childrenEnd[i] indexes leafValues.
    */
   FlatClimateTree(long[] bounds, int[] childrenStart, int[] childrenEnd, Object[] leafValues) {
      this.bounds = bounds;
      this.childrenStart = childrenStart;
      this.childrenEnd = childrenEnd;
      this.leafValues = leafValues;
   }

   /**
    * Builds a flat tree from a live {@link Climate.RTree} by walking the
    * private root via reflection (resolved once). Returns {@code null} if the
    * tree shape can't be read.
    */
   public static <T> FlatClimateTree<T> fromTree(Climate.RTree<T> source) {
      if (source == null) {
         return null;
      }
      Object root = readField(source, resolveRootField());
      return fromRoot(root);
   }

   /**
    * Builds a flat tree from a {@code Climate.RTree.Node} root in breadth-first
    * order. Returns {@code null} if any node is neither a readable
    * {@code SubTree} nor a readable {@code Leaf}, or lacks a 7-axis parameter
    * space.
    */
   public static <T> FlatClimateTree<T> fromRoot(Object root) {
      if (root == null) {
         return null;
      }
      // The whole tree is counted first so every array can be sized exactly. A negative count
      // means some node is neither a readable SubTree nor a readable Leaf.
      int nodeCount = countNodes(root);
      if (nodeCount <= 0) {
         return null;
      }

      long[] bounds = new long[nodeCount * STRIDE];
      int[] cStart = new int[nodeCount];
      int[] cEnd = new int[nodeCount];
      List<Object> leaves = new ArrayList<>();
      // Each node is enqueued exactly once, so nodeCount slots are enough. In breadth-first order
      // a node's queue slot equals its node index, and each node's children get consecutive
      // indices.
      Object[] queue = new Object[nodeCount];
      queue[0] = root;
      int queueHead = 0;
      int queueTail = 1;

      while (queueHead < nodeCount) {
         Object node = queue[queueHead];
         Climate.Parameter[] param = extractParameterSpace(node);
         if (param == null || param.length != DIMENSIONS) {
            return null;
         }
         int offset = queueHead * STRIDE;
         int d = 0;
         Climate.Parameter p;
         while (d < DIMENSIONS) {
            p = param[d];
            // Dim d of node i has its low bound at i*STRIDE + 2d and its high bound one after. For
            // example, humidity (d=1) of node 3 sits at 42+2 = 44 and 45.
            bounds[offset + (d << 1)] = p.f_186813_();
            bounds[offset + (d << 1) + 1] = p.f_186814_();
            d++;
         }

         Object[] children = extractChildren(node);
         if (children != null) {
            cStart[queueHead] = queueTail;
            for (Object child : children) {
               queue[queueTail++] = child;
            }
            cEnd[queueHead] = queueTail;
         } else {
            Object value = extractLeafValue(node);
            // UNKNOWN_NODE is a sentinel distinct from null, so a leaf whose value is null is
            // still accepted.
            if (value == UNKNOWN_NODE) {
               return null;
            }
            cStart[queueHead] = -1;
            cEnd[queueHead] = leaves.size();
            leaves.add(value);
         }
         queueHead++;
      }

      WorldgenOptMetrics.recordFlatTreeBuilt(nodeCount, leaves.size());
      return new FlatClimateTree<>(bounds, cStart, cEnd, leaves.toArray());
   }

   /**
    * Returns {@code true} for {@link Climate.ParameterList}'s distance metric
    * lambda, recognized by its class-name prefix. The first matching class is
    * cached; after that only that exact class is accepted.
    */
   public static boolean isStandardDistanceMetric(Object distanceMetric) {
      if (distanceMetric == null) {
         return false;
      }
      Class<?> cls = distanceMetric.getClass();
      Class<?> cached = FlatClimateTree.standardMetricClass;
      if (cls == cached) {
         return true;
      }
      // Only the first class with the prefix is cached. From then on, any other class fails even
      // if its name matches.
      if (cached == null && cls.getName().startsWith(STANDARD_METRIC_PREFIX)) {
         FlatClimateTree.standardMetricClass = cls;
         return true;
      }
      return false;
   }

   private static final String STANDARD_METRIC_PREFIX = "net.minecraft.world.level.biome.Climate$ParameterList$$Lambda";
   /**
    * Identity sentinel meaning "not a readable leaf", kept apart from a legitimately null leaf
    * value.
    */
   private static final Object UNKNOWN_NODE = new Object();

   private static volatile Class<?> standardMetricClass;

   /**
    * Fields are resolved once, on first use. A failed lookup leaves the field null, so resolution
    * is retried on the next call.
    */
   private static volatile Field rootField;
   private static volatile Field nodeSpaceField;
   private static volatile Field subTreeChildrenField;
   private static volatile Field leafValueField;

   private static int countNodes(Object root) {
      Object[] children = extractChildren(root);
      if (children != null) {
         int total = 1;
         for (Object child : children) {
            int subtree = countNodes(child);
            if (subtree < 0) {
               return -1;
            }
            total += subtree;
         }
         return total;
      }
      Object value = extractLeafValue(root);
      return value != UNKNOWN_NODE ? 1 : -1;
   }

   private static Climate.Parameter[] extractParameterSpace(Object node) {
      Field field = FlatClimateTree.nodeSpaceField;
      if (field == null) {
         // The field resolved from the first node seen is reused for every node, so it is searched
         // up the hierarchy. Both SubTree and Leaf must be able to read it.
         field = resolveField(node.getClass(), true, "f_186956_", "parameterSpace");
         FlatClimateTree.nodeSpaceField = field;
      }
      Object value = readField(node, field);
      if (value instanceof Climate.Parameter[] params) {
         return params;
      }
      return null;
   }

   private static Object[] extractChildren(Object node) {
      // Node kinds are told apart by simple class name only. Any other name is reported as having
      // no children.
      String simpleName = node.getClass().getSimpleName();
      if ("SubTree".equals(simpleName)) {
         Field field = FlatClimateTree.subTreeChildrenField;
         if (field == null) {
            field = resolveField(node.getClass(), false, "f_186965_", "children");
            FlatClimateTree.subTreeChildrenField = field;
         }
         Object value = readField(node, field);
         if (value instanceof Object[] arr) {
            return arr;
         }
         return null;
      }
      return null;
   }

   private static Object extractLeafValue(Object node) {
      String simpleName = node.getClass().getSimpleName();
      if ("Leaf".equals(simpleName)) {
         Field field = FlatClimateTree.leafValueField;
         if (field == null) {
            field = resolveField(node.getClass(), false, "f_186948_", "value");
            FlatClimateTree.leafValueField = field;
         }
         // A missing value field yields UNKNOWN_NODE, so the build fails instead of filling leaves
         // with null.
         return field != null ? readField(node, field) : UNKNOWN_NODE;
      }
      return UNKNOWN_NODE;
   }

   private static Field resolveRootField() {
      Field field = FlatClimateTree.rootField;
      if (field == null) {
         field = resolveField(Climate.RTree.class, false, "f_186910_", "root");
         FlatClimateTree.rootField = field;
      }
      return field;
   }

   private static Field resolveField(Class<?> cls, boolean allowInherited, String srgName, String officialName) {
      for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
         for (String name : new String[] { srgName, officialName }) {
            try {
               Field f = c.getDeclaredField(name);
               f.setAccessible(true);
               return f;
            } catch (NoSuchFieldException ignored) {
            }
         }
         // Without allowInherited only cls itself is searched.
         if (!allowInherited) break;
      }
      return null;
   }

   private static Object readField(Object holder, Field field) {
      if (field == null) {
         return null;
      }
      try {
         return field.get(holder);
      } catch (IllegalAccessException ignored) {
         return null;
      }
   }

   /**
    * Look up the value of the leaf nearest to a target point.
    */
   public T search(Climate.TargetPoint target) {
      return search(target.f_187003_(), target.f_187004_(), target.f_187005_(), target.f_187006_(), target.f_187007_(), target.f_187008_());
   }

   public T search(long temperature, long humidity, long continentalness, long erosion, long depth, long weirdness) {
      // Shortcut for trees with a single leaf.
      if (childrenStart[0] < 0) {
         // When the root is itself a leaf, no distance work is needed.
         return (T) leafValues[childrenEnd[0]];
      }
      int[] holder = lastLeaf.get();
      int bestLeaf = holder[0];
      // The previous leaf's distance is an upper bound from the start, so subtrees can be pruned
      // right away. On equal distances the leaf already held, possibly this hint, is kept.
      long bestDistance = bestLeaf < 0
         ? Long.MAX_VALUE
         : distance(bounds, bestLeaf * STRIDE, temperature, humidity, continentalness, erosion, depth, weirdness);
      bestLeaf = searchSubTree(0, temperature, humidity, continentalness, erosion, depth, weirdness, bestLeaf, bestDistance);
      holder[0] = bestLeaf;
      return (T) leafValues[childrenEnd[bestLeaf]];
   }

   private int searchSubTree(int nodeIndex, long temperature, long humidity, long continentalness, long erosion, long depth, long weirdness,
                             int bestLeaf, long bestDistance) {
      final long[] b = bounds;
      final int[] cs = childrenStart;
      final int[] ce = childrenEnd;
      final int firstChild = cs[nodeIndex];
      final int childEnd = ce[nodeIndex];
      int i = firstChild;
      while (i < childEnd) {
         int offset = i * STRIDE;
         long distToChild = distance(b, offset, temperature, humidity, continentalness, erosion, depth, weirdness);
         // A box's distance is a lower bound for every leaf inside it, so children that are not
         // strictly closer than the best so far are skipped.
         if (bestDistance > distToChild) {
            if (cs[i] < 0) {
               bestDistance = distToChild;
               bestLeaf = i;
            } else {
               int candidate = searchSubTree(i, temperature, humidity, continentalness, erosion, depth, weirdness, bestLeaf, bestDistance);
               // searchSubTree returns only an index, so the candidate's distance is recomputed.
               // It differs from bestLeaf only when the subtree found a closer leaf.
               if (candidate != bestLeaf) {
                  offset = candidate * STRIDE;
                  long distFromLeaf = distance(b, offset, temperature, humidity, continentalness, erosion, depth, weirdness);
                  if (bestDistance > distFromLeaf) {
                     bestDistance = distFromLeaf;
                     bestLeaf = candidate;
                  }
               }
            }
         }
         i++;
      }
      return bestLeaf;
   }

   /**
    * Squared Euclidean distance from the point to the node's box. For example, a point 5 above the
    * temperature high and 3 below the humidity low gives 25 + 9 = 34.
    */
   private static long distance(long[] b, int offset, long temperature, long humidity, long continentalness, long erosion, long depth, long weirdness) {
      long t = axisDistance(b[offset], b[offset + 1], temperature);
      long h = axisDistance(b[offset + 2], b[offset + 3], humidity);
      long c = axisDistance(b[offset + 4], b[offset + 5], continentalness);
      long e = axisDistance(b[offset + 6], b[offset + 7], erosion);
      long d = axisDistance(b[offset + 8], b[offset + 9], depth);
      long w = axisDistance(b[offset + 10], b[offset + 11], weirdness);
      // Offset dimension is queried at 0.
      long o = axisDistance(b[offset + 12], b[offset + 13], 0L);
      return t * t + h * h + c * c + e * e + d * d + w * w + o * o;
   }

   /**
    * Distance from the point to the interval, 0 inside it. For min -100 and max 200, point 250
    * gives 50 and point -150 gives 50.
    */
   private static long axisDistance(long min, long max, long point) {
      long above = point - max;
      if (above > 0L) {
         return above;
      }
      long below = min - point;
      return below > 0L ? below : 0L;
   }

   public int nodeCount() {
      return childrenStart.length;
   }

   public int leafCount() {
      return leafValues.length;
   }
}
