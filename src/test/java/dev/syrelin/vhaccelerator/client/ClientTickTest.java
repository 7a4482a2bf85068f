/*
 * Checks that one client tick empties the ItemStackKey cache. The same stack gets the same key
 * until mc.tick() runs, and a new key afterwards. The check sits in Game, so the game types it
 * names load only after TestLaunch.client has booted.
 */
package dev.syrelin.vhaccelerator.client;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.syrelin.vhaccelerator.TestLaunch;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.p3pp3rf1y.sophisticatedcore.inventory.ItemStackKey;
import org.junit.jupiter.api.Test;

class ClientTickTest {
    // Game types stay out of the test class's own methods, which JUnit resolves before the launch.
    private static final class Game {
        static void clientTickClearsTheStorageKeyCache() throws Exception {
            Minecraft mc = TestLaunch.client("", "");
            ItemStack stack = new ItemStack(new Item(new Item.Properties()));
            ItemStackKey key = ItemStackKey.of(stack);
            // Two calls before the tick return one object, so the key is cached.
            assertSame(key, ItemStackKey.of(stack));
            mc.tick();
            // After the tick the same stack maps to a new key object, so the cache was emptied.
            assertNotSame(key, ItemStackKey.of(stack));
        }
    }

    @Test
    void aClientTickClearsTheSophisticatedStorageKeyCache() throws Exception {
        Game.clientTickClearsTheStorageKeyCache();
    }
}
