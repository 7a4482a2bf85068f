/*
 * Records a dedicated server's startup as a bounded, lock-guarded list of events and renders it as
 * one JSON report. Checkpoints are named events, each kept once. Spans are start/end event pairs
 * that share an id. Operation metrics, observations and a lifecycle ledger are held beside the
 * list. At serialization, toJson derives missing checkpoints, unfinished and failed spans,
 * endpoint ordering, compatibility flags and a timing summary, then folds them into one completion
 * state and one error state. Diagnostic failures are kept under a separate lock, so fallbackJson
 * can produce a minimal incomplete report from them alone.
 */
package dev.syrelin.vhaccelerator.startup;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import dev.syrelin.vhaccelerator.compat.CompatMixinGroups;
import dev.syrelin.vhaccelerator.compat.CompatibilityConfigEvidence;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Dedicated-server startup report built from checkpoints, spans, operation metrics and observations.
 */
public final class ServerStartupReport {
    /**
     * Written at the top level, in the manifest and in every record; fallbackJson writes the
     * literal 1 instead of reading this constant.
     */
    public static final int SCHEMA_VERSION = 1;
    /**
     * Default cap on stored events; anything past it is counted in dropped rather than kept.
     */
    private static final int MAX_RECORDS = 4096;
    private static final Gson JSON = new GsonBuilder().serializeNulls().create();
    /**
     * Checkpoints that must all be present when detailed is on; otherwise toJson requires only
     * attachment, done and server_started.
     */
    private static final List<String> REQUIRED_CHECKPOINTS = List.of(
        "attachment", "construction", "registry_start", "registry_end", "common_setup",
        "sided_setup", "load_complete", "reload_start", "reload_complete",
        "dedicated_initialization", "level_construction", "spawn_preparation",
        "done", "server_starting", "server_started");

    /**
     * Random per instance and stamped on the report, the manifest and each record, so records from
     * one run can be matched.
     */
    private final String runId = UUID.randomUUID().toString();
    private final ClockMapping clock;
    private final boolean detailed;
    private final int limit;
    private final List<Event> events = new ArrayList<>();
    private final Map<String, JsonElement> observations = new LinkedHashMap<>();
    /**
     * Stays null until lifecycleLedger(...) is called; toJson omits the key entirely while it is
     * null.
     */
    private JsonElement lifecycleLedger;
    private final StartupOperationMetrics operations = new StartupOperationMetrics();
    /**
     * Guards only diagnosticFailures and the flag, so a failure can be recorded without waiting on
     * the report's own monitor.
     */
    private final Object diagnosticFailureLock = new Object();
    private final Set<StartupDiagnostics.Failure> diagnosticFailures = new LinkedHashSet<>();
    /**
     * Volatile so diagnosticsFailed() can read it without taking either lock.
     */
    private volatile boolean diagnosticsFailed;
    /**
     * Advanced only by nextId, which is called under the report monitor; ids are decimal strings
     * starting at "1".
     */
    private long sequence;
    /**
     * Counts rejected events, spans and observations; any nonzero value makes the report
     * incomplete with record_limit_exceeded.
     */
    private long dropped;

    public ServerStartupReport(ClockMapping clock, boolean detailed) {
        this(clock, detailed, MAX_RECORDS);
    }

    /**
     * Package-private so a smaller cap can be set; a limit below one is rejected because nothing
     * could be recorded.
     */
    ServerStartupReport(ClockMapping clock, boolean detailed, int limit) {
        if (limit < 1) {
            throw new IllegalArgumentException("At least one startup record is required");
        }
        this.clock = clock;
        this.detailed = detailed;
        this.limit = limit;
    }

    public void checkpoint(String name, String marker) {
        // Time and wall clock are read before the synchronized overload is entered, so time spent
        // waiting for the monitor is not folded into the checkpoint.
        long nanos = System.nanoTime();
        Instant wall = Instant.now();
        checkpointAt(name, marker, nanos, wall);
    }

    void checkpointAt(String name, String marker, long nanos, Instant wall) {
        // The occupancy sample is also taken here as an argument, outside the lock.
        checkpointAt(name, marker, nanos, wall, Thread.currentThread(), occupancy());
    }

    public String runId() { return runId; }

