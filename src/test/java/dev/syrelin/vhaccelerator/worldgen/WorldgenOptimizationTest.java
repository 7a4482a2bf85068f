/*
 * Checks three worldgen optimizations on a booted server. The first is the climate parameter
 * search answered from a flat tree. The second is a climate sampler that reuses, within one
 * column, the channels that do not vary with height. The third is HeightInvariance, which decides
 * that property by walking a density function tree. The search is checked against a brute-force
 * nearest distance and the sampler against the router's own functions. The log captured after boot
 * and WorldgenOptMetrics show that each path was actually taken.
 */
package dev.syrelin.vhaccelerator.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.datafixers.util.Pair;
import dev.syrelin.vhaccelerator.TestLaunch;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseRouter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WorldgenOptimizationTest {
    /**
     * Captured once after boot and shared by all tests, which search it for the lines the worldgen
     * code logs.
     */
    private static List<String> log;

    @BeforeAll
    static void boot() throws Exception {
        TestLaunch.server("");
        log = TestLaunch.captureLog();
    }

    /** A y-dependent function HeightInvariance does not know; it records the visitors that map it. */
    static final class Probe implements DensityFunction.SimpleFunction {
        /**
         * Every visitor passed to m_207456_, in call order. The sampler test expects two entries,
         * both the same visitor.
         */
        final List<DensityFunction.Visitor> visitors = new ArrayList<>();

        @Override
        public double m_207386_(DensityFunction.FunctionContext c) {
            // Depends on the context's m_207114_ value, so treating it as height invariant would
            // give wrong samples.
            return c.m_207114_() / 64.0D - 0.3D;
        }

        @Override
        public DensityFunction m_207456_(DensityFunction.Visitor visitor) {
            visitors.add(visitor);
            // Records the visitor first and then lets it map the probe, so the list shows every
            // mapping pass even when the visitor answers from a memo.
            return visitor.apply(this);
        }
    }

    private static long squared(Climate.Parameter p, long v) {
        // Squared gap from v to the parameter's range, zero when v lies between the bounds. With
        // f_186813_() = 10, f_186814_() = 20 and v = 25, d = max(5, max(-15, 0)) = 5 and the
        // result is 25.
        long d = Math.max(v - p.f_186814_(), Math.max(p.f_186813_() - v, 0L));
        return d * d;
    }

    private static long distance(Climate.ParameterPoint p, Climate.TargetPoint t) {
        // Squared distance summed over the six channels, plus the point's offset squared. With the
        // offsets 0, 1000 and 2000 used below, that term adds 0, 1 000 000 or 4 000 000.
        return squared(p.temperature(), t.f_187003_()) + squared(p.humidity(), t.f_187004_())
                + squared(p.continentalness(), t.f_187005_()) + squared(p.erosion(), t.f_187006_())
                + squared(p.depth(), t.f_187007_()) + squared(p.weirdness(), t.f_187008_()) + p.offset() * p.offset();
    }

    @Test
    void climateSearchAnswersFromTheFlatTreeWithTheNearestBiome() {
        Random random = new Random(10);
        List<Pair<Climate.ParameterPoint, Climate.ParameterPoint>> points = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            Climate.Parameter[] p = new Climate.Parameter[6];
            for (int d = 0; d < 6; d++) {
                float a = random.nextFloat() * 2 - 1;
                // Each range starts at a random a in [-1, 1) and is up to 0.2 wide, so ranges may
                // overlap and a target can lie inside several of them.
                p[d] = Climate.Parameter.span(a, a + random.nextFloat() * 0.2F);
            }
            // i % 3 gives the offsets 0, 1000 and 2000 in turn, so the offset term takes part in
            // choosing the nearest point.
            Climate.ParameterPoint point = new Climate.ParameterPoint(p[0], p[1], p[2], p[3], p[4], p[5], i % 3 * 1000L);
            points.add(Pair.of(point, point));
        }
        Climate.ParameterList<Climate.ParameterPoint> list = new Climate.ParameterList<>(points);
        for (int i = 0; i < 300; i++) {
            Climate.TargetPoint target = Climate.m_186781_(random.nextFloat() * 2 - 1, random.nextFloat() * 2 - 1,
                    random.nextFloat() * 2 - 1, random.nextFloat() * 2 - 1, random.nextFloat() * 2 - 1, random.nextFloat() * 2 - 1);
            // Only distances are compared, not points, so a tie between equally near points cannot
            // fail the test.
            long nearest = points.stream().mapToLong(p -> distance(p.getFirst(), target)).min().orElseThrow();
            assertEquals(nearest, distance(list.findValue(target), target));
        }
        // A one-leaf tree answers without a search.
        Climate.ParameterPoint only = points.get(0).getFirst();
        // The all-ones target lies outside most ranges, yet the single leaf must come back as the
        // same object.
        assertSame(only, new Climate.ParameterList<>(List.of(Pair.of(only, only))).findValue(Climate.m_186781_(1, 1, 1, 1, 1, 1)));
        // This is a running total, not a delta. The log line checked next names the first tree
        // built, so that tree must be this test's 60-point list.
        assertEquals(2, WorldgenOptMetrics.flatTreesBuilt());
        assertTrue(log.stream().anyMatch(l -> l.startsWith("[VHA][Worldgen] FlatClimateTree active (first tree: ")
                && l.contains(" 60 leaves")), String.join("\n", log));
    }

    @Test
    void climateSamplerReusesHeightInvariantChannelsWithinAColumn() {
        DensityFunction shift = new DensityFunctions.ShiftA(3L);
        Probe probe = new Probe();
        // Channels in order: temperature, humidity, continents, erosion, depth, ridges, then the
        // last slot. A Noise whose third argument is 0.0 counts as height invariant. Temperature,
        // humidity and erosion qualify, continents (0.2) and depth (0.5) do not, and ridges is the
        // probe. This gives mask 0xb, binary 1011, with bits 0, 1 and 3 set.
        NoiseRouter router = new NoiseRouter(
                new DensityFunctions.HolderHolder(Holder.direct(shift)),
                new DensityFunctions.Noise(5L, 0.3D, 0.0D),
                new DensityFunctions.Noise(7L, 0.3D, 0.2D),
                new DensityFunctions.ShiftedNoise(shift, new DensityFunctions.Constant(0.0D), shift, 0.3D, 0.0D, 9L),
                new DensityFunctions.Ap2(DensityFunctions.Ap2.Type.ADD, new DensityFunctions.Noise(11L, 0.3D, 0.5D),
                        new DensityFunctions.Constant(1.0D)),
                probe, probe);
        NoiseBasedChunkGenerator generator = new NoiseBasedChunkGenerator(new Climate.ParameterList<>(List.of(Pair.of(
                new Climate.ParameterPoint(Climate.Parameter.point(0), Climate.Parameter.point(0), Climate.Parameter.point(0),
                        Climate.Parameter.point(0), Climate.Parameter.point(0), Climate.Parameter.point(0), 0L),
                Holder.direct(new Biome(0.5F))))), router, new Block().m_49966_());
        Climate.Sampler sampler = generator.climateSampler();

        // The chunk's constructor and its climate sampler map through one memoizing visitor.
        assertEquals(2, probe.visitors.size());
        assertInstanceOf(MemoizingDensityVisitor.class, probe.visitors.get(0));
        assertSame(probe.visitors.get(0), probe.visitors.get(1));
        // Temperature (through the HolderHolder accessor), humidity and erosion do not depend on y.
        assertTrue(log.contains("[VHA][Worldgen] Climate.Sampler 2D column cache active (first chunk: 3/6 height-invariant "
                + "channels, mask=0xb; totalSamplers=1)"), String.join("\n", log));

        // Three queries in column (0, 0), then moves to (1, 0) and (1, 3), then a return to (0,
        // 0). The cache must reuse values within a column and replace them when the column
        // changes.
        int[][] samples = {{0, 0, 0}, {0, 9, 0}, {0, -5, 0}, {1, 9, 0}, {1, 9, 3}, {1, -2, 3}, {0, 4, 0}};
        for (int[] q : samples) {
            // The sampler gets the coordinates as they are, and the plain functions get them
            // shifted left by 2, which is times 4: {1, -2, 3} is evaluated at (4, -8, 12).
            DensityFunction.FunctionContext at = new DensityFunction.SinglePointContext(q[0] << 2, q[1] << 2, q[2] << 2);
            Climate.TargetPoint plain = Climate.m_186781_((float) router.temperature().m_207386_(at),
                    (float) router.humidity().m_207386_(at), (float) router.continents().m_207386_(at),
                    (float) router.erosion().m_207386_(at), (float) router.depth().m_207386_(at),
                    (float) router.ridges().m_207386_(at));
            // Equality is exact, so values reused from the column cache must be identical to
            // freshly computed ones.
            assertEquals(plain, sampler.sample(q[0], q[1], q[2]));
        }
        // The probe (final density, ridges) and the shift (temperature, erosion) are mapped once and then answered from the memo.
        assertTrue(WorldgenOptMetrics.summaryLine("test").matches(".*noiseChunkMemoHits=[1-9].*"),
                WorldgenOptMetrics.summaryLine("test"));
    }

    @Test
    void heightInvarianceFollowsTheFunctionTree() {
        DensityFunction flat = new DensityFunctions.Noise(1L, 0.5D, 0.0D);
        DensityFunction tall = new DensityFunctions.Noise(1L, 0.5D, 0.1D);
        DensityFunction zero = new DensityFunctions.Constant(0.0D);
        // A Noise with third argument 0.0 is invariant and one with 0.1 is not. Clamp keeps the
        // answer of its input.
        assertTrue(HeightInvariance.isHeightInvariant(flat));
        assertFalse(HeightInvariance.isHeightInvariant(tall));
        assertTrue(HeightInvariance.isHeightInvariant(new DensityFunctions.Clamp(flat, -1.0D, 1.0D)));
        // One height-dependent input is enough to make the combination height dependent.
        assertFalse(HeightInvariance.isHeightInvariant(new DensityFunctions.Ap2(DensityFunctions.Ap2.Type.MUL, flat, tall)));
        // ShiftedNoise counts as height dependent when a shift input varies, and also when its own
        // fifth argument is non-zero.
        assertFalse(HeightInvariance.isHeightInvariant(new DensityFunctions.ShiftedNoise(zero, tall, zero, 0.5D, 0.0D, 2L)));
        assertFalse(HeightInvariance.isHeightInvariant(new DensityFunctions.ShiftedNoise(zero, zero, zero, 0.5D, 0.1D, 2L)));
        assertTrue(HeightInvariance.isHeightInvariant(new DensityFunctions.HolderHolder(Holder.direct(flat))));
        assertFalse(HeightInvariance.isHeightInvariant(new DensityFunctions.HolderHolder(Holder.direct(tall))));
        // A HolderHolder over a reference made from two nulls is expected to count as height
        // dependent.
        assertFalse(HeightInvariance.isHeightInvariant(new DensityFunctions.HolderHolder(Holder.Reference.m_205766_(null, null))));
        // A FlatCache marker does not turn a height-dependent input into an invariant one.
        assertFalse(HeightInvariance.isHeightInvariant(
                new DensityFunctions.Marker(DensityFunctions.Marker.Type.FlatCache, tall)));
        // Functions HeightInvariance does not know count as height dependent.
        assertFalse(HeightInvariance.isHeightInvariant(new Probe()));
        // The arguments map to temperature, humidity, continents, erosion, depth and ridges. flat
        // sits in the second and fifth places, giving the humidity and depth bits. The null
        // erosion sets no bit.
        assertEquals(HeightInvariance.BIT_HUMIDITY | HeightInvariance.BIT_DEPTH,
                HeightInvariance.computeMask(tall, flat, tall, null, flat, new Probe()));
    }
}
