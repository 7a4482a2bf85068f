/*
 * Checks three Forge classes by the SHA-256 of their class bytes and by their exact instance-field
 * layout, then keeps reflective field handles only for the classes that pass. The classify method
 * reads those fields to map each handler to its registry key, to HolderDispatchIndex.ALWAYS or to
 * HolderDispatchIndex.UNSETTLED. A handler of any other class, or any reflective failure, yields
 * ALWAYS. The ObjectHolderRegistry check only sets a flag that callers read through
 * registryClassReviewed. Each check is independent, so one class can fail while another still gets
 * indexed.
 */
package dev.syrelin.vhaccelerator.registry;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistry;

/**
 * Proves which holder handlers may be removed from some registry events, while
 * refusing to trim if a Forge implementation in the set changes layout or
 * behaviour. Three handler implementations are involved: the registry event
 * list (reviewed as exactly {@code ObjectHolderRegistry}), the
 * {@code ObjectHolderRef} fields that force injection, and the anonymous
 * keyed-registry listener that bridges to {@code RegistryObject}. Each
 * implementation has independent reviewed hashes. Anything unknown is treated
 * as always relevant.
 */
public final class ForgeHolderClassifier implements HolderDispatchIndex.Classifier<Object> {
    static final String REF_CLASS = "net.minecraftforge.registries.ObjectHolderRef";
    static final String OBJECT_CLASS = "net.minecraftforge.registries.RegistryObject";
    static final String KEYED_CLASS = "net.minecraftforge.registries.RegistryObject$2";
    static final String REGISTRY_CLASS = "net.minecraftforge.registries.ObjectHolderRegistry";

    /** SHA-256 of the reviewed Forge {@code ObjectHolderRegistry.class} builds. */
    static final Set<String> REVIEWED_REGISTRY = Set.of(
            "ea45c5fb0a795c8ad0be056a56a7ad47c731b88b68bad27f056a86827f8ece79",
            "48629f0dac640f8c1980bd22a1a550e55667308a26bb5281fb97602790dee34b");
    /**
     * Accepted class-file hashes for ObjectHolderRef. Any other hash leaves refClass null, so
     * ObjectHolderRef handlers classify as ALWAYS.
     */
    static final Set<String> REVIEWED_REF = Set.of(
            "0692bc0e8e824308ea03fc80a0416b3ade42f203837d2631c67d3d50ea9d73cf",
            "6b49f75318ce3b4ba86107a704f2cb17bd3fdce0a210f82b0cf9fae3ccee1b4e");
    /**
     * Accepted hashes for the keyed listener class; three builds are accepted.
     */
    static final Set<String> REVIEWED_KEYED = Set.of(
            "d0955e3304db3d28f1fde804da9b5fa7244f57950c3613a3e440faa28c09aed8",
            "b3e9a6b7b055e35b485d6af557750cb5c1cc17d249f3de2a28b2f1c5bc4aafa9",
            "ab04ca76fa6bd0db8ce2c09ed47e5e4cd4ccde0ade7e9821e8af8330c11ed5ee");
    /**
     * All of these stay null when their class fails verification. classify compares
     * handler.getClass() against them with ==, so a null class never matches a real handler.
     */
    private final Class<?> refClass;
    private final Field refRegistry;
    private final Class<?> keyedClass;
    private final Field keyedExists;
    private final Field keyedInvalid;
    private final Field keyedName;
    private final Field keyedOuter;
    private final Field outerOptional;
    private final boolean registryReviewed;

    private ForgeHolderClassifier(
            Class<?> refClass, Field refRegistry,
            Class<?> keyedClass, Field keyedExists, Field keyedInvalid,
            Field keyedName, Field keyedOuter, Field outerOptional,
            boolean registryReviewed) {
        this.registryReviewed = registryReviewed;
        this.refClass = refClass;
        this.refRegistry = refRegistry;
        this.keyedClass = keyedClass;
        this.keyedExists = keyedExists;
        this.keyedInvalid = keyedInvalid;
        this.keyedName = keyedName;
        this.keyedOuter = keyedOuter;
        this.outerOptional = outerOptional;
    }

    /** Resolves and verifies the three classes against the reviewed hash sets. */
    public static ForgeHolderClassifier resolve(ClassLoader loader) {
        return resolve(loader, REVIEWED_REF, REVIEWED_KEYED, REVIEWED_REGISTRY);
    }