    public void enterOperation(String operation, String owner) {
        // Operation metrics are recorded only in detailed mode; otherwise the call does nothing.
        if (detailed) operations.enter(operation, owner);
    }

    public void enterOperation(String operation, String owner, String parentSpanId, Long reloadGeneration) {
        if (detailed) operations.enter(operation, owner, parentSpanId, reloadGeneration);
    }

    public void exitOperation(String operation, Long payloadBytes) {
        if (detailed) operations.exit(operation, payloadBytes);
    }

    public void exitOperation(String operation, Long payloadBytes, Long items) {
        if (detailed) operations.exit(operation, payloadBytes, items);
    }

    public synchronized void lifecycleLedger(Map<String, ?> values) {
        // Serializing to a string and parsing it back yields a separate JSON tree, so the report
        // keeps the values as they were at this call. Later calls replace the ledger, and detailed
        // mode is not required.
        lifecycleLedger = JsonParser.parseString(JSON.toJson(values));
    }

    public synchronized void observation(String name, Map<String, ?> values) {
        // Observations are recorded only in detailed mode.
        if (!detailed) return;
        // Observations are diagnostic extensions and must remain bounded.
        if (observations.size() >= 64 && !observations.containsKey(name)) {
            dropped++;
            return;
        }
        String encoded = JSON.toJson(values);
        // Measured in UTF-16 characters of the encoded JSON; an oversized payload is dropped and
        // any earlier value under the same name is left in place.
        if (encoded.length() > 65_536) {
            dropped++;
            return;
        }
        observations.put(name, JsonParser.parseString(encoded));
    }

    synchronized void checkpointAt(String name, String marker, long nanos, Instant wall, Thread thread, Occupancy memory) {
        // The first checkpoint with a given name wins; repeats return silently without touching
        // dropped. The scan is linear over all events.
        if (events.stream().anyMatch(e -> e.kind().equals("checkpoint") && e.name().equals(name))) return;
        // Elapsed time is relative to the estimated JVM start, so a checkpoint at nanoTime 5,000
        // with an estimate of 1,000 records 4,000. The append can still be dropped at the cap.
        append(new Event(nextId(), "checkpoint", name, marker, null,
            nanos - clock.jvmStartMonotonicEstimateNanos(), wall.toString(), thread.getId(), thread.getName(),
            null, null, "complete", null, null, null, null, null, memory));
    }

    public synchronized Span beginSpan(String name, String parentId, Long generation, String group) {
        // Returns null when diagnostics are off or the cap is reached, and endSpan ignores null.
        // The cap is checked before nextId so a refused span uses up no id.
        if (!detailed || events.size() >= limit) {
            if (detailed) dropped++;
            return null;
        }
        long nanos = System.nanoTime();
        Thread thread = Thread.currentThread();
        String id = nextId();
        // The start event already carries startElapsedNanos, equal to its elapsedNanos, but its
        // end and duration fields stay null.
        append(new Event(id, "span_start", name, "hook", parentId,
            nanos - clock.jvmStartMonotonicEstimateNanos(), Instant.now().toString(), thread.getId(), thread.getName(),
            generation, group, "started", null, nanos - clock.jvmStartMonotonicEstimateNanos(), null, null, null, null));
        // The raw nanoTime, thread id and thread CPU are carried to endSpan, which needs them to
        // compute duration and CPU.
        return new Span(id, name, parentId, generation, group, nanos, thread.getId(), cpuNanos());
    }

    public synchronized void endSpan(Span span, Throwable failure) {
        // A second end for the same span is ignored, so each span has at most one span_end event.
        if (span == null || events.stream().anyMatch(e -> e.id().equals(span.id()) && e.kind().equals("span_end"))) return;
        long nanos = System.nanoTime();
        Thread thread = Thread.currentThread();
        Long endingCpu = cpuNanos();
        // The end event reuses the span id, which is how toJson pairs it with its start. Only the
        // exception class name of a failure is kept.
        append(new Event(span.id(), "span_end", span.name(), "hook", span.parentId(),
            nanos - clock.jvmStartMonotonicEstimateNanos(), Instant.now().toString(), thread.getId(), thread.getName(),
            span.reloadGeneration(), span.featureGroup(), failure == null ? "complete" : "failed", failure == null ? null : failure.getClass().getName(),
            span.startNanos() - clock.jvmStartMonotonicEstimateNanos(),
            nanos - clock.jvmStartMonotonicEstimateNanos(), nanos - span.startNanos(),
            thread.getId() == span.startThreadId() && span.startCpuNanos() != null && endingCpu != null
                ? Math.max(0, endingCpu - span.startCpuNanos()) : null, null));
    }

