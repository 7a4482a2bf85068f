/*
 * Boots one dedicated server with debug diagnostics and timers on, with StartupDriverMod added to
 * the mods, captures the log and registers test items. It then checks several compat jobs against
 * their observable results. Each @Test hands its work to the nested Cases class. group finds a
 * record by full mixin-group name in CompatMixinGroups.startupSnapshot and reads fields such as
 * state, reason and optimizationUseCount from it. All tests share the booted server, the
 * registered items and the captured log, so the use counts asserted here depend on no other test
 * touching the same groups.
 */
package dev.syrelin.vhaccelerator.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cofh.thermal.core.util.managers.dynamo.GourmandFuelManager;
import cofh.thermal.core.util.managers.dynamo.StirlingFuelManager;
import cofh.thermal.lib.util.managers.SingleItemFuelManager;

import com.almostreliable.lootjs.filters.ItemFilter;
import com.almostreliable.lootjs.kube.LootJSPlugin;
import com.direwolf20.buildinggadgets.common.tainted.building.BlockData;
import com.direwolf20.buildinggadgets.common.tainted.building.Region;
import com.direwolf20.buildinggadgets.common.tainted.template.Template;
import com.direwolf20.buildinggadgets.common.tainted.template.TemplateHeader;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Lifecycle;

import dev.syrelin.vhaccelerator.TestLaunch;
import dev.syrelin.vhaccelerator.compat.lootjs.LootJsRegexFilters;

import host.Host;

import io.github.projectet.ae2things.util.StorageManager;

import iskallia.vault.core.world.loot.generator.TieredLootTableGenerator;
import iskallia.vault.core.world.storage.WorldZones;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The compatibility jobs of LootJS, Thermal and AE2Things, the hash-pinned groups and the startup observers, with debug on. */
class CompatJobsTest {
    /**
     * Prefix joined to short group names, because the snapshot records hold the full
     * package-qualified name.
     */
    private static final String GROUPS = "dev.syrelin.vhaccelerator.mixin.compat.";
    /**
     * Filled once after the launch; later tests search it for exact lines or prefixes.
     */
    private static List<String> log;

    @BeforeAll
    static void boot() throws Exception {
        // Added before the launch so the driver mod is constructed during it and its startup work
        // lands in the startup report.
        Host.modClasses.add("dev.syrelin.vhaccelerator.compat.StartupDriverMod");
        TestLaunch.server("[diagnostics]\ndebug = true\ntimers = true\n");
        log = TestLaunch.captureLog();
        // Runs after the launch because registerItems touches game types, which is also why it
        // sits in Cases.
        Cases.registerItems();
    }

    private static Map<String, Object> group(String name) {
        // A missing group makes orElseThrow throw NoSuchElementException, which fails the calling
        // test.
        return CompatMixinGroups.startupSnapshot().stream().filter(record -> record.get("group").equals(GROUPS + name))
                .findFirst().orElseThrow();
    }

    @Test
    void startupObserversPutTheirSpansInTheStartupReport() throws Exception {
        Cases.startupSpans();
    }

    @Test
    void aLootJsRegexItemFilterIsNotTakenForEmptyAndOtherFiltersBehaveAsBefore() {
        Cases.lootJs();
    }

    @Test
    void thermalConvertedFuelScansWaitForTheFirstReadAndFindTheSameFuels() throws Exception {
        Cases.thermal();
    }

    @Test
    void loadingAe2ThingsDisksSharesEqualStrings() {
        Cases.ae2Things();
    }

    @Test
    void hashPinnedGroupsAreRefusedWithTheCodesReasonAndTheModsKeepTheirOwnBehaviour() throws Exception {
        Cases.hashPinned();
    }

    /** Game types stay out of the test class's own signatures: JUnit loads those before the launcher boots. */
    private static final class Cases {
        /**
         * Set once by registerItems and read by lootJs: gem matches the regex /loot:g/ and dust
         * does not.
         */
        private static Item gem;
        private static Item dust;

