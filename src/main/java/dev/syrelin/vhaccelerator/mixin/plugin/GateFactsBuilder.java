/*
 * Collects every launch-time answer that mixin gating needs into package-private fields, computed
 * once in the constructor. The inputs are the installed mod ids and versions, the physical side,
 * class bytes for the archive checks and the common TOML read through the bootstrap. Most answers
 * are plain mod presence, a config feature read through feature, or a conjunction of those with a
 * known mod list, a dedicated server, a pinned version or the absence of a conflicting mod. build
 * hands the builder to GateFacts, and the plugin reads the resulting facts in its gate; fields the
 * constructor never assigns keep Java's default false.
 */
package dev.syrelin.vhaccelerator.mixin.plugin;

import dev.syrelin.vhaccelerator.bootstrap.BootstrapCommonConfig;
import dev.syrelin.vhaccelerator.bootstrap.BootstrapCompareMode;
import dev.syrelin.vhaccelerator.compat.VaultLootCdfLayouts;
import dev.syrelin.vhaccelerator.compat.buildinggadgets.BuildingGadgetsTemplateLayouts;
import dev.syrelin.vhaccelerator.compat.worldzones.WorldZonesLayouts;
import dev.syrelin.vhaccelerator.shape.ShapeLaunchPolicy;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * The mutable twin of GateFacts, one field per GateFacts field. It is filled once at plugin load
 * from the installed mods, the physical side and the common TOML, then frozen by build.
 */
final class GateFactsBuilder {