    boolean diagnosticsFailed() { return diagnosticsFailed; }

    /**
     * Returns true only when the failure is newly stored. Duplicates by equals, or any failure
     * past 64 stored ones, return false, but the failed flag is still set.
     */
    boolean diagnosticFailure(StartupDiagnostics.Failure failure) {
        synchronized (diagnosticFailureLock) {
            diagnosticsFailed = true;
            // This buffer is bounded by distinct failure signatures, not by callback volume.
            return diagnosticFailures.size() < 64 && diagnosticFailures.add(failure);
        }
    }

    private DiagnosticState diagnosticState() {
        synchronized (diagnosticFailureLock) {
            // The list is copied under the lock so serialization never iterates the live set while
            // another thread adds to it.
            return new DiagnosticState(diagnosticsFailed, List.copyOf(diagnosticFailures));
        }
    }

    private record DiagnosticState(boolean failed, List<StartupDiagnostics.Failure> failures) {}

    /**
     * Builds its JSON by string concatenation without Gson and without the report monitor. It
     * always reports incomplete with startup_diagnostics_failed and lists the stored failures.
     */
    String fallbackJson() {
        DiagnosticState diagnostics = diagnosticState();
        return "{\"schemaVersion\":1,\"runId\":\"" + runId + "\",\"physicalSide\":\"DEDICATED_SERVER\","
            + "\"completionState\":\"incomplete\",\"errorState\":\"startup_diagnostics_failed\","
            + "\"diagnosticFailures\":" + diagnostics.failures().stream()
            .map(f -> "{\"stage\":" + quote(f.stage()) + ",\"exceptionClass\":" + quote(f.exceptionClass())
                + ",\"reason\":" + quote(f.reason()) + "}")
            .collect(Collectors.joining(",", "[", "]")) + "}";
    }

