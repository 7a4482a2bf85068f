/*
 * Checks worldgen backports against the answers the game's own code would give. Material and
 * surface rule lists must return the first non-null state. NoiseChunk must wrap each marked
 * density function once and keep the wrapper. The surface context must keep one biome supplier
 * that answers for the current block. ServerLevel's biome lookup must match the uncached lookup.
 * ChunkHolder must hand back its loaded chunk. The server boots once in boot, and the two block
 * states a and b are shared by the rule tests, which tell them apart only by identity.
 */
package dev.syrelin.vhaccelerator.backport.modernfix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.syrelin.vhaccelerator.TestLaunch;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.material.MaterialRuleList;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WorldgenBackportsTest {
    // The server is fetched where it is used: a field of its type would load it before the launcher boots.
    private static BlockState a;
    private static BlockState b;

    @BeforeAll
    static void boot() throws Exception {
        TestLaunch.server("");
        // Each state comes from its own new Block, so a and b are distinct objects that assertSame
        // can tell apart.
        a = new Block().m_49966_();
        b = new Block().m_49966_();
    }

    @Test
    void ruleListsReturnTheFirstNonNullState() {
        DensityFunction.FunctionContext at = new DensityFunction.SinglePointContext(1, 2, 3);
        // With the rules null, a, b, the list must stop at the second rule and return a, never
        // reaching b.
        assertSame(a, new MaterialRuleList(List.of(c -> null, c -> a, c -> b)).m_207387_(at));
        // A list whose only rule gives null, and an empty list, both give null.
        assertNull(new MaterialRuleList(List.of(c -> null)).m_207387_(at));
        assertNull(new MaterialRuleList(List.of()).m_207387_(at));
        // A rule built from a null state gives null, as the single-rule sequence below shows, so a
        // sequence must skip it like a miss.
        SurfaceRules.RuleSource none = SurfaceRules.state(null);
        // The context's biome lookup answers null for every position.
        SurfaceRules.Context context = new SurfaceRules.Context(pos -> null);
        // In the order none, b, a, the first non-null state is b, so the later rule for a must not
        // override it.
        assertSame(b, SurfaceRules.sequence(none, SurfaceRules.state(b), SurfaceRules.state(a)).apply(context).m_183550_(0, 0, 0));
        assertNull(SurfaceRules.sequence(none).apply(context).m_183550_(0, 0, 0));
        // An empty sequence gives null as well.
        assertNull(SurfaceRules.sequence().apply(context).m_183550_(0, 0, 0));
    }

    @Test
    void noiseChunkWrapsEachFunctionOnceAndKeepsTheWrapper() {
        DensityFunction zero = new DensityFunctions.Constant(0.0D);
        // Carries the FlatCache marker type, so wrapping must produce NoiseChunk's own FlatCache
        // wrapper around zero.
        DensityFunction marked = new DensityFunctions.Marker(DensityFunctions.Marker.Type.FlatCache, zero);
        List<DensityFunction> wrapped = new ArrayList<>();
        // The anonymous subclass's instance initializer runs after NoiseChunk's constructor has
        // finished, so it calls m_209213_ on a fully built chunk. The router of seven zero
        // functions only makes the chunk constructible.
        new NoiseChunk(new NoiseRouter(zero, zero, zero, zero, zero, zero, zero), a) {
            {
                wrapped.add(m_209213_(marked));
                // The same marked function a second time must return the first wrapper, not a new
                // one.
                wrapped.add(m_209213_(marked));
                // BlendAlpha.INSTANCE must map to NoiseChunk's own BlendAlpha class.
                wrapped.add(m_209213_(DensityFunctions.BlendAlpha.INSTANCE));
                wrapped.add(m_209213_(zero));
            }
        };
        assertEquals("net.minecraft.world.level.levelgen.NoiseChunk$FlatCache", wrapped.get(0).getClass().getName());
        assertSame(wrapped.get(0), wrapped.get(1));
        assertEquals("net.minecraft.world.level.levelgen.NoiseChunk$BlendAlpha", wrapped.get(2).getClass().getName());
        // A function without a marker comes back as the very same object.
        assertSame(zero, wrapped.get(3));
    }

    @Test
    @SuppressWarnings("unchecked")
    void surfaceContextReusesOneBiomeSupplierThatAnswersForTheCurrentBlock() throws Exception {
        List<BlockPos> lookups = new ArrayList<>();
        // Records every position asked for and builds a biome from the x coordinate. For example,
        // x 5 gives base temperature 5.0, so the temperature shows which block answered.
        SurfaceRules.Context context = new SurfaceRules.Context(pos -> {
            lookups.add(new BlockPos(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()));
            return Holder.direct(new Biome(pos.m_123341_()));
        });
        // f_189555_ holds the context's biome supplier. It is read by reflection so the supplier
        // object can be compared across block updates.
        Field biome = SurfaceRules.Context.class.getDeclaredField("f_189555_");
        biome.setAccessible(true);
        // The last three arguments are the block position 5, 70, 9, as the lookup list at the end
        // confirms.
        context.m_189576_(1, 2, 63, 5, 70, 9);
        Supplier<Holder<Biome>> first = (Supplier<Holder<Biome>>) biome.get(context);
        assertEquals(5.0F, first.get().m_203334_().getBaseTemperature());
        // Two gets for one block return the same holder, and the lookup list records x 5 only
        // once, so the answer is cached per block.
        assertSame(first.get(), first.get());
        // Only x changes, from 5 to 6.
        context.m_189576_(1, 2, 63, 6, 70, 9);
        // The supplier object is kept rather than replaced, yet it now answers 6.0 for the new
        // block.
        assertSame(first, biome.get(context));
        assertEquals(6.0F, first.get().m_203334_().getBaseTemperature());
        // Exactly one lookup happened per block position, in the order visited.
        assertEquals(List.of(new BlockPos(5, 70, 9), new BlockPos(6, 70, 9)), lookups);
    }

    @Test
    void serverLevelBiomeLookupAnswersAsTheUncachedLookupForLoadedAndMissingChunks() throws Exception {
        ServerLevel level = TestLaunch.server("").m_129783_();
        // getDeclaredMethod throws unless ServerLevel itself declares m_203495_ with three int
        // parameters.
        assertNotNull(ServerLevel.class.getDeclaredMethod("m_203495_", int.class, int.class, int.class));
        // Chunk 0,0 must be loaded and chunk 40,40 must not, so the level holds both a present and
        // an absent chunk for the comparisons below.
        assertNotNull(level.m_7726_().m_7131_(0, 0));
        assertNull(level.m_7726_().m_7131_(40, 40));
        // Both lookups must return the identical holder that m_203675_ gives at the same
        // coordinates.
        assertSame(level.m_203675_(1, 20, 2), level.m_203495_(1, 20, 2));
        assertSame(level.m_203675_(160, -3, 160), level.m_203495_(160, -3, 160));
    }

    @Test
    void chunkHolderGivesTheLoadedChunkOrNull() throws Exception {
        // The no-argument constructor is opened by reflection, so a holder can be built without a
        // level.
        Constructor<ChunkHolder> create = ChunkHolder.class.getDeclaredConstructor();
        create.setAccessible(true);
        ChunkHolder holder = create.newInstance();
        // A fresh holder has no chunk, so both getters give null.
        assertNull(holder.m_140085_());
        assertNull(holder.m_212234_());
        LevelChunk chunk = TestLaunch.server("").m_129783_().m_7726_().m_7131_(0, 0);
        // The loaded method, taking a LevelChunk, is invoked by reflection to hand the holder
        // chunk 0,0 of the running level.
        Method loaded = ChunkHolder.class.getDeclaredMethod("loaded", LevelChunk.class);
        loaded.setAccessible(true);
        loaded.invoke(holder, chunk);
        // Afterwards both getters must return that exact chunk.
        assertSame(chunk, holder.m_140085_());
        assertSame(chunk, holder.m_212234_());
    }
}
