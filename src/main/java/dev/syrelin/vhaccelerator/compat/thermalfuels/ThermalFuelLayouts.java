/*
 * Checks, against ASM class trees from a lookup, that the Stirling and Gourmand fuel managers
 * still have the layout the deferral mixins rely on, and describes that deferral's compatibility
 * contract. problems runs check once per manager, and check uses find and method to load the class
 * and its members. It then compares the superclass, the convertedFuels field, the required methods
 * and the exact calls and field reads of createConvertedRecipes. Every mismatch becomes a readable
 * string, so an empty result means both managers passed. contract returns a fixed description map,
 * and no state is shared between calls.
 */
package dev.syrelin.vhaccelerator.compat.thermalfuels;

import static org.objectweb.asm.Opcodes.ACC_ABSTRACT;
import static org.objectweb.asm.Opcodes.ACC_STATIC;
import static org.objectweb.asm.Opcodes.GETFIELD;
import static org.objectweb.asm.Opcodes.GETSTATIC;
import static org.objectweb.asm.Opcodes.INVOKEINTERFACE;
import static org.objectweb.asm.Opcodes.INVOKESPECIAL;
import static org.objectweb.asm.Opcodes.INVOKEVIRTUAL;

import dev.syrelin.vhaccelerator.compat.MixinTargetPreflight;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Layout preflight for the reviewed Stirling and Gourmand fuel managers, and
 * the compatibility contract of the deferred converted-fuel scans.
 */
public final class ThermalFuelLayouts {

    /**
     * Names use ASM's slash-separated internal form so they compare directly with ClassNode and
     * instruction owners.
     */
    private static final String MANAGERS = "cofh/thermal/core/util/managers/dynamo/";
    private static final String RECIPES = "cofh/thermal/core/util/recipes/dynamo/";
    private static final String SUPER = "cofh/thermal/lib/util/managers/SingleItemFuelManager";
    private static final String STACK = "net/minecraft/world/item/ItemStack";
    private static final String STACK_DESC = "L" + STACK + ";";
    /**
     * This is a whole method descriptor (takes a RecipeManager, returns void), not a type
     * descriptor.
     */
    private static final String RECIPE_MANAGER = "(Lnet/minecraft/world/item/crafting/RecipeManager;)V";
    private static final String DYNAMO_FUEL = "Lcofh/thermal/lib/util/recipes/internal/IDynamoFuel;";
    private static final String LIST = "Ljava/util/List;";

    private ThermalFuelLayouts() {
    }

    /**
     * Stirling is checked before Gourmand, so its messages come first; one call can report
     * problems for both managers.
     */
    public static List<String> problems(MixinTargetPreflight.ClassLookup lookup) {
        var problems = new ArrayList<String>();
        check(lookup, problems, "StirlingFuelManager", "StirlingFuel");
        check(lookup, problems, "GourmandFuelManager", "GourmandFuel");
        return problems;
    }