    private static String quote(String value) {
        // Escapes only backslash and double quote before wrapping the value in quotes.
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    public synchronized String toJson() {
        // A required checkpoint counts as missing when no checkpoint event carries its name,
        // including one dropped at the cap.
        List<String> missing = (detailed ? REQUIRED_CHECKPOINTS : List.of("attachment", "done", "server_started")).stream()
            .filter(name -> events.stream().noneMatch(event -> event.kind().equals("checkpoint")
                && event.name().equals(name)))
            .toList();
        // A span is unfinished when its start has no span_end with the same id.
        List<String> unfinished = events.stream()
            .filter(event -> event.kind().equals("span_start"))
            .filter(start -> events.stream().noneMatch(end -> end.kind().equals("span_end") && end.id().equals(start.id())))
            .map(Event::id)
            .toList();
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("schemaVersion", SCHEMA_VERSION);
        report.put("runId", runId);
        report.put("physicalSide", "DEDICATED_SERVER");
        // Map.of gives no defined key order and rejects null values; each system property lookup
        // has a default, so none is null.
        report.put("manifest", Map.of("schemaVersion", SCHEMA_VERSION, "runId", runId,
            "processId", ProcessHandle.current().pid(),
            "javaVersion", System.getProperty("java.version", "unavailable"),
            "javaVendor", System.getProperty("java.vendor", "unavailable"),
            "vmName", System.getProperty("java.vm.name", "unavailable"),
            "externalFieldsRequired", List.of(
                "cohort", "pair", "order", "artifact/config/script/world hashes",
                "cache policy", "JFR clock reconciliation", "contention", "clean shutdown")));
        report.put("clockMapping", clock);
        report.put("detailedDiagnostics", detailed);
        // A span is failed when its end event carries an exception class.
        List<String> failed = events.stream()
            .filter(event -> event.kind().equals("span_end") && event.errorState() != null)
            .map(Event::id).toList();
        List<Map<String, Object>> compatibility = CompatMixinGroups.startupSnapshot();
        // Any group flagged unsafePartialUse, or whose benchmarkValid is exactly false, later
        // blocks completion; a missing key counts as neither.
        boolean unsafeCompatibility = compatibility.stream().anyMatch(group -> Boolean.TRUE.equals(group.get("unsafePartialUse")));
        boolean incompleteCompatibility = compatibility.stream()
            .anyMatch(group -> Boolean.FALSE.equals(group.get("benchmarkValid")));
        Long done = checkpointTime("done");
        Long starting = checkpointTime("server_starting");
        Long started = checkpointTime("server_started");
        // Invalid only when done and server_started both exist and either done comes after started
        // or server_starting falls outside them. For example, 100, 150, 200 is ordered, while
        // starting at 50 is invalid.
        boolean endpointOrderInvalid = done != null && started != null
            && (done > started
            || (starting != null && (starting < done || starting > started)));
        Map<String, Object> endpoints = new LinkedHashMap<>();
        // Missing takes precedence over invalid whenever done or server_started is absent.
        endpoints.put("state", done == null || started == null ? "missing" : endpointOrderInvalid ? "invalid" : "ordered");
        endpoints.put("doneElapsedNanos", done);
        endpoints.put("serverStartingElapsedNanos", starting);
        endpoints.put("serverStartedElapsedNanos", started);
        report.put("endpointOrder", endpoints);
        Map<String, Object> operationSummary = operations.snapshot();
        report.put("operationMetrics", operationSummary);
        report.put("executionSampleClassifier", StartupSampleClassifier.contract());
        DiagnosticState diagnostics = diagnosticState();
        // Complete needs every check to pass: no missing checkpoints, no unfinished or failed
        // spans, operations complete, valid order, no compatibility problems, nothing dropped and
        // no diagnostic failure.
        report.put("completionState", missing.isEmpty() && unfinished.isEmpty() && failed.isEmpty()
            && Boolean.TRUE.equals(operationSummary.get("complete"))
            && !endpointOrderInvalid
            && !unsafeCompatibility
            && !incompleteCompatibility
            && dropped == 0
            && !diagnostics.failed()
            ? "complete" : "incomplete");
        report.put("diagnosticFailures", diagnostics.failures());
        // Only the first matching cause is reported. With three dropped records and one failed
        // span, for instance, the error is record_limit_exceeded. A null result means no error but
        // can sit beside an incomplete state caused by missing checkpoints or unfinished spans.
        report.put("errorState", diagnostics.failed() ? "startup_diagnostics_failed" : dropped != 0 ? "record_limit_exceeded"
            : endpointOrderInvalid ? "invalid_endpoint_order"
            : unsafeCompatibility ? "unsafe_partial_compatibility_use"
            : incompleteCompatibility ? "compatibility_application_incomplete_or_rejected"
            : Boolean.TRUE.equals(operationSummary.get("complete")) ? (failed.isEmpty() ? null : "span_failed")
            : "operation_measurements_incomplete");
        report.put("missingCheckpoints", missing);
        report.put("unfinishedSpans", unfinished);
        report.put("failedSpans", failed);
        report.put("droppedRecords", dropped);
        report.put("observations", observations);
        if (lifecycleLedger != null) report.put("lifecycleListenerLedger", lifecycleLedger);
        report.put("compatibility", compatibility);
        report.put("configurationSnapshots", CompatibilityConfigEvidence.snapshot());
        report.put("timingSummary", timingSummary());
        report.put("hookCoverage", Map.of(
            "classDefinitionAndTransformation", "unavailable: ModLauncher and core FML attach before VHA; use external JFR",
            "individualForgeCallbacksAndSyncQueue", "unavailable: core FML already loaded; phase barriers are observed separately",
            "mixinApplication", "VHA preApply/postApply only after timer attachment; other configs and early applications require external recording",
            "resourceBytesParseAllocationAndDuplicateIndexes", "VHA index build/read-or-map/parse operations and logical sizes only; per-resource physical reads, JSON parsing, allocation and duplicate retained indexes require external recording",
            "scriptAndGeneratedResources", "exact-version dedicated diagnostic adapters; see compatibility decisions and operationMetrics; only normal returns are timed"));
        report.put("coverage", List.of(
            "JVM start is an uptime-derived estimate; early discovery requires external recording",
            "Memory is occupancy; no collection is requested and no live-set size is inferred",
            "Span durations may overlap; their sum is not critical-path time",
            "Class counts are MXBean observations, not class-loading or transformation durations"));
        // Each event is wrapped with the schema, run id and side so a record is self-describing
        // when read on its own.
        report.put("records", events.stream().map(event -> {
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("schemaVersion", SCHEMA_VERSION);
            record.put("runId", runId);
            record.put("physicalSide", "DEDICATED_SERVER");
            record.put("event", event);
            return record;
        }).toList());
        return JSON.toJson(report);
    }

    private String nextId() { return Long.toString(++sequence); }

    /**
     * Returns the first matching checkpoint's elapsed time, or null when it was never recorded.
     */
    private Long checkpointTime(String name) {
        return events.stream().filter(event -> event.kind().equals("checkpoint") && event.name().equals(name))
            .map(Event::elapsedNanos).findFirst().orElse(null);
    }

    private Map<String, Object> timingSummary() {
        // Only end events carry start, end and duration, so the summary reads nothing else.
        List<Event> completed = events.stream().filter(event -> event.kind().equals("span_end")).toList();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("wallIntervalUnionNanos", union(completed));
        result.put("inclusiveSpanSumNanos", completed.stream().mapToLong(Event::durationNanos).sum());
        result.put("interpretation", "Inclusive wall intervals overlap and include waits; task CPU is per-thread, not critical-path time");
        Map<String, List<Event>> stages = new LinkedHashMap<>();
        // Stages are grouped by span name in the order their first span ended.
        completed.forEach(event -> stages.computeIfAbsent(event.name(), ignored -> new ArrayList<>()).add(event));
        Map<String, Object> stageSummary = new LinkedHashMap<>();
        stages.forEach((name, spans) -> stageSummary.put(name, Map.of("count", spans.size(),
            "wallIntervalUnionNanos", union(spans), "inclusiveSpanSumNanos", spans.stream().mapToLong(Event::durationNanos).sum())));
        result.put("stages", stageSummary);
        Map<String, Object> threads = new LinkedHashMap<>();
        Map<String, List<Event>> threadSpans = new LinkedHashMap<>();
        // Only spans whose names end in ".task" are counted. They are keyed by the thread that
        // ended them, as a string.
        completed.stream()
            .filter(event -> event.name().endsWith(".task"))
            .forEach(event -> {
                // Every map created here holds only Long values, which keeps this unchecked cast
                // and the one below consistent.
                Map<String, Long> totals = (Map<String, Long>) threads.computeIfAbsent(
                    Long.toString(event.threadId()), ignored -> new LinkedHashMap<>());
                totals.merge("taskWallNanos", event.durationNanos(), Long::sum);
                threadSpans.computeIfAbsent(Long.toString(event.threadId()), ignored -> new ArrayList<>()).add(event);
                // CPU totals and the measured count cover only tasks with a CPU reading, so
                // tasksWithCpuMeasurement may be lower than taskCount.
                if (event.cpuNanos() != null) {
                    totals.merge("inclusiveTaskCpuNanos", event.cpuNanos(), Long::sum);
                    totals.merge("tasksWithCpuMeasurement", 1L, Long::sum);
                }
                totals.merge("taskCount", 1L, Long::sum);
            });
        threadSpans.forEach((thread, spans) -> ((Map<String, Long>) threads.get(thread))
            .put("taskWallIntervalUnionNanos", union(spans)));
        result.put("perThreadTasks", threads);
        // Covers every completed span whose name contains "wait" anywhere.
        result.put("waitIntervalUnionNanos", union(completed.stream().filter(event -> event.name().contains("wait")).toList()));
        return result;
    }

    /**
     * Merges overlapping or touching intervals after sorting by start, then sums the merged
     * lengths. For example, [0,10], [5,20] and [30,40] merge to [0,20] plus [30,40], giving 30. An
     * empty list gives 0.
     */
    private static long union(List<Event> spans) {
        List<Event> ordered = spans.stream().sorted(Comparator.comparingLong(Event::startElapsedNanos)).toList();
        if (ordered.isEmpty()) return 0;
        long start = ordered.get(0).startElapsedNanos();
        long end = ordered.get(0).endElapsedNanos();
        long total = 0;
        for (Event span : ordered) {
            // Only a start strictly after the current end opens a new interval, so intervals that
            // merely touch are joined.
            if (span.startElapsedNanos() > end) {
                total += end - start;
                start = span.startElapsedNanos();
            }
            end = Math.max(end, span.endElapsedNanos());
        }
        return total + end - start;
    }

    /**
     * Returns null when per-thread CPU time is unsupported, disabled, negative or throws, so
     * callers treat CPU as optional.
     */
    private static Long cpuNanos() {
        try {
            ThreadMXBean threads = ManagementFactory.getThreadMXBean();
            if (!threads.isCurrentThreadCpuTimeSupported() || !threads.isThreadCpuTimeEnabled()) return null;
            long cpu = threads.getCurrentThreadCpuTime();
            return cpu < 0 ? null : cpu;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private void append(Event event) {
        // Every stored event passes through here, so the cap and the dropped count are enforced in
        // one place.
        if (events.size() < limit) events.add(event);
        else dropped++;
    }

    private static Occupancy occupancy() {
        try {
            MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
            // Metaspace is matched by exact pool name; when no such pool exists, the three
            // metaspace fields are null.
            MemoryUsage metaspace = ManagementFactory.getMemoryPoolMXBeans().stream()
                .filter(pool -> pool.getName().equals("Metaspace"))
                .map(pool -> pool.getUsage()).findFirst().orElse(null);
            long collections = 0;
            long collectionMillis = 0;
            boolean unavailable = false;
            for (GarbageCollectorMXBean collector : ManagementFactory.getGarbageCollectorMXBeans()) {
                long count = collector.getCollectionCount();
                long time = collector.getCollectionTime();
                // If any collector reports a negative count or time, both totals become -1 instead
                // of a partial sum.
                unavailable |= count < 0 || time < 0;
                collections += count;
                collectionMillis += time;
            }
            ClassLoadingMXBean classes = ManagementFactory.getClassLoadingMXBean();
            return new Occupancy(heap.getUsed(), heap.getCommitted(), heap.getMax(),
                metaspace == null ? null : metaspace.getUsed(),
                metaspace == null ? null : metaspace.getCommitted(),
                metaspace == null ? null : metaspace.getMax(),
                unavailable ? -1 : collections, unavailable ? -1 : collectionMillis,
                classes.getLoadedClassCount(), classes.getTotalLoadedClassCount(),
                classes.getUnloadedClassCount(), null);
        } catch (RuntimeException error) {
            // Any runtime failure yields an all-null sample that records only the exception class
            // name.
            return new Occupancy(null, null, null, null, null, null, null, null, null, null, null,
                error.getClass().getName());
        }
    }

    /**
     * Serialized as-is into clockMapping. Its monotonic estimate is the base subtracted from every
     * elapsed value.
     */
    public record ClockMapping(long jvmStartEpochMillis, long jvmStartMonotonicEstimateNanos,
        long attachmentMonotonicNanos, String attachmentWallClock, long attachmentUptimeMillis,
        String resolution) {}

    public record Occupancy(Long heapUsedBytes, Long heapCommittedBytes, Long heapMaxBytes,
        Long metaspaceUsedBytes, Long metaspaceCommittedBytes, Long metaspaceMaxBytes,
        Long collectionCount, Long collectionTimeMillis, Integer loadedClasses,
        Long totalLoadedClasses, Long unloadedClasses, String errorState) {}

    public record Span(String id, String name, String parentId, Long reloadGeneration,
        String featureGroup, long startNanos, long startThreadId, Long startCpuNanos) {}

    /**
     * Serves checkpoints, span starts and span ends; because Gson is built with serializeNulls,
     * fields that do not apply still appear as null.
     */
    private record Event(String id, String kind, String name, String marker, String parentId,
        long elapsedNanos, String wallClock, long threadId, String threadName,
        Long reloadGeneration, String featureGroup, String completionState, String errorState,
        Long startElapsedNanos, Long endElapsedNanos, Long durationNanos, Long cpuNanos,
        Occupancy memory) {}
}
