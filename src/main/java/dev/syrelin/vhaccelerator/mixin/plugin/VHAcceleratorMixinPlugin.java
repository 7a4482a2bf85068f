/*
 * Decides, as mixins load, which of the mod's mixins apply, and checks the compatibility mixins
 * once they are woven. Before any shouldApplyMixin call, onLoad gathers the installed mod
 * versions, registers the client shape rule, freezes GateFacts, installs the event-bus backport
 * and builds the compatibility groups. shouldApplyMixin then combines the per-mixin gate with the
 * group verdict, and postApply reports each woven compatibility target as applied or rejected. The
 * gate, the groups and postApply all read the facts and the debug flag that onLoad sets once.
 */
package dev.syrelin.vhaccelerator.mixin.plugin;

import dev.syrelin.vhaccelerator.backport.fix.EventBusWrapperCacheFix;
import dev.syrelin.vhaccelerator.backport.fix.RegistryWriteLayout;
import dev.syrelin.vhaccelerator.bootstrap.BootstrapClientConfig;
import dev.syrelin.vhaccelerator.bootstrap.BootstrapCompareMode;
import dev.syrelin.vhaccelerator.bootstrap.BootstrapDebugDiagnostics;
import dev.syrelin.vhaccelerator.compat.CommonCompatibilityLayouts;
import dev.syrelin.vhaccelerator.compat.CompatMixinGroups;
import dev.syrelin.vhaccelerator.compat.CompatibilityApplicationObserver;
import dev.syrelin.vhaccelerator.compat.MixinTargetPreflight;
import dev.syrelin.vhaccelerator.compat.StartupAdapterLayouts;
import dev.syrelin.vhaccelerator.compat.VaultLootCdfLayouts;
import dev.syrelin.vhaccelerator.compat.buildinggadgets.BuildingGadgetsTemplateLayouts;
import dev.syrelin.vhaccelerator.compat.statecodec.StateCodecLayouts;
import dev.syrelin.vhaccelerator.compat.worldzones.WorldZonesLayouts;
import dev.syrelin.vhaccelerator.shape.ShapeLaunchPolicy;
import dev.syrelin.vhaccelerator.startup.ServerLaunchTimer;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.LoadingModList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

/**
 * Config plugin of vhaccelerator.mixins.json. Every mixin passes its own gate (side, installed
 * mods, common TOML) and, for compatibility mixins, its whole group's preflight; woven
 * compatibility targets are then confirmed or rejected.
 */
public final class VHAcceleratorMixinPlugin implements IMixinConfigPlugin {
	private static final Logger LOGGER = LogManager.getLogger("VH Accelerator");
	private static final String CONFIG = "vhaccelerator.mixins.json";
	/**
	 * gate strips this prefix from every mixin name, so each name must start with it.
	 */
	private static final String BASE = "dev.syrelin.vhaccelerator.mixin.";

	/**
	 * These fields are set once in onLoad, and every later callback reads them.
	 */
	private GateFacts facts;
	private Map<String, String> versions;
	private boolean debug;
	/**
	 * Resolves class nodes through Mixin's bytecode provider without running transformers; the
	 * groups and the registry layout check share it.
	 */
	private MixinTargetPreflight.ClassLookup lookup;
	private CompatMixinGroups groups;

