/*
 * Decides whether compatibility mixins may apply, one group at a time, and records the evidence
 * behind each decision. A group is the mixin's package, or the full class name under the
 * model-bake package. The first query for a group runs a whole-group preflight over bytecode,
 * target metadata and layout checks, then caches a yes/no and a reason. publishDiagnostics
 * evaluates every configured group and publishes the instance to a static field, which the static
 * hooks called from mixin code then read. Counted mixins activate only after applied has confirmed
 * every expected mixin-to-target pair of their group, and snapshot turns the shared maps into
 * per-group diagnostic records.
 */
package dev.syrelin.vhaccelerator.compat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.syrelin.vhaccelerator.startup.StartupDiagnostics;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.BiPredicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.tree.ClassNode;

/** Decides compatibility mixins as whole groups, keyed by package (model bake mixins each form their own group). */
public final class CompatMixinGroups {
    private static final Logger LOGGER = LogManager.getLogger("VH Accelerator");
    /**
     * Nulls are serialized so that fields such as optimizationUseCount still appear in the logged
     * JSON when they are null.
     */
    private static final Gson DIAGNOSTIC_JSON = new GsonBuilder().serializeNulls().create();
    /**
     * A mixin belongs to a group only if its name contains this marker or the client variant
     * ".mixin.client.compat."; every other mixin is always allowed.
     */
    private static final String COMPAT_PACKAGE = ".mixin.compat.";
    /**
     * Mixins under this package each form a group of one, keyed by their full class name.
     */
    private static final String MODEL_BAKE_PACKAGE = ".mixin.compat.modelbake.";

    private final List<String> configuredMixins;
    /**
     * Called as (targetClassName, mixinClassName); evaluate passes an empty target to ask whether
     * the mixin itself is selected at all.
     */
    private final BiPredicate<String, String> gate;
    private final MixinTargetPreflight.ClassLookup lookup;
    /**
     * Group to allow/deny, filled lazily by allows or eagerly by publishDiagnostics; insertion
     * order becomes the snapshot order.
     */
    private final Map<String, Boolean> decisions = new LinkedHashMap<>();
    private final Map<String, String> reasons = new LinkedHashMap<>();
    /**
     * Group to the "mixin -> target" pairs that passed the gate; a group is fully applied once all
     * of these appear in applied.
     */
    private final Map<String, Set<String>> expected = new LinkedHashMap<>();
    private final Set<String> applied = new LinkedHashSet<>();
    /**
     * Evidence merged in by publishDiagnostics; a group evaluated before then sees no
     * "physicalSide" and skips the dedicated-server audit.
     */
    private final Map<String, Object> context = new LinkedHashMap<>();
    /**
     * Set only at the end of publishDiagnostics, so every static hook sees null until every
     * configured group has been decided.
     */
    private static volatile CompatMixinGroups published;
    private final Map<String, AtomicBoolean> firstUses = new ConcurrentHashMap<>();
    private final Map<String, CommonCompatibilityAudit.Result> sideAudits = new LinkedHashMap<>();
    /**
     * Holds entries only for configured mixins listed in COUNTED_MIXINS; the same holds for
     * activated.
     */
    private final Map<String, LongAdder> optimizationUses = new ConcurrentHashMap<>();
    private final Set<String> successfulUseLogged = ConcurrentHashMap.newKeySet();
    /**
     * Groups whose callback ran before their targets were confirmed, or that were rejected after
     * activating; verifyStartupApplication fails on these when debug is on.
     */
    private final Set<String> unsafePartialUse = ConcurrentHashMap.newKeySet();
    /**
     * Shared by both CDF groups, so at most one deferral warning is logged between them.
     */
    private final AtomicBoolean cdfRejectionLogged = new AtomicBoolean();
    /**
     * Mirrors the context "debug" flag at publish time; it gates the optimization counting and the
     * first-use logging.
     */
    private static volatile boolean usageDiagnostics;
    /**
     * Starts false and turns true only once the mixin's whole group is confirmed applied.
     */
    private final Map<String, AtomicBoolean> activated = new ConcurrentHashMap<>();
    /**
     * Only these mixins get use counters and activation flags; activationAllowed lets any other
     * non-CDF, non-codec mixin through.
     */
    private static final Set<String> COUNTED_MIXINS = Set.of(
            "dev.syrelin.vhaccelerator.mixin.compat.vaulthunters.worldzones.WorldZonesLoadMixin",
            "dev.syrelin.vhaccelerator.mixin.compat.vaulthunters.cdf.TieredLootTableGeneratorEagerCdfMixin",
            "dev.syrelin.vhaccelerator.mixin.compat.vaulthunters.cdflazy.TieredLootTableGeneratorLazyCdfMixin",
            "dev.syrelin.vhaccelerator.mixin.compat.buildinggadgets.TemplateLookupMixin",
            "dev.syrelin.vhaccelerator.mixin.compat.ae2things.StorageManagerLoadMixin",
            "dev.syrelin.vhaccelerator.mixin.compat.lootjs.LootJsItemFilterMixin",
            "dev.syrelin.vhaccelerator.mixin.compat.thermalfuels.StirlingConvertedFuelsMixin",
            "dev.syrelin.vhaccelerator.mixin.compat.thermalfuels.GourmandConvertedFuelsMixin",
            "dev.syrelin.vhaccelerator.mixin.compat.statecodec.StateDefinitionLazyCodecMixin",
            "dev.syrelin.vhaccelerator.mixin.compat.decocraft.BBModelTextureDataMixin",
            "dev.syrelin.vhaccelerator.mixin.compat.decocraft.JsonParserModelShareMixin",
            "dev.syrelin.vhaccelerator.mixin.compat.ferritecore.StateHolderPropertyMapMixin",
            "dev.syrelin.vhaccelerator.mixin.compat.crafttweaker.removals.ScriptRunIndexSessionMixin",
            "dev.syrelin.vhaccelerator.mixin.compat.crafttweaker.removals.ScriptRunManagerOutputContextMixin",
            "dev.syrelin.vhaccelerator.mixin.compat.crafttweaker.removals.RecipeListIndexedOutputMixin"
    );

