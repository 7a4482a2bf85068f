/*
 * Holds a fixed set of startup facts: whether various other mods are loaded or compatible, and
 * which optional tweaks are switched on. The package-private constructor copies every value once
 * from a GateFactsBuilder, so instances come only from code in this package and never change
 * afterwards. discoveryKnown combines two of the flags to say whether the per-mod answers rest on
 * a completed mod scan. diagnosticFacts uses reflection to turn every boolean and int field into a
 * name-to-value map. Three fields are public and the rest are package-private.
 */
package dev.syrelin.vhaccelerator.mixin.plugin;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class GateFacts {

	/**
	 * Public, like ferriteCoreLoaded and physicalClient, so code outside this package can read it;
	 * every other fact is visible only within the package.
	 */
	public final boolean modernFixLoaded;
	/**
	 * Read by discoveryKnown together with modListKnown; when this is true, that method returns
	 * false even if the mod list is known.
	 */
	final boolean modDiscoveryFailed;
	final boolean modListKnown;
	public final boolean ferriteCoreLoaded;
	final boolean canaryLoaded;
	final boolean lithiumLoaded;
	final boolean launchShapeCache;
	final boolean flatShapeMerger;
	final boolean optifinePresent;
	final boolean jeiLoaded;
	/**
	 * The only non-boolean fact; diagnosticFacts admits int fields, so this value still appears in
	 * its map, boxed as an Integer.
	 */
	final int jeiGeneration;
	final boolean vaultHuntersLoaded;
	final boolean vhapiLoaded;
	final boolean vaultCdfCompatible;
	final boolean vaultCdfLazyCompatible;
	final boolean worldZonesCompaction;
	final boolean powahLoaded;
	final boolean jeiTweakerLoaded;
	final boolean jerLoaded;
	final boolean craftTweakerLoaded;
	final boolean craftTweakerRemovalsCompatible;
	final boolean buildingGadgetsTemplatesCompatible;
	final boolean compactBuildingGadgetsTemplates;
	final boolean indexCraftTweakerRecipeRemovals;
	final boolean thermalLoaded;
	final boolean ironFurnacesLoaded;
	final boolean industrialForegoingLoaded;
	final boolean ae2Loaded;
	final boolean elevatorLoaded;
	final boolean extraStorageLoaded;
	final boolean refinedStorageLoaded;
	final boolean sophisticatedCoreLoaded;
	final boolean supplementariesLoaded;
	final boolean ctmCompatible;
	final boolean ctmInstalled;
	final boolean buildScapeInstalled;
	final boolean buildScapeReloadBarrierFix;
	final boolean mekanismModelBakeCompatible;
	final boolean cableTiersModelBakeCompatible;
	final boolean cloudStorageModelBakeCompatible;
	final boolean megaCellsModelBakeCompatible;
	final boolean everyCompatDebugDumpCompatible;
	final boolean decocraftCompatible;
	final boolean commonMasterEnabled;
	final boolean decocraftTrimmingEnabled;
	final boolean ferriteCorePropertyMaps;
	final boolean ae2ThingsStringSharing;
	final boolean lootJsRegexShortCircuit;
	final boolean thermalDeferredFuelLists;
	final boolean indexObjectHolderDispatch;
	final boolean lazyStatePropertyCodecs;
	final boolean presizeBlockStateIdMap;
	final boolean renderOptimizationLoaded;
	final boolean releaseLevelPinningReferences;
	final boolean copycatsLoaded;
	final boolean parallelKubeJsFilters;
	final boolean indexKubeJsRecipeRemovals;
	final boolean asyncChunkDiskReads;
	final boolean create051i;
	final boolean geckoLib3057;
	final boolean arsNouveauGeckoLib;
	final boolean everyCompatPackCache;
	final boolean vaultCascadeScan;
	final boolean vaultEventDispatchCopies;
	final boolean vaultEmptyItemStackFixed;
	final boolean xaeroMinimapCompatible;
	final boolean xaeroWorldMapCompatible;
	final boolean xaeroMinimapLoaded;
	final boolean xaeroWorldMapLoaded;
	final boolean farsightLoaded;
	final boolean vroOwnsFarsightBound;
	public final boolean physicalClient;
	final boolean targetDummySetupFix;
	final boolean smoothBootPriorityRestore;
	final boolean skipReturningPlayerSpawnSearch;
	final boolean architecturyLoaded;
	final boolean optimizeChunkLighting;
	final boolean lightEngineOverrideLoaded;
	final boolean forgetMeChunkLoaded;
	final boolean debugifyLoaded;
	final boolean fixVanillaAndForgeMemoryLeaks;
	final boolean memoryLeakFixLoaded;
	final boolean allTheLeaksLoaded;
	final boolean putAPlugInItLoaded;
	final boolean fastIpPingLoaded;
	final boolean serverPingerFixerLoaded;
	final boolean fixModMemoryLeaks;
	final boolean curiosLoaded;
	final boolean sparkLoaded;
	final boolean pneumaticCraftLoaded;
	final boolean optimizeWorldgen;
	final boolean terraBlenderLoaded;
	final boolean terraBlenderFixLoaded;
	final boolean hardenPacketAndNbtParsing;
	final boolean crashExploitFixerLoaded;
	final boolean indexCraftingRecipes;
	final boolean fastSuiteLoaded;
	final boolean optimizeServerTick;
	final boolean radiumLoaded;
	final boolean optimizeStructureAndChunkGen;
	final boolean structureLayoutOptimizerLoaded;
	final boolean noisiumLoaded;
	final boolean c2meLoaded;
	final boolean optimizeEntityAndNetwork;
	final boolean vmpLoaded;
	final boolean kryptonLoaded;
	final boolean plutoLoaded;
	final boolean packetSizeModLoaded;
	final boolean fixVanillaGameplayBugs;
	final boolean guardTickingCrashExceptions;
	final boolean neruinaLoaded;

	// True only when the mod list could be enumerated and mod discovery did not
	// fail, i.e. when the "<mod>Loaded" answers can be trusted.
	public boolean discoveryKnown() {
		// Worked cases: modListKnown true and modDiscoveryFailed false give true; a failed
		// discovery gives false, and so does an unknown list, whatever the other flag holds.
		return modListKnown && !modDiscoveryFailed;
	}

	// Snapshot of every boolean/int field of this class, keyed by field name, as
	// a read-only LinkedHashMap in field order.
	// Inaccessible fields are recorded as "unavailable".
	public Map<String, Object> diagnosticFacts() {
		// The map is rebuilt on every call, so two calls never share one map, and LinkedHashMap
		// keeps entries in the order getDeclaredFields returns them.
		Map<String, Object> result = new LinkedHashMap<>();
		for (Field field : GateFacts.class.getDeclaredFields()) {
			Class<?> type = field.getType();
			// Only primitive boolean and int fields pass this test; a boxed Boolean, a long or any
			// other type is skipped, so a new fact of such a type would be missing from the map.
			if (type != boolean.class && type != int.class)
				continue;
			try {
				// Field.get boxes the primitive, so the map holds Boolean and Integer values.
				// Field names are unique within one class, so no entry overwrites another.
				result.put(field.getName(), field.get(this));
			} catch (IllegalAccessException inaccessible) {
				// Reading failures still leave one entry per field, holding a string instead of a
				// value, so callers must not cast every value to Boolean or Integer.
				result.put(field.getName(), "unavailable");
			}
		}
		// Callers get a read-only view, and any put or remove on it throws
		// UnsupportedOperationException.
		return Collections.unmodifiableMap(result);
	}

	/**
	 * The builder is read field by field without any validation, so whatever it holds at this
	 * moment is what every reader of this object sees.
	 */
	GateFacts(GateFactsBuilder b) {
		// Each final field must be definitely assigned in this constructor, so a new fact declared
		// above without a matching copy line here fails to compile. The builder must supply a
		// field of the same name.
		modernFixLoaded = b.modernFixLoaded;
		modDiscoveryFailed = b.modDiscoveryFailed;
		modListKnown = b.modListKnown;
		ferriteCoreLoaded = b.ferriteCoreLoaded;
		canaryLoaded = b.canaryLoaded;
		lithiumLoaded = b.lithiumLoaded;
		launchShapeCache = b.launchShapeCache;
		flatShapeMerger = b.flatShapeMerger;
		optifinePresent = b.optifinePresent;
		jeiLoaded = b.jeiLoaded;
		jeiGeneration = b.jeiGeneration;
		vaultHuntersLoaded = b.vaultHuntersLoaded;
		vhapiLoaded = b.vhapiLoaded;
		vaultCdfCompatible = b.vaultCdfCompatible;
		vaultCdfLazyCompatible = b.vaultCdfLazyCompatible;
		worldZonesCompaction = b.worldZonesCompaction;
		powahLoaded = b.powahLoaded;
		jeiTweakerLoaded = b.jeiTweakerLoaded;
		jerLoaded = b.jerLoaded;
		craftTweakerLoaded = b.craftTweakerLoaded;
		craftTweakerRemovalsCompatible = b.craftTweakerRemovalsCompatible;
		buildingGadgetsTemplatesCompatible = b.buildingGadgetsTemplatesCompatible;
		compactBuildingGadgetsTemplates = b.compactBuildingGadgetsTemplates;
		indexCraftTweakerRecipeRemovals = b.indexCraftTweakerRecipeRemovals;
		thermalLoaded = b.thermalLoaded;
		ironFurnacesLoaded = b.ironFurnacesLoaded;
		industrialForegoingLoaded = b.industrialForegoingLoaded;
		ae2Loaded = b.ae2Loaded;
		elevatorLoaded = b.elevatorLoaded;
		extraStorageLoaded = b.extraStorageLoaded;
		refinedStorageLoaded = b.refinedStorageLoaded;
		sophisticatedCoreLoaded = b.sophisticatedCoreLoaded;
		supplementariesLoaded = b.supplementariesLoaded;
		ctmCompatible = b.ctmCompatible;
		ctmInstalled = b.ctmInstalled;
		buildScapeInstalled = b.buildScapeInstalled;
		buildScapeReloadBarrierFix = b.buildScapeReloadBarrierFix;
		mekanismModelBakeCompatible = b.mekanismModelBakeCompatible;
		cableTiersModelBakeCompatible = b.cableTiersModelBakeCompatible;
		cloudStorageModelBakeCompatible = b.cloudStorageModelBakeCompatible;
		megaCellsModelBakeCompatible = b.megaCellsModelBakeCompatible;
		everyCompatDebugDumpCompatible = b.everyCompatDebugDumpCompatible;
		decocraftCompatible = b.decocraftCompatible;
		commonMasterEnabled = b.commonMasterEnabled;
		decocraftTrimmingEnabled = b.decocraftTrimmingEnabled;
		ferriteCorePropertyMaps = b.ferriteCorePropertyMaps;
		ae2ThingsStringSharing = b.ae2ThingsStringSharing;
		lootJsRegexShortCircuit = b.lootJsRegexShortCircuit;
		thermalDeferredFuelLists = b.thermalDeferredFuelLists;
		indexObjectHolderDispatch = b.indexObjectHolderDispatch;
		lazyStatePropertyCodecs = b.lazyStatePropertyCodecs;
		presizeBlockStateIdMap = b.presizeBlockStateIdMap;
		renderOptimizationLoaded = b.renderOptimizationLoaded;
		releaseLevelPinningReferences = b.releaseLevelPinningReferences;
		copycatsLoaded = b.copycatsLoaded;
		parallelKubeJsFilters = b.parallelKubeJsFilters;
		indexKubeJsRecipeRemovals = b.indexKubeJsRecipeRemovals;
		asyncChunkDiskReads = b.asyncChunkDiskReads;
		create051i = b.create051i;
		geckoLib3057 = b.geckoLib3057;
		arsNouveauGeckoLib = b.arsNouveauGeckoLib;
		everyCompatPackCache = b.everyCompatPackCache;
		vaultCascadeScan = b.vaultCascadeScan;
		vaultEventDispatchCopies = b.vaultEventDispatchCopies;
		vaultEmptyItemStackFixed = b.vaultEmptyItemStackFixed;
		xaeroMinimapCompatible = b.xaeroMinimapCompatible;
		xaeroWorldMapCompatible = b.xaeroWorldMapCompatible;
		xaeroMinimapLoaded = b.xaeroMinimapLoaded;
		xaeroWorldMapLoaded = b.xaeroWorldMapLoaded;
		farsightLoaded = b.farsightLoaded;
		vroOwnsFarsightBound = b.vroOwnsFarsightBound;
		physicalClient = b.physicalClient;
		targetDummySetupFix = b.targetDummySetupFix;
		smoothBootPriorityRestore = b.smoothBootPriorityRestore;
		skipReturningPlayerSpawnSearch = b.skipReturningPlayerSpawnSearch;
		architecturyLoaded = b.architecturyLoaded;
		optimizeChunkLighting = b.optimizeChunkLighting;
		lightEngineOverrideLoaded = b.lightEngineOverrideLoaded;
		forgetMeChunkLoaded = b.forgetMeChunkLoaded;
		debugifyLoaded = b.debugifyLoaded;
		fixVanillaAndForgeMemoryLeaks = b.fixVanillaAndForgeMemoryLeaks;
		memoryLeakFixLoaded = b.memoryLeakFixLoaded;
		allTheLeaksLoaded = b.allTheLeaksLoaded;
		putAPlugInItLoaded = b.putAPlugInItLoaded;
		fastIpPingLoaded = b.fastIpPingLoaded;
		serverPingerFixerLoaded = b.serverPingerFixerLoaded;
		fixModMemoryLeaks = b.fixModMemoryLeaks;
		curiosLoaded = b.curiosLoaded;
		sparkLoaded = b.sparkLoaded;
		pneumaticCraftLoaded = b.pneumaticCraftLoaded;
		optimizeWorldgen = b.optimizeWorldgen;
		terraBlenderLoaded = b.terraBlenderLoaded;
		terraBlenderFixLoaded = b.terraBlenderFixLoaded;
		hardenPacketAndNbtParsing = b.hardenPacketAndNbtParsing;
		crashExploitFixerLoaded = b.crashExploitFixerLoaded;
		indexCraftingRecipes = b.indexCraftingRecipes;
		fastSuiteLoaded = b.fastSuiteLoaded;
		optimizeServerTick = b.optimizeServerTick;
		radiumLoaded = b.radiumLoaded;
		optimizeStructureAndChunkGen = b.optimizeStructureAndChunkGen;
		structureLayoutOptimizerLoaded = b.structureLayoutOptimizerLoaded;
		noisiumLoaded = b.noisiumLoaded;
		c2meLoaded = b.c2meLoaded;
		optimizeEntityAndNetwork = b.optimizeEntityAndNetwork;
		vmpLoaded = b.vmpLoaded;
		kryptonLoaded = b.kryptonLoaded;
		plutoLoaded = b.plutoLoaded;
		packetSizeModLoaded = b.packetSizeModLoaded;
		fixVanillaGameplayBugs = b.fixVanillaGameplayBugs;
		guardTickingCrashExceptions = b.guardTickingCrashExceptions;
		// The order of these assignments has no effect, because each reads a separate builder
		// field. Since booleans and ints are copied by value, changing the builder later does not
		// change this object.
		neruinaLoaded = b.neruinaLoaded;
	}
}
