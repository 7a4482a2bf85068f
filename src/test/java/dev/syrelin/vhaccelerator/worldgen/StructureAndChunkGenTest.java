/*
 * Drives three worldgen paths on a booted server and checks both their results and the counters in
 * StructureAndChunkGenMetrics. The first is jigsaw placement, whose free-space checks go through
 * BoxOctree. The second is BoxOctree itself, checked against a brute-force overlap test. The third
 * is noise chunk filling that writes blocks directly. The metrics are running totals, so each test
 * takes a snapshot before and after and asserts the differences. The server is booted once in boot
 * and fetched again with TestLaunch.server where a test needs it.
 */
package dev.syrelin.vhaccelerator.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.datafixers.util.Pair;
import dev.syrelin.vhaccelerator.TestLaunch;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureFeatureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StructureAndChunkGenTest {
    // The server is fetched where it is used: a field of its type would load it before the launcher boots.
    @BeforeAll
    static void boot() throws Exception {
        TestLaunch.server("");
    }

    /**
     * Builds a piece with the given corners and, when a parent is given, appends it to that
     * parent's candidates. The call order below is therefore the order in which each parent's
     * candidates are offered.
     */
    private static PoolElementStructurePiece piece(PoolElementStructurePiece parent, int x0, int y0, int z0, int x1, int y1, int z1) {
        PoolElementStructurePiece piece = new PoolElementStructurePiece(new BoundingBox(x0, y0, z0, x1, y1, z1));
        if (parent != null) {
            parent.candidates().add(piece);
        }
        return piece;
    }

    @Test
    void jigsawFreeSpaceQueriesAreAnsweredByOctreesWithTheSamePlacements() throws Exception {
        PoolElementStructurePiece start = piece(null, 0, 0, 0, 15, 15, 15);
        // east starts at 16, right after start ends at 15, and touching boxes are not a clash. The
        // clash below at 19..25 overlaps eastChild's 18..20 at 19 and 20.
        PoolElementStructurePiece east = piece(start, 16, 0, 0, 31, 15, 15);   // open space: placed
        PoolElementStructurePiece eastChild = piece(east, 18, 2, 2, 20, 4, 4); // inside east: placed
        piece(eastChild, 19, 2, 2, 25, 4, 4);                                   // clashes with eastChild
        piece(eastChild, 22, 2, 2, 34, 4, 4);                                   // leaves east's space
        PoolElementStructurePiece fits = piece(eastChild, 22, 2, 2, 25, 4, 4); // placed in east's space
        piece(east, 30, 0, 0, 33, 3, 3);                                        // clashes with east
        piece(start, 24, 0, 0, 39, 15, 15);                                     // clashes with east
        PoolElementStructurePiece inner = piece(start, 2, 2, 2, 5, 5, 5);      // inside start: placed
        piece(start, 4, 4, 4, 7, 7, 7);                                         // clashes with inner
        PoolElementStructurePiece far = piece(start, 40, 0, 0, 47, 7, 7);      // open space: placed
        StructureAndChunkGenMetrics.Snapshot before = StructureAndChunkGenMetrics.snapshot();

        // Rejected candidates are absent. The expected order puts east's whole subtree before
        // start's later candidates inner and far.
        assertEquals(List.of(start, east, eastChild, fits, inner, far),
                JigsawPlacement.addPieces(start, 2, TestLaunch.server("").m_129783_()));
        StructureAndChunkGenMetrics.Snapshot after = StructureAndChunkGenMetrics.snapshot();
        // Ten candidates are offered, matching ten queries, and five are placed, matching five
        // carves. The three octrees match the three spaces named in the comments above: open
        // space, start's and east's.
        assertEquals(3, after.octreesCreated() - before.octreesCreated());
        assertEquals(10, after.octreeQueries() - before.octreeQueries());
        assertEquals(5, after.octreeCarves() - before.octreeCarves());
    }

    @Test
    void octreesAnswerLikeABoxByBoxCheckAcrossSplitsAndTheirBounds() {
        // Fixed seed, so the 400 boxes are the same on every run.
        Random random = new Random(85);
        BoxOctree bounded = new BoxOctree(new AABB(0, 0, 0, 64, 64, 64));
        BoxOctree open = BoxOctree.unbounded();
        List<AABB> placed = new ArrayList<>();
        for (int i = 0; i < 400; i++) {
            // Every seventh box is moved 600 along the first axis, far past the bounded tree's
            // 0..64. The other boxes start between -8 and 71, so many cross the bounds.
            double x = random.nextInt(80) - 8 + (i % 7 == 0 ? 600 : 0);
            double y = random.nextInt(80) - 8;
            double z = random.nextInt(80) - 8;
            // The third axis grows by 0.5 plus a whole number, so boxes have half-unit edges
            // there.
            AABB box = new AABB(x, y, z, x + 1 + random.nextInt(8), y + 1 + random.nextInt(8), z + 0.5D + random.nextInt(8));
            // Brute-force overlap with strict comparisons on each pair of faces, so boxes that
            // only touch do not count as a hit.
            boolean hit = placed.stream().anyMatch(p -> p.f_82288_ < box.f_82291_ && p.f_82291_ > box.f_82288_
                    && p.f_82289_ < box.f_82292_ && p.f_82292_ > box.f_82289_ && p.f_82290_ < box.f_82293_ && p.f_82293_ > box.f_82290_);
            // Out of bounds means any of the first three coordinates below 0 or any of the last
            // three above 64. A box lying exactly on 0 or 64 is inside.
            boolean outside = box.f_82288_ < 0 || box.f_82289_ < 0 || box.f_82290_ < 0 || box.f_82291_ > 64 || box.f_82292_ > 64
                    || box.f_82293_ > 64;
            assertEquals(hit, open.isOutsideOrIntersects(box));
            // The bounded tree is expected to answer true for a box crossing its bounds even
            // without an overlap. The unbounded tree answers true only on an overlap.
            assertEquals(hit || outside, bounded.isOutsideOrIntersects(box));
            // Only non-overlapping boxes are added, to both trees and to the list alike, even when
            // they cross the bounded tree's bounds, so all three keep the same contents.
            if (!hit) {
                open.addBox(box);
                bounded.addBox(box);
                placed.add(box);
            }
        }
    }

    @Test
    void noiseFillWritesDirectlyAndRecountsEachTouchedSectionOnce() throws Exception {
        DensityFunction zero = new DensityFunctions.Constant(0.0D);
        // The density is positive while the context's m_207114_ value is below 2.5, which gives
        // the solid range stated further down.
        DensityFunction ground = (DensityFunction.SimpleFunction) c -> 2.5D - c.m_207114_();
        Climate.Parameter p = Climate.Parameter.point(0);
        // A one-biome generator whose router is all zero except the last slot, which holds ground.
        NoiseBasedChunkGenerator generator = new NoiseBasedChunkGenerator(
                new Climate.ParameterList<>(List.of(Pair.of(new Climate.ParameterPoint(p, p, p, p, p, p, 0L),
                        Holder.direct(new Biome(0.5F))))),
                new NoiseRouter(zero, zero, zero, zero, zero, zero, ground), new Block().m_49966_());
        ChunkAccess chunk = new ChunkAccess(new ChunkPos(7, 7), TestLaunch.server("").m_129783_(), Holder.direct(new Biome(0.5F))) {
        };
        StructureAndChunkGenMetrics.Snapshot before = StructureAndChunkGenMetrics.snapshot();

        // Runnable::run as the executor runs the fill on the calling thread, so join returns only
        // after the fill is done.
        generator.fillFromNoise(Runnable::run, new Blender(), new StructureFeatureManager(), chunk).join();
        // Blocks from y = -64 to 2 are solid: sections 0..3 full, section 4 three layers, the rest empty.
        LevelChunkSection[] sections = chunk.m_7103_();
        for (int i = 0; i < sections.length; i++) {
            int solid = 0;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        solid += sections[i].getBlockState(x, y, z).isAir() ? 0 : 1;
                    }
                }
            }
            // 4096 is a full 16*16*16 section, and 768 is three layers of 256 blocks.
            int expected = i < 4 ? 4096 : i == 4 ? 768 : 0;
            assertEquals(expected, solid, "section " + i);
            // The section's own count must match the blocks read back, which shows that the
            // section was recounted after the direct writes.
            assertEquals(expected, sections[i].nonEmptyBlockCount(), "section " + i);
        }
        StructureAndChunkGenMetrics.Snapshot after = StructureAndChunkGenMetrics.snapshot();
        // One chunk filled. Five sections recounted: 0 to 4, each once, with the empty sections
        // above left untouched. 67 solid layers (64 in full sections plus 3) times 256 blocks per
        // layer gives 17 152 writes.
        assertEquals(1, after.directChunksFilled() - before.directChunksFilled());
        assertEquals(5, after.directSectionsRecalced() - before.directSectionsRecalced());
        assertEquals(67 * 256, after.directBlockWrites() - before.directBlockWrites());
    }
}
