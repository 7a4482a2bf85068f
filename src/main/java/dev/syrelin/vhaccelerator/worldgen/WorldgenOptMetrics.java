/*
 * Collects process-wide counters for several world-generation paths: flat climate trees,
 * column-cached climate samplers, noise-chunk memo hits and lazily compiled surface rules. Each
 * record method updates its atomic counters, and three of them also log one info line the first
 * time they run, guarded by an AtomicBoolean. The getters and summaryLine read the counters, and
 * resetForTest zeroes them and re-arms the first-time logs.
 */
package dev.syrelin.vhaccelerator.worldgen;

import dev.syrelin.vhaccelerator.VHAccelerator;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class WorldgenOptMetrics {

    private static final AtomicLong FLAT_TREES_BUILT = new AtomicLong();
    private static final AtomicLong FLAT_TREE_NODES = new AtomicLong();
    private static final AtomicLong COLUMN_SAMPLERS_ENABLED = new AtomicLong();
    private static final AtomicLong COLUMN_INVARIANT_CHANNELS = new AtomicLong();
    private static final AtomicLong NOISE_CHUNK_MEMO_HITS = new AtomicLong();
    private static final AtomicLong TERRABLENDER_RULES_CREATED = new AtomicLong();
    private static final AtomicLong TERRABLENDER_NAMESPACES_AVAILABLE = new AtomicLong();
    private static final AtomicLong TERRABLENDER_NAMESPACES_COMPILED = new AtomicLong();

    /**
     * Each flag goes from false to true once through compareAndSet, so only one thread logs the
     * first-use line even when calls race.
     */
    private static final AtomicBoolean LOGGED_FIRST_FLAT_TREE = new AtomicBoolean();
    private static final AtomicBoolean LOGGED_FIRST_COLUMN_SAMPLER = new AtomicBoolean();
    private static final AtomicBoolean LOGGED_FIRST_TERRABLENDER = new AtomicBoolean();

    private WorldgenOptMetrics() {
    }

    /**
     * leafCount appears only in the first-tree log line; it is not accumulated anywhere.
     */
    public static void recordFlatTreeBuilt(int nodeCount, int leafCount) {
        long trees = FLAT_TREES_BUILT.incrementAndGet();
        FLAT_TREE_NODES.addAndGet(nodeCount);
        if (LOGGED_FIRST_FLAT_TREE.compareAndSet(false, true)) {
            VHAccelerator.LOGGER.info(
                    "[VHA][Worldgen] FlatClimateTree active (first tree: {} nodes, {} leaves; totalTrees={})",
                    nodeCount, leafCount, trees);
        }
    }

    public static void recordColumnSamplerEnabled(int invariantMask) {
        // Counts set bits in the mask as invariant channels, e.g. mask 0x2B has bits 0, 1, 3 and 5
        // set, giving 4 channels, logged as 4/6 with mask=0x2b.
        int channels = Integer.bitCount(invariantMask);
        long count = COLUMN_SAMPLERS_ENABLED.incrementAndGet();
        COLUMN_INVARIANT_CHANNELS.addAndGet(channels);
        if (LOGGED_FIRST_COLUMN_SAMPLER.compareAndSet(false, true)) {
            VHAccelerator.LOGGER.info(
                    "[VHA][Worldgen] Climate.Sampler 2D column cache active (first chunk: {}/6 height-invariant channels, mask=0x{}; totalSamplers={})",
                    channels, Integer.toHexString(invariantMask), count);
        }
    }

    public static void recordNoiseChunkMemoHits(int hits) {
        // Zero or negative values are dropped, so a caller can pass a freshly drained count
        // without checking it first.
        if (hits > 0) {
            NOISE_CHUNK_MEMO_HITS.addAndGet(hits);
        }
    }

    public static void recordTerraBlenderRuleCreated(int availableNamespaces) {
        long count = TERRABLENDER_RULES_CREATED.incrementAndGet();
        // Namespace counts are summed per rule, so the total is not a count of distinct
        // namespaces; summaryLine prints the compiled count over this sum.
        TERRABLENDER_NAMESPACES_AVAILABLE.addAndGet(availableNamespaces);
        if (LOGGED_FIRST_TERRABLENDER.compareAndSet(false, true)) {
            VHAccelerator.LOGGER.info(
                    "[VHA][Worldgen] Lazy TerraBlender NamespacedSurfaceRule active (first chunk: {} registered namespaces; totalRules={})",
                    availableNamespaces, count);
        }
    }

    public static void recordTerraBlenderNamespaceCompiled() {
        TERRABLENDER_NAMESPACES_COMPILED.incrementAndGet();
    }

    public static long flatTreesBuilt() {
        return FLAT_TREES_BUILT.get();
    }

    public static long flatTreeNodes() {
        return FLAT_TREE_NODES.get();
    }

    public static long columnSamplersEnabled() {
        return COLUMN_SAMPLERS_ENABLED.get();
    }

    public static long columnInvariantChannels() {
        return COLUMN_INVARIANT_CHANNELS.get();
    }

    public static long noiseChunkMemoHits() {
        return NOISE_CHUNK_MEMO_HITS.get();
    }

    public static long terraBlenderRulesCreated() {
        return TERRABLENDER_RULES_CREATED.get();
    }

    public static long terraBlenderNamespacesCompiled() {
        return TERRABLENDER_NAMESPACES_COMPILED.get();
    }

    /**
     * Each counter is read on its own, so the line is not an atomic snapshot; e.g. phase stop with
     * one tree of 40 nodes begins [VHA][Worldgen] (stop) flatTrees=1 (nodes=40).
     */
    public static String summaryLine(String phase) {
        return "[VHA][Worldgen] (" + phase + ")"
                + " flatTrees=" + FLAT_TREES_BUILT.get()
                + " (nodes=" + FLAT_TREE_NODES.get() + ")"
                + ", columnSamplers=" + COLUMN_SAMPLERS_ENABLED.get()
                + " (invariantChannels=" + COLUMN_INVARIANT_CHANNELS.get() + ")"
                + ", noiseChunkMemoHits=" + NOISE_CHUNK_MEMO_HITS.get()
                + ", terraBlenderRules=" + TERRABLENDER_RULES_CREATED.get()
                + " (compiled=" + TERRABLENDER_NAMESPACES_COMPILED.get()
                + "/" + TERRABLENDER_NAMESPACES_AVAILABLE.get() + ")";
    }

    public static void logSummary(String phase) {
        VHAccelerator.LOGGER.info(summaryLine(phase));
    }

    /**
     * Clears the first-log flags as well, so after a reset the next record call logs its first-use
     * line again.
     */
    public static void resetForTest() {
        FLAT_TREES_BUILT.set(0L);
        FLAT_TREE_NODES.set(0L);
        COLUMN_SAMPLERS_ENABLED.set(0L);
        COLUMN_INVARIANT_CHANNELS.set(0L);
        NOISE_CHUNK_MEMO_HITS.set(0L);
        TERRABLENDER_RULES_CREATED.set(0L);
        TERRABLENDER_NAMESPACES_AVAILABLE.set(0L);
        TERRABLENDER_NAMESPACES_COMPILED.set(0L);
        LOGGED_FIRST_FLAT_TREE.set(false);
        LOGGED_FIRST_COLUMN_SAMPLER.set(false);
        LOGGED_FIRST_TERRABLENDER.set(false);
    }
}