        static void registerItems() {
            gem = item("loot", "gem", null);
            dust = item("loot", "dust", null);
            // Two food items; the thermal case expects its Gourmand scan to find exactly two
            // fuels.
            item("food", "bread", new FoodProperties(5, 0.6F));
            item("food", "apple", new FoodProperties(4, 0.3F));
            // Coal is registered through Forge and also passed to m_203505_ on the vanilla item
            // registry under minecraft:coal; the thermal case expects it to be the only Stirling
            // fuel, at 16000 energy.
            Item coal = item("minecraft", "coal", null);
            ((MappedRegistry<Item>) Registry.f_122827_).m_203505_(ResourceKey.m_135785_(
                    ResourceKey.<Item>m_135788_(new ResourceLocation("item")), new ResourceLocation("minecraft", "coal")), coal, Lifecycle.stable());
        }

        private static Item item(String namespace, String path, FoodProperties food) {
            // A null food gives plain properties; otherwise the food is passed to m_41489_ on new
            // properties.
            Item item = new Item(food == null ? new Item.Properties() : new Item.Properties().m_41489_(food));
            ForgeRegistries.ITEMS.register(new ResourceLocation(namespace, path), item);
            return item;
        }

        static void startupSpans() throws Exception {
            // The report may appear only after the launch returns, so the directory is polled and
            // a missing directory counts as not yet.
            Path logs = TestLaunch.gameDir().resolve("logs/vhaccelerator");
            Path report = null;
            // Up to 100 tries 100 ms apart, about ten seconds; the sleep sits in the for update,
            // so it also runs once after the file is found, before the condition ends the loop.
            for (int wait = 0; report == null && wait < 100; wait++, Thread.sleep(100)) {
                try (Stream<Path> files = Files.list(logs)) {
                    report = files.filter(file -> file.getFileName().toString().matches("startup-.*\\.json")).findFirst().orElse(null);
                } catch (java.io.IOException notYet) {
                    report = null;
                }
            }
            assertNotNull(report);
            JsonObject metrics = JsonParser.parseString(Files.readString(report)).getAsJsonObject().getAsJsonObject("operationMetrics");
            Map<String, JsonObject> rows = new HashMap<>();
            // Rows are keyed by operation name, and a repeated name keeps the last row.
            for (JsonElement row : metrics.getAsJsonArray("rows")) {
                rows.put(row.getAsJsonObject().get("operation").getAsString(), row.getAsJsonObject());
            }
            // Each of these operations is driven once by StartupDriverMod, so each must show
            // exactly one completed span.
            for (String operation : List.of("crafttweaker.action", "crafttweaker.script.execute", "kubejs.script.discover",
                    "kubejs.script.load", "kubejs.recipe.post", "kubejs.recipe.filter", "selene.pack.register.listener",
                    "selene.pack.register.finder", "selene.resource.generated", "selene.root.generated")) {
                assertTrue(rows.containsKey(operation), operation);
                assertEquals(1, rows.get(operation).get("completed").getAsLong(), operation);
            }
            // 2 bytes is the "{}" payload StartupDriverMod adds as driver:lang/en_us.json.
            assertEquals(2, rows.get("selene.resource.generated").get("reportedPayloadBytes").getAsLong());
            // Script discovery is recorded as a child of script load.
            assertEquals("kubejs.script.load", rows.get("kubejs.script.discover").get("parentOperation").getAsString());
            // The report must be marked complete, not cut off partway.
            assertTrue(metrics.get("complete").getAsBoolean());
        }

        static void lootJs() {
            // A /…/ filter is a regex filter; one that matches the registered loot:gem must not
            // collapse to NONE.
            ItemFilter regex = LootJSPlugin.itemFilter("/loot:g/");
            assertNotSame(ItemFilter.NONE, regex);
            assertTrue(regex.test(new ItemStack(gem)));
            assertFalse(regex.test(new ItemStack(dust)));
            // A regex matching no registered item is NONE, the same as an unknown plain id below.
            assertSame(ItemFilter.NONE, LootJSPlugin.itemFilter("/loot:nothing/"));
            assertTrue(LootJSPlugin.itemFilter("loot:dust").test(new ItemStack(dust)));
            assertSame(ItemFilter.NONE, LootJSPlugin.itemFilter("loot:unknown"));
            assertTrue(LootJsRegexFilters.isEmpty(null));
            // Only the two regex filters took the short-circuit.
            assertEquals(2L, CompatJobsTest.group("lootjs").get("optimizationUseCount"));
        }

