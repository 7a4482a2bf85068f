/*
 * Counts how often each leak cleanup runs and how many references it clears, using process-wide
 * atomic counters. It also hands out one-shot claims, so a caller can log its first cleanup of a
 * kind exactly once. Cleanup code calls the record methods, while the getters and formatSummary
 * read each counter separately. A summary is therefore not one consistent snapshot while cleanups
 * are still running.
 */
package dev.syrelin.vhaccelerator.leaks;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

/**
 * Thread-safe counters for the VHA core-leak fixes.
 */
public final class CoreLeakFixMetrics {
    /**
     * Counters come in pairs where a method records both a call and a size. The *_CLEARS or
     * *_CLEARED counter counts calls, and the *_ENTRIES counter sums the entries those calls
     * reported.
     */
    private static final AtomicLong ENTITY_TICK_LIST_CLEARS = new AtomicLong();
    private static final AtomicLong ENTITY_TICK_LIST_ENTRIES = new AtomicLong();
    private static final AtomicLong FAKE_PLAYER_ADVANCEMENTS_ISOLATED = new AtomicLong();
    private static final AtomicLong FAKE_PLAYER_ADVANCEMENTS_DETACHED = new AtomicLong();
    private static final AtomicLong BRAIN_MEMORIES_CLEARED = new AtomicLong();
    private static final AtomicLong BRAIN_MEMORY_ENTRIES_CLEARED = new AtomicLong();
    private static final AtomicLong CLIENT_TARGET_REFS_CLEARED = new AtomicLong();
    private static final AtomicLong TEXTURE_BUFFERS_FREED_ON_ERROR = new AtomicLong();

    /**
     * Each flag flips to true on its first successful claim and stays true until resetForTests.
     */
    private static final AtomicBoolean LOGGED_FIRST_ENTITY_TICK_CLEAR = new AtomicBoolean();
    private static final AtomicBoolean LOGGED_FIRST_BRAIN_CLEAR = new AtomicBoolean();
    private static final AtomicBoolean LOGGED_FIRST_FAKE_PLAYER = new AtomicBoolean();

    private CoreLeakFixMetrics() {
    }

    /**
     * The clear count rises on every call, even with zero entries, but only positive entries are
     * added. For example, calls with 3 and then 0 give clears=2 and entries=3.
     */
    public static void recordEntityTickListCleared(int entries) {
        ENTITY_TICK_LIST_CLEARS.incrementAndGet();
        if (entries > 0) {
            ENTITY_TICK_LIST_ENTRIES.addAndGet(entries);
        }
    }

    /**
     * compareAndSet lets exactly one caller across all threads get true, and every later call gets
     * false.
     */
    public static boolean claimFirstEntityTickClearLog() {
        return LOGGED_FIRST_ENTITY_TICK_CLEAR.compareAndSet(false, true);
    }

    public static void recordFakePlayerAdvancementsIsolated() {
        FAKE_PLAYER_ADVANCEMENTS_ISOLATED.incrementAndGet();
    }

    public static boolean claimFirstFakePlayerLog() {
        return LOGGED_FIRST_FAKE_PLAYER.compareAndSet(false, true);
    }

    /**
     * No call count is kept here, and zero or negative counts add nothing.
     */
    public static void recordFakePlayerAdvancementsDetached(int count) {
        if (count > 0) {
            FAKE_PLAYER_ADVANCEMENTS_DETACHED.addAndGet(count);
        }
    }

    public static void recordBrainMemoriesCleared(int entries) {
        BRAIN_MEMORIES_CLEARED.incrementAndGet();
        if (entries > 0) {
            BRAIN_MEMORY_ENTRIES_CLEARED.addAndGet(entries);
        }
    }

    public static boolean claimFirstBrainClearLog() {
        return LOGGED_FIRST_BRAIN_CLEAR.compareAndSet(false, true);
    }

    public static void recordClientTargetCleared() {
        CLIENT_TARGET_REFS_CLEARED.incrementAndGet();
    }

    public static void recordTextureBufferFreed() {
        TEXTURE_BUFFERS_FREED_ON_ERROR.incrementAndGet();
    }

    public static long entityTickListClears() {
        return ENTITY_TICK_LIST_CLEARS.get();
    }

    public static long entityTickListEntriesCleared() {
        return ENTITY_TICK_LIST_ENTRIES.get();
    }

    public static long fakePlayerAdvancementsIsolated() {
        return FAKE_PLAYER_ADVANCEMENTS_ISOLATED.get();
    }

    public static long fakePlayerAdvancementsDetached() {
        return FAKE_PLAYER_ADVANCEMENTS_DETACHED.get();
    }

    public static long brainMemoriesCleared() {
        return BRAIN_MEMORIES_CLEARED.get();
    }

    public static long brainMemoryEntriesCleared() {
        return BRAIN_MEMORY_ENTRIES_CLEARED.get();
    }

    public static long clientTargetRefsCleared() {
        return CLIENT_TARGET_REFS_CLEARED.get();
    }

    public static long textureBuffersFreedOnError() {
        return TEXTURE_BUFFERS_FREED_ON_ERROR.get();
    }

    /**
     * The fake-player pair prints as isolated/detached. For example, 2 isolations and 1 detachment
     * print "fakePlayerAdvancements=2/1".
     */
    public static String formatSummary() {
        return "entityTickListClears=" + ENTITY_TICK_LIST_CLEARS.get()
                + " (entries=" + ENTITY_TICK_LIST_ENTRIES.get() + ")"
                + ", fakePlayerAdvancements=" + FAKE_PLAYER_ADVANCEMENTS_ISOLATED.get()
                + "/" + FAKE_PLAYER_ADVANCEMENTS_DETACHED.get()
                + ", brainMemories=" + BRAIN_MEMORIES_CLEARED.get()
                + " (entries=" + BRAIN_MEMORY_ENTRIES_CLEARED.get() + ")"
                + ", clientTargetClears=" + CLIENT_TARGET_REFS_CLEARED.get()
                + ", textureBuffersFreed=" + TEXTURE_BUFFERS_FREED_ON_ERROR.get();
    }

    /**
     * A null logger makes this a silent no-op, and the trigger label appears in parentheses before
     * the summary.
     */
    public static void logSummary(Logger logger, String trigger) {
        if (logger != null) {
            logger.info("[VHA][CoreLeaks] ({}) {}", trigger, formatSummary());
        }
    }

    /**
     * Each counter and flag is set on its own, so concurrent recording during a reset can leave a
     * mix of old and new values.
     */
    public static void resetForTests() {
        ENTITY_TICK_LIST_CLEARS.set(0);
        ENTITY_TICK_LIST_ENTRIES.set(0);
        FAKE_PLAYER_ADVANCEMENTS_ISOLATED.set(0);
        FAKE_PLAYER_ADVANCEMENTS_DETACHED.set(0);
        BRAIN_MEMORIES_CLEARED.set(0);
        BRAIN_MEMORY_ENTRIES_CLEARED.set(0);
        CLIENT_TARGET_REFS_CLEARED.set(0);
        TEXTURE_BUFFERS_FREED_ON_ERROR.set(0);
        LOGGED_FIRST_ENTITY_TICK_CLEAR.set(false);
        LOGGED_FIRST_BRAIN_CLEAR.set(false);
        LOGGED_FIRST_FAKE_PLAYER.set(false);
    }
}