    public CompatMixinGroups(List<String> configuredMixins,
                              BiPredicate<String, String> gate,
                              MixinTargetPreflight.ClassLookup lookup) {
        this.configuredMixins = List.copyOf(configuredMixins);
        this.gate = gate;
        this.lookup = lookup;
        // This fixes the key set of firstUses, so recordFirstUse ignores any mixin name that is
        // not configured.
        configuredMixins.forEach(mixin -> firstUses.put(mixin, new AtomicBoolean()));
        configuredMixins.stream().filter(COUNTED_MIXINS::contains)
                .forEach(mixin -> {
                    optimizationUses.put(mixin, new LongAdder());
                    activated.put(mixin, new AtomicBoolean());
                });
    }

    /**
     * Mixins outside the compatibility packages pass at once; otherwise the group is evaluated
     * once and its cached answer is reused by every later member, which synchronization keeps
     * consistent.
     */
    public synchronized boolean allows(String mixinClassName) {
        String group = groupOf(mixinClassName);
        if (group == null) {
            return true;
        }
        Boolean decision = decisions.get(group);
        if (decision == null) {
            decision = evaluate(group);
            decisions.put(group, decision);
        }
        return decision;
    }

    /**
     * For example, "a.mixin.compat.foo.BarMixin" maps to "a.mixin.compat.foo",
     * "a.mixin.compat.modelbake.X" maps to itself, and "a.mixin.Other" maps to null.
     */
    static String groupOf(String mixinClassName) {
        if (!mixinClassName.contains(COMPAT_PACKAGE) && !mixinClassName.contains(".mixin.client.compat.")) {
            return null;
        }
        if (mixinClassName.contains(MODEL_BAKE_PACKAGE)) {
            return mixinClassName;
        }
        int end = mixinClassName.lastIndexOf('.');
        return end < 0 ? mixinClassName : mixinClassName.substring(0, end);
    }

