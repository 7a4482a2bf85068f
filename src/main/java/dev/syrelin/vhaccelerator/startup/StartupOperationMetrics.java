/*
 * Aggregates timing for nested operations on each thread. enter pushes an open scope onto the
 * calling thread's stack and counts an entry under a key made of operation, owner, thread, parent
 * span, reload generation and enclosing operation. exit pops the innermost scope if its name
 * matches, then adds wall time, thread CPU time, payload bytes and items to that key's totals.
 * snapshot renders every key as a row, plus counts of unfinished, dropped and mismatched scopes.
 * Calls must nest per thread, so each exit names the innermost open operation, and all public
 * methods lock the instance.
 */
package dev.syrelin.vhaccelerator.startup;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StartupOperationMetrics {
    /**
     * Caps both the number of distinct keys and the number of scopes open at once across all
     * threads.
     */
    private static final int LIMIT = 256;

    private final Map<Key, Totals> totals = new LinkedHashMap<>();
    /**
     * Maps each thread id to its stack of open scopes, with the innermost scope last.
     */
    private final Map<Long, List<Open>> active = new LinkedHashMap<>();
    private int openCount;
    private long dropped;
    private long mismatchedReturns;

    public synchronized void enter(String operation, String owner) {
        enter(operation, owner, null, null);
    }

    /**
     * Parentage context is captured when the operation scope is entered.
     */
    public synchronized void enter(String operation, String owner, String parentSpanId,
            Long reloadGeneration) {
        Thread thread = Thread.currentThread();
        List<Open> stack = active.get(thread.getId());
        // Putting the enclosing operation into the key gives the same operation separate rows
        // under different callers.
        String parentOperation = stack == null || stack.isEmpty() ? null
                : stack.get(stack.size() - 1).key.operation();
        Key key = new Key(operation, owner, thread.getId(), thread.getName(),
                parentSpanId, reloadGeneration, parentOperation);
        // A dropped enter pushes nothing, so its later exit is checked against the enclosing scope
        // instead. Example: once 256 keys exist, a new key is dropped, but a repeat of an existing
        // key is still counted unless 256 scopes are open.
        if (operation.length() > 512
                || owner.length() > 512 || thread.getName().length() > 512
                || (openCount >= LIMIT || !totals.containsKey(key) && totals.size() >= LIMIT)) {
            dropped++;
            return;
        }
        totals.computeIfAbsent(key, ignored -> new Totals()).entered++;
        active.computeIfAbsent(thread.getId(), ignored -> new ArrayList<>())
                .add(new Open(key, System.nanoTime(), cpu()));
        openCount++;
    }

    public synchronized void exit(String operation, Long payloadBytes) {
        exit(operation, payloadBytes, null);
    }

    public synchronized void exit(String operation, Long payloadBytes, Long items) {
        long thread = Thread.currentThread().getId();
        List<Open> stack = active.get(thread);
        // On a mismatch nothing is popped, so the open scope stays and keeps counting as
        // unfinished.
        if (stack == null || stack.isEmpty() || !stack.get(stack.size() - 1).key.operation().equals(operation)) {
            mismatchedReturns++;
            return;
        }
        Open open = stack.remove(stack.size() - 1);
        if (stack.isEmpty()) {
            // Removing the emptied stack keeps threads that have finished their scopes out of the
            // map.
            active.remove(thread);
        }
        openCount--;
        // Non-null, because enter only pushes a scope after creating its totals.
        Totals total = totals.get(open.key());
        total.completed++;
        // Example: a scope entered at 1_000 ns and exited at 4_500 ns adds 3_500 to the sum and
        // raises the maximum to at least 3_500.
        long wall = Math.max(0L, System.nanoTime() - open.start());
        total.inclusiveWallNanos += wall;
        total.maxWallNanos = Math.max(total.maxWallNanos, wall);
        Long endCpu = cpu();
        // CPU time is summed only when both ends were readable, and cpuMeasured counts those
        // exits.
        if (open.cpu() != null && endCpu != null) {
            total.cpuMeasured++;
            total.inclusiveCpuNanos += Math.max(0L, endCpu - open.cpu());
        }
        if (payloadBytes != null) {
            total.payloadMeasured++;
            total.payloadBytes += Math.max(0L, payloadBytes);
        }
        if (items != null) {
            total.itemMeasured++;
            total.items += Math.max(0L, items);
        }
    }

    public synchronized Map<String, Object> snapshot() {
        List<Map<String, Object>> rows = new ArrayList<>();
        totals.forEach((key, value) -> {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("operation", key.operation());
            row.put("ownerClass", key.owner());
            row.put("threadId", key.thread());
            row.put("threadName", key.threadName());
            row.put("parentSpanId", key.parentSpanId());
            row.put("reloadGeneration", key.reloadGeneration());
            row.put("parentOperation", key.parentOperation());
            row.put("entered", value.entered);
            row.put("completed", value.completed);
            row.put("inclusiveWallNanos", value.inclusiveWallNanos);
            row.put("maxWallNanos", value.maxWallNanos);
            row.put("cpuMeasuredCount", value.cpuMeasured);
            // A sum with no measurements is reported as null rather than 0.
            row.put("inclusiveCpuNanos", value.cpuMeasured == 0 ? null : value.inclusiveCpuNanos);
            row.put("payloadMeasuredCount", value.payloadMeasured);
            row.put("reportedPayloadBytes", value.payloadMeasured == 0 ? null : value.payloadBytes);
            row.put("itemMeasuredCount", value.itemMeasured);
            row.put("reportedItems", value.itemMeasured == 0 ? null : value.items);
            rows.add(row);
        });
        // Map.of rejects null values, and every value here is non-null, while the nullable fields
        // stay in the LinkedHashMap rows. complete is true only when no scope is open, dropped or
        // mismatched.
        return Map.of("schemaVersion", 1, "rows", rows, "unfinishedCount", openCount,
                "droppedOperations", dropped, "mismatchedReturns", mismatchedReturns,
                "complete", openCount == 0 && dropped == 0 && mismatchedReturns == 0,
                "interpretation", "inclusive method intervals overlap; payload bytes/items describe input or logical index sizes, not physical I/O or retained allocation; normal returns only");
    }

    private static Long cpu() {
        try {
            ThreadMXBean bean = ManagementFactory.getThreadMXBean();
            // Returns null when thread CPU timing is unsupported or switched off, and treats a
            // negative reading or a runtime failure the same way.
            if (!bean.isCurrentThreadCpuTimeSupported() || !bean.isThreadCpuTimeEnabled()) {
                return null;
            }
            long nanos = bean.getCurrentThreadCpuTime();
            return nanos < 0 ? null : nanos;
        } catch (RuntimeException unavailable) {
            return null;
        }
    }

    private record Key(String operation, String owner, long thread, String threadName,
            String parentSpanId, Long reloadGeneration, String parentOperation) {}

    private record Open(Key key, long start, Long cpu) {}

    /**
     * Each measured counter records how many completions added to the matching sum, since CPU,
     * payload and items can be missing on some exits.
     */
    private static final class Totals {
        long entered;
        long completed;
        long inclusiveWallNanos;
        long maxWallNanos;
        long cpuMeasured;
        long inclusiveCpuNanos;
        long payloadMeasured;
        long payloadBytes;
        long itemMeasured;
        long items;
    }
}
