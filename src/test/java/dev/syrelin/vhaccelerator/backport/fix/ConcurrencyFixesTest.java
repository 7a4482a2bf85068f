/*
 * Launches the server once, then checks the concurrency backports: concurrent registry writes land
 * once each, tags are created once for all threads, and every reload listener passes the barrier
 * once. It also checks that the registry write lock and EventBusWrapperCacheFix install only
 * against the class layouts and versions they know. The game-typed checks sit in the nested Woven
 * class so they load after the launch; a fixed pool of eight threads drives the races and is shut
 * down after all tests.
 */
package dev.syrelin.vhaccelerator.backport.fix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.serialization.Lifecycle;

import dev.syrelin.vhaccelerator.TestLaunch;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.IntFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ReloadInstance;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleReloadInstance;
import net.minecraft.tags.TagKey;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;

class ConcurrencyFixesTest {
    static final int THREADS = 8;
    static final ExecutorService POOL = Executors.newFixedThreadPool(THREADS);

    @BeforeAll
    static void start() throws Exception {
        TestLaunch.server("");
    }

    @AfterAll
    static void stop() {
        POOL.shutdownNow();
    }

    /** Runs task(0..THREADS-1) on THREADS threads at once and returns their results. */
    static <T> List<T> onAllThreads(IntFunction<T> task) throws Exception {
        // All futures are started before any is awaited, so the threads overlap; results come back
        // in thread order from 0 to THREADS-1, and each wait gives up after 30 seconds.
        List<CompletableFuture<T>> runs = IntStream.range(0, THREADS)
                .mapToObj(thread -> CompletableFuture.supplyAsync(() -> task.apply(thread), POOL)).toList();
        List<T> results = new ArrayList<>();
        for (CompletableFuture<T> run : runs) {
            results.add(run.get(30, TimeUnit.SECONDS));
        }
        return results;
    }

    /** The write waits while another thread holds the registry's monitor, the lock the mod's write paths take. */
    static void assertWaitsForTheRegistryMonitor(Object registry, Runnable write) throws Exception {
        Thread writer = new Thread(write);
        // While this thread holds the monitor, the writer must reach BLOCKED within ten seconds;
        // the spin stops early once it does.
        synchronized (registry) {
            writer.start();
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            while (writer.getState() != Thread.State.BLOCKED && System.nanoTime() < deadline) {
                Thread.onSpinWait();
            }
            assertEquals(Thread.State.BLOCKED, writer.getState());
        }
        // Leaving the synchronized block frees the monitor, so the write completes, and join waits
        // for it.
        writer.join();
    }

    @Test
    void registryWriteConcurrencyFixKeepsEveryConcurrentRegistrationOnce() throws Exception {
        Woven.registryWrites();
    }

    @Test
    void forgeTagConcurrencyFixesCreatesEachTagOnceForAllThreads() throws Exception {
        Woven.tags();
    }

    @Test
    void reloadBarrierRaceFixLetsEveryListenerThroughTheBarrierOnce() throws Exception {
        Woven.reloadBarrier();
    }

