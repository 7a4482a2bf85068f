/*
 * Tests three registry jobs against a server launched with two extra blocks registered before the
 * freeze. They are the object-holder dispatch index, the announce and enter gate that activates it
 * for one registry, and presizing of the block-state id map. The launch's ObjectHolderRegistry is
 * not a build the mod recognises, so the first test checks the fallback. The second builds a
 * classifier that accepts the present classes and compares the indexed dispatch with the plain
 * loop. TwelveBits has 2^12 = 4096 states and the plain block one, giving the 4097 the presize
 * test counts.
 */
package dev.syrelin.vhaccelerator.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.syrelin.vhaccelerator.TestLaunch;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.IdMapper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.ObjectHolderRef;
import net.minecraftforge.registries.ObjectHolderRegistry;
import net.minecraftforge.registries.RegistryObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RegistryJobsTest {
    /**
     * The block registry's key, passed as the registry being dispatched or announced.
     */
    static final ResourceLocation BLOCKS = new ResourceLocation("minecraft", "block");
    static final ResourceLocation BITS = new ResourceLocation("vhatest", "bits");
    static final ResourceLocation PLAIN = new ResourceLocation("vhatest", "plain");
    /**
     * The holder fields are bound through reflection by ObjectHolderRef, and ref finds them by
     * name, so renaming one breaks the tests.
     */
    static Block plainHolder;
    static Block bitsHolder;
    static Item stickHolder;
    static RegistryObject<Block> bitsObject;

    @BeforeAll
    static void start() throws Exception {
        // As vanilla's bootstrap and a mod's registry event would, before the registries freeze.
        TestLaunch.server("", RegistryJobsTest::register);
    }

    /**
     * Registers both blocks and sets up two bindings, a holder for plainHolder and a
     * RegistryObject for BITS. Both are filled when the registries freeze.
     */
    static void register() {
        ForgeRegistries.BLOCKS.register(BITS, new TwelveBits());
        ForgeRegistries.BLOCKS.register(PLAIN, new Block());
        ObjectHolderRegistry.addHandler(ref("plainHolder", PLAIN, ForgeRegistries.BLOCKS));
        bitsObject = RegistryObject.create(BITS, ForgeRegistries.BLOCKS);
    }

    /**
     * Twelve boolean properties give 2^12 = 4096 block states, enough to pass the presize bound
     * that a 4095-state request falls below.
     */
    static final class TwelveBits extends Block {
        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            for (int bit = 0; bit < 12; bit++) {
                builder.add(BooleanProperty.create("bit" + bit));
            }
        }
    }

    /**
     * Wraps one of this class's static fields in an ObjectHolderRef. A misspelt field name fails
     * as an AssertionError.
     */
    static ObjectHolderRef ref(String field, ResourceLocation key, Object registry) {
        try {
            return new ObjectHolderRef(RegistryJobsTest.class.getDeclaredField(field), key, (ForgeRegistry<?>) registry);
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    void indexObjectHolderDispatchFallsBackOnTheUnreviewedRegistryAndLogsWhy() {
        // The freeze applied the holders through the mod's dispatch, which declined and let the plain loop bind them.
        assertSame(ForgeRegistries.BLOCKS.getValue(PLAIN), plainHolder);
        assertSame(ForgeRegistries.BLOCKS.getValue(BITS), bitsObject.get());
        // The summary and the one logged line must both carry this exact wording.
        String line = "Object-holder dispatch index: not used (ObjectHolderRegistry is not a reviewed Forge build)";
        assertEquals(line, ObjectHolderDispatch.summaryLine());
        assertEquals(List.of(line), TestLaunch.logged("Object-holder dispatch index"));
    }

    @Test
    void theIndexedDispatchBindsWhatThePlainLoopBindsInTheSameOrder() throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        // The three sets stand in for reviewed hashes: this ObjectHolderRef's hash, none, and this
        // ObjectHolderRegistry's hash. That makes this classifier index the present classes, while
        // resolve(loader) alone does not.
        ForgeHolderClassifier standInReviewed = ForgeHolderClassifier.resolve(loader,
                Set.of(ForgeHolderClassifier.hash(loader, ObjectHolderRef.class)), Set.of(),
                Set.of(ForgeHolderClassifier.hash(loader, ObjectHolderRegistry.class)));
        assertTrue(standInReviewed.indexesObjectHolderRefs());
        assertFalse(ForgeHolderClassifier.resolve(loader).indexesObjectHolderRefs());

        List<Object> visited = new ArrayList<>();
        // A handler that is not an ObjectHolderRef has no registry key, so the dispatch must visit
        // it for every registry.
        Consumer<Predicate<ResourceLocation>> always = filter -> { };
        Set<Consumer<Predicate<ResourceLocation>>> handlers = new LinkedHashSet<>(List.of(
                ref("plainHolder", PLAIN, ForgeRegistries.BLOCKS),
                ref("stickHolder", new ResourceLocation("minecraft", "stick"), ForgeRegistries.ITEMS),
                always, ref("bitsHolder", BITS, ForgeRegistries.BLOCKS)));
        // Cleared so that the assertion below proves this dispatch bound the field again.
        plainHolder = null;
        // 8 is the rebuild budget that the loop below uses up.
        HolderDispatch<Consumer<Predicate<ResourceLocation>>> dispatch = new HolderDispatch<>(standInReviewed, 8);
        // For the block registry, the two block refs and the unkeyed handler must be visited in
        // insertion order, and the item ref must be skipped.
        assertTrue(dispatch.dispatch(handlers, ObjectHolderRegistry.class, BLOCKS, handler -> {
            visited.add(handler);
            handler.accept(BLOCKS::equals);
        }));
        List<?> all = List.copyOf(handlers);
        assertEquals(List.of(all.get(0), all.get(2), all.get(3)), visited);
        assertSame(ForgeRegistries.BLOCKS.getValue(PLAIN), plainHolder);
        assertSame(ForgeRegistries.BLOCKS.getValue(BITS), bitsHolder);
        assertEquals(new HolderDispatch.Summary(false, 1, 1, 3, 4, 4, 1, 2), dispatch.summary());

        // Past the rebuild budget the engine switches itself off and callers run the plain loop.
        for (int change = 0; change < 8; change++) {
            // Eight mutations, each followed by a dispatch, stay within the budget and keep the
            // index in use.
            dispatch.mutated();
            assertTrue(dispatch.dispatch(handlers, ObjectHolderRegistry.class, BLOCKS, handler -> { }));
        }
        // The ninth mutation exceeds the budget, so dispatch returns false and the engine stays
        // disabled.
        dispatch.mutated();
        assertFalse(dispatch.dispatch(handlers, ObjectHolderRegistry.class, BLOCKS, handler -> { }));
        assertTrue(dispatch.disabled());
    }

    @Test
    void onlyASelectiveFilterOfTheTrustedClassActivatesTheAnnouncedRegistry() {
        // The lambdas defined in this class have class names beginning with this prefix, which
        // lets them pass as the trusted filter class.
        String prefix = getClass().getName();
        Predicate<ResourceLocation> selective = BLOCKS::equals;
        ObjectHolderDispatch.announce(BLOCKS);
        // After an announcement, a filter that accepts only BLOCKS activates that key.
        ObjectHolderDispatch.enter(selective, prefix);
        assertEquals(BLOCKS, ObjectHolderDispatch.activeKey());
        // The key serves one forEach; the unreviewed registry class sends the caller to its plain loop.
        assertFalse(ObjectHolderDispatch.forEach(Set.of(), handler -> { }));
        // The key is used up by that forEach even though it declined.
        assertNull(ObjectHolderDispatch.activeKey());

        ObjectHolderDispatch.announce(BLOCKS);
        ObjectHolderDispatch.enter(name -> true, prefix);
        assertNull(ObjectHolderDispatch.activeKey(), "a filter that also accepts the probe");
        ObjectHolderDispatch.announce(BLOCKS);
        ObjectHolderDispatch.enter(selective);
        assertNull(ObjectHolderDispatch.activeKey(), "a filter that is not GameData's");
        // The enter before this one already consumed the announcement, so the same filter and
        // prefix now fail.
        ObjectHolderDispatch.enter(selective, prefix);
        assertNull(ObjectHolderDispatch.activeKey(), "no announcement");
    }

    @Test
    void presizeBlockStateIdMapSizesTheBakedMapAndKeepsTheIds() {
        ForgeRegistry<?> blocks = (ForgeRegistry<?>) ForgeRegistries.BLOCKS;
        // The baked state id map is kept as a slave map of the block registry and is read through
        // the mod's Slots view.
        StateIdMapPresize.Slots map = (StateIdMapPresize.Slots) blocks.getSlaveMap(StateIdMapPresize.STATE_MAP_KEY, Object.class);
        // Ids must run 0, 1, 2 and on, over blocks in registry order and each block's states in
        // order. table must map each state to its id, and list must map each id back to its state.
        int id = 0;
        for (Block block : ForgeRegistries.BLOCKS) {
            for (BlockState state : block.m_49965_().m_61056_()) {
                assertEquals(id, map.vhaccelerator$table().getInt(state));
                assertSame(state, map.vhaccelerator$list().get(id++));
            }
        }
        // The test's 4097 states and any the stand-in game registers.
        assertTrue(id >= 4097);
        assertEquals(id, map.vhaccelerator$nextId());
        // The sizing line is logged exactly once, with the same count.
        assertEquals(1, TestLaunch.logged("Sized the block-state id map for " + id + " states").size());
    }

    @Test
    void presizeTakesOneAttemptAndOnlyAnUntouchedForgeMapWithinBounds() {
        IdMapper<Object> plain = new IdMapper<>();
        // A plain IdMapper fails Forge's class check, and a second call on the same map is refused
        // whatever class name it passes.
        assertFalse(StateIdMapPresize.presize(plain, 5000), "not Forge's map class");
        assertFalse(StateIdMapPresize.presize(plain, 5000, "java.lang.Object"), "the attempt is used up");

        // A fresh map asked to size for 4095 states falls below the bound and is left alone.
        assertFalse(StateIdMapPresize.presize(new IdMapper<>(), 4095, "java.lang.Object"), "below the bound");
        IdMapper<Object> used = new IdMapper<>();
        used.m_122667_("state");
        // A map that already holds an entry is not resized.
        assertFalse(StateIdMapPresize.presize(used, 5000, "java.lang.Object"), "already filled");

        // The cast succeeds only because the launch gave IdMapper the Slots interface.
        StateIdMapPresize.Slots slots = (StateIdMapPresize.Slots) new IdMapper<>();
        Object table = slots.vhaccelerator$table();
        // A successful presize installs a new table that still answers -1 for a key it lacks.
        assertTrue(StateIdMapPresize.presize(slots, 5000, "java.lang.Object"));
        assertNotSame(table, slots.vhaccelerator$table());
        assertEquals(-1, slots.vhaccelerator$table().getInt("unknown"));
    }
}