	/**
	 * Mixin refuses classes of its package that are first loaded after the config is registered,
	 * so GateFacts and GateFactsBuilder are loaded and used here, once.
	 */
	@Override
	public void onLoad(String mixinPackage) {
		// The startup report exists from the moment the mod's plugin loads.
		ServerLaunchTimer.attach();
		// Insertion order follows the mod list, and the same map is later published as evidence.
		versions = new LinkedHashMap<>();
		boolean known;
		boolean failed = false;
		try {
			LoadingModList mods = LoadingModList.get();
			// A null mod list means discovery has not produced one, so no presence answer is
			// treated as known.
			known = mods != null;
			if (known) {
				for (var mod : mods.getMods())
					versions.put(mod.getModId(), mod.getVersion().toString());
				// Any loading error marks discovery as failed, but the versions collected above
				// are kept.
				failed = !mods.getErrors().isEmpty();
			}
		} catch (RuntimeException | LinkageError unavailable) {
			// A failure at this stage can leave the version map empty or partial and marks the
			// list as unknown.
			known = false;
		}
		// The facts read the client's shape rule, so it is registered first, from the client TOML.
		if (FMLEnvironment.dist == Dist.CLIENT) {
			// Defaults to true when the client TOML lacks the key.
			boolean clientOptimizations = BootstrapClientConfig.bool("optimizations", "enableClientOptimizations", true);
			// Gives ON only when client optimizations are on and the server selection also picks
			// the feature.
			ShapeLaunchPolicy.registerClientRule(feature -> clientOptimizations && ShapeLaunchPolicy.serverSelected(feature)
					? ShapeLaunchPolicy.ON : ShapeLaunchPolicy.OFF);
		}
		facts = new GateFactsBuilder(versions, known, failed, FMLEnvironment.dist == Dist.CLIENT,
				this::classBytes, VHAcceleratorMixinPlugin::modFile).build();
		debug = BootstrapDebugDiagnostics.enabled();
		// Reads its backport setting through backport, which needs facts, so this call must come
		// after the facts are built.
		EventBusWrapperCacheFix.install(backport("eventBusWrapperCacheConcurrencyFix"), LOGGER::info, LOGGER::warn);
		lookup = name -> MixinService.getService().getBytecodeProvider().getClassNode(name, false);
		// Reads the configured mixin list from vhaccelerator.mixins.json on this class's loader;
		// gate and lookup are passed in so each group can check its members and targets.
		groups = new CompatMixinGroups(CompatMixinGroups.readConfiguredMixins(getClass().getClassLoader(), CONFIG),
				this::gate, lookup);
		// Published before the first allows, so every group is decided with the side known (the
		// dedicated-server audit needs it).
		Map<String, Object> evidence = new LinkedHashMap<>();
		evidence.put("physicalSide", FMLEnvironment.dist.name());
		evidence.put("debug", debug);
		evidence.put("installedVersions", versions);
		evidence.put("commonMaster", facts.commonMasterEnabled);
		evidence.put("compareMode", BootstrapCompareMode.enabled());
		evidence.put("featureFacts", facts.diagnosticFacts());
		groups.publishDiagnostics(evidence);
	}

	@Override
	public String getRefMapperConfig() {
		return null;
	}

	@Override
	public boolean shouldApplyMixin(String target, String mixin) {
		// The groups are asked only when the gate is open, so a closed gate never reaches a group
		// decision.
		boolean gated = gate(target, mixin);
		boolean apply = gated && groups.allows(mixin);
		// Every decision is logged at info level with one of three outcomes, which tells a closed
		// gate apart from a group refusal.
		LOGGER.info("Mixin {} -> {}: {}", mixin, target,
				apply ? "apply" : gated ? "skip, compatibility group refused" : "skip, gate closed");
		return apply;
	}

	@Override
	public void acceptTargets(Set<String> own, Set<String> others) {
	}

	@Override
	public List<String> getMixins() {
		// Returning null adds no mixins beyond those listed in the config.
		return null;
	}

	@Override
	public void preApply(String target, ClassNode node, String mixin, IMixinInfo info) {
	}

	/**
	 * Runs once every mixin of the target is woven. Non-compatibility mixins fall through: their
	 * problem list stays empty and the group calls ignore them.
	 */
	@Override
	public void postApply(String target, ClassNode node, String mixin, IMixinInfo info) {
		// Copied into an ArrayList because List.of is immutable and the switch below appends to
		// it.
		List<String> problems = new ArrayList<>(CommonCompatibilityLayouts.isCommonMixin(mixin)
				? CompatibilityApplicationObserver.missingCommonInjectors(node, mixin, info.getClassNode(0))
				: List.of());
		// Matches the full mixin class name: only these five mixins get extra layout checks, and
		// the VaultLootCdfLayouts.MIXIN check also depends on the physical side.
		switch (mixin) {
			case WorldZonesLayouts.MIXIN -> problems.addAll(WorldZonesLayouts.applicationProblems(node));
			case VaultLootCdfLayouts.MIXIN ->
					problems.addAll(VaultLootCdfLayouts.applicationProblems(node, facts.physicalClient));
			case VaultLootCdfLayouts.LAZY_MIXIN -> problems.addAll(VaultLootCdfLayouts.lazyApplicationProblems(node));
			case StateCodecLayouts.MIXIN -> problems.addAll(StateCodecLayouts.applicationProblems(node));
			case "dev.syrelin.vhaccelerator.mixin.compat.buildinggadgets.TemplateLookupMixin" ->
					problems.addAll(BuildingGadgetsTemplateLayouts.applicationProblems(node, mixin));
			default -> {
			}
		}
		// A single problem is enough to reject this mixin's application to the target.
		if (problems.isEmpty())
			groups.applied(mixin, target);
		else
			groups.applicationRejected(mixin, target, problems);
		// Instrumenting changes merged bodies, so it comes after the checks above.
		if (debug)
			CompatibilityApplicationObserver.instrument(node, mixin);
	}

