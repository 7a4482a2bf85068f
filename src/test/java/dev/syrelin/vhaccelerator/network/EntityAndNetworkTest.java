/*
 * Runs one scenario on the server thread through the mod's entity and network paths and checks
 * that each result is vanilla's. It covers which pufferfish a player tracks, two moves, varint
 * sizes and bytes, and varint-21 frame decoding. Metrics are reset when the scenario starts and
 * summarized under the tag "test" when it ends. The outer test then matches that single logged
 * summary line against the expected counters.
 */
package dev.syrelin.vhaccelerator.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.authlib.GameProfile;

import dev.syrelin.vhaccelerator.TestLaunch;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.CorruptedFrameException;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.Varint21FrameDecoder;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.animal.Pufferfish;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class EntityAndNetworkTest {
    @Test
    void optimizeEntityAndNetworkGivesVanillaResultsThroughTheModsPathsAndCountsThem() throws Exception {
        DedicatedServer server = TestLaunch.server("");
        // The server is the executor, so the task is queued on the server thread. get waits for it
        // and rethrows any assertion failure raised there, wrapped in an ExecutionException.
        CompletableFuture.runAsync(OnServer.task(server), server).get();
        // Six range checks of entities without passengers (two watchers, three others each); the ridden one ran vanilla's.
        assertEquals(List.of("[VHA][EntityNet] summary (test): zeroCollideElided=1, trackedRangeFastPath=6, "
                + "varInt[sizeActive=true, writeActive=true], framing[decoded=1, encoded=0]"), TestLaunch.logged("summary (test)"));
    }

    /** Loaded after the launch: JUnit reflects on the test class's members (lambdas too) first, which would load game types unwoven. */
    static final class OnServer {
        static Runnable task(DedicatedServer server) {
            return () -> run(server);
        }

        static void run(DedicatedServer server) {
            // Reset first so the summary counts only this scenario.
            EntityAndNetworkMetrics.reset();
            ServerLevel level = server.m_129783_();
            ServerPlayer watcher = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "watcher"));
            ServerPlayer rider = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "rider"));
            // near and far sit at x 63 and x 65, either side of the 64-block range.
            Pufferfish near = fish(level, 63);
            Pufferfish far = fish(level, 65);
            // ridden shares far's x 65, yet the assertion below expects it seen, because it is
            // taken by rider in the next call.
            Pufferfish ridden = fish(level, 65);
            rider.m_20329_(ridden);
            List.of(watcher, rider, near, far, ridden).forEach(level::addFreshEntity);
            // One tick, with the time-left supplier always true, lets the tracker fill each
            // entity's seenBy set.
            level.tick(() -> true);
            // A pufferfish is tracked within 64 blocks; a vehicle within its rider's range (capped at the view distance).
            assertEquals(List.of(true, false, true), List.of(near, far, ridden).stream().map(fish -> seenBy(level, fish).contains(watcher)).toList());

            // The moves must leave vanilla's positions: near stays at x 63, y 0, and far is lifted
            // by 2 to y 2. The summary's zeroCollideElided=1 comes from these moves.
            near.m_6478_(MoverType.SELF, Vec3.f_82478_);
            far.m_6478_(MoverType.SELF, new Vec3(0, 2, 0));
            assertEquals(List.of(63.0, 0.0, 65.0, 2.0), List.of(near.m_20182_().f_82479_, near.m_20182_().f_82480_,
                    far.m_20182_().f_82479_, far.m_20182_().f_82480_));

            // Each value sits at a varint byte boundary, since every byte carries 7 bits. 127 fits
            // one byte, 128 needs two, 16383 (2^14-1) fits two, 16384 needs three, and so on up to
            // five. -1 takes five because all 32 bits are encoded as unsigned.
            int[] values = {0, 127, 128, 300, 16383, 16384, 2097151, 2097152, 268435455, 268435456, Integer.MAX_VALUE, -1};
            int[] sizes = {1, 1, 2, 2, 2, 3, 3, 4, 4, 5, 5, 5};
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            for (int i = 0; i < values.length; i++) {
                int before = buf.writerIndex();
                // getVarIntSize must predict exactly how far writeVarInt moves the writer index.
                assertEquals(sizes[i], FriendlyByteBuf.getVarIntSize(values[i]));
                assertEquals(sizes[i], buf.writeVarInt(values[i]).writerIndex() - before);
            }
            // The encoding is low seven bits first, with the high bit set on every byte but the
            // last. 0 is 00, 127 is 7f, 128 is 80 01, and 300 is ac 02: 300 & 127 = 44 = 0x2c,
            // plus the high bit gives 0xac, and 300 >> 7 = 2.
            assertEquals("007f8001ac02", ByteBufUtil.hexDump(buf, 0, 6));
            // -1 is written last, as the 32 bits split 7+7+7+7+4: four ff bytes and then 0f.
            assertEquals("ffffffff0f", ByteBufUtil.hexDump(buf, buf.writerIndex() - 5, 5));
            // m_130242_ must return every value in write order from the same buffer.
            for (int value : values) {
                assertEquals(value, buf.m_130242_());
            }

            EmbeddedChannel channel = new EmbeddedChannel(new Varint21FrameDecoder());
            byte[] body = new byte[200];
            body[199] = 7;
            // C8 01 is the varint 200 (72 + 1 * 128). With only 50 body bytes behind it the frame
            // is incomplete, so nothing is emitted.
            channel.writeInbound(Unpooled.wrappedBuffer(new byte[] {(byte) 0xC8, 0x01}, new byte[50]));
            assertNull(channel.readInbound());
            // The other 150 bytes, the last one set to 7, complete the frame. The decoder emits
            // exactly the 200-byte body without its prefix, counted as decoded=1.
            channel.writeInbound(Unpooled.wrappedBuffer(new byte[150]).setByte(149, 7));
            assertArrayEquals(body, ByteBufUtil.getBytes(channel.<ByteBuf>readInbound()));
            // The first three bytes all carry the continuation bit, and the varint-21 length
            // prefix allows at most three bytes, so the frame is rejected as corrupt.
            assertThrows(CorruptedFrameException.class, () -> channel.writeInbound(Unpooled.wrappedBuffer(new byte[] {-1, -1, -1, 1})));

            // Writes the summary line that the outer test matches.
            EntityAndNetworkMetrics.logSummary("test");
        }

        /**
         * Builds a pufferfish in level, not yet added to it. The x passed to m_6034_ is the x that
         * the later position check expects.
         */
        static Pufferfish fish(ServerLevel level, double x) {
            Pufferfish fish = new Pufferfish(EntityType.f_20516_, level);
            fish.m_6034_(x, 0, 0);
            return fish;
        }

        /**
         * Reads the chunk map's entityMap and the entry's seenBy set through reflection. A missing
         * field fails the test as an AssertionError.
         */
        static Set<?> seenBy(ServerLevel level, Entity entity) {
            try {
                Field tracked = ChunkMap.class.getDeclaredField("entityMap");
                tracked.setAccessible(true);
                // The entry is looked up by the entity's m_142049_ value.
                Object entry = ((Map<?, ?>) tracked.get(level.m_7726_().f_8325_)).get(entity.m_142049_());
                Field seen = ChunkMap.TrackedEntity.class.getDeclaredField("seenBy");
                seen.setAccessible(true);
                return (Set<?>) seen.get(entry);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }
}