    /**
     * Appends to problems instead of throwing, so every mismatch in one manager is reported
     * together. It returns early only when a later check would have nothing to inspect.
     */
    private static void check(
            MixinTargetPreflight.ClassLookup lookup, List<String> problems, String manager, String fuel) {
        var owner = MANAGERS + manager;
        var node = find(lookup, owner);
        // find turns any lookup failure into null, so an unloadable class is reported here the
        // same way as an absent one.
        if (node == null) {
            problems.add("Thermal bytecode unavailable: " + owner);
            return;
        }

        // A wrong superclass is reported but does not stop the remaining checks.
        if (!SUPER.equals(node.superName)) {
            problems.add(owner + " must extend " + SUPER);
        }

        // The field must match name, exact List descriptor and be non-static; a static
        // convertedFuels or one typed ArrayList counts as missing.
        if (node.fields.stream()
                .noneMatch(field -> field.name.equals("convertedFuels")
                        && field.desc.equals(LIST)
                        && (field.access & ACC_STATIC) == 0)) {
            problems.add("required instance field missing: " + owner + ".convertedFuels" + LIST);
        }

        // Each array is a name and descriptor pair; a static or abstract match counts as missing,
        // as does no match.
        for (var required :
                List.of(new String[] {"clear", "()V"}, new String[] {"getConvertedFuels", "()" + LIST})) {
            var maybe = method(node, required[0], required[1]);
            if (maybe == null || (maybe.access & (ACC_STATIC | ACC_ABSTRACT)) != 0) {
                problems.add("required instance method missing: " + owner + "." + required[0] + required[1]);
            }
        }

        var scan = method(node, "createConvertedRecipes", RECIPE_MANAGER);
        // Without a concrete scan method there are no instructions to compare, so the body checks
        // are skipped.
        if (scan == null || (scan.access & (ACC_STATIC | ACC_ABSTRACT)) != 0) {
            problems.add("required instance method missing: " + owner + ".createConvertedRecipes" + RECIPE_MANAGER);
            return;
        }

        // The scan body is pinned to its exact reviewed call order, not merely
        // to the method's existence, so a changed body is reported.
        var expected = List.of(
                INVOKEINTERFACE + " net/minecraftforge/registries/IForgeRegistry.iterator()Ljava/util/Iterator;",
                INVOKEINTERFACE + " java/util/Iterator.hasNext()Z",
                INVOKEINTERFACE + " java/util/Iterator.next()Ljava/lang/Object;",
                INVOKESPECIAL + " " + STACK + ".<init>(Lnet/minecraft/world/level/ItemLike;)V",
                INVOKEVIRTUAL + " " + owner + ".getFuel(" + STACK_DESC + ")" + DYNAMO_FUEL,
                INVOKEVIRTUAL + " " + owner + ".validFuel(" + STACK_DESC + ")Z",
                INVOKEVIRTUAL + " " + owner + ".getEnergy(" + STACK_DESC + ")I",
                INVOKEVIRTUAL + " " + owner + ".convert(" + STACK_DESC + "I)L" + RECIPES + fuel + ";",
                INVOKEINTERFACE + " java/util/List.add(Ljava/lang/Object;)Z",
                INVOKEVIRTUAL + " " + STACK + ".m_41720_()Lnet/minecraft/world/item/Item;",
                INVOKEVIRTUAL + " net/minecraft/world/item/Item.getRegistryName()Lnet/minecraft/resources/ResourceLocation;",
                INVOKEINTERFACE + " org/apache/logging/log4j/Logger.error(Ljava/lang/String;)V");
        // observed keeps order and repeats, while fields is a TreeSet, so a field read twice
        // collapses to one entry and access order does not matter.
        var observed = new ArrayList<String>();
        var fields = new TreeSet<String>();
        for (var instruction : scan.instructions) {
            if (instruction instanceof MethodInsnNode call) {
                // Each key is the numeric opcode, a space, then owner.name plus descriptor,
                // matching how the expected strings are built from the opcode constants.
                observed.add(call.getOpcode() + " " + call.owner + "." + call.name + call.desc);
            } else if (instruction instanceof FieldInsnNode field) {
                fields.add(field.getOpcode() + " " + field.owner + "." + field.name);
            }
        }

        // List equality checks order and count, so a reordered, added or removed call is reported,
        // with the full observed sequence for diagnosis.
        if (!observed.equals(expected)) {
            problems.add("reviewed body changed: " + owner + ".createConvertedRecipes calls " + observed);
        }

        // The set of field accesses is pinned as well.
        var expectedFields = new TreeSet<>(List.of(GETSTATIC + " "
                + "net/minecraftforge/registries/ForgeRegistries.ITEMS", GETFIELD + " " + owner + ".convertedFuels",
                GETSTATIC + " cofh/thermal/core/ThermalCore.LOG"));
        // Only the distinct opcode, owner and field combinations are compared, so an extra read of
        // an already expected field passes.
        if (!fields.equals(expectedFields)) {
            problems.add("reviewed body changed: " + owner + ".createConvertedRecipes field accesses " + fields);
        }
    }

    /**
     * Builds a new immutable map on each call; Map.ofEntries would throw at call time on a
     * duplicate key or a null value.
     */
    public static Map<String, Object> contract() {
        return Map.ofEntries(
                Map.entry("contractVersion", Integer.valueOf(1)),
                Map.entry("modId", "thermal_foundation"),
                Map.entry(
                        "supportedVersions",
                        List.of("any Thermal Foundation with the reviewed Stirling and Gourmand fuel manager layout"
                                + " (reviewed: thermal_foundation 1.18.2-9.2.2.58)")),
                Map.entry("setting", "compatibility.deferThermalConvertedFuels"),
                Map.entry("settingDefault", Boolean.valueOf(true)),
                Map.entry("sides", List.of("DEDICATED_SERVER")),
                Map.entry(
                        "selection",
                        "known discovery and Thermal Foundation presence; dedicated server only; common master and"
                                + " setting; Compare Mode off"),
                Map.entry(
                        "activation",
                        "whole-group layout preflight; the original createConvertedRecipes runs unchanged on the"
                                + " first getConvertedFuels() call and is dropped by the next refresh or clear()"),
                Map.entry(
                        "injectionSites",
                        List.of(
                                "StirlingFuelManager.createConvertedRecipes(RecipeManager) HEAD",
                                "StirlingFuelManager.clear() HEAD",
                                "StirlingFuelManager.getConvertedFuels() HEAD",
                                "GourmandFuelManager.createConvertedRecipes(RecipeManager) HEAD",
                                "GourmandFuelManager.clear() HEAD",
                                "GourmandFuelManager.getConvertedFuels() HEAD")),
                Map.entry(
                        "requiredDependencies",
                        List.of(
                                "both managers extend SingleItemFuelManager and keep the instance field"
                                        + " convertedFuels:java.util.List",
                                "createConvertedRecipes pinned to its reviewed ordered calls and field accesses; it"
                                        + " writes only convertedFuels",
                                "no other reviewed mod reads getConvertedFuels() on a server; Thermal Expansion's JEI"
                                        + " plugin is the only reader")));
    }

    /**
     * Returns the first method matching both name and descriptor, or null. Callers treat null as a
     * missing method.
     */
    private static MethodNode method(ClassNode owner, String name, String descriptor) {
        return owner.methods.stream()
                .filter(method -> method.name.equals(name) && method.desc.equals(descriptor))
                .findFirst()
                .orElse(null);
    }

    /**
     * Catching LinkageError as well as Exception keeps class-loading failures from escaping the
     * preflight; both become null.
     */
    private static ClassNode find(MixinTargetPreflight.ClassLookup lookup, String owner) {
        try {
            return lookup.find(owner);
        } catch (Exception | LinkageError unavailable) {
            return null;
        }
    }

}
