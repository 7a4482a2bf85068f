/*
 * Classifies exported startup stack samples by the code that owns them and turns a JSON sample
 * export into a report of counts. readInput parses the JSON into Input and Sample records, and
 * classify keeps the samples whose timestamp falls in the half-open startup interval. For each
 * kept sample it tallies the nearest owner, every inclusive owner and the phase. The rules,
 * described by contract, are embedded in every report. main chains readInput, classify and Gson
 * output, and owners are found by class-name prefix: platform prefixes are skipped, then the first
 * matching package prefix in insertion order wins.
 */
package dev.syrelin.vhaccelerator.startup;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/** Deterministic, data-driven startup-window sample accounting. */
public final class StartupSampleClassifier {
    /**
     * Insertion order matters because owner takes the first prefix that matches, so a narrower
     * prefix must come before any broader one that also matches it.
     */
    private static final Map<String, String> OWNERS = owners();
    /**
     * Frames starting with any of these prefixes are skipped when looking for an owner, so a stack
     * made only of them is counted as platform_or_framework.
     */
    private static final List<String> EXCLUDED = List.of(
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "net.minecraft.", "net.minecraftforge.",
        "cpw.mods.", "org.spongepowered.asm.", "org.objectweb.asm.", "com.mojang.", "org.slf4j.",
        "org.apache.logging.");

    private StartupSampleClassifier() { }

    private static Map<String, String> owners() {
        final var m = new LinkedHashMap<String, String>();
        m.put("com.blamejared.crafttweaker.", "CraftTweaker");
        m.put("iskallia.vault.", "Vault core");
        m.put("com.razz.decocraft.", "Decocraft");
        m.put("com.mrcrayfish.furniture.", "MrCrayfish Furniture");
        m.put("dev.syrelin.vhaccelerator.", "VH Accelerator");
        m.put("ca.spottedleaf.starlight.", "Starlight");
        m.put("net.mehvahdjukaar.selene.", "Selene");
        m.put("dev.latvian.mods.", "dev.latvian.mods");
        return Collections.unmodifiableMap(m);
    }

    /** The classification rules, reported alongside each result. */
    public static Map<String, Object> contract() {
        // The depths 32 and 48 reported here are the same literals classify uses, so changing one
        // side alone makes the contract disagree with the counts.
        return Map.of("schemaVersion", 1,
            "startupFilter", "startInclusiveNanos <= timestampNanos < doneExclusiveNanos; same reconciled clock required",
            "stackOrientation", "leaf_to_root; class names in dotted binary form; method separate",
            "nearestOwnerDepth", 32, "inclusiveDepth", 48, "packageOwners", OWNERS,
            "excludedPlatformFrameworkPrefixes", EXCLUDED,
            "fallbacks", List.of("other_mod_or_library", "platform_or_framework", "missing_stack"),
            "missingAndTruncated", "missing stacks stay in denominator; truncated stacks stay classified with explicit counts; no inferred frames");
    }