    private boolean evaluate(String group) {
        List<String> problems = new ArrayList<>();
        Set<String> members = new LinkedHashSet<>();
        List<String> roots = new ArrayList<>();
        // Registered before checking, so even a group that fails keeps its gate-passing pairs;
        // applied still will not activate it because its decision is false.
        expected.put(group, members);
        for (String mixin : configuredMixins) {
            // Skips mixins of other groups and mixins the gate de-selects; only the rest count as
            // roots and can contribute problems.
            if (!group.equals(groupOf(mixin)) || !gate.test("", mixin)) {
                continue;
            }
            roots.add(mixin);
            ClassNode node;
            try {
                // The lookup takes internal names with slashes; any exception is treated the same
                // as missing bytecode.
                node = lookup.find(mixin.replace('.', '/'));
            } catch (Exception exception) {
                node = null;
            }
            if (node == null) {
                problems.add(simpleName(mixin) + ": own mixin bytecode unavailable");
                continue;
            }
            List<String> targets = MixinTargetPreflight.targets(node);
            problems.addAll(StartupAdapterLayouts.problems(mixin, node, lookup));
            if (targets.isEmpty()) {
                problems.add(simpleName(mixin) + ": no target metadata");
            }
            for (String target : targets) {
                // Targets the gate rejects are neither checked nor required for the group to count
                // as applied.
                if (!gate.test(target.replace('/', '.'), mixin)) {
                    continue;
                }
                members.add(mixin + " -> " + target.replace('/', '.'));
                for (String problem : MixinTargetPreflight.problems(node, target, lookup)) {
                    problems.add(simpleName(mixin) + ": " + problem);
                }
            }
        }
        // The common-side audit runs only on a dedicated server, and only when at least one mixin
        // was selected.
        if (!roots.isEmpty() && "DEDICATED_SERVER".equals(context.get("physicalSide"))) {
            CommonCompatibilityAudit.Result audit = CommonCompatibilityAudit.inspect(roots, lookup);
            sideAudits.put(group, audit);
            problems.addAll(audit.problems());
        }
        if (!roots.isEmpty() && CommonCompatibilityLayouts.isCommonGroup(group)) {
            problems.addAll(CommonCompatibilityLayouts.problems(group, lookup));
        }
        // A group with no problems is allowed even with zero members; snapshot then reports it as
        // "fallback" with preflight "not_selected".
        if (problems.isEmpty()) {
            reasons.put(group, members.isEmpty()
                    ? "no members selected by side/mod/version/configuration/ownership gates"
                    : "whole-group target preflight passed; application not yet confirmed");
            return true;
        }
        // Problems are joined into one reason, for example "FooMixin: own mixin bytecode
        // unavailable; BarMixin: no target metadata".
        reasons.put(group, String.join("; ", problems));
        StartupDiagnostics.run("compatibility preflight warning",
                () -> LOGGER.warn("Skipping VH Accelerator compatibility group {} because the installed mod no longer matches it; that mod keeps its original behavior. Details: {}", group, String.join("; ", problems)));
        return false;
    }

    public synchronized void publishDiagnostics(Map<String, Object> evidence) {
        context.putAll(evidence);
        // Each call makes a new id that ties the context, decision, application and first-use log
        // lines together.
        context.put("contextId", UUID.randomUUID().toString());
        // Groups not yet decided are evaluated now, when the context holds physicalSide, so they
        // receive the dedicated-server audit.
        configuredMixins.stream().map(CompatMixinGroups::groupOf).filter(java.util.Objects::nonNull)
                .distinct().forEach(group -> {
                    if (!decisions.containsKey(group)) {
                        decisions.put(group, evaluate(group));
                    }
        });
        // Published only after every group has a decision, so the static hooks never see a
        // half-filled instance.
        published = this;
        usageDiagnostics = Boolean.TRUE.equals(context.get("debug"));
        StartupDiagnostics.run("compatibility decision evidence", () -> {
            LOGGER.info("VHA_COMPAT_CONTEXT {}", DIAGNOSTIC_JSON.toJson(context));
            for (Map<String, Object> decision : snapshot()) {
                Map<String, Object> compact = new LinkedHashMap<>(decision);
                // Shared context keys are stripped from each decision line because
                // VHA_COMPAT_CONTEXT already logged them; contextId and physicalSide stay so lines
                // can be joined.
                context.keySet().stream().filter(key -> !key.equals("contextId") && !key.equals("physicalSide"))
                        .forEach(compact::remove);
                LOGGER.info("VHA_COMPAT_DECISION {}", DIAGNOSTIC_JSON.toJson(compact));
                LOGGER.info("Compatibility decision: group={}, side={}, state={}, preflight={}, reason={}", decision.get("group"), decision.get("physicalSide"), decision.get("state"), decision.get("preflight"), decision.get("reason"));
            }
        });
    }

