// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.common.ForgeConfigSpec): only the members the mod uses.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.FileConfig;

// The spec of a mod config: a tree of ValueSpecs and a twin tree of ConfigValues whose values live in
// the night-config config (usually a TOML file) handed over by setConfig.
public class ForgeConfigSpec {
    private final Config spec;
    private final Config values;
    private final Map<List<String>, ValueSpec> leaves;
    private CommentedConfig childConfig;

    private ForgeConfigSpec(Config spec, Config values, Map<List<String>, ValueSpec> leaves) {
        this.spec = spec;
        this.values = values;
        this.leaves = leaves;
    }

    public UnmodifiableConfig getSpec() {
        return spec.unmodifiable();
    }

    public UnmodifiableConfig getValues() {
        return values.unmodifiable();
    }

    public boolean isLoaded() {
        return childConfig != null;
    }

    // Binds the config; a missing or invalid value is replaced by its default and the file saved.
    public void setConfig(CommentedConfig config) {
        childConfig = config;
        if (config == null) return;
        // Only leaves that fail their check are reset here, unlike Forge, which also drops entries
        // missing from the spec, restores comments and logs a warning before saving.
        int fixed = 0;
        for (Map.Entry<List<String>, ValueSpec> leaf : leaves.entrySet()) {
            if (!leaf.getValue().test(config.get(leaf.getKey()))) {
                config.set(leaf.getKey(), leaf.getValue().getDefault());
                fixed++;
            }
        }
        if (fixed > 0) save();
    }

    public void save() {
        if (childConfig instanceof FileConfig file) file.save();
    }

    public static class Builder {
        private final Config spec = Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
        private final Config values = Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
        private final Map<List<String>, ValueSpec> leaves = new LinkedHashMap<>();
        private final List<ConfigValue<?>> all = new ArrayList<>();

        public BooleanValue define(String path, boolean defaultValue) {
            List<String> fullPath = Arrays.asList(path.split("\\."));
            ValueSpec valueSpec = new ValueSpec(() -> defaultValue, o -> o instanceof Boolean);
            spec.set(fullPath, valueSpec);
            leaves.put(fullPath, valueSpec);
            BooleanValue value = new BooleanValue(fullPath, () -> defaultValue);
            values.set(fullPath, value);
            all.add(value);
            return value;
        }

        public ForgeConfigSpec build() {
            ForgeConfigSpec result = new ForgeConfigSpec(spec, values, leaves);
            all.forEach(value -> value.spec = result);
            return result;
        }
    }

    public static class ValueSpec {
        private final Supplier<?> supplier;
        private final Predicate<Object> validator;

        private ValueSpec(Supplier<?> supplier, Predicate<Object> validator) {
            this.supplier = supplier;
            this.validator = validator;
        }

        // The allowed range of a numeric value; booleans have none.
        public Range<?> getRange() {
            return null;
        }

        public boolean test(Object value) {
            return validator.test(value);
        }

        public Object getDefault() {
            return supplier.get();
        }
    }

    public static class Range<V extends Comparable<? super V>> {
        private final V min;
        private final V max;

        private Range(V min, V max) {
            this.min = min;
            this.max = max;
        }

        public V getMin() {
            return min;
        }

        public V getMax() {
            return max;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final Supplier<T> defaultSupplier;
        private ForgeConfigSpec spec;

        ConfigValue(List<String> path, Supplier<T> defaultSupplier) {
            this.path = path;
            this.defaultSupplier = defaultSupplier;
        }

        @Override
        public T get() {
            if (spec == null || spec.childConfig == null) throw new IllegalStateException("Cannot get config value before config is loaded.");
            T value = spec.childConfig.get(path);
            return value == null ? defaultSupplier.get() : value;
        }

        public void set(T value) {
            spec.childConfig.set(path, value);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, Supplier<Boolean> defaultSupplier) {
            super(path, defaultSupplier);
        }
    }
}