	/**
	 * Each ...Loaded or ...Installed flag that the constructor assigns comes from the installed
	 * mod-id set alone, without the known check.
	 */
	boolean modernFixLoaded;
	boolean modDiscoveryFailed;
	boolean modListKnown;
	boolean ferriteCoreLoaded;
	boolean canaryLoaded;
	boolean lithiumLoaded;
	boolean launchShapeCache;
	boolean flatShapeMerger;
	boolean optifinePresent;
	boolean jeiLoaded;
	/**
	 * Holds the leading integer of the JEI version, or 0 when JEI is absent or its version does
	 * not start with digits.
	 */
	int jeiGeneration;
	boolean vaultHuntersLoaded;
	boolean vhapiLoaded;
	/**
	 * Both Vault CDF answers share the archive check; the eager one also needs VHAPI absent, and
	 * the lazy one needs a dedicated server.
	 */
	boolean vaultCdfCompatible;
	boolean vaultCdfLazyCompatible;
	boolean worldZonesCompaction;
	boolean powahLoaded;
	boolean jeiTweakerLoaded;
	boolean jerLoaded;
	boolean craftTweakerLoaded;
	boolean craftTweakerRemovalsCompatible;
	boolean buildingGadgetsTemplatesCompatible;
	boolean compactBuildingGadgetsTemplates;
	boolean indexCraftTweakerRecipeRemovals;
	boolean thermalLoaded;
	boolean ironFurnacesLoaded;
	boolean industrialForegoingLoaded;
	boolean ae2Loaded;
	boolean elevatorLoaded;
	boolean extraStorageLoaded;
	boolean refinedStorageLoaded;
	boolean sophisticatedCoreLoaded;
	boolean supplementariesLoaded;
	boolean ctmCompatible;
	boolean ctmInstalled;
	boolean buildScapeInstalled;
	boolean buildScapeReloadBarrierFix;
	boolean mekanismModelBakeCompatible;
	boolean cableTiersModelBakeCompatible;
	boolean cloudStorageModelBakeCompatible;
	boolean megaCellsModelBakeCompatible;
	boolean everyCompatDebugDumpCompatible;
	boolean decocraftCompatible;
	/**
	 * Read from the bootstrap TOML with a default of true and recorded here on its own, while
	 * feature re-reads it on every call.
	 */
	boolean commonMasterEnabled;
	boolean decocraftTrimmingEnabled;
	boolean ferriteCorePropertyMaps;
	boolean ae2ThingsStringSharing;
	boolean lootJsRegexShortCircuit;
	boolean thermalDeferredFuelLists;
	boolean indexObjectHolderDispatch;
	boolean lazyStatePropertyCodecs;
	boolean presizeBlockStateIdMap;
	boolean renderOptimizationLoaded;
	boolean releaseLevelPinningReferences;
	boolean copycatsLoaded;
	boolean parallelKubeJsFilters;
	boolean indexKubeJsRecipeRemovals;
	boolean asyncChunkDiskReads;
	boolean create051i;
	boolean geckoLib3057;
	boolean arsNouveauGeckoLib;
	boolean everyCompatPackCache;
	boolean vaultCascadeScan;
	boolean vaultEventDispatchCopies;
	boolean vaultEmptyItemStackFixed;
	boolean xaeroMinimapCompatible;
	boolean xaeroWorldMapCompatible;
	boolean xaeroMinimapLoaded;
	boolean xaeroWorldMapLoaded;
	boolean farsightLoaded;
	boolean vroOwnsFarsightBound;
	/**
	 * True when FML reports the client distribution; every dedicated-only answer uses its
	 * negation.
	 */
	boolean physicalClient;
	boolean targetDummySetupFix;
	boolean smoothBootPriorityRestore;
	boolean skipReturningPlayerSpawnSearch;
	boolean architecturyLoaded;
	boolean optimizeChunkLighting;
	boolean lightEngineOverrideLoaded;
	boolean forgetMeChunkLoaded;
	boolean debugifyLoaded;
	boolean fixVanillaAndForgeMemoryLeaks;
	boolean memoryLeakFixLoaded;
	boolean allTheLeaksLoaded;
	boolean putAPlugInItLoaded;
	boolean fastIpPingLoaded;
	boolean serverPingerFixerLoaded;
	boolean fixModMemoryLeaks;
	boolean curiosLoaded;
	boolean sparkLoaded;
	boolean pneumaticCraftLoaded;
	boolean optimizeWorldgen;
	boolean terraBlenderLoaded;
	boolean terraBlenderFixLoaded;
	boolean hardenPacketAndNbtParsing;
	boolean crashExploitFixerLoaded;
	boolean indexCraftingRecipes;
	boolean fastSuiteLoaded;
	boolean optimizeServerTick;
	boolean radiumLoaded;
	boolean optimizeStructureAndChunkGen;
	boolean structureLayoutOptimizerLoaded;
	boolean noisiumLoaded;
	boolean c2meLoaded;
	boolean optimizeEntityAndNetwork;
	boolean vmpLoaded;
	boolean kryptonLoaded;
	boolean plutoLoaded;
	boolean packetSizeModLoaded;
	boolean fixVanillaGameplayBugs;
	boolean guardTickingCrashExceptions;
	boolean neruinaLoaded;