    public synchronized void applied(String mixin, String target) {
        String group = groupOf(mixin);
        // A repeated report of the same pair returns here, so the confirmation count and the logs
        // happen once per pair.
        if (group == null || !applied.add(mixin + " -> " + target)) {
            return;
        }
        // A group that was never evaluated has no required pairs, so it can never activate.
        Set<String> required = expected.getOrDefault(group, Set.of());
        long confirmed = required.stream().filter(applied::contains).count();
        // With two required pairs, the first report gives 1/2 and nothing changes; the second
        // gives 2/2 and every counted member of an allowed group activates.
        if (Boolean.TRUE.equals(decisions.get(group)) && !required.isEmpty() && confirmed == required.size()) {
            configuredMixins.stream().filter(member -> group.equals(groupOf(member)))
                    .filter(activated::containsKey).forEach(member -> activated.get(member).set(true));
        }
        StartupDiagnostics.run("compatibility application evidence", () -> {
            LOGGER.info("Compatibility application: group={}, confirmed={}/{}, complete={}, optimization use unproven", group, confirmed, required.size(), !required.isEmpty() && confirmed == required.size());
            LOGGER.info("VHA_COMPAT_APPLICATION contextId={}, group={}, state={}, confirmed={}, required={}", context.get("contextId"), group, Boolean.TRUE.equals(decisions.get(group)) && !required.isEmpty() && confirmed == required.size() ? "applied" : "fallback", confirmed, required.size());
        });
    }

    public synchronized void applicationRejected(String mixin, String target, List<String> problems) {
        String group = groupOf(mixin);
        if (group == null) {
            return;
        }
        // This must be read before the flags are cleared below, or an earlier activation would go
        // unnoticed.
        boolean previouslyActive = configuredMixins.stream().filter(member -> group.equals(groupOf(member)))
                .filter(activated::containsKey).anyMatch(member -> activated.get(member).get());
        configuredMixins.stream().filter(member -> group.equals(groupOf(member)))
                .filter(activated::containsKey).forEach(member -> activated.get(member).set(false));
        // Forcing the decision to false makes allows deny every remaining member of the group.
        decisions.put(group, false);
        reasons.put(group, "application verification failed: " + String.join("; ", problems));
        StartupDiagnostics.run("compatibility rejection evidence", () -> {
            if (isCdfGroup(group)) {
                if (cdfRejectionLogged.compareAndSet(false, true)) {
                    LOGGER.warn("Vault loot CDF optimization deferred to original/external implementation: {}", problems);
                }
                return;
            }
            // Rejections of these two groups are logged as warnings; all others are logged as
            // errors.
            boolean knownRejection = "dev.syrelin.vhaccelerator.mixin.compat.statecodec".equals(group)
                    || "dev.syrelin.vhaccelerator.mixin.compat.vaulthunters.worldzones".equals(group);
            if (knownRejection) {
                LOGGER.warn("Rejected compatibility application {} -> {}: {}", mixin, target, problems);
            } else {
                LOGGER.error("Rejected compatibility application {} -> {}: {}", mixin, target, problems);
            }
            if (knownRejection) {
                LOGGER.warn("VHA_COMPAT_APPLICATION contextId={}, group={}, state=rejected, reason={}", context.get("contextId"), group, reasons.get(group));
            } else {
                LOGGER.error("VHA_COMPAT_APPLICATION contextId={}, group={}, state=rejected, reason={}", context.get("contextId"), group, reasons.get(group));
            }
        });
        // A group that was already active gets marked for unsafe partial use. CDF and world-zone
        // groups stop there; any other group throws out of this synchronized method, outside
        // StartupDiagnostics.run.
        if (previouslyActive) {
            unsafePartialUse.add(group);
            if (isCdfGroup(group)) {
                return;
            }
            if ("dev.syrelin.vhaccelerator.mixin.compat.vaulthunters.worldzones".equals(group)) {
                return;
            }
            throw new IllegalStateException("Compatibility application failed after activation; safe fallback unavailable: " + group);
        }
    }

