/*
 * Boots the client and checks that leftover references are dropped. Clearing the level nulls both
 * crosshair fields and RayTracing's target and empties the ItemStackKey cache. A client world
 * unload or a logout clears the two mod caches, while a server world unload does not. A failed
 * TextureUtil.readResource frees its native buffer. Native buffers are counted with LWJGL's debug
 * allocator, which the static block switches on before any test allocates. Scene builds the game
 * objects after the launch and sets up the state each test then expects to be cleared.
 */
package dev.syrelin.vhaccelerator.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.blaze3d.platform.TextureUtil;

import dev.syrelin.vhaccelerator.TestLaunch;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import mcp.mobius.waila.overlay.RayTracing;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pufferfish;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.WorldEvent;
import net.p3pp3rf1y.sophisticatedcore.inventory.ItemStackKey;
import org.lwjgl.system.Configuration;
import org.lwjgl.system.MemoryUtil;
import org.junit.jupiter.api.Test;

class ClientLeakFixesTest {
    static {
        // LWJGL's debug allocator tracks every live native allocation; its own set-up allocates on first use.
        Configuration.DEBUG_MEMORY_ALLOCATOR.set(true);
        // One byte is allocated and freed at once, so the set-up happens now, before any test
        // takes its first count, and leaves no allocation behind.
        MemoryUtil.memFree(MemoryUtil.memAlloc(1));
    }

    // Game objects are made here, after the launch: the test class's verifier would load their classes before it.
    private static final class Scene {
        /**
         * One stack shared by every check, so keys from ItemStackKey.of(STACK) can be compared
         * across calls by identity.
         */
        static final ItemStack STACK = new ItemStack(new Item(new Item.Properties()));

        // The player looks at a pufferfish (Jade traces it too) and has a storage item's key cached.
        static ItemStackKey lookAround(Minecraft mc) {
            // Puts a pufferfish in the client level and ticks once. The first test then asserts
            // that mc.f_91076_ is set.
            mc.f_91073_.putNonPlayerEntity(new Pufferfish(EntityType.f_20516_, mc.f_91073_));
            mc.tick();
            // The bare hit is stored in mc.f_91077_ and fed to RayTracing, giving both places a
            // reference that must later be dropped.
            HitResult hit = new HitResult(Vec3.f_82478_) {
            };
            mc.f_91077_ = hit;
            RayTracing.INSTANCE.fire(hit);
            // The first call caches a key for STACK. Later calls return that same key until the
            // cache is cleared.
            return ItemStackKey.of(STACK);
        }

        static void post(Object event) {
            MinecraftForge.EVENT_BUS.post((net.minecraftforge.eventbus.api.Event) event);
        }
    }

    @Test
    void clearingTheLevelDropsTheCrosshairTargetsAndTheModCaches() throws Exception {
        Minecraft mc = TestLaunch.client("", "");
        ItemStackKey key = Scene.lookAround(mc);
        assertNotNull(mc.f_91076_);
        assertSame(key, ItemStackKey.of(Scene.STACK));
        // clearLevel(null) must drop both crosshair fields, RayTracing's target and the cached
        // key.
        mc.clearLevel(null);
        assertNull(mc.f_91076_);
        assertNull(mc.f_91077_);
        assertNull(RayTracing.INSTANCE.getTarget());
        assertNotSame(key, ItemStackKey.of(Scene.STACK));
    }

    @Test
    void aClientWorldUnloadAndALogoutEachClearTheModCachesButAServerWorldUnloadDoesNot() throws Exception {
        Minecraft mc = TestLaunch.client("", "");
        mc.joinWorld();
        ItemStackKey key = Scene.lookAround(mc);
        // An unload for a ServerLevel built from nulls must leave both the key and the target in
        // place.
        Scene.post(new WorldEvent.Unload(new ServerLevel(null, null, null)));
        assertSame(key, ItemStackKey.of(Scene.STACK));
        assertNotNull(RayTracing.INSTANCE.getTarget());
        // Unloading the client's own level, mc.f_91073_, clears both.
        Scene.post(new WorldEvent.Unload(mc.f_91073_));
        assertNotSame(key, ItemStackKey.of(Scene.STACK));
        assertNull(RayTracing.INSTANCE.getTarget());

        // lookAround fills both caches again, so the logout has something to clear.
        key = Scene.lookAround(mc);
        Scene.post(new ClientPlayerNetworkEvent.LoggedOutEvent(null));
        assertNotSame(key, ItemStackKey.of(Scene.STACK));
        assertNull(RayTracing.INSTANCE.getTarget());
    }

    private static int nativeAllocations() {
        int[] count = {0};
        // memReport calls back once per allocation the debug allocator still tracks. The
        // one-element array lets the lambda raise the count.
        MemoryUtil.memReport((address, memory, threadId, threadName, stacktrace) -> count[0]++);
        return count[0];
    }

    @Test
    void aFailedTextureReadFreesItsNativeBufferAndASuccessfulOneKeepsIt() throws Exception {
        TestLaunch.client("", "");
        int before = nativeAllocations();
        // Every read throws, so readResource fails partway and must release what it allocated.
        InputStream broken = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("disk gone");
            }
        };
        assertThrows(IOException.class, () -> TextureUtil.readResource(broken));
        // The count must be back to its value before the call, so the failed read left nothing
        // allocated.
        assertEquals(before, nativeAllocations());

        // A three-byte stream reads fine. The returned buffer is one extra live allocation,
        // positioned after the 3 bytes it holds.
        ByteBuffer read = TextureUtil.readResource(new ByteArrayInputStream(new byte[] {1, 2, 3}));
        assertEquals(before + 1, nativeAllocations());
        assertEquals(3, read.position());
        // Freed so the buffer does not linger in the debug allocator's report for later counts.
        MemoryUtil.memFree(read);
    }
}
