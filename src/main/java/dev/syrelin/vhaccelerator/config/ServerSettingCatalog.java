/*
 * Lists every server setting that the command and the Forge store know about, as a fixed catalog
 * of 100 entries. Each entry has an id, a display category, a config path and a restart flag. The
 * dotted form of the path is the key that other code uses. BY_KEY indexes the entries by that key
 * once, at class initialisation. Construction fails if two entries share a key, so a clash
 * surfaces when the class loads rather than at lookup time. In every listed entry the id equals
 * the last path segment. The category does not always match the first path segment: "launch"
 * entries sit under "optimizations", for example.
 */
package dev.syrelin.vhaccelerator.config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ServerSettingCatalog {
    /**
     * One setting. id is the literal used as the command word. category groups entries for
     * display. path locates the value inside COMMON_SPEC. restartRequired is copied into the
     * store's definition and shown by the status command. Only nine entries have restartRequired
     * set to false: cacheResourceListing, the five vault entries after it,
     * parallelReloadPreparation, timers and jeiRecipeAudit.
     */
    public record Entry(
            String id,
            String category,
            List<String> path,
            boolean restartRequired
    ) {
        public Entry {
            // List.copyOf gives an unmodifiable path, so a caller's list cannot change a key after
            // the entry is built. It throws NullPointerException if the path or any segment is
            // null.
            path = List.copyOf(path);
        }

        public String key() {
            // Joins the segments with dots: the path ["optimizations",
            // "enableCommonOptimizations"] yields "optimizations.enableCommonOptimizations". Two
            // entries with equal paths therefore produce equal keys, which index() rejects.
            return String.join(".", path);
        }
    }

    /**
     * The order here is the order in which all() returns entries. It is also the order in which
     * ForgeServerSettings builds its maps and the command registers its subcommands and lists
     * non-default values. This field must be declared above BY_KEY: static fields are set up in
     * textual order, and index() reads ENTRIES. If BY_KEY came first, index() would see ENTRIES
     * still null and throw during class initialisation.
     */
    private static final List<Entry> ENTRIES = List.of(
            new Entry("enableCommonOptimizations", "general", List.of("optimizations", "enableCommonOptimizations"), true),
            new Entry("optimizeVoxelShapeMerging", "launch", List.of("optimizations", "optimizeVoxelShapeMerging"), true),
            new Entry("cacheLaunchVoxelShapes", "launch", List.of("optimizations", "cacheLaunchVoxelShapes"), true),
            new Entry("cacheResourceListing", "launch", List.of("optimizations", "cacheResourceListing"), false),
            new Entry("fixBuddingCrystalChunkLoad", "vault", List.of("compatibility", "fixBuddingCrystalChunkLoad"), false),
            new Entry("fixVaultChallengeUnloadHang", "vault", List.of("compatibility", "fixVaultChallengeUnloadHang"), false),
            new Entry("fixVaultChallengeControllerNpe", "vault", List.of("compatibility", "fixVaultChallengeControllerNpe"), false),
            new Entry("optimizeVaultLootCdf", "vault", List.of("compatibility", "optimizeVaultLootCdf"), false),
            new Entry("lazyCompactVaultLootCdf", "vault", List.of("compatibility", "lazyCompactVaultLootCdf"), false),
            new Entry("deferTargetDummyDispenserRegistration", "compat", List.of("compatibility", "deferTargetDummyDispenserRegistration"), true),
            new Entry("restoreSmoothBootThreadPriorities", "compat", List.of("compatibility", "restoreSmoothBootThreadPriorities"), true),
            new Entry("parallelKubeJsRecipeFilters", "compat", List.of("optimizations", "parallelKubeJsRecipeFilters"), true),
            new Entry("indexKubeJsRecipeRemovals", "compat", List.of("optimizations", "indexKubeJsRecipeRemovals"), true),
            new Entry("trimDecocraftModels", "memory", List.of("compatibility", "trimDecocraftModels"), true),
            new Entry("compactFerriteCorePropertyMaps", "memory", List.of("compatibility", "compactFerriteCorePropertyMaps"), true),
            new Entry("compactBuildingGadgetsTemplates", "memory", List.of("compatibility", "compactBuildingGadgetsTemplates"), true),
            new Entry("shareAe2ThingsDiskStrings", "memory", List.of("compatibility", "shareAe2ThingsDiskStrings"), true),
            new Entry("compactWorldZonesMemberships", "memory", List.of("compatibility", "compactWorldZonesMemberships"), true),
            new Entry("releaseLevelPinningReferences", "memory", List.of("compatibility", "releaseLevelPinningReferences"), true),
            new Entry("fixModMemoryLeaks", "memory", List.of("compatibility", "fixModMemoryLeaks"), true),
            new Entry("fixVanillaAndForgeMemoryLeaks", "memory", List.of("optimizations", "fixVanillaAndForgeMemoryLeaks"), true),
            new Entry("releaseMixinClassTrees", "memory", List.of("optimizations", "releaseMixinClassTrees"), true),
            new Entry("streamlineObjectHolderCleanup", "server", List.of("optimizations", "streamlineObjectHolderCleanup"), true),
            new Entry("parallelReloadPreparation", "server", List.of("optimizations", "parallelReloadPreparation"), false),
            new Entry("skipRedundantRegistryValidation", "server", List.of("optimizations", "skipRedundantRegistryValidation"), true),
            new Entry("skipRegistryDump", "server", List.of("optimizations", "skipRegistryDump"), true),
            new Entry("parallelBlockStateInit", "server", List.of("optimizations", "parallelBlockStateInit"), true),
            new Entry("lazyBlockStateCache", "server", List.of("optimizations", "lazyBlockStateCache"), true),
            new Entry("indexImmutableModResources", "server", List.of("optimizations", "indexImmutableModResources"), true),
            new Entry("indexCraftTweakerRecipeRemovals", "server", List.of("optimizations", "indexCraftTweakerRecipeRemovals"), true),
            new Entry("shortCircuitLootJsRegexFilters", "compat", List.of("compatibility", "shortCircuitLootJsRegexFilters"), true),
            new Entry("deferThermalConvertedFuels", "compat", List.of("compatibility", "deferThermalConvertedFuels"), true),
            new Entry("asyncChunkDiskReads", "server", List.of("optimizations", "asyncChunkDiskReads"), true),
            new Entry("indexObjectHolderDispatch", "server", List.of("optimizations", "indexObjectHolderDispatch"), true),
            new Entry("lazyBlockStatePropertyCodecs", "server", List.of("optimizations", "lazyBlockStatePropertyCodecs"), true),
            new Entry("presizeBlockStateIdMap", "server", List.of("optimizations", "presizeBlockStateIdMap"), true),
            new Entry("skipReturningPlayerSpawnSearch", "server", List.of("optimizations", "skipReturningPlayerSpawnSearch"), true),
            new Entry("optimizeChunkLighting", "server", List.of("optimizations", "optimizeChunkLighting"), true),
            new Entry("optimizeWorldgen", "server", List.of("optimizations", "optimizeWorldgen"), true),
            new Entry("hardenPacketAndNbtParsing", "server", List.of("optimizations", "hardenPacketAndNbtParsing"), true),
            new Entry("indexCraftingRecipes", "server", List.of("optimizations", "indexCraftingRecipes"), true),
            new Entry("optimizeServerTick", "server", List.of("optimizations", "optimizeServerTick"), true),
            new Entry("optimizeStructureAndChunkGen", "server", List.of("optimizations", "optimizeStructureAndChunkGen"), true),
            new Entry("optimizeEntityAndNetwork", "server", List.of("optimizations", "optimizeEntityAndNetwork"), true),
            new Entry("fixVanillaGameplayBugs", "server", List.of("optimizations", "fixVanillaGameplayBugs"), true),
            new Entry("guardTickingCrashExceptions", "server", List.of("optimizations", "guardTickingCrashExceptions"), true),
            new Entry("forgeHandshakeBatching", "backports", List.of("backports", "forgeHandshakeBatching"), true),
            new Entry("attributeSupplierDeduplication", "backports", List.of("backports", "attributeSupplierDeduplication"), true),
            new Entry("attachCapabilitiesDispatch", "backports", List.of("backports", "attachCapabilitiesDispatch"), true),
            new Entry("compactModFileScanData", "backports", List.of("backports", "compactModFileScanData"), true),
            new Entry("forgeTagConcurrencyFixes", "backports", List.of("backports", "forgeTagConcurrencyFixes"), true),
            new Entry("serverEventLoopFix", "backports", List.of("backports", "serverEventLoopFix"), true),
            new Entry("overrideModernFixDynamicResources", "backports", List.of("backports", "overrideModernFixDynamicResources"), true),
            new Entry("responsiveModWorkQueue", "backports", List.of("backports", "responsiveModWorkQueue"), true),
            new Entry("modernFixIntegratedWatchdogCorrection", "backports", List.of("backports", "modernFixIntegratedWatchdogCorrection"), true),
            new Entry("stateDefinitionConstruction", "backports", List.of("backports", "stateDefinitionConstruction"), true),
            new Entry("compactPaletteValidation", "backports", List.of("backports", "compactPaletteValidation"), true),
            new Entry("modernFixJeiSearchSnapshot", "backports", List.of("backports", "modernFixJeiSearchSnapshot"), true),
            new Entry("modernFixNightConfigWatcherCorrection", "backports", List.of("backports", "modernFixNightConfigWatcherCorrection"), true),
            new Entry("backgroundWorkerLimit", "backports", List.of("backports", "backgroundWorkerLimit"), true),
            new Entry("compactEntityModels", "backports", List.of("backports", "compactEntityModels"), true),
            new Entry("worldgenMaterialRuleIteration", "backports", List.of("backports", "worldgenMaterialRuleIteration"), true),
            new Entry("worldgenSurfaceRuleIteration", "backports", List.of("backports", "worldgenSurfaceRuleIteration"), true),
            new Entry("worldgenNoiseFunctionCache", "backports", List.of("backports", "worldgenNoiseFunctionCache"), true),
            new Entry("worldgenBiomeSupplierReuse", "backports", List.of("backports", "worldgenBiomeSupplierReuse"), true),
            new Entry("worldgenDirectYConditions", "backports", List.of("backports", "worldgenDirectYConditions"), true),
            new Entry("worldgenDeferredClimateTree", "backports", List.of("backports", "worldgenDeferredClimateTree"), true),
            new Entry("earlyStructureLocationRejection", "backports", List.of("backports", "earlyStructureLocationRejection"), true),
            new Entry("compactObjectHolderThrowables", "backports", List.of("backports", "compactObjectHolderThrowables"), true),
            new Entry("removeRedundantObjectHolderCallbacks", "backports", List.of("backports", "removeRedundantObjectHolderCallbacks"), true),
            new Entry("fasterLootLoading", "backports", List.of("backports", "fasterLootLoading"), true),
            new Entry("dynamicClientLanguages", "backports", List.of("backports", "dynamicClientLanguages"), true),
            new Entry("disableTelemetry", "backports", List.of("backports", "disableTelemetry"), true),
            new Entry("fasterIngredientTagLookups", "backports", List.of("backports", "fasterIngredientTagLookups"), true),
            new Entry("fasterIngredientExpansionCache", "backports", List.of("backports", "fasterIngredientExpansionCache"), true),
            new Entry("ingredientItemValueDeduplication", "backports", List.of("backports", "ingredientItemValueDeduplication"), true),
            new Entry("mappedRegistryGrowth", "backports", List.of("backports", "mappedRegistryGrowth"), true),
            new Entry("forgeRegistryLambdaElision", "backports", List.of("backports", "forgeRegistryLambdaElision"), true),
            new Entry("forgeRegistryRegistrationAcceleration", "backports", List.of("backports", "forgeRegistryRegistrationAcceleration"), true),
            new Entry("deduplicateResourceLocationNamespaces", "backports", List.of("backports", "deduplicateResourceLocationNamespaces"), true),
            new Entry("blockPropertyNameDeduplication", "backports", List.of("backports", "blockPropertyNameDeduplication"), true),
            new Entry("deduplicateWallShapes", "backports", List.of("backports", "deduplicateWallShapes"), true),
            new Entry("potentialSpawnCopyOnWrite", "backports", List.of("backports", "potentialSpawnCopyOnWrite"), true),
            new Entry("reduceTickingChunkAllocations", "backports", List.of("backports", "reduceTickingChunkAllocations"), true),
            new Entry("resourceKeyInterning", "backports", List.of("backports", "resourceKeyInterning"), true),
            new Entry("fasterIngredientEmptinessCheck", "backports", List.of("backports", "fasterIngredientEmptinessCheck"), true),
            new Entry("debugLevelSourceStateView", "backports", List.of("backports", "debugLevelSourceStateView"), true),
            new Entry("fastRegistryFreezeCheck", "backports", List.of("backports", "fastRegistryFreezeCheck"), true),
            new Entry("strongholdRingEarlyRejection", "backports", List.of("backports", "strongholdRingEarlyRejection"), true),
            new Entry("reloadBarrierRaceFix", "backports", List.of("backports", "reloadBarrierRaceFix"), true),
            new Entry("registryWriteConcurrencyFix", "backports", List.of("backports", "registryWriteConcurrencyFix"), true),
            new Entry("eventBusWrapperCacheConcurrencyFix", "backports", List.of("backports", "eventBusWrapperCacheConcurrencyFix"), true),
            new Entry("fasterBiomeLookups", "backports", List.of("backports", "fasterBiomeLookups"), true),
            new Entry("cacheArchitecturyEventInvokers", "backports", List.of("backports", "cacheArchitecturyEventInvokers"), true),
            new Entry("shareOshiSystemInfo", "backports", List.of("backports", "shareOshiSystemInfo"), true),
            new Entry("compareMode", "diagnostics", List.of("diagnostics", "compareMode"), true),
            new Entry("timers", "diagnostics", List.of("diagnostics", "timers"), false),
            new Entry("debug", "diagnostics", List.of("diagnostics", "debug"), true),
            new Entry("jeiRecipeAudit", "diagnostics", List.of("diagnostics", "jeiRecipeAudit"), false),
            new Entry("startupJfr", "diagnostics", List.of("diagnostics", "startupJfr"), true)
    );

    /**
     * Built eagerly, so a duplicate key makes the first use of the class fail with an
     * ExceptionInInitializerError.
     */
    private static final Map<String, Entry> BY_KEY = index();

    /**
     * Private constructor: the class only exposes static lookups.
     */
    private ServerSettingCatalog() {
    }

    public static List<Entry> all() {
        // Returns the List.of list itself, which cannot be modified, so callers cannot reorder or
        // add entries.
        return ENTRIES;
    }

    public static Entry find(String key) {
        // Looks up by dotted key, such as "diagnostics.timers", not by id. It returns null for any
        // key not in the catalog, including a bare id like "timers".
        return BY_KEY.get(key);
    }

    private static Map<String, Entry> index() {
        Map<String, Entry> values = new LinkedHashMap<>();
        for (Entry entry : ENTRIES) {
            // Map.put returns the entry it replaced, so a non-null result means an earlier entry
            // already produced this key. Only keys are checked here; ids are not compared.
            if (values.put(entry.key(), entry) != null) {
                throw new IllegalStateException("Duplicate server setting");
            }
        }
        // The insertion order of the LinkedHashMap follows ENTRIES, and the wrapper keeps the
        // index from being changed after it is built.
        return Collections.unmodifiableMap(values);
    }
}