    @Test
    void theRegistryWriteLockIsOnlyWovenIntoTheReviewedLayout() throws Exception {
        ClassNode node = new ClassNode();
        // The class file is read from the class loader's resources into a tree and checked before
        // and after two edits.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(RegistryWriteLayout.MAPPED_REGISTRY + ".class")) {
            new ClassReader(in).accept(node, 0);
        }
        List<String> problems = new ArrayList<>();
        RegistryWriteLayout.mappedRegistryProblems(node, problems);
        // The unchanged class has no problems, so the list afterwards holds only what the edits
        // cause.
        assertEquals(List.of(), problems);
        // An extra private int field and a synchronized method with HOLDER_DESC must each produce
        // their own problem, in the order listed.
        node.fields.add(new FieldNode(Opcodes.ACC_PRIVATE, "extraId", "I", null, null));
        node.methods.stream().filter(m -> m.desc.equals(RegistryWriteLayout.HOLDER_DESC))
                .forEach(m -> m.access |= Opcodes.ACC_SYNCHRONIZED);
        RegistryWriteLayout.mappedRegistryProblems(node, problems);
        assertEquals(List.of("getOrCreateHolder is already synchronized",
                "MappedRegistry no longer has exactly one private int field (nextId)"), problems);
    }

    @Test
    void eventBusWrapperCacheConcurrencyFixFallsBackWithTheCodesReason() {
        String reason = "unsupported EventBus version null";
        // In this launch the reason names a null EventBus version, and the skip message appears
        // exactly once in the log since TestLaunch started capturing.
        assertEquals(reason, EventBusWrapperCacheFix.unavailableReason());
        assertEquals(1, TestLaunch.logged("Skipping backports.eventBusWrapperCacheConcurrencyFix; retained original EventBus behavior: "
                + reason).size());
    }

    @Test
    void theWrapperCacheFixChecksInOrderAndKeepsItsFirstResult() throws Exception {
        EventBusWrapperCacheFix.WriterFactory never = () -> {
            throw new AssertionError("no write expected");
        };
        // A class lookup that throws ClassNotFoundException gives FALLBACK with the exception's
        // simple name, and the writer factory is never reached, so access is checked before any
        // write.
        assertEquals(new EventBusWrapperCacheFix.Result(EventBusWrapperCacheFix.State.FALLBACK, "access unavailable: ClassNotFoundException"),
                EventBusWrapperCacheFix.install(true, () -> Class.forName("missing.ASMEventHandler"), never));
        // A known version with differing bytes reports changed bytecode; an unknown version is
        // reported even with null bytes, so the version is checked first.
        assertEquals("ASMEventHandler reviewed bytecode changed", EventBusWrapperCacheFix.layoutProblem("5.0.3", new byte[1], new byte[1]));
        assertEquals("unsupported EventBus version 5.0.2", EventBusWrapperCacheFix.layoutProblem("5.0.2", null, null));
        EventBusWrapperCacheFix.Installation installation = new EventBusWrapperCacheFix.Installation();
        List<String> logged = new ArrayList<>();
        // A disabled first apply returns the disabled reason; the second apply, though enabled,
        // returns that same Result instance, and neither apply logs anything.
        EventBusWrapperCacheFix.Result disabled = installation.apply(false, () -> Object.class, never, logged::add, logged::add);
        assertEquals("disabled by " + EventBusWrapperCacheFix.SETTING, disabled.reason());
        assertSame(disabled, installation.apply(true, () -> Object.class, never, logged::add, logged::add));
        assertEquals(List.of(), logged);
    }

    /**
     * The game-typed checks: JUnit reflects on the test class's methods (lambdas included) before the launch, which would
     * load their game types unwoven, so they live here and load after it.
     */
    static final class Woven {
        static void registryWrites() throws Exception {
            ResourceKey<Registry<String>> root = ResourceKey.m_135788_(new ResourceLocation("vhatest", "writes"));
            MappedRegistry<String> registry = new MappedRegistry<>(root, Lifecycle.stable(), null);
            // The first registration must block on the registry's monitor; it completes once the
            // monitor is released, which gives the one extra entry.
            assertWaitsForTheRegistryMonitor(registry, () ->
                    registry.m_203505_(ResourceKey.m_135785_(root, new ResourceLocation("vhatest", "first")), "first", Lifecycle.stable()));
            // Eight threads each register 500 distinct keys at the same time.
            onAllThreads(thread -> {
                for (int i = 0; i < 500; i++) {
                    String value = thread + "/" + i;
                    registry.m_203505_(ResourceKey.m_135785_(root, new ResourceLocation("vhatest", "e" + thread + "_" + i)), value, Lifecycle.stable());
                }
                return null;
            });
            List<String> values = registry.m_6579_().stream().map(Map.Entry::getValue).toList();
            // 8 × 500 + 1 = 4001 entries with all values distinct and a distinct m_7981_ result
            // for each, so no registration was lost or doubled.
            assertEquals(THREADS * 500 + 1, values.size());
            assertEquals(values.size(), Set.copyOf(values).size());
            assertEquals(values.size(), Set.copyOf(values.stream().map(registry::m_7981_).toList()).size());
        }

        static void tags() throws Exception {
            ResourceKey<Registry<String>> root = ResourceKey.m_135788_(new ResourceLocation("vhatest", "tags"));
            MappedRegistry<String> registry = new MappedRegistry<>(root, Lifecycle.stable(), null);
            // 300 tag keys; tag 0 is created up front, so the checks below have one created tag
            // and one not yet created.
            List<TagKey<String>> tags = IntStream.range(0, 300)
                    .mapToObj(i -> new TagKey<>(root, new ResourceLocation("vhatest", "t" + i))).toList();
            HolderSet.Named<String> first = registry.m_203561_(tags.get(0));
            // Reading a created tag takes no lock; creating one waits for the registry's monitor.
            synchronized (registry) {
                // Another thread reads tag 0 while this thread holds the monitor, and must get the
                // same instance within ten seconds.
                assertSame(first, CompletableFuture.supplyAsync(() -> registry.m_203561_(tags.get(0))).get(10, TimeUnit.SECONDS));
            }
            assertWaitsForTheRegistryMonitor(registry, () -> registry.m_203561_(tags.get(1)));

            // Each thread creates all 300 tags in its own shuffled order, then reads them back in
            // the original order.
            List<List<HolderSet.Named<String>>> seen = onAllThreads(thread -> {
                List<TagKey<String>> order = new ArrayList<>(tags);
                Collections.shuffle(order);
                order.forEach(registry::m_203561_);
                return tags.stream().map(registry::m_203561_).toList();
            });
            // Every thread must see the same 300 distinct instances, and m_203612_ must list
            // exactly the 300 keys with no repeats.
            seen.forEach(named -> assertEquals(seen.get(0), named));
            assertEquals(tags.size(), Set.copyOf(seen.get(0)).size());
            assertEquals(Set.copyOf(tags), registry.m_203612_().map(pair -> pair.getFirst()).collect(Collectors.toSet()));
            assertEquals(tags.size(), registry.m_203612_().count());
        }

        static void reloadBarrier() throws Exception {
            List<Integer> applied = Collections.synchronizedList(new ArrayList<>());
            // Each of 200 listeners prepares its index on the pool, waits at the barrier through
            // m_6769_, then adds the index on the game executor, which runs tasks inline.
            List<PreparableReloadListener> listeners = IntStream.range(0, 200).<PreparableReloadListener>mapToObj(
                    i -> (barrier, manager, prepare, apply, background, game) -> CompletableFuture.supplyAsync(() -> i, background)
                            .thenCompose(barrier::m_6769_).thenAcceptAsync(applied::add, game)).toList();
            ReloadInstance reload = SimpleReloadInstance.create(ResourceManager.Empty.INSTANCE, listeners, POOL, Runnable::run,
                    CompletableFuture.completedFuture(null), false);
            reload.done().get(30, TimeUnit.SECONDS);
            // Sorting and comparing with 0 to 199 fails on any missing or repeated listener.
            assertEquals(IntStream.range(0, 200).boxed().toList(), applied.stream().sorted().toList());
            // The reload's f_10801_ field is read by reflection and must be a concurrent key set.
            Field preparing = SimpleReloadInstance.class.getDeclaredField("f_10801_");
            preparing.setAccessible(true);
            assertInstanceOf(ConcurrentHashMap.KeySetView.class, preparing.get(reload));
        }
    }
}
