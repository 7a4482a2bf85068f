/*
 * Checks the lazy codec that the woven StateDefinition constructor puts into a block state's
 * propertiesCodec field. The first test builds a two-property block and checks that the codec has
 * not built its chain yet. It then encodes and decodes with a minimal DynamicOps and compares the
 * results with a chain built eagerly through appendPropertyCodec by reflection. The second test
 * reads StateDefinition's class bytes with ASM and runs StateCodecLayouts' checks on them. The
 * unmodified class must pass the shape check and report the missing redirect. With one instruction
 * removed, it must fail the shape check.
 */
package dev.syrelin.vhaccelerator.compat.statecodec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;

import dev.syrelin.vhaccelerator.TestLaunch;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

class LazyStateCodecTest {
    @BeforeAll
    static void start() throws Exception {
        TestLaunch.server("");
    }

    @Test
    void lazyBlockStatePropertyCodecsDefersTheChainAndCodesLikeTheUnmodifiedOne() throws Exception {
        // Exactly one application line, with the group fully confirmed, must have been logged
        // during the launch.
        assertEquals(1, TestLaunch.logged("Compatibility application: group=" + StateCodecLayouts.GROUP + ", confirmed=1/1, complete=true").size());
        Woven.codec();
    }

    /** Loaded after the launch: JUnit links the test class first, which would load the game types its checks name unwoven. */
    static final class Woven {
        /**
         * Two boolean properties give the codec two entries, which is what propertyCount reports.
         */
        static final BooleanProperty LIT = BooleanProperty.create("lit");
        static final BooleanProperty OPEN = BooleanProperty.create("open");

        /** Strings for values and maps for records. */
        static final DynamicOps<Object> OPS = new DynamicOps<>() {
            @Override
            public Object empty() {
                // Used as the prefix handed to build, which ignores it.
                return Map.of();
            }

            @Override
            public Object createString(String value) {
                return value;
            }

            @Override
            public DataResult<String> getStringValue(Object input) {
                return DataResult.success((String) input);
            }

            @Override
            public DataResult<MapLike<Object>> getMap(Object input) {
                // Reads a key from the input map; a key that is missing yields null.
                return DataResult.success(key -> ((Map<?, ?>) input).get(key));
            }

            @Override
            public RecordBuilder<Object> mapBuilder() {
                // A TreeMap holds the record's entries sorted by key.
                Map<String, Object> record = new TreeMap<>();
                return new RecordBuilder<>() {
                    @Override
                    public RecordBuilder<Object> add(String key, DataResult<Object> value) {
                        // orElseThrow makes an error value fail the test at once instead of being
                        // dropped.
                        record.put(key, value.result().orElseThrow());
                        return this;
                    }

                    @Override
                    public DataResult<Object> build(Object prefix) {
                        return DataResult.success(record);
                    }
                };
            }
        };

        @SuppressWarnings("unchecked")
        static void codec() throws Exception {
            Block block = new Block() {
                @Override
                protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
                    builder.add(LIT, OPEN);
                }
            };
            Field field = StateHolder.class.getDeclaredField("propertiesCodec");
            field.setAccessible(true);
            // Read from the default state; after the launch this holds the lazy codec.
            MapCodec<BlockState> codec = (MapCodec<BlockState>) field.get(block.m_49966_());
            LazyStateCodec<?> lazy = assertInstanceOf(LazyStateCodec.class, codec);
            assertEquals(2, lazy.propertyCount());
            // Nothing has been encoded or decoded yet, so the chain has not been built.
            assertFalse(lazy.isBuilt());

            // The chain the constructor built before the redirect: the unmodified appendPropertyCodec over the same seed.
            Method append = StateDefinition.class.getDeclaredMethod("appendPropertyCodec", MapCodec.class, Supplier.class,
                    String.class, Property.class);
            append.setAccessible(true);
            Supplier<BlockState> supplier = block::m_49966_;
            // Starts from the same seed the lazy codec uses, then adds each property the way
            // appendPropertyCodec does, to build the eager reference chain.
            MapCodec<BlockState> eager = LazyStateCodec.base(supplier);
            // Iterates in m_61092_ order and keys each link by the property's m_61708_ value.
            for (Property<?> property : block.m_49965_().m_61092_()) {
                eager = (MapCodec<BlockState>) append.invoke(null, eager, supplier, property.m_61708_(), property);
            }

            // The encoded map shows OPEN still "true" in this state, while LIT was set to false.
            BlockState state = block.m_49966_().m_61124_(LIT, false);
            Object encoded = codec.encode(state, OPS, OPS.mapBuilder()).build(OPS.empty()).result().orElseThrow();
            assertEquals(Map.of("lit", "false", "open", "true"), encoded);
            assertEquals(encoded, eager.encode(state, OPS, OPS.mapBuilder()).build(OPS.empty()).result().orElseThrow());
            // Only "open" is given; the decoded state equals the default with OPEN false, so the
            // missing lit key was filled from the supplier's default state.
            Object partial = Map.of("open", "false");
            BlockState decoded = codec.decode(OPS, OPS.getMap(partial).result().orElseThrow()).result().orElseThrow();
            // assertSame works because both codecs return the existing state instance for that
            // combination of values, not a new object.
            assertSame(eager.decode(OPS, OPS.getMap(partial).result().orElseThrow()).result().orElseThrow(), decoded);
            assertSame(block.m_49966_().m_61124_(OPEN, false), decoded);
            // The first encode or decode built the chain.
            assertTrue(lazy.isBuilt());
        }
    }

    @Test
    void theGroupRestsOnTheReviewedShapeAndConfirmsOnlyTheWovenRedirect() throws Exception {
        ClassNode node = new ClassNode();
        // Reads the class file as a resource, so the checks see the bytes before weaving, not the
        // class as it was loaded.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(StateCodecLayouts.STATE_DEFINITION + ".class")) {
            new ClassReader(in).accept(node, 0);
        }
        List<String> problems = new ArrayList<>();
        // shapeProblems appends to the list it is given, so the list is reused below.
        StateCodecLayouts.shapeProblems(node, problems);
        assertEquals(List.of(), problems);
        // The unmodified constructor still calls the original method once and the handler zero
        // times, so the application check reports exactly that mismatch.
        assertEquals(List.of("the constructor does not call the lazy codec handler exactly once (original calls 1, handler calls 0)"),
                StateCodecLayouts.applicationProblems(node));

        // appendPropertyCodec is found by its descriptor, StateCodecLayouts.APPEND_DESC.
        MethodNode append = node.methods.stream().filter(m -> m.desc.equals(StateCodecLayouts.APPEND_DESC)).findFirst().orElseThrow();
        AbstractInsnNode xmap = null;
        for (AbstractInsnNode instruction : append.instructions) {
            if (instruction instanceof MethodInsnNode call && call.name.equals("xmap")) {
                xmap = instruction;
            }
        }
        // Removing the xmap call changes the body; because problems was empty before, a size of 1
        // means exactly one new problem was found.
        append.instructions.remove(xmap);
        StateCodecLayouts.shapeProblems(node, problems);
        assertEquals(1, problems.size());
        assertTrue(problems.get(0).startsWith("appendPropertyCodec differs from the reviewed body"), problems.get(0));
    }
}