    public synchronized List<Map<String, Object>> snapshot() {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map.Entry<String, Boolean> entry : decisions.entrySet()) {
            String group = entry.getKey();
            Set<String> required = expected.getOrDefault(group, Set.of());
            List<String> confirmed = required.stream().filter(applied::contains).toList();
            // For example, an allowed group with 3 required pairs and 2 confirmed is "fallback",
            // applicationComplete is false and benchmarkValid is false.
            String state = !entry.getValue() ? "rejected"
                    : required.isEmpty() || confirmed.size() != required.size() ? "fallback" : "applied";
            // Each record starts as a copy of the whole context, and the group-specific fields are
            // layered on top.
            Map<String, Object> record = new LinkedHashMap<>(context);
            record.put("group", group);
            record.put("state", state);
            record.put("selectedOwner", !required.isEmpty() && entry.getValue() ? "VHA" : "original_or_external");
            record.put("preflight", !entry.getValue() ? "failed" : (required.isEmpty() ? "not_selected" : "passed"));
            record.put("reason", state.equals("applied") ? "all selected target transformations confirmed" : reasons.get(group));
            record.put("requiredTargets", List.copyOf(required));
            record.put("appliedTargets", confirmed);
            record.put("commonSideAudit", sideAudits.get(group));
            record.put("contract", CommonCompatibilityLayouts.contract(group));
            record.put("inventory", CompatibilityInventory.reference(group));
            record.put("applicationComplete", !required.isEmpty() && confirmed.size() == required.size());
            // Use counts are filled only under debug; otherwise they stay null, which the
            // guardOutcome and credit fields depend on.
            boolean measuredUse = Boolean.TRUE.equals(context.get("debug"));
            record.put("firstCallbackInvocationCount", measuredUse
                    ? configuredMixins.stream().filter(mixin -> group.equals(groupOf(mixin)))
                    .filter(mixin -> firstUses.get(mixin).get()).count() : null);
            List<String> counted = configuredMixins.stream()
                    .filter(mixin -> group.equals(groupOf(mixin))).filter(COUNTED_MIXINS::contains).toList();
            // This is null when debug is off or the group has no counted mixin; otherwise it sums
            // the counters of the group's counted members.
            Long uses = measuredUse && !counted.isEmpty() ? counted.stream().mapToLong(mixin -> optimizationUses.get(mixin).sum()).sum() : null;
            record.put("optimizationUseCount", uses);
            record.put("unsafePartialUse", unsafePartialUse.contains(group));
            record.put("activationPolicy", withholdsActivation(group) ? "common optimization waits for all target/injector confirmations"
                    : StartupAdapterLayouts.isGroup(group)
                    ? "independent observer callbacks wait for their own target confirmations; final measurement requires the whole group"
                    : "legacy; partial observed use invalidates diagnostic startup");
            record.put("benchmarkValid", !state.equals("rejected") && !unsafePartialUse.contains(group)
                    && (required.isEmpty() || confirmed.size() == required.size()));
            // Credit needs a fully applied group, at least one counted guarded use, and no unsafe
            // partial use.
            record.put("eligibleForPerformanceCredit", state.equals("applied") && uses != null
                    && uses > 0 && !unsafePartialUse.contains(group));
            record.put("useCoverage", measuredUse
                    ? "first invocation of merged callback methods per mixin; this does not prove an optimization passed its runtime guards"
                    : "disabled with debug; transformation alone earns no performance credit");
            record.put("runtimeSettingEvidence", java.util.Map.of(
                    "source", "configurationSnapshots plus bootstrap commonSettings/featureFacts/compareMode/commonMaster",
                    "dependencies", "inventory configurationAccessors and gatePolicy",
                    "guardOutcome", uses == null ? "unavailable: callback entry and raw settings do not prove successful use"
                            : "successful guarded operations counted separately; zero does not identify which guard prevented use"));
            result.add(record);
        }
        return result;
    }

    public static List<Map<String, Object>> startupSnapshot() {
        // This returns an empty list until an instance is published, and List.of() is also the
        // fallback value passed to StartupDiagnostics.get.
        return StartupDiagnostics.get("compatibility snapshot", () -> {
            CompatMixinGroups current = published;
            return current == null ? List.of() : current.snapshot();
        }, List.of());
    }

    public static void recordFirstUse(String mixin) {
        StartupDiagnostics.run("compatibility callback observation", () -> {
            CompatMixinGroups current = published;
            // The compareAndSet lets only the first callback of each configured mixin go on to the
            // partial-use check and the log line.
            if (current != null && current.firstUses.get(mixin) != null
                    && current.firstUses.get(mixin).compareAndSet(false, true)) {
                current.notePartialInvocation(mixin);
                if (usageDiagnostics) {
                    LOGGER.info("VHA_COMPAT_FIRST_USE contextId={}, group={}, mixin={}, count=1, kind=callback_only", current.context.get("contextId"), groupOf(mixin), mixin);
                }
            }
        });
    }

    /**
     * Common groups skip this check, since they wait for activation anyway. Adapter-layout groups
     * check only this mixin's own pairs, found by the "mixin -> " prefix. Other groups need every
     * required pair already applied.
     */
    private synchronized void notePartialInvocation(String mixin) {
        String group = groupOf(mixin);
        if (withholdsActivation(group)) {
            return;
        }
        Set<String> required = expected.getOrDefault(group, Set.of());
        if (StartupAdapterLayouts.isGroup(group)) {
            List<String> ownTargets = required.stream()
                    .filter(target -> target.startsWith(mixin + " -> ")).toList();
            // A mixin with no required pairs of its own is flagged too, because its callback ran
            // with nothing confirmed.
            if (ownTargets.isEmpty() || !applied.containsAll(ownTargets)) {
                unsafePartialUse.add(group);
            }
        } else if (!required.isEmpty() && !applied.containsAll(required)) {
            unsafePartialUse.add(group);
        }
    }

    private static boolean isCdfGroup(String group) {
        return "dev.syrelin.vhaccelerator.mixin.compat.vaulthunters.cdf".equals(group)
                || "dev.syrelin.vhaccelerator.mixin.compat.vaulthunters.cdflazy".equals(group);
    }

    private boolean withholdsActivation(String group) {
        return CommonCompatibilityLayouts.isCommonGroup(group);
    }

    /**
     * CDF and state-codec mixins are denied until an instance is published and their flag is set.
     * Other mixins pass before publishing, and after it only counted mixins wait for their flag.
     * This reads atomics without locking the instance.
     */
    public static boolean activationAllowed(String mixin) {
        CompatMixinGroups current = published;
        if ("dev.syrelin.vhaccelerator.mixin.compat.vaulthunters.cdf.TieredLootTableGeneratorEagerCdfMixin".equals(mixin)
                || "dev.syrelin.vhaccelerator.mixin.compat.vaulthunters.cdflazy.TieredLootTableGeneratorLazyCdfMixin".equals(mixin)) {
            if (current == null) {
                return false;
            }
            AtomicBoolean cdf = current.activated.get(mixin);
            return cdf != null && cdf.get();
        }
        if ("dev.syrelin.vhaccelerator.mixin.compat.statecodec.StateDefinitionLazyCodecMixin".equals(mixin)) {
            AtomicBoolean codec = current == null ? null : current.activated.get(mixin);
            return codec != null && codec.get();
        }
        if (current == null) {
            return true;
        }
        // Mixins without an activation flag are always allowed; counted ones wait for full group application.
        AtomicBoolean activation = current.activated.get(mixin);
        return activation == null || activation.get();
    }

    public static boolean legacyCraftTweakerParallelAllowed() {
        CompatMixinGroups current = published;
        if (current == null) {
            return false;
        }
        boolean legacyCraftTweakerParallelAllowed;
        // The lookups below touch maps that are not thread-safe, so they are read under the
        // instance lock that the synchronized methods also use.
        synchronized (current) {
            Object versions = current.context.get("installedVersions");
            Object version = versions instanceof Map<?, ?> map ? map.get("crafttweaker") : null;
            String group = "dev.syrelin.vhaccelerator.mixin.compat.crafttweaker.removals";
            Set<String> required = current.expected.getOrDefault(group, Set.of());
            boolean complete = Boolean.TRUE.equals(current.decisions.get(group))
                    && !required.isEmpty() && current.applied.containsAll(required);
            legacyCraftTweakerParallelAllowed = legacyCraftTweakerParallelAllowed(
                    version instanceof String text ? text : null, complete);
        }
        return legacyCraftTweakerParallelAllowed;
    }

    /**
     * A null version denies; "9.1.213" is allowed only when its contexts are complete; any other
     * version string is allowed.
     */
    static boolean legacyCraftTweakerParallelAllowed(String version, boolean contextsComplete) {
        return version != null && (!version.equals("9.1.213") || contextsComplete);
    }

    public static void recordOptimizationUse(String mixin) {
        // This returns before any work when debug diagnostics are off, so counting costs nothing
        // in normal runs.
        if (!usageDiagnostics) {
            return;
        }
        StartupDiagnostics.run("compatibility optimization observation", () -> {
            // A use is counted only while activation is allowed, so calls made before full
            // application are not credited.
            if (!activationAllowed(mixin)) {
                return;
            }
            CompatMixinGroups current = published;
            if (current != null && current.optimizationUses.get(mixin) != null) {
                current.optimizationUses.get(mixin).increment();
                // The success line is logged once per mixin, while the counter keeps rising on
                // every allowed use.
                if (current.successfulUseLogged.add(mixin)) {
                    LOGGER.info("VHA_COMPAT_FIRST_USE contextId={}, group={}, mixin={}, count=1, kind=successful_guarded_operation", current.context.get("contextId"), groupOf(mixin), mixin);
                }
            }
        });
    }

    public static void verifyStartupApplication() {
        StartupDiagnostics.run("compatibility application verification", () -> {
            CompatMixinGroups current = published;
            // This throws only with debug on and at least one group flagged, and it names every
            // flagged group.
            if (usageDiagnostics && current != null && !current.unsafePartialUse.isEmpty()) {
                throw new IllegalStateException("Invalid startup measurement: compatibility callback executed before required target application: " + String.join(", ", current.unsafePartialUse));
            }
        });
    }

    private static String simpleName(String className) {
        // For example, "a.b.CMixin" gives "CMixin"; a name without a dot is returned whole.
        return className.substring(className.lastIndexOf('.') + 1);
    }

    /**
     * This reads a mixin config JSON, prefixing each entry of the "mixins", "client" and "server"
     * arrays with its "package". A missing resource gives an empty list.
     */
    public static List<String> readConfiguredMixins(ClassLoader loader, String resource) {
        List<String> names = new ArrayList<>();
        try (InputStream stream = loader.getResourceAsStream(resource)) {
            if (stream == null) {
                return names;
            }
            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                JsonObject config = JsonParser.parseReader(reader).getAsJsonObject();
                String mixinPackage = config.get("package").getAsString();
                for (String section : List.of("mixins", "client", "server")) {
                    JsonElement element = config.get(section);
                    // A section that is absent or not an array is skipped without error.
                    if (element instanceof JsonArray array) {
                        for (JsonElement entry : array) {
                            // For example, package "dev.x.mixin" and entry "compat.foo.Bar" give
                            // "dev.x.mixin.compat.foo.Bar".
                            names.add(mixinPackage + "." + entry.getAsString());
                        }
                    }
                }
            }
        } catch (Exception exception) {
            StartupDiagnostics.run("compatibility configuration warning", () -> LOGGER.debug("Unable to read mixin configuration {}", resource, exception));
            // Any read or parse failure empties the list, so a partly read configuration is never
            // returned.
            names.clear();
        }
        return names;
    }
}
