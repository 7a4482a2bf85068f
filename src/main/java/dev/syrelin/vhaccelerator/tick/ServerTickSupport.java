package dev.syrelin.vhaccelerator.tick;

import com.mojang.serialization.Dynamic;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.navigation.PathNavigation;

/**
 * Helpers for server-tick micro-optimizations.
 *
 * <p>The hot-path caches live as static final arrays / {@link ClassValue}s so mixins can
 * reference them directly.
 */
public final class ServerTickSupport {
    /**
     * values() clones its array on every call, so one shared copy avoids that. Callers must never
     * write into these arrays.
     */
    public static final Direction[] DIRECTIONS = Direction.values();
    public static final EquipmentSlot[] EQUIPMENT_SLOTS = EquipmentSlot.values();

    /**
     * Caches whether a {@link PathNavigation} subclass (or one of its superclasses below
     * {@link PathNavigation}) declares {@code shouldRecomputePath(BlockPos)}.
     */
    private static final ClassValue<Boolean> OVERRIDES_SHOULD_RECOMPUTE =
        new ClassValue<>() {
            @Override
            protected Boolean computeValue(Class<?> type) {
                // The walk stops before PathNavigation, so the base declaration itself never
                // counts as an override.
                Class<?> current = type;
                while (current != null && current != PathNavigation.class && current != Object.class) {
                    if (declaresShouldRecompute(current)) {
                        return Boolean.TRUE;
                    }
                    current = current.getSuperclass();
                }
                return Boolean.FALSE;
            }
        };

    private ServerTickSupport() {
    }

    /**
     * Returns {@code true} when {@code navigationClass} or one of its superclasses below
     * {@link PathNavigation} declares {@code shouldRecomputePath(BlockPos)}.
     */
    public static boolean overridesShouldRecomputePath(Class<?> navigationClass) {
        // ClassValue computes once per class and caches the result, so the reflective lookup runs
        // only on first use.
        return OVERRIDES_SHOULD_RECOMPUTE.get(navigationClass);
    }

    /**
     * Returns {@code true} when parsing the supplied brain {@link Dynamic} can be skipped because
     * the backing NBT compound is empty, has no {@code "memories"} key, or has an empty
     * {@code "memories"} compound.
     */
    public static boolean canBypassBrainCodecParse(Dynamic<?> dynamic) {
        // Null returns false so the caller falls back to the normal parse.
        if (dynamic == null) {
            return false;
        }
        // Only NBT-backed dynamics are inspected; any other value type is parsed normally.
        Object raw = dynamic.getValue();
        if (raw instanceof CompoundTag tag) {
            if (tag.m_128456_() || !tag.m_128441_("memories")) {
                return true;
            }
            // 10 is the compound tag type id
            return tag.m_128425_("memories", 10) && tag.m_128469_("memories").m_128456_();
        }
        return false;
    }

    /**
     * getDeclaredMethod sees only this class's own methods; inherited declarations are found by
     * the superclass walk.
     */
    private static boolean declaresShouldRecompute(Class<?> cls) {
        try {
            cls.getDeclaredMethod("shouldRecomputePath", BlockPos.class);
            return true;
        } catch (NoSuchMethodException ignored) {
            // Fall through: deobfuscated runtimes keep Mojang names; obfuscated runtimes use
            // m_200903_. Check both so the helper stays accurate in either environment.
        }
        try {
            cls.getDeclaredMethod("m_200903_", BlockPos.class);
            return true;
        } catch (NoSuchMethodException ignored) {
            return false;
        }
    }
}
