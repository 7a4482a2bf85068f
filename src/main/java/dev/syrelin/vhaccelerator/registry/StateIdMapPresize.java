package dev.syrelin.vhaccelerator.registry;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenCustomHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistry;

import org.apache.logging.log4j.LogManager;

/**
 * Give the block-state id map its final capacity before baking, so it stops rehashing as it fills.
 *
 * <p>The final size is the sum of every block's possible states, which is known before the first put. The map is only
 * replaced while it is still empty and built with Forge's defaults (identity hashing, default return value -1).
 */
public final class StateIdMapPresize {
    /** The superclass the sized map must have, compared by name. */
    static final String FORGE_MAP_SUPERCLASS = "net.minecraftforge.registries.GameData$ClearableObjectIntIdentityMap";

    /** The slave map that holds the block-state ids. */
    static final ResourceLocation STATE_MAP_KEY = new ResourceLocation("minecraft:blockstatetoid");

    // Sanity bounds around the state count; anything outside them is left alone.
    static final long MIN_STATES = 4096L;
    /**
     * This is 33,554,432 states. The bound keeps the later int cast of expectedStates from
     * overflowing.
     */
    static final long MAX_STATES = 1 << 25;

    private StateIdMapPresize() {
    }

    /**
     * Presize the state id map of the {@code minecraft:block} registry, at most once per {@link Slots} instance.
     * Never throws.
     */
    public static void beforeBlockBake(ForgeRegistry<?> registry) {
        try {
            ResourceLocation name = registry.getRegistryName();
            // Only minecraft:block is handled. Every other registry returns without being touched.
            if (name == null || !"minecraft".equals(name.m_135827_()) || !"block".equals(name.m_135815_())) {
                return;
            }
            Object mapper = registry.getSlaveMap(STATE_MAP_KEY, Object.class);
            // This is checked here as well, so the blocks are not walked again for a map that was
            // already tried.
            if (!(mapper instanceof Slots slots) || slots.vhaccelerator$presizeAttempted()) {
                return;
            }

            // The sum is a long. For example, a block with two boolean properties adds 4 states.
            long states = 0;
            for (Object block : registry) {
                if (block instanceof Block realBlock) {
                    // Entries that are not Block instances add nothing.
                    states += realBlock.m_49965_().m_61056_().size();
                }
            }

            long started = System.nanoTime();
            if (presize(mapper, states)) {
                LogManager.getLogger("VH Accelerator").info(
                        "Sized the block-state id map for {} states in {} ms",
                        states,
                        (System.nanoTime() - started) / 1_000_000L);
            }
        } catch (Throwable failure) {
            LogManager.getLogger("VH Accelerator").debug("Block-state id map presize skipped", failure);
        }
    }

    /**
     * Presize one state id map to exactly {@code expectedStates} entries.
     *
     * @param mapper         The map behind {@code blockstatetoid}.
     * @param expectedStates The total state count of every block. Counts outside
     *                       {@value #MIN_STATES}~{@value #MAX_STATES} are refused.
     *
     * @return Whether the table was replaced.
     */
    public static boolean presize(Object mapper, long expectedStates) {
        return presize(mapper, expectedStates, FORGE_MAP_SUPERCLASS);
    }

    static boolean presize(Object mapper, long expectedStates, String forgeSuperclass) {
        // Only one attempt per map, whatever its outcome.
        if (!(mapper instanceof Slots slots) || slots.vhaccelerator$presizeAttempted()) {
            return false;
        }
        // The attempt is marked before any check. A refused count or an unexpected map therefore
        // still uses up the single attempt, and later calls return false.
        slots.vhaccelerator$markPresizeAttempted();

        if (expectedStates < MIN_STATES || expectedStates > MAX_STATES) {
            return false;
        }
        Class<?> superclass = mapper.getClass().getSuperclass();
        // The superclass is compared by name. The overload below lets a caller supply another
        // name.
        if (superclass == null || !forgeSuperclass.equals(superclass.getName())) {
            return false;
        }

        Object2IntMap<?> table = slots.vhaccelerator$table();
        List<?> list = slots.vhaccelerator$list();
        if (table == null || list == null) {
            return false;
        }
        // Only the exact types Forge creates are handled.
        if (table.getClass() != Object2IntOpenCustomHashMap.class
                || list.getClass() != ArrayList.class) {
            return false;
        }
        // The map must still be untouched.
        if (slots.vhaccelerator$nextId() != 0 || !table.isEmpty() || !list.isEmpty()) {
            return false;
        }

        Object2IntOpenCustomHashMap<?> current = (Object2IntOpenCustomHashMap<?>) table;
        // The replacement must match the original: it uses the same strategy instance, and lookups
        // of unknown states keep returning -1.
        if (current.strategy() != Util.m_137583_() || current.defaultReturnValue() != -1) {
            return false;
        }

        // One table at the real count, with the same strategy and default return value.
        int expected = (int) expectedStates;
        // fastutil sizes the backing array so that expected entries fit under its default load
        // factor without rehashing.
        Object2IntOpenCustomHashMap<Object> sized = new Object2IntOpenCustomHashMap<>(expected, Util.m_137583_());
        sized.defaultReturnValue(-1);
        ((ArrayList<?>) list).ensureCapacity(expected);
        slots.vhaccelerator$replaceTable(sized);
        return true;
    }

    /**
     * What the sizer needs from the map.
     */
    public interface Slots {
        /** The state-to-id table. */
        Object2IntMap<?> vhaccelerator$table();

        /** The list of states by id. */
        List<?> vhaccelerator$list();

        /** The next id to be handed out. */
        int vhaccelerator$nextId();

        /** Replace the state-to-id table. */
        void vhaccelerator$replaceTable(Object2IntMap<?> table);

        /** Whether this instance has already been through {@link #presize}. */
        boolean vhaccelerator$presizeAttempted();

        void vhaccelerator$markPresizeAttempted();
    }
}