	/**
	 * The side, mod, version and configuration gate of each mixin, by package and name. It must not
	 * ask the groups, which call it while deciding. The target plays no part: every mixin has one.
	 */
	private boolean gate(String target, String mixin) {
		GateFacts f = facts;
		// For example, dev.syrelin.vhaccelerator.mixin.compat.buildinggadgets.TemplateLookupMixin
		// gives pkg compat.buildinggadgets and simple TemplateLookupMixin, while a class directly
		// in the mixin package gives an empty pkg.
		String name = mixin.substring(BASE.length());
		String pkg = name.lastIndexOf('.') < 0 ? "" : name.substring(0, name.lastIndexOf('.'));
		String simple = name.substring(name.lastIndexOf('.') + 1);
		boolean client = f.physicalClient;
		// Packages match exactly, so a subpackage such as backport.modernfix.recipe.dedup needs
		// its own case, and any package not listed falls to default and never applies.
		return switch (pkg) {
			// The startup report mixins time the dedicated server's launch.
			case "" -> !client;
			case "backport.modernfix.architectury" -> f.architecturyLoaded && backport("cacheArchitecturyEventInvokers");
			case "backport.modernfix.biome" -> backport("fasterBiomeLookups");
			case "backport.modernfix.capability" -> backport("attachCapabilitiesDispatch");
			// The client systeminfo package applies only on a client, while its common twin uses
			// the same setting on either side.
			case "backport.modernfix.client.systeminfo" -> client && backport("shareOshiSystemInfo");
			case "backport.modernfix.systeminfo" -> backport("shareOshiSystemInfo");
			case "backport.modernfix.recipe" -> backport("fasterIngredientTagLookups");
			case "backport.modernfix.recipe.dedup" -> backport("ingredientItemValueDeduplication");
			case "backport.modernfix.recipe.elements" -> backport("fasterIngredientExpansionCache");
			case "backport.modernfix.tag" -> backport("forgeTagConcurrencyFixes");
			case "backport.modernfix.tickalloc" -> backport("reduceTickingChunkAllocations");
			// Any worldgen mixin not named here uses the biome supplier key.
			case "backport.modernfix.worldgen" -> backport(switch (simple) {
				case "MaterialRuleListMixin" -> "worldgenMaterialRuleIteration";
				case "SequenceRuleMixin" -> "worldgenSurfaceRuleIteration";
				case "NoiseChunkMixin" -> "worldgenNoiseFunctionCache";
				default -> "worldgenBiomeSupplierReuse";
			});
			case "bugfix" -> f.fixVanillaGameplayBugs;
			case "chunkio" -> f.asyncChunkDiskReads;
			// The bakery and path accessors only add members; the client config decides their use.
			case "client" -> client && (!simple.equals("ClientPacketListenerLightUnloadMixin")
					|| f.optimizeChunkLighting && !f.forgetMeChunkLoaded);
			case "client.leaks" -> client && f.fixVanillaAndForgeMemoryLeaks;
			case "client.network" -> client && !f.fastIpPingLoaded && !f.serverPingerFixerLoaded;
			case "compat.ae2things" -> f.ae2ThingsStringSharing;
			case "compat.buildinggadgets" -> f.compactBuildingGadgetsTemplates;
			// Clients keep the context-only hooks whatever the optimization settings.
			case "compat.crafttweaker.removals" -> f.craftTweakerRemovalsCompatible
					&& (f.indexCraftTweakerRecipeRemovals || client && (simple.equals("ScriptRunIndexSessionMixin")
							|| simple.equals("ScriptRunManagerOutputContextMixin")));
			case "compat.kubejs" -> f.indexKubeJsRecipeRemovals;
			case "compat.lootjs" -> f.lootJsRegexShortCircuit;
			// Any modleaks mixin other than the Curios and Spark ones depends on PneumaticCraft
			// being present.
			case "compat.modleaks" -> f.fixModMemoryLeaks && switch (simple) {
				case "CuriosPlayerCloneLeakMixin" -> f.curiosLoaded;
				case "SparkServerPluginLeakMixin" -> f.sparkLoaded;
				default -> f.pneumaticCraftLoaded;
			};
			case "compat.sophisticated" -> client && f.sophisticatedCoreLoaded && f.vaultHuntersLoaded;
			case "compat.startup.crafttweaker", "compat.startup.kubejs", "compat.startup.selene" ->
					!client && debug && StartupAdapterLayouts.supports(mixin, versions::get);
			case "compat.statecodec" -> f.lazyStatePropertyCodecs;
			case "compat.thermalfuels" -> f.thermalDeferredFuelLists;
			// The challenge fixes read their settings at run time.
			case "compat.vaulthunters" -> f.vaultHuntersLoaded;
			// VHAPI presence always yields the eager CDF; the settings are read per distribution.
			case "compat.vaulthunters.cdf" -> f.vaultHuntersLoaded && !f.vhapiLoaded;
			// The lazy CDF mixins apply on any dedicated server running Vault Hunters, whether or
			// not VHAPI is installed.
			case "compat.vaulthunters.cdflazy" -> f.vaultHuntersLoaded && !client;
			case "compat.vaulthunters.worldzones" -> f.worldZonesCompaction;
			case "compat.xaero" -> client && (simple.startsWith("XaeroMinimap") ? f.xaeroMinimapCompatible
					: f.xaeroWorldMapCompatible);
			case "entitynet" -> f.optimizeEntityAndNetwork && switch (simple) {
				case "FriendlyByteBufVarIntMixin" -> !f.kryptonLoaded;
				// The frame decoder mixin is skipped if either Krypton or the packet fixer mod is
				// present, and the entitynet mixins not named here default to on.
				case "Varint21FrameDecoderMixin" -> !f.kryptonLoaded && !f.packetSizeModLoaded;
				case "TrackedEntityFastRangeMixin" -> !f.vmpLoaded;
				default -> true;
			};
			case "fix" -> f.buildScapeReloadBarrierFix;
			// registryLayoutReviewed runs only when the backport setting is on, and it runs again,
			// with its warning, for each mixin gated in this package.
			case "fix.registry" -> backport("registryWriteConcurrencyFix") && registryLayoutReviewed();
			case "leaks" -> f.fixVanillaAndForgeMemoryLeaks;
			case "lighting" -> f.optimizeChunkLighting;
			case "registry" -> f.indexObjectHolderDispatch;
			case "security" -> f.hardenPacketAndNbtParsing;
			case "shape" -> f.launchShapeCache;
			case "statemap" -> f.presizeBlockStateIdMap;
			case "structgen" -> f.optimizeStructureAndChunkGen && (simple.equals("JigsawBoxOctreeMixin")
					? !f.structureLayoutOptimizerLoaded : !f.noisiumLoaded && !f.c2meLoaded);
			case "tickguard" -> f.guardTickingCrashExceptions;
			case "worldgen" -> f.optimizeWorldgen && (!simple.equals("SurfaceRulesContextBiomeAccessor")
					|| f.terraBlenderLoaded && !f.terraBlenderFixLoaded);
			default -> false;
		};
	}

