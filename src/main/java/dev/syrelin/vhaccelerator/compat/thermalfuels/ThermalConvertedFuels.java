package dev.syrelin.vhaccelerator.compat.thermalfuels;

import dev.syrelin.vhaccelerator.VHAccelerator;
import dev.syrelin.vhaccelerator.compat.CompatMixinGroups;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The two Thermal fuel managers whose converted-fuel lists are filled only
 * when first read, and the shared hooks their mixins call.
 */
public final class ThermalConvertedFuels {

    public static final String GROUP = "dev.syrelin.vhaccelerator.mixin.compat.thermalfuels";

    public static final String STIRLING_MIXIN = GROUP + ".StirlingConvertedFuelsMixin";
    public static final String GOURMAND_MIXIN = GROUP + ".GourmandConvertedFuelsMixin";

    /**
     * In a concurrent key set, add() returns true for only one caller per mixin name, so the info
     * line is logged once even when deferrals race.
     */
    private static final Set<String> logged = ConcurrentHashMap.newKeySet();

    private ThermalConvertedFuels() {
    }

    /**
     * Whether the given mixin is allowed to activate.
     */
    public static boolean active(String mixin) {
        return CompatMixinGroups.activationAllowed(mixin);
    }

    /**
     * Records that one fuel family's scan was deferred, logging only the first
     * deferral per mixin.
     */
    public static void deferred(String mixin, String manager) {
        if (logged.add(mixin)) {
            VHAccelerator.LOGGER.info(
                    "Deferred the Thermal {} converted-fuel scan until a reader asks for the list "
                            + "(only Thermal's JEI plugin does, never a dedicated server)",
                    manager);
        }

        // Recorded on every deferral, not only the first one that gets logged.
        CompatMixinGroups.recordOptimizationUse(mixin);
    }

}