    /**
     * Each implementation is verified independently. A mismatch in any one of
     * them only disables that eliding path; the others keep working, and a
     * failure in one never discards a successfully indexed layout in another.
     */
    static ForgeHolderClassifier resolve(
            ClassLoader loader, Set<String> refHashes, Set<String> keyedHashes, Set<String> registryHashes) {
        // Each of the three blocks starts in the rejected state and resets to it in its catch, so
        // values assigned before an exception never leak into the result.
        boolean registryReviewed = false;
        try {
            // Loading with initialize set to false means resolving never runs the class's static
            // initialiser.
            Class<?> registry = Class.forName(REGISTRY_CLASS, false, loader);
            registryReviewed = registryHashes.contains(hash(loader, registry));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            registryReviewed = false;
        }

        Class<?> ref = null;
        Field refRegistry = null;
        try {
            Class<?> c = Class.forName(REF_CLASS, false, loader);
            if (refHashes.contains(hash(loader, c))
                    && fieldsAre(c, "field", "injectedObject", "isValid", "registry")) {
                Field f = c.getDeclaredField("registry");
                // trySetAccessible returns false instead of throwing when access is denied, which
                // leaves ref and refRegistry null.
                if (f.getType() == ForgeRegistry.class
                        && !Modifier.isStatic(f.getModifiers())
                        && f.trySetAccessible()) {
                    ref = c;
                    refRegistry = f;
                }
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            ref = null;
            refRegistry = null;
        }

        Class<?> keyed = null;
        Field exists = null;
        Field invalid = null;
        Field name = null;
        Field outer = null;
        Field optional = null;
        try {
            Class<?> c = Class.forName(KEYED_CLASS, false, loader);
            // RegistryObject is loaded too because optionalRegistry is read from the outer
            // instance reached through this$0, not from the listener itself.
            Class<?> objectClass = Class.forName(OBJECT_CLASS, false, loader);
            if (keyedHashes.contains(hash(loader, c))
                    && fieldsAre(c, "registryExists", "invalidRegistry", "val$registryName", "val$modid", "val$callerStack", "this$0")) {
                Field e = c.getDeclaredField("registryExists");
                Field i = c.getDeclaredField("invalidRegistry");
                Field n = c.getDeclaredField("val$registryName");
                Field o = c.getDeclaredField("this$0");
                Field opt = objectClass.getDeclaredField("optionalRegistry");
                // Every field type is checked and every field made accessible before any is
                // stored, so one failing field leaves all six null together.
                if (e.getType() == boolean.class
                        && i.getType() == boolean.class
                        && n.getType() == ResourceLocation.class
                        && o.getType() == objectClass
                        && opt.getType() == boolean.class
                        && e.trySetAccessible()
                        && i.trySetAccessible()
                        && n.trySetAccessible()
                        && o.trySetAccessible()
                        && opt.trySetAccessible()) {
                    keyed = c;
                    exists = e;
                    invalid = i;
                    name = n;
                    outer = o;
                    optional = opt;
                }
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            keyed = null;
            exists = null;
            invalid = null;
            name = null;
            outer = null;
            optional = null;
        }
        // Any mix of null and resolved parts is valid here; the accessors and classify test each
        // part on its own.
        return new ForgeHolderClassifier(ref, refRegistry, keyed, exists, invalid, name, outer, optional, registryReviewed);
    }

    public boolean registryClassReviewed() {
        return registryReviewed;
    }

    public boolean indexesObjectHolderRefs() {
        return refClass != null;
    }

    public boolean indexesRegistryKeyHandlers() {
        return keyedClass != null;
    }

    /**
     * Never throws. A null handler, an unrecognised class or a failed reflective read all produce
     * ALWAYS, which is the answer that always runs the handler.
     */
    @Override
    public Object classify(Object handler) {
        if (handler == null) {
            return HolderDispatchIndex.ALWAYS;
        }
        Class<?> type = handler.getClass();
        try {
            if (type == refClass) {
                // A handler whose registry field is null or not a ForgeRegistry falls through to
                // ALWAYS, as does a registry with no name.
                Object registry = refRegistry.get(handler);
                if (registry instanceof ForgeRegistry<?> forgeRegistry) {
                    ResourceLocation key = forgeRegistry.getRegistryName();
                    return key == null ? HolderDispatchIndex.ALWAYS : key;
                }
                return HolderDispatchIndex.ALWAYS;
            }
            if (type == keyedClass) {
                // For example, take a listener with a non-null name. If invalidRegistry or
                // registryExists is true, the name is returned as a settled key. If both are false
                // and the outer object's optionalRegistry is false, it returns UNSETTLED so the
                // index is rebuilt later. If optionalRegistry is true, the name is returned.
                ResourceLocation key = (ResourceLocation) keyedName.get(handler);
                if (key == null) {
                    return HolderDispatchIndex.ALWAYS;
                }
                if (keyedInvalid.getBoolean(handler)) {
                    return key;
                }
                if (keyedExists.getBoolean(handler)) {
                    return key;
                }
                // A null outer instance cannot be checked for optionalRegistry, so the handler
                // stays ALWAYS.
                Object outer = keyedOuter.get(handler);
                if (outer == null) {
                    return HolderDispatchIndex.ALWAYS;
                }
                return outerOptional.getBoolean(outer) ? key : HolderDispatchIndex.UNSETTLED;
            }
        } catch (IllegalAccessException | RuntimeException failure) {
            return HolderDispatchIndex.ALWAYS;
        }
        // Handlers of any class other than the two resolved ones reach this line.
        return HolderDispatchIndex.ALWAYS;
    }

    /**
     * Both sides are compared as sets, so the order of the names and duplicate names do not
     * matter. Static fields are skipped, so adding or removing static fields never changes the
     * result.
     */
    private static boolean fieldsAre(Class<?> type, String... names) {
        Set<String> expected = new TreeSet<>(Set.of(names));
        Set<String> actual = new TreeSet<>();
        for (Field field : type.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                actual.add(field.getName());
            }
        }
        return expected.equals(actual);
    }

    static String hash(ClassLoader loader, Class<?> type) {
        // The class is mapped to its resource path; for example "a.b.C" becomes "a/b/C.class". The
        // bytes are read through the given loader, not through the Class object.
        String resource = type.getName().replace('.', '/') + ".class";
        try (InputStream in = loader.getResourceAsStream(resource)) {
            // A missing resource gives an empty string rather than an exception, so a class whose
            // bytes cannot be found never matches a reviewed hash.
            if (in == null) {
                return "";
            }
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(in.readAllBytes()));
        } catch (IOException | NoSuchAlgorithmException | RuntimeException failure) {
            return "";
        }
    }
}