        @SuppressWarnings("unchecked")
        private static List<Object> converted(SingleItemFuelManager manager) throws ReflectiveOperationException {
            Field field = manager.getClass().getDeclaredField("convertedFuels");
            field.setAccessible(true);
            return (List<Object>) field.get(manager);
        }

        /** What the converted-fuel scan finds: every registered item that is no fuel yet but has energy. */
        private static List<String> scan(SingleItemFuelManager manager) {
            List<String> fuels = new java.util.ArrayList<>();
            for (Item item : ForgeRegistries.ITEMS) {
                ItemStack stack = new ItemStack(item);
                // An item counts when the manager has no fuel for it yet but validFuel accepts it;
                // it is recorded as name=energy, the same format the assertions build from
                // getConvertedFuels.
                if (manager.getFuel(stack) == null && manager.validFuel(stack)) {
                    fuels.add(item.getRegistryName() + "=" + manager.getEnergy(stack));
                }
            }
            return fuels;
        }

        static void thermal() throws Exception {
            GourmandFuelManager gourmand = GourmandFuelManager.instance();
            StirlingFuelManager stirling = StirlingFuelManager.instance();
            // The RecipeManager comes from the object TestLaunch.server returns, through
            // m_129894_.
            RecipeManager recipes = TestLaunch.server("").m_129894_();
            gourmand.refresh(recipes);
            stirling.refresh(recipes);
            // Right after refresh both private lists are still empty, so neither scan has run.
            assertTrue(converted(gourmand).isEmpty());
            assertTrue(converted(stirling).isEmpty());
            // The first getConvertedFuels call must give exactly what the brute-force scan finds,
            // in registry order.
            assertEquals(scan(gourmand), gourmand.getConvertedFuels().stream()
                    .map(fuel -> fuel.input().m_41720_().getRegistryName() + "=" + fuel.getEnergy()).toList());
            assertEquals(List.of("minecraft:coal=16000"), stirling.getConvertedFuels().stream()
                    .map(fuel -> fuel.input().m_41720_().getRegistryName() + "=" + fuel.getEnergy()).toList());
            // Two fuels, matching the two food items registered for this test.
            assertEquals(2, scan(gourmand).size());
            // A clear after a deferral drops the owed scan, as it drops a finished one.
            gourmand.refresh(recipes);
            // Clearing right after a deferring refresh must leave nothing for a later read to
            // produce.
            gourmand.clear();
            assertTrue(gourmand.getConvertedFuels().isEmpty());
            // The exact deferral message must appear in the captured log.
            assertTrue(log.contains("Deferred the Thermal Stirling converted-fuel scan until a reader asks for the list "
                    + "(only Thermal's JEI plugin does, never a dedicated server)"));
            // The thermalfuels group is expected to report 3 uses after the three refresh calls in
            // this case.
            assertEquals(3L, CompatJobsTest.group("thermalfuels").get("optimizationUseCount"));
        }

