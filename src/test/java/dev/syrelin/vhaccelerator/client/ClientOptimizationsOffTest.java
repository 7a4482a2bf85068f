/*
 * Runs the shared FastIpPingTest helpers and a CountingModelBakery with both options off, and
 * asserts the outcome of each game path.
 */
package dev.syrelin.vhaccelerator.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.syrelin.vhaccelerator.TestLaunch;
import dev.syrelin.vhaccelerator.client.model.BakeryRetention;
import dev.syrelin.vhaccelerator.client.model.CountingModelBakery;
import dev.syrelin.vhaccelerator.client.network.FastIpPingTest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client config turns fastIpPing and promoteCachedTopLevelModels off: the game's own paths run. */
class ClientOptimizationsOffTest {
    @BeforeAll
    static void boot() throws Exception {
        TestLaunch.client("", "[optimizations]\nfastIpPing = false\npromoteCachedTopLevelModels = false\n");
    }

    @Test
    void fastIpPingOffResolvesNumericAddressesThroughTheGameAndKeepsItsPool() throws Exception {
        List<String> lookups = new ArrayList<>();
        assertEquals("dns", FastIpPingTest.ping("127.0.0.1", lookups));
        assertEquals(List.of("srv 127.0.0.1", "dns 127.0.0.1"), lookups);
        // The exact class is compared, so a subclass or any other executor fails.
        assertEquals(ScheduledThreadPoolExecutor.class,
                FastIpPingTest.pingerPool().getClass());
    }

    @Test
    void promoteOffLoadsACachedTopLevelModelAgain() {
        CountingModelBakery bakery = new CountingModelBakery();
        ModelResourceLocation stone = new ModelResourceLocation(new ResourceLocation("minecraft", "stone"), "");
        bakery.loadTopLevel(stone);
        ((BakeryRetention) (Object) bakery).vhaccelerator$releaseLoadMaps(false);
        // After vhaccelerator$releaseLoadMaps(false), the model loads again, so loads ends at 2
        // rather than 1.
        bakery.loadTopLevel(stone);
        assertEquals(2, bakery.loads);
    }
}
