package dev.syrelin.vhaccelerator.worldgen;

/**
 * Duck interface for samplers that support a per-column cache.
 */
public interface ColumnCacheableSampler {
    /**
     * Enables the column cache on this sampler.
     */
    void vha$enableColumnCache();
}
