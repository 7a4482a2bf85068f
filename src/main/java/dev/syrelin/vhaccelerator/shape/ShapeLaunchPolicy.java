package dev.syrelin.vhaccelerator.shape;

import dev.syrelin.vhaccelerator.bootstrap.BootstrapCommonConfig;
import dev.syrelin.vhaccelerator.bootstrap.BootstrapCompareMode;

import java.util.Objects;
import java.util.function.ToIntFunction;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * The launch-time decision logic for the two voxel-shape optimisations.
 *
 * <p>{@link #decide} turns a feature on outright on a dedicated server, defers to the registered
 * client rule on a client, and turns it off on any other side.
 */
public final class ShapeLaunchPolicy {
    /**
     * Results of decide. UNDECIDED is what every feature gets from the default client rule until a
     * client rule is registered.
     */
    public static final int UNDECIDED = 0;
    public static final int OFF = 1;
    public static final int ON = 2;

    /** The optimisations, each with its own config key. */
    public enum Feature {
        CACHE("cacheLaunchVoxelShapes"),
        MERGER("optimizeVoxelShapeMerging");

        private final String key;

        Feature(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }
    }

    /**
     * This is volatile so a rule registered on one thread is seen by decide on another.
     */
    private static volatile ToIntFunction<Feature> clientRule = feature -> UNDECIDED;

    private ShapeLaunchPolicy() {
    }

    /** Installs the client's rules, replacing any previously registered rule. */
    public static void registerClientRule(ToIntFunction<Feature> rule) {
        clientRule = Objects.requireNonNull(rule);
    }

    /** A feature's own launch switch, with no other rule consulted. */
    public static boolean configuredAtLaunch(Feature feature) {
        return BootstrapCommonConfig.bool("optimizations", feature.key(), true);
    }

    /** Whether the server config selects {@code feature} for the current launch. */
    public static boolean serverSelected(Feature feature) {
        // Compare mode turns every feature off. Otherwise both the common switch and the feature's
        // own key must be true, with true given as the fallback for each.
        return !BootstrapCompareMode.enabled()
                && BootstrapCommonConfig.bool("optimizations", "enableCommonOptimizations", true)
                && configuredAtLaunch(feature);
    }

    /** Decides for the current physical side, consulting the registered client rule on a client. */
    public static int decide(Feature feature) {
        return decide(FMLEnvironment.dist, feature, clientRule);
    }

    /**
     * Takes the side and the client rule as arguments instead of reading them from globals. Only
     * the client side consults the rule.
     */
    static int decide(Dist side, Feature feature, ToIntFunction<Feature> client) {
        if (side == Dist.DEDICATED_SERVER) {
            return ON;
        }
        if (side != Dist.CLIENT) {
            return OFF;
        }
        // A client rule that throws or fails to link counts as OFF, so launch goes on with the
        // feature disabled.
        try {
            return client.applyAsInt(feature);
        } catch (RuntimeException | LinkageError unavailable) {
            return OFF;
        }
    }
}