        static void ae2Things() {
            // Two disks, each with three keys whose id and #c strings are identical, give 12
            // string values and 2 distinct strings; amounts holds three longs per disk.
            CompoundTag root = new CompoundTag();
            List<UUID> disks = List.of(UUID.randomUUID(), UUID.randomUUID());
            for (UUID disk : disks) {
                ListTag keys = new ListTag();
                for (int i = 0; i < 3; i++) {
                    CompoundTag key = new CompoundTag();
                    key.m_128365_("id", new StringTag("minecraft:stone"));
                    key.m_128365_("#c", new StringTag("ae2:i"));
                    keys.add(key);
                }
                CompoundTag data = new CompoundTag();
                data.m_128365_("keys", keys);
                data.m_128365_("amounts", new LongArrayTag(new long[] {1, 2, 3}));
                root.m_128365_(disk.toString(), data);
            }
            StorageManager manager = StorageManager.readNbt(root);
            Tag first = ((CompoundTag) manager.getDisk(disks.get(0)).stackKeys.get(0)).m_128423_("id");
            // assertSame proves that the id tag instances are shared across disks after reading,
            // not just equal.
            assertSame(first, ((CompoundTag) manager.getDisk(disks.get(1)).stackKeys.get(2)).m_128423_("id"));
            assertEquals("minecraft:stone", first.m_7916_());
            // The log reports 10 of 12 shared, which is every value except the first of each of
            // the 2 distinct strings, and 6 in-place compounds, which are the three keys on each
            // of the 2 disks.
            assertTrue(log.stream().anyMatch(line -> line.startsWith(
                    "AE2Things disks: shared 10 of 12 string values across 2 disks (2 distinct, 6 in-place / 0 fallback compounds) in ")));
        }

        static void hashPinned() throws Exception {
            // Groups pinned to reviewed bytes are refused when those bytes cannot be confirmed,
            // and each refusal carries its reason text.
            assertEquals("rejected", CompatJobsTest.group("buildinggadgets").get("state"));
            assertEquals("reviewed Building Gadgets archive not confirmed", CompatJobsTest.group("buildinggadgets").get("reason"));
            assertEquals("reviewed WorldZones bytes unavailable", CompatJobsTest.group("vaulthunters.worldzones").get("reason"));
            for (String cdf : List.of("vaulthunters.cdf", "vaulthunters.cdflazy")) {
                assertEquals("rejected", group(cdf).get("state"));
                assertTrue(((String) group(cdf).get("reason")).startsWith("Vault CDF reviewed method bodies changed: "));
            }

            // With the group refused, Building Gadgets' own normalize must still work: 20 air
            // blocks at x 1 to 20 are shifted so that one lands on the origin, and all 20 entries
            // are kept.
            ImmutableMap.Builder<BlockPos, BlockData> blocks = ImmutableMap.builder();
            for (int i = 0; i < 20; i++) blocks.put(new BlockPos(i + 1, 2, 3), new BlockData(Blocks.AIR.m_49966_()));
            Template template = new Template(blocks.build(), new TemplateHeader("t", new Region(1, 2, 3, 20, 2, 3))).normalize();
            Field map = Template.class.getDeclaredField("map");
            map.setAccessible(true);
            assertEquals(20, ((ImmutableMap<?, ?>) map.get(template)).size());
            assertTrue(((ImmutableMap<?, ?>) map.get(template)).containsKey(new BlockPos(0, 0, 0)));

            CompoundTag nbt = new CompoundTag();
            ListTag zones = new ListTag();
            // One zone record of six ints; the refused group leaves chunkToZones as the mod's own
            // Long2ObjectOpenHashMap.
            zones.add(new IntArrayTag(new int[] {0, 0, 0, 40, 10, 40}));
            nbt.m_128365_("zones", zones);
            WorldZones worldZones = new WorldZones();
            worldZones.readNbt(nbt);
            Field chunkToZones = WorldZones.class.getDeclaredField("chunkToZones");
            chunkToZones.setAccessible(true);
            assertSame(Long2ObjectOpenHashMap.class, chunkToZones.get(worldZones).getClass());

            // The mod's own CDF built from key 4 and three weights must hold 15 entries in a
            // Long2DoubleOpenHashMap, with pack of {1, 1, 2} among its keys.
            TieredLootTableGenerator.CDF cdf = new TieredLootTableGenerator.CDF(
                    new TieredLootTableGenerator.CDFKey(4, new double[] {1, 2, 3}));
            assertSame(Long2DoubleOpenHashMap.class, cdf.getMap().getClass());
            assertEquals(15, cdf.getMap().size());
            Set<Long> keys = new HashSet<>(cdf.getMap().keySet());
            assertTrue(keys.contains(cdf.pack(new int[] {1, 1, 2})));
        }
    }
}
