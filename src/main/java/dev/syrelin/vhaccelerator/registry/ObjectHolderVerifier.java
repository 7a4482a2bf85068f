/*
 * Checks Forge object-holder handlers against the live registries. runAndLog copies the handler
 * set out of ObjectHolderRegistry by reflection, hands it to verify, and then reports the summary
 * line through info and each detail through warn. verify sorts each handler by its exact class
 * name. For an ObjectHolderRef it compares the static field's value with the registry value by
 * identity. For the anonymous RegistryObject handler it compares the object's presence with
 * whether the registry holds a non-dummied entry. Anything that cannot be inspected counts as
 * skipped.
 */
package dev.syrelin.vhaccelerator.registry;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.ObjectHolderRegistry;
import net.minecraftforge.registries.RegistryManager;
import net.minecraftforge.registries.RegistryObject;

/**
 * Checks that every {@code @ObjectHolder} field reference is still bound to the registry's value, and that every
 * {@code RegistryObject} is present exactly when its registry holds a non-dummied entry for it.
 */
public final class ObjectHolderVerifier {
    /**
     * Findings past this cap still count toward mismatches and skipped but get no text. With 25
     * mismatches, for example, only the first 20 appear in details.
     */
    private static final int MAX_DETAILS = 20;

    private ObjectHolderVerifier() {
    }

    /**
     * Outcome of one verification pass.
     *
     * @param refsChecked      {@code ObjectHolderRef} fields verified against a live registry entry.
     * @param registryObjectsChecked {@code RegistryObject} handlers verified against their registry.
     * @param skipped          Entries that could not be inspected.
     * @param mismatches       Bindings that disagree with their registry.
     * @param details          The first few findings in words, capped at {@value ObjectHolderVerifier#MAX_DETAILS}.
     */
    public record Result(
            int refsChecked,
            int registryObjectsChecked,
            int skipped,
            int mismatches,
            List<String> details) {
        public String summaryLine() {
            return "Object-holder verifier: checked " + this.refsChecked + " ObjectHolderRef fields and "
                    + this.registryObjectsChecked + " RegistryObject handlers, " + this.mismatches
                    + " mismatches, " + this.skipped + " skipped";
        }
    }

    /**
     * Verify the live object holders and log the summary and details through the supplied consumers. Never throws.
     */
    public static void runAndLog(Consumer<String> info, Consumer<String> warn) {
        // The outer catch covers errors too, so a failed lookup or a failing info consumer ends in
        // one warning rather than a thrown exception.
        try {
            Result result = verify(liveHandlers());
            info.accept(result.summaryLine());
            result.details().forEach(warn);
        } catch (Throwable failure) {
            try {
                warn.accept("Object-holder verifier failed: " + failure);
            } catch (Throwable ignored) {
                // Reporting itself failed; nothing left to do.
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Collection<?> liveHandlers() throws ReflectiveOperationException {
        var field = ObjectHolderRegistry.class.getDeclaredField("objectHolders");
        if (!field.trySetAccessible()) {
            throw new IllegalAccessException("objectHolders");
        }
        // The set is copied while this class monitor is held, and verify then walks the copy
        // rather than the live set.
        synchronized (ObjectHolderRegistry.class) {
            return new ArrayList<>((Set<Object>) field.get(null));
        }
    }

    /**
     * Verify the given object-holder handlers against the registries as they stand now.
     */
    public static Result verify(Collection<?> handlers) {
        int refs = 0;
        int objects = 0;
        int skipped = 0;
        int mismatches = 0;
        List<String> details = new ArrayList<>();
        try {
            // The method is looked up once for every handler. If the lookup fails, the outer catch
            // records that the verifier stopped early and every count stays at zero.
            Method isDummied = ForgeRegistry.class.getDeclaredMethod("isDummied", ResourceLocation.class);
            // The result is ignored; if access is refused, each invoke throws, and that handler is
            // counted as skipped with a detail.
            isDummied.trySetAccessible();
            for (Object handler : handlers) {
                try {
                    if (handler == null) {
                        skipped++;
                        continue;
                    }
                    String type = handler.getClass().getName();
                    // The comparison is by exact name, so a subclass of either handler type falls
                    // to the final else and is skipped.
                    if (type.equals("net.minecraftforge.registries.ObjectHolderRef")) {
                        Object registry = read(handler, "registry");
                        ResourceLocation key = (ResourceLocation) read(handler, "injectedObject");
                        Field target = (Field) read(handler, "field");
                        // The order matters: isValid is read only after the nulls are ruled out,
                        // and isDummied is invoked only for keys the registry contains.
                        if (!(registry instanceof ForgeRegistry<?> forge) || key == null || target == null
                                || !(boolean) read(handler, "isValid") || !target.trySetAccessible()
                                || !forge.containsKey(key) || (boolean) isDummied.invoke(forge, key)) {
                            skipped++;
                            continue;
                        }
                        refs++;
                        Object expected = forge.getValue(key);
                        Object actual = target.get(null);
                        // This is an identity check, so an equal but distinct instance still
                        // counts as a mismatch.
                        if (actual != expected) {
                            mismatches++;
                            addDetail(details, "holder " + target.getDeclaringClass().getName() + "."
                                    + target.getName() + " for " + key + " in " + forge.getRegistryName()
                                    + " holds " + actual + ", registry has " + expected);
                        }
                    } else if (type.equals("net.minecraftforge.registries.RegistryObject$2")) {
                        // These are the synthetic fields of the anonymous class: the enclosing
                        // RegistryObject and the captured registry name.
                        Object outer = read(handler, "this$0");
                        ResourceLocation registryName = (ResourceLocation) read(handler, "val$registryName");
                        if (!(outer instanceof RegistryObject<?> object) || registryName == null
                                || object.getId() == null) {
                            skipped++;
                            continue;
                        }
                        // A registry name with no active registry is counted as skipped rather
                        // than as a mismatch.
                        ForgeRegistry<?> forge = RegistryManager.ACTIVE.getRegistry(registryName);
                        if (forge == null) {
                            skipped++;
                            continue;
                        }
                        objects++;
                        ResourceLocation id = object.getId();
                        // For example, a present object whose id is dummied gets false here and is
                        // reported as present while the registry lacks it.
                        boolean shouldBePresent = forge.containsKey(id) && !(boolean) isDummied.invoke(forge, id);
                        if (object.isPresent() != shouldBePresent) {
                            mismatches++;
                            addDetail(details, "registry object " + id + " in " + registryName + " is "
                                    + (object.isPresent() ? "present" : "absent") + ", registry "
                                    + (shouldBePresent ? "contains" : "lacks") + " it");
                        }
                    } else {
                        skipped++;
                    }
                } catch (Throwable handlerFailure) {
                    // A failure on one handler is counted and described, and the loop goes on with
                    // the next.
                    skipped++;
                    addDetail(details, "could not check a handler: " + handlerFailure);
                }
            }
        } catch (Throwable failure) {
            // The counts gathered before the failure are still returned.
            addDetail(details, "verifier stopped early: " + failure);
        }
        return new Result(refs, objects, skipped, mismatches, details);
    }

    private static void addDetail(List<String> details, String text) {
        if (details.size() < MAX_DETAILS) {
            details.add("Object-holder verifier: " + text);
        }
    }

    private static Object read(Object target, String name) throws ReflectiveOperationException {
        var field = target.getClass().getDeclaredField(name);
        // If this throws, the per-handler catch in verify turns it into a skipped entry.
        field.setAccessible(true);
        return field.get(target);
    }
}