	/**
	 * @param versions   mod id to version of every installed mod
	 * @param classBytes raw class bytes by internal name, for the archive hash checks
	 * @param modFile    the file of a mod by id, or null
	 */
	GateFactsBuilder(Map<String, String> versions, boolean modListKnown, boolean modDiscoveryFailed,
			boolean physicalClient, Function<String, byte[]> classBytes, Function<String, Path> modFile) {
		// Only the keys matter for presence; versions are read separately for the pinned-version
		// checks.
		Set<String> mods = versions.keySet();
		// The compatibility selections trust mod presence only when discovery is known.
		boolean known = modListKnown && !modDiscoveryFailed;
		// Several compatibility paths below apply only on a dedicated server and use this
		// negation.
		boolean dedicated = !physicalClient;
		this.modListKnown = modListKnown;
		this.modDiscoveryFailed = modDiscoveryFailed;
		this.physicalClient = physicalClient;
		commonMasterEnabled = BootstrapCommonConfig.bool("optimizations", "enableCommonOptimizations", true);

		modernFixLoaded = mods.contains("modernfix");
		ferriteCoreLoaded = mods.contains("ferritecore");
		canaryLoaded = mods.contains("canary");
		lithiumLoaded = mods.contains("lithium");
		optifinePresent = mods.contains("optifine");
		jeiLoaded = mods.contains("jei");
		vaultHuntersLoaded = mods.contains("the_vault");
		vhapiLoaded = mods.contains("vhapi");
		powahLoaded = mods.contains("powah");
		jeiTweakerLoaded = mods.contains("jeitweaker");
		jerLoaded = mods.contains("jeresources");
		craftTweakerLoaded = mods.contains("crafttweaker");
		thermalLoaded = mods.contains("thermal_foundation");
		ironFurnacesLoaded = mods.contains("ironfurnaces");
		industrialForegoingLoaded = mods.contains("industrialforegoing");
		ae2Loaded = mods.contains("ae2");
		elevatorLoaded = mods.contains("elevatorid");
		extraStorageLoaded = mods.contains("extrastorage");
		refinedStorageLoaded = mods.contains("refinedstorage");
		sophisticatedCoreLoaded = mods.contains("sophisticatedcore");
		supplementariesLoaded = mods.contains("supplementaries");
		ctmInstalled = mods.contains("ctm");
		buildScapeInstalled = mods.contains("buildscape");
		copycatsLoaded = mods.contains("copycats");
		xaeroMinimapLoaded = mods.contains("xaerominimap");
		xaeroWorldMapLoaded = mods.contains("xaeroworldmap");
		farsightLoaded = mods.contains("farsight_view");
		architecturyLoaded = mods.contains("architectury");
		lightEngineOverrideLoaded = mods.contains("starlight");
		forgetMeChunkLoaded = mods.contains("forgetmechunk");
		debugifyLoaded = mods.contains("debugify");
		memoryLeakFixLoaded = mods.contains("memoryleakfix");
		allTheLeaksLoaded = mods.contains("alltheleaks");
		fastIpPingLoaded = mods.contains("fastipping");
		serverPingerFixerLoaded = mods.contains("serverpingerfixer");
		curiosLoaded = mods.contains("curios");
		sparkLoaded = mods.contains("spark");
		pneumaticCraftLoaded = mods.contains("pneumaticcraft");
		terraBlenderLoaded = mods.contains("terrablender");
		terraBlenderFixLoaded = mods.contains("terrablenderfix");
		crashExploitFixerLoaded = mods.contains("crashexploitfixer");
		fastSuiteLoaded = mods.contains("fastsuite");
		radiumLoaded = mods.contains("radium");
		structureLayoutOptimizerLoaded = mods.contains("structure_layout_optimizer");
		noisiumLoaded = mods.contains("noisium");
		c2meLoaded = mods.contains("c2me");
		vmpLoaded = mods.contains("vmp");
		kryptonLoaded = mods.contains("krypton");
		plutoLoaded = mods.contains("pluto");
		packetSizeModLoaded = mods.contains("packetfixer");
		neruinaLoaded = mods.contains("neruina");
		String jei = versions.getOrDefault("jei", "");
		// A version such as 11.6.0 matches the pattern and yields 11, and a bare 12 yields 12,
		// while a missing JEI entry or a value like beta-3 fails the pattern and yields 0.
		jeiGeneration = jei.matches("\\d+(\\..*)?") ? Integer.parseInt(jei.split("\\.")[0]) : 0;

		// The archive checks record the reviewed baselines that the group preflights compare
		// against. Their answers are not part of any gate: without a baseline the preflight
		// refuses the group itself and says why.
		String vault = versions.get("the_vault");
		// vault is null when the_vault is absent, but short-circuiting skips supports in that
		// case.
		boolean cdf = vaultHuntersLoaded && VaultLootCdfLayouts.supports(vault, classBytes);
		// VHAPI being installed rules out the eager CDF even when the archive matches.
		vaultCdfCompatible = cdf && !vhapiLoaded;
		// The lazy CDF ignores VHAPI but needs a dedicated server.
		vaultCdfLazyCompatible = cdf && dedicated;
		worldZonesCompaction = vaultHuntersLoaded && dedicated
				&& feature("compatibility", "compactWorldZonesMemberships");
		// This archive check runs only when compaction is already selected, and its return value
		// is discarded here.
		if (worldZonesCompaction)
			WorldZonesLayouts.supports(vault, classBytes);
		boolean gadgets = mods.contains("buildinggadgets");
		// modFile may return null when the mod file cannot be resolved, and that value is passed
		// to supportsArchive as it is.
		buildingGadgetsTemplatesCompatible = gadgets && BuildingGadgetsTemplateLayouts
				.supportsArchive(modFile.apply("buildinggadgets"), versions.get("buildinggadgets"));
		// Unlike the template compatibility answer, this one also needs a known mod list and a
		// dedicated server.
		compactBuildingGadgetsTemplates = known && gadgets && dedicated
				&& feature("compatibility", "compactBuildingGadgetsTemplates");
		// This is an exact string match on one pinned CraftTweaker version, so any other build, or
		// a missing entry, gives false.
		craftTweakerRemovalsCompatible = known && "9.1.213".equals(versions.get("crafttweaker"));
		// Read independently of craftTweakerRemovalsCompatible; the plugin's gate combines the
		// two.
		indexCraftTweakerRecipeRemovals = feature("optimizations", "indexCraftTweakerRecipeRemovals");
		decocraftCompatible = known && "3.0.4-1.18.2".equals(versions.get("decocraft"));
		// Trimming can only be on when the pinned Decocraft version is present.
		decocraftTrimmingEnabled = decocraftCompatible && feature("compatibility", "trimDecocraftModels");
		ferriteCorePropertyMaps = known && "4.2.2".equals(versions.get("ferritecore"))
				&& feature("compatibility", "compactFerriteCorePropertyMaps");
		ae2ThingsStringSharing = known && mods.contains("ae2things")
				&& feature("compatibility", "shareAe2ThingsDiskStrings");
		lootJsRegexShortCircuit = known && mods.contains("lootjs") && mods.contains("kubejs")
				&& feature("compatibility", "shortCircuitLootJsRegexFilters");
		thermalDeferredFuelLists = known && thermalLoaded && dedicated
				&& feature("compatibility", "deferThermalConvertedFuels");
		// Applies on any dedicated server, regardless of which mods are installed.
		lazyStatePropertyCodecs = dedicated && feature("optimizations", "lazyBlockStatePropertyCodecs");
		xaeroMinimapCompatible = known && xaeroMinimapLoaded;
		xaeroWorldMapCompatible = known && xaeroWorldMapLoaded;
		// These two check mod presence without the known guard, so they can be on even when
		// discovery reported errors.
		targetDummySetupFix = mods.contains("dummmmmmy")
				&& feature("compatibility", "deferTargetDummyDispenserRegistration");
		smoothBootPriorityRestore = mods.contains("smoothboot")
				&& feature("compatibility", "restoreSmoothBootThreadPriorities");
		// These settings need no mod presence and stay on by default whenever the master is on and
		// Compare Mode is off.
		releaseLevelPinningReferences = feature("compatibility", "releaseLevelPinningReferences");
		fixModMemoryLeaks = feature("compatibility", "fixModMemoryLeaks");
		// Read from the backports section and left off whenever ModernFix is installed.
		buildScapeReloadBarrierFix = !modernFixLoaded && feature("backports", "reloadBarrierRaceFix");

		// Both shape answers go through launchShape, which on a client depends on the rule the
		// plugin registered before building these facts.
		launchShapeCache = launchShape(ShapeLaunchPolicy.Feature.CACHE);
		flatShapeMerger = launchShape(ShapeLaunchPolicy.Feature.MERGER);
		indexObjectHolderDispatch = feature("optimizations", "indexObjectHolderDispatch");
		presizeBlockStateIdMap = feature("optimizations", "presizeBlockStateIdMap");
		parallelKubeJsFilters = mods.contains("kubejs") && feature("optimizations", "parallelKubeJsRecipeFilters");
		indexKubeJsRecipeRemovals = mods.contains("kubejs") && feature("optimizations", "indexKubeJsRecipeRemovals");
		// Several of the following are vetoed by an installed mod that is checked first, such as
		// c2me here or starlight for chunk lighting; short-circuiting then skips reading the
		// setting.
		asyncChunkDiskReads = !c2meLoaded && feature("optimizations", "asyncChunkDiskReads");
		skipReturningPlayerSpawnSearch = feature("optimizations", "skipReturningPlayerSpawnSearch");
		optimizeChunkLighting = !lightEngineOverrideLoaded && feature("optimizations", "optimizeChunkLighting");
		// Either of two leak-fix mod ids turns this off.
		fixVanillaAndForgeMemoryLeaks = !memoryLeakFixLoaded && !allTheLeaksLoaded
				&& feature("optimizations", "fixVanillaAndForgeMemoryLeaks");
		optimizeWorldgen = feature("optimizations", "optimizeWorldgen");
		hardenPacketAndNbtParsing = !crashExploitFixerLoaded && feature("optimizations", "hardenPacketAndNbtParsing");
		indexCraftingRecipes = !fastSuiteLoaded && feature("optimizations", "indexCraftingRecipes");
		optimizeServerTick = !radiumLoaded && feature("optimizations", "optimizeServerTick");
		// These two have no whole-feature veto; the plugin's gate checks conflicting mods per
		// mixin instead.
		optimizeStructureAndChunkGen = feature("optimizations", "optimizeStructureAndChunkGen");
		optimizeEntityAndNetwork = feature("optimizations", "optimizeEntityAndNetwork");
		fixVanillaGameplayBugs = !debugifyLoaded && feature("optimizations", "fixVanillaGameplayBugs");
		guardTickingCrashExceptions = !neruinaLoaded && feature("optimizations", "guardTickingCrashExceptions");
		// No mixin of this build reads the remaining answers (ctmCompatible, the model-bake and
		// EveryCompat answers, create051i, geckoLib3057, arsNouveauGeckoLib, the Vault scan,
		// dispatch and item-stack answers, vroOwnsFarsightBound, renderOptimizationLoaded,
		// putAPlugInItLoaded), so they stay false.
	}

	GateFacts build() {
		// Called once the constructor has filled every field; GateFacts receives this builder
		// itself.
		return new GateFacts(this);
	}

	/**
	 * Compare Mode turns every feature off. Otherwise the common master and the feature's own key
	 * must be on; both default to on, as in the common spec.
	 */
	static boolean feature(String section, String key) {
		// Works when the mixin plugin loads, before Forge has loaded its config, because it reads
		// the TOML through BootstrapCommonConfig. Compare Mode is checked first, so no TOML value
		// is read while it is on.
		return !BootstrapCompareMode.enabled()
				&& BootstrapCommonConfig.bool("optimizations", "enableCommonOptimizations", true)
				&& BootstrapCommonConfig.bool(section, key, true);
	}

	/**
	 * For example, a client with client optimizations off gets OFF from the registered rule, so
	 * the feature stays off whatever the server selection is.
	 */
	private static boolean launchShape(ShapeLaunchPolicy.Feature feature) {
		// decide turns a feature on outright on a dedicated server, so the server selection has to
		// agree as well.
		return ShapeLaunchPolicy.decide(feature) == ShapeLaunchPolicy.ON && ShapeLaunchPolicy.serverSelected(feature);
	}
}
