/*
 * Accumulates process-wide counters for table builds, lookups and invalidations and writes them to
 * the log. IndexedRecipeTable.build calls recordTableBuilt, its queries call recordLookup, and
 * RecipeIndexEpoch.invalidate calls recordInvalidation; snapshot reads the sums, and logSummary
 * reports them with the share of candidates skipped. LongAdder counters and a concurrent set let
 * callers record from several threads without locking.
 */
package dev.syrelin.vhaccelerator.recipe;

import dev.syrelin.vhaccelerator.VHAccelerator;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

public final class RecipeIndexMetrics {
    private static final LongAdder TABLES_BUILT = new LongAdder();
    private static final LongAdder SINGLE_LOOKUPS = new LongAdder();
    private static final LongAdder MULTI_LOOKUPS = new LongAdder();
    private static final LongAdder CANDIDATES_TESTED = new LongAdder();
    private static final LongAdder VANILLA_SCAN_TOTAL = new LongAdder();
    private static final LongAdder INVALIDATIONS = new LongAdder();
    /**
     * Type names already logged; each type's build line is logged only on its first build until
     * resetForTests clears the set.
     */
    private static final Set<String> LOGGED_TYPES = ConcurrentHashMap.newKeySet();

    private RecipeIndexMetrics() {}

    public static void recordTableBuilt(String typeName, int indexedRecipes, int itemKeys, int alwaysCheckRecipes, int totalBucketEntries) {
        TABLES_BUILT.increment();
        if (LOGGED_TYPES.add(typeName)) {
            // Example: 300 bucket entries over 120 item keys log an average bucket of 2.5; a table
            // with no keys logs 0.0.
            double avgBucket = itemKeys > 0 ? (double) totalBucketEntries / itemKeys : 0;
            VHAccelerator.LOGGER.info("[VHA][RecipeIndex] Indexed {}: {} indexed ({} item keys, avg bucket={}), {} always-check",
                    typeName, indexedRecipes, itemKeys, String.format(Locale.ROOT, "%.1f", avgBucket), alwaysCheckRecipes);
        }
    }

    public static void recordLookup(boolean multi, int candidatesTested, int totalRecipes) {
        if (multi) {
            MULTI_LOOKUPS.increment();
        } else {
            SINGLE_LOOKUPS.increment();
        }
        CANDIDATES_TESTED.add(candidatesTested);
        // Adds the table's full size per lookup, the number of recipes a scan of every value would
        // test.
        VANILLA_SCAN_TOTAL.add(totalRecipes);
    }

    public static void recordInvalidation() {
        INVALIDATIONS.increment();
    }

    /**
     * Each counter is summed separately, so a snapshot taken while others are recording may mix
     * counts from slightly different moments.
     */
    public static Snapshot snapshot() {
        return new Snapshot(
                TABLES_BUILT.sum(),
                SINGLE_LOOKUPS.sum(),
                MULTI_LOOKUPS.sum(),
                CANDIDATES_TESTED.sum(),
                VANILLA_SCAN_TOTAL.sum(),
                INVALIDATIONS.sum()
        );
    }

    public static void resetForTests() {
        TABLES_BUILT.reset();
        SINGLE_LOOKUPS.reset();
        MULTI_LOOKUPS.reset();
        CANDIDATES_TESTED.reset();
        VANILLA_SCAN_TOTAL.reset();
        INVALIDATIONS.reset();
        LOGGED_TYPES.clear();
    }

    public static void logSummary(String phase) {
        Snapshot s = snapshot();
        // Returns without logging when nothing was built or looked up; invalidations alone do not
        // produce a line.
        if (s.tablesBuilt() == 0 && s.singleLookups() == 0 && s.multiLookups() == 0) return;
        // Example: 40 candidates tested against a scan total of 1000 give 96.0% skipped.
        double skippedPct = s.vanillaScanTotal() > 0
                ? 100.0 * (1.0 - (double) s.candidatesTested() / s.vanillaScanTotal())
                : 0;
        VHAccelerator.LOGGER.info("[VHA][RecipeIndex] summary ({}): tablesBuilt={}, singleLookups={}, multiLookups={}, candidatesTested={}/{} ({}% skipped), invalidations={}",
                phase, s.tablesBuilt(), s.singleLookups(), s.multiLookups(),
                s.candidatesTested(), s.vanillaScanTotal(),
                String.format(Locale.ROOT, "%.1f", skippedPct),
                s.invalidations());
    }

    public record Snapshot(long tablesBuilt, long singleLookups, long multiLookups, long candidatesTested, long vanillaScanTotal, long invalidations) {
    }
}
