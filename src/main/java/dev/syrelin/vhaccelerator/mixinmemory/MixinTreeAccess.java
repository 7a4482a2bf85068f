/*
 * Reads and replaces the ClassNode trees held by Mixin's internal mixin-info objects. open checks
 * the Mixin version, the hot-swap option and the active transformer, then resolves the needed
 * private fields by reflection. Every refusal or reflective failure becomes a Result carrying a
 * message instead of an exception. A Reflective instance walks from the transformer's processor to
 * its configs and then to each config's mixins. For each mixin it reads the classNode of its state
 * and its virtual flag.
 */
package dev.syrelin.vhaccelerator.mixinmemory;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public interface MixinTreeAccess {

    /**
     * The reflective implementation returns the Mixin processor it reads configs from.
     */
    Object lock();

    List<Object> mixins();

    List<String> targets(Object mixin);

    boolean pseudo(Object mixin);

    ClassNode tree(Object mixin);

    void setTree(Object mixin, ClassNode tree);

    static Result open(String version, boolean hotSwap, Object transformer) {
        // Only the reviewed Mixin 0.8.5 layout without hot-swap is accessed reflectively.
        if (!"0.8.5".equals(version)) return Result.failure("Mixin version is " + version + ", not the reviewed 0.8.5");
        if (hotSwap) return Result.failure("Mixin hot-swap is enabled");
        if (transformer == null) return Result.failure("Mixin has no active transformer");
        // RuntimeException is caught as well, which covers setAccessible being refused under
        // module rules and any failed cast.
        try {
            return Result.success(Reflective.open(transformer));
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return Result.failure("Mixin layout differs from 0.8.5: " + failure);
        }
    }

    /**
     * Exactly one component is set: access on success, the failure message otherwise, so callers
     * test access for null.
     */
    record Result(MixinTreeAccess access, String failure) {
        static Result success(MixinTreeAccess access) {
            return new Result(access, null);
        }

        static Result failure(String failure) {
            return new Result(null, failure);
        }
    }

    final class Reflective implements MixinTreeAccess {

        private static final String PACKAGE = "org.spongepowered.asm.mixin.transformer.";

        private final Object processor;
        private final Field configs;
        private final Field mixinsOfConfig;
        private final Field state;
        private final Field classNode;
        private final Field virtual;
        /**
         * Null for live instances; forTest sets it, and mixins then returns a copy of it without
         * touching configs.
         */
        private final List<?> fixedMixins;

        private Reflective(
                Object processor,
                Field configs,
                Field mixinsOfConfig,
                Field state,
                Field classNode,
                Field virtual,
                List<?> fixedMixins
        ) {
            this.processor = processor;
            this.configs = configs;
            this.mixinsOfConfig = mixinsOfConfig;
            this.state = state;
            this.classNode = classNode;
            this.virtual = virtual;
            this.fixedMixins = fixedMixins;
        }

        static MixinTreeAccess.Reflective open(Object transformer) throws ReflectiveOperationException {
            // Only the standard MixinTransformer class is accepted; any other transformer is
            // reported as a class-not-found failure.
            if (!transformer.getClass().getName().equals(PACKAGE + "MixinTransformer")) {
                throw new ClassNotFoundException("active transformer is " + transformer.getClass().getName());
            }
            ClassLoader loader = transformer.getClass().getClassLoader();
            // Classes are loaded without initialization from the transformer's own loader, so the
            // Class objects match those of the running Mixin.
            Class<?> processorClass = Class.forName(PACKAGE + "MixinProcessor", false, loader);
            Class<?> configClass = Class.forName(PACKAGE + "MixinConfig", false, loader);
            Class<?> infoClass = Class.forName(PACKAGE + "MixinInfo", false, loader);
            Class<?> stateClass = Class.forName(PACKAGE + "MixinInfo$State", false, loader);
            Field processor = field(transformer.getClass(), "processor", processorClass);
            Field configs = field(processorClass, "configs", List.class);
            Field mixins = field(configClass, "mixins", List.class);
            Field state = field(infoClass, "state", stateClass);
            Field classNode = field(stateClass, "classNode", ClassNode.class);
            Field virtual = field(infoClass, "virtual", boolean.class);
            // MixinInfo must implement IMixinInfo because targets casts each mixin to that
            // interface.
            if (!IMixinInfo.class.isAssignableFrom(infoClass)) throw new ClassNotFoundException("MixinInfo is not an IMixinInfo");
            Object processorValue = processor.get(transformer);
            // The processor is read once here; later calls use this captured value.
            if (processorValue == null) throw new IllegalStateException("MixinTransformer.processor is null");
            return new MixinTreeAccess.Reflective(processorValue, configs, mixins, state, classNode, virtual, null);
        }

        static MixinTreeAccess.Reflective forTest(
                Object processor,
                List<?> mixins
        ) throws ReflectiveOperationException {
            // Test instances load classes from IMixinInfo's loader and leave configs and
            // mixinsOfConfig null, since fixedMixins replaces the config walk.
            ClassLoader loader = IMixinInfo.class.getClassLoader();
            Class<?> infoClass = Class.forName(PACKAGE + "MixinInfo", false, loader);
            Class<?> stateClass = Class.forName(PACKAGE + "MixinInfo$State", false, loader);
            return new MixinTreeAccess.Reflective(
                    processor,
                    null,
                    null,
                    field(infoClass, "state", stateClass),
                    field(stateClass, "classNode", ClassNode.class),
                    field(infoClass, "virtual", boolean.class),
                    mixins
            );
        }

        private static Field field(Class<?> owner, String name, Class<?> type) throws ReflectiveOperationException {
            Field field = owner.getDeclaredField(name);
            // Static fields are rejected, and so are fields whose declared type cannot be assigned
            // to the expected type. A subtype passes: a field declared as ArrayList satisfies
            // List.
            if (Modifier.isStatic(field.getModifiers()) || !type.isAssignableFrom(field.getType())) {
                throw new NoSuchFieldException(owner.getName() + "." + name + " has an unexpected shape");
            }
            field.setAccessible(true);
            return field;
        }

        @Override
        public Object lock() {
            return processor;
        }

        @Override
        public List<Object> mixins() {
            // Each call builds a new list, so callers may modify it without affecting Mixin's own
            // lists.
            List<Object> result = new ArrayList<>();
            if (fixedMixins != null) {
                result.addAll(fixedMixins);
                return result;
            }
            try {
                // Mixins are flattened config by config, in the order the processor and each
                // config list them.
                for (Object config : (List<?>) configs.get(processor)) {
                    result.addAll((List<?>) mixinsOfConfig.get(config));
                }
                return result;
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }

        @Override
        public List<String> targets(Object mixin) {
            List<String> result = new ArrayList<>();
            // Slash separators become dots, so a/b/C is returned as a.b.C.
            for (String target : ((IMixinInfo) mixin).getTargetClasses()) {
                result.add(target.replace('/', '.'));
            }
            return result;
        }

        @Override
        public boolean pseudo(Object mixin) {
            try {
                // The virtual field is what this interface reports as pseudo.
                return virtual.getBoolean(mixin);
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }

        @Override
        public ClassNode tree(Object mixin) {
            try {
                Object currentState = state.get(mixin);
                // A mixin without state yields null rather than an exception.
                return currentState == null ? null : (ClassNode) classNode.get(currentState);
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }

        @Override
        public void setTree(Object mixin, ClassNode tree) {
            try {
                // Unlike tree, this method does not check for a null state, so Field.set throws a
                // NullPointerException that escapes unwrapped. Call it only for mixins whose tree
                // was found.
                classNode.set(state.get(mixin), tree);
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }
}