	/** ModernFix owns its own features when it is installed. */
	private boolean backport(String key) {
		// ModernFix presence is checked first, so the backports setting is not read when ModernFix
		// is installed; otherwise GateFactsBuilder.feature applies Compare Mode and the master
		// switch.
		return !facts.modernFixLoaded && GateFactsBuilder.feature("backports", key);
	}

	private boolean registryLayoutReviewed() {
		// Any problem keeps the registry write lock off and is logged once per call.
		List<String> problems = RegistryWriteLayout.problems(lookup);
		if (!problems.isEmpty())
			LOGGER.warn("Registry write lock left off; the registry no longer matches it: {}", problems);
		return problems.isEmpty();
	}

	private byte[] classBytes(String internalName) {
		try (InputStream input = getClass().getClassLoader().getResourceAsStream(internalName + ".class")) {
			// A missing resource and any read failure both give null, which the archive checks
			// receive as it is.
			return input == null ? null : input.readAllBytes();
		} catch (Exception unreadable) {
			return null;
		}
	}

	private static Path modFile(String modId) {
		try {
			// A null mod list throws a NullPointerException here, and the catch turns it into
			// null, the same result as an unknown mod id.
			var file = LoadingModList.get().getModFileById(modId);
			return file == null ? null : file.getFile().getFilePath();
		} catch (RuntimeException | LinkageError unavailable) {
			return null;
		}
	}
}