    /** Counts owners and phases of the samples inside the startup interval. */
    public static Map<String, Object> classify(final Input input) {
        // An empty interval, where start equals done, is accepted and simply selects nothing; only
        // another schema version or a reversed interval is rejected.
        if (input.schemaVersion != 1 || input.doneExclusiveNanos < input.startInclusiveNanos) {
            throw new IllegalArgumentException("Unsupported sample schema or reversed startup interval");
        }
        final var nearest = new LinkedHashMap<String, Long>();
        final var inclusive = new LinkedHashMap<String, Long>();
        final var phases = new LinkedHashMap<String, Long>();
        long selected = 0, outside = 0, truncated = 0, missing = 0, nearestLimited = 0, inclusiveLimited = 0;
        for (var sample : input.samples) {
            // The interval is half-open: with start 100 and done 200, timestamps 100 and 199 are
            // selected while 200 is counted as outside.
            if (sample.timestampNanos < input.startInclusiveNanos || sample.timestampNanos >= input.doneExclusiveNanos) {
                outside++;
                continue;
            }
            selected++;
            truncated += sample.truncated ? 1 : 0;
            // A null stack is treated as empty, so it counts as missing and then ends up as
            // missing_stack in both the nearest and inclusive tallies.
            final var frames = sample.classNamesLeafToRoot == null ? List.<String>of() : sample.classNamesLeafToRoot;
            if (frames.isEmpty()) {
                missing++;
            }
            // Each flag counts stacks deeper than its scan limit; a 40-frame stack adds to
            // nearestLimited but not to inclusiveLimited.
            nearestLimited += frames.size() > 32 ? 1 : 0;
            inclusiveLimited += frames.size() > 48 ? 1 : 0;
            // Frames run from the leaf, so the first non-excluded frame within 32 decides the
            // owner, even when it matches no known prefix and becomes other_mod_or_library.
            String nearestOwner = frames.isEmpty() ? "missing_stack" : "platform_or_framework";
            for (var name : frames.subList(0, Math.min(32, frames.size()))) {
                if (!excluded(name)) {
                    nearestOwner = owner(name);
                    break;
                }
            }
            nearest.merge(nearestOwner, 1L, Long::sum);
            // A set makes an owner seen in several frames count once per sample, so inclusive
            // totals can exceed the selected count.
            final var owners = new LinkedHashSet<String>();
            for (var name : frames.subList(0, Math.min(48, frames.size()))) {
                if (!excluded(name)) {
                    owners.add(owner(name));
                }
            }
            if (owners.isEmpty()) {
                owners.add(frames.isEmpty() ? "missing_stack" : "platform_or_framework");
            }
            owners.forEach(owner -> inclusive.merge(owner, 1L, Long::sum));
            // Phases come from the input as given, with a null phase counted as unassigned.
            phases.merge(sample.phase == null ? "unassigned" : sample.phase, 1L, Long::sum);
        }
        final var report = new LinkedHashMap<String, Object>();
        report.put("schemaVersion", 1);
        report.put("contract", contract());
        report.put("startInclusiveNanos", input.startInclusiveNanos);
        report.put("doneExclusiveNanos", input.doneExclusiveNanos);
        report.put("selectedSamples", selected);
        report.put("outsideStartupSamples", outside);
        report.put("missingStackSamples", missing);
        report.put("truncatedStackSamples", truncated);
        report.put("nearestDepthLimitedSamples", nearestLimited);
        report.put("inclusiveDepthLimitedSamples", inclusiveLimited);
        report.put("nearestOwnerCounts", nearest);
        report.put("inclusiveOwnerCounts", inclusive);
        report.put("externallyAssignedPhaseCounts", phases);
        report.put("interpretation", "nearest counts partition selected samples; inclusive owners overlap; neither is exclusive CPU or critical-path seconds");
        return report;
    }

    /** Parses the exported samples JSON. */
    public static Input readInput(final String json) {
        // A missing or null classNamesLeafToRoot becomes an empty stack and a missing or null
        // phase becomes null, but timestampNanos and truncated are read unconditionally, so every
        // sample must carry them.
        final var root = JsonParser.parseString(json).getAsJsonObject();
        final var samples = new ArrayList<Sample>();
        for (var element : root.getAsJsonArray("samples")) {
            final var object = element.getAsJsonObject();
            final var stack = new ArrayList<String>();
            final var names = object.get("classNamesLeafToRoot");
            if (names != null && !names.isJsonNull()) {
                for (var name : names.getAsJsonArray()) {
                    stack.add(name.getAsString());
                }
            }
            final var phase = object.get("phase");
            samples.add(new Sample(object.get("timestampNanos").getAsLong(), List.copyOf(stack),
                object.get("truncated").getAsBoolean(), phase == null || phase.isJsonNull() ? null : phase.getAsString()));
        }
        return new Input(root.get("schemaVersion").getAsInt(), root.get("startInclusiveNanos").getAsLong(),
            root.get("doneExclusiveNanos").getAsLong(), List.copyOf(samples));
    }

    /**
     * A null, blank or slash-separated name throws instead of being skipped, which aborts the
     * whole classify call.
     */
    private static boolean excluded(final String className) {
        if (className == null || className.isBlank() || className.indexOf('/') >= 0) {
            throw new IllegalArgumentException("Expected dotted binary class name");
        }
        return EXCLUDED.stream().anyMatch(className::startsWith);
    }

    /**
     * With no matching prefix the frame is still owned, as other_mod_or_library, which is what
     * stops the nearest-owner scan.
     */
    private static String owner(final String className) {
        return OWNERS.entrySet().stream().filter(entry -> className.startsWith(entry.getKey()))
            .map(Map.Entry::getValue).findFirst().orElse("other_mod_or_library");
    }

    /** Classifies the samples file given as the only argument and prints the result as JSON. */
    public static void main(final String[] arguments) throws Exception {
        if (arguments.length != 1) {
            throw new IllegalArgumentException("One exported-samples.json input is required");
        }
        final var gson = new GsonBuilder().serializeNulls().create();
        final var input = readInput(Files.readString(Path.of(arguments[0]), StandardCharsets.UTF_8));
        System.out.println(gson.toJson(classify(input)));
    }

    /** Startup interval and already-exported raw samples. */
    public record Input(int schemaVersion, long startInclusiveNanos, long doneExclusiveNanos,
                        List<Sample> samples) { }

    /** One stack sample. */
    public record Sample(long timestampNanos, List<String> classNamesLeafToRoot,
                         boolean truncated, String phase) { }
}
