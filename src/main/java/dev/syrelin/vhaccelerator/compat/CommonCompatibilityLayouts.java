/*
 * Decides which mixin groups and mixin classes count as common compatibility patches under one
 * package prefix, checks whether the target mods' bytecode still has the layout those patches rely
 * on, and supplies a fixed descriptive contract map for each group. problems sends most groups to
 * per-mod layout classes. For the CraftTweaker removals, Decocraft and FerriteCore groups it
 * inspects ASM class trees itself, through the caller's ClassLookup. The private helpers follow
 * one pattern: resolve a class through find, test a member by name, descriptor and access bits,
 * and append a readable message to the shared list instead of throwing. For the groups checked
 * here, an empty list means no mismatch was found.
 */
package dev.syrelin.vhaccelerator.compat;

import dev.syrelin.vhaccelerator.compat.ae2things.Ae2ThingsDiskLayouts;
import dev.syrelin.vhaccelerator.compat.buildinggadgets.BuildingGadgetsTemplateLayouts;
import dev.syrelin.vhaccelerator.compat.lootjs.LootJsRegexFilterLayouts;
import dev.syrelin.vhaccelerator.compat.statecodec.StateCodecLayouts;
import dev.syrelin.vhaccelerator.compat.thermalfuels.ThermalFuelLayouts;
import dev.syrelin.vhaccelerator.compat.worldzones.WorldZonesLayouts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Has only static members; the private constructor below blocks instantiation.
 */
public final class CommonCompatibilityLayouts {
    /**
     * Ends with a dot. Group names are BASE plus a package suffix with no trailing dot, and class
     * names are BASE plus suffix plus simple name.
     */
    private static final String BASE = "dev.syrelin.vhaccelerator.mixin.compat.";
    private CommonCompatibilityLayouts() {}

    /**
     * Matches exact names only. The four simple names must sit directly in the
     * crafttweaker.removals package, so a class in a subpackage, or any other class in that
     * package, returns false.
     */
    public static boolean isCraftTweakerRemovalMixin(String fqn) {
        return List.of("ScriptRunIndexSessionMixin", "ScriptRunManagerOutputContextMixin", "RecipeListIndexedOutputMixin", "AccessibleRecipeMapsMixin")
                .stream().anyMatch(name -> fqn.equals(BASE + "crafttweaker.removals." + name));
    }

    /**
     * Tests exact equality against eleven group names. The constant is the receiver, so a null
     * group returns false instead of throwing.
     */
    public static boolean isCommonGroup(String group) {
        return (BASE + "vaulthunters.worldzones").equals(group)
                || (BASE + "vaulthunters.cdf").equals(group)
                || (BASE + "vaulthunters.cdflazy").equals(group)
                || (BASE + "decocraft").equals(group)
                || (BASE + "ferritecore").equals(group)
                || (BASE + "crafttweaker.removals").equals(group)
                || (BASE + "buildinggadgets").equals(group)
                || (BASE + "ae2things").equals(group)
                || (BASE + "lootjs").equals(group)
                || (BASE + "thermalfuels").equals(group)
                || (BASE + "statecodec").equals(group);
    }

    /**
     * Decocraft and FerriteCore accept any class under their package, because the prefix includes
     * the trailing dot. For example, BASE + "decocraft.Foo" matches but BASE + "decocraftx.Foo"
     * does not. The other groups name exact classes, and startup adapter mixins are delegated. A
     * null fqn passes the first three equals tests but throws at startsWith.
     */
    public static boolean isCommonMixin(String fqn) {
        return (BASE + "vaulthunters.worldzones.WorldZonesLoadMixin").equals(fqn)
                || (BASE + "vaulthunters.cdf.TieredLootTableGeneratorEagerCdfMixin").equals(fqn)
                || (BASE + "vaulthunters.cdflazy.TieredLootTableGeneratorLazyCdfMixin").equals(fqn)
                || fqn.startsWith(BASE + "decocraft.") || fqn.startsWith(BASE + "ferritecore.") || isCraftTweakerRemovalMixin(fqn) || StartupAdapterLayouts.isMixin(fqn)
                || fqn.equals(BASE + "buildinggadgets.TemplateLookupMixin")
                || fqn.equals(BASE + "ae2things.StorageManagerLoadMixin")
                || fqn.equals(BASE + "lootjs.LootJsItemFilterMixin")
                || fqn.equals(BASE + "thermalfuels.StirlingConvertedFuelsMixin")
                || fqn.equals(BASE + "thermalfuels.GourmandConvertedFuelsMixin")
                || fqn.equals(BASE + "statecodec.StateDefinitionLazyCodecMixin");
    }

    /**
     * Seven groups return whatever their layout class reports. The CraftTweaker, Decocraft and
     * FerriteCore groups fill a local list, and any other group gets an empty list. The first four
     * tests use the constant as receiver, but later ones call group.equals, so a null group throws
     * once it reaches them.
     */
    public static List<String> problems(String group, MixinTargetPreflight.ClassLookup lookup) {
        if ((BASE + "vaulthunters.worldzones").equals(group)) return WorldZonesLayouts.problems(lookup);
        List<String> problems = new ArrayList<>();
        if ((BASE + "vaulthunters.cdf").equals(group)) return VaultLootCdfLayouts.problems(lookup);
        if ((BASE + "vaulthunters.cdflazy").equals(group)) return VaultLootCdfLayouts.lazyProblems(lookup);
        if (group.equals(BASE + "buildinggadgets")) return BuildingGadgetsTemplateLayouts.problems(lookup);
        if (group.equals(BASE + "ae2things")) return Ae2ThingsDiskLayouts.problems(lookup);
        if (group.equals(BASE + "lootjs")) return LootJsRegexFilterLayouts.problems(lookup);
        if (group.equals(BASE + "thermalfuels")) return ThermalFuelLayouts.problems(lookup);
        if (group.equals(BASE + "statecodec")) return StateCodecLayouts.problems(lookup);
        // Each check appends on its own and none stops early, so one run reports every mismatch in
        // the group.
        if (group.equals(BASE + "crafttweaker.removals")) {
            freshRecipeCopies(lookup, problems);
            // The redirect needs exactly one IScriptRunner.run call inside executeRun. Zero or
            // several calls are reported with the count found.
            call(lookup, problems, "com/blamejared/crafttweaker/impl/script/scriptrun/ScriptRun",
                    "executeRun", "()V", "com/blamejared/crafttweaker/impl/script/scriptrun/runner/IScriptRunner",
                    "run", "()V");
            // The same one-call rule applies to IAction.apply inside applyActionInRun.
            call(lookup, problems, "com/blamejared/crafttweaker/impl/script/scriptrun/ScriptRunManager",
                    "applyActionInRun", "(Lcom/blamejared/crafttweaker/api/action/base/IAction;)V",
                    "com/blamejared/crafttweaker/api/action/base/IAction", "apply", "()V");
            // The method must be declared on RecipeList itself, with any access. An inherited
            // method would not be found.
            declaredMethod(lookup, problems, "com/blamejared/crafttweaker/api/recipe/RecipeList",
                    "removeByRecipeTest", "(Ljava/util/function/Predicate;)V");
            // declaredField accepts any access but needs the exact Map descriptor.
            declaredField(lookup, problems, "com/blamejared/crafttweaker/api/recipe/RecipeList", "recipes", "Ljava/util/Map;");
            declaredField(lookup, problems, "com/blamejared/crafttweaker/api/recipe/RecipeList", "byName", "Ljava/util/Map;");
            // Both removal action classes must declare output with both the private and final bits
            // set.
            for (String action : List.of("com/blamejared/crafttweaker/api/action/recipe/ActionRemoveRecipeByOutput", "com/blamejared/crafttweaker/api/action/recipe/generic/ActionRemoveGenericRecipeByOutput"))
                privateFinalField(lookup, problems, action, "output", "Lcom/blamejared/crafttweaker/api/ingredient/IIngredient;");
            String tag = "com/blamejared/crafttweaker/api/ingredient/type/TagIngredient";
            // Both TagIngredient methods must be public and declared in TagIngredient itself.
            method(lookup, problems, tag, "getItems", "()[Lcom/blamejared/crafttweaker/api/item/IItemStack;");
            method(lookup, problems, tag, "matches", "(Lcom/blamejared/crafttweaker/api/item/IItemStack;Z)Z");
            // Neither item class may declare any method named matches, whatever its descriptor, so
            // both keep IItemStack's version. A class whose bytecode cannot be found is also
            // reported.
            for (String item : List.of("com/blamejared/crafttweaker/api/item/MCItemStack", "com/blamejared/crafttweaker/api/item/MCItemStackMutable")) noDeclaredMethod(lookup, problems, item, "matches");
            // IItemStack must declare matches as public with this exact descriptor.
            method(lookup, problems, "com/blamejared/crafttweaker/api/item/IItemStack", "matches", "(Lcom/blamejared/crafttweaker/api/item/IItemStack;Z)Z");
        } else if (group.equals(BASE + "decocraft")) {
            // Decocraft needs two public methods with exact descriptors.
            method(lookup, problems, "com/razz/decocraft/models/bbmodel/BBModelLoader", "loadModel", "(Ljava/io/Reader;)Lcom/razz/decocraft/models/bbmodel/BBModel;");
            method(lookup, problems, "com/razz/decocraft/utils/JsonParser", "parseModel", "(Ljava/lang/String;Ljava/util/zip/ZipFile;)Lcom/razz/decocraft/models/bbmodel/BBModel;");
            field(lookup, problems, "com/razz/decocraft/models/bbmodel/BBModel", "textures", "Ljava/util/List;");
            // The dollar sign is the binary name of the nested Texture class. Each of the three
            // names must be a public String field on it.
            for (String name : List.of("source", "path", "relative_path")) field(lookup, problems, "com/razz/decocraft/models/bbmodel/BBModelParts$Texture", name, "Ljava/lang/String;");
        } else if (group.equals(BASE + "ferritecore")) {
            // FerriteCore: each method must be public and declared directly in the named class or
            // interface.
            method(lookup, problems, "malte0811/ferritecore/ducks/FastMapStateHolder", "getStateMap", "()Lmalte0811/ferritecore/fastmap/FastMap;");
            method(lookup, problems, "malte0811/ferritecore/ducks/FastMapStateHolder", "getStateIndex", "()I");
            method(lookup, problems, "malte0811/ferritecore/fastmap/FastMap", "getValue", "(ILjava/lang/Object;)Ljava/lang/Comparable;");
            method(lookup, problems, "malte0811/ferritecore/fastmap/FastMap", "getPropertySet", "()Lcom/google/common/collect/ImmutableSet;");
            method(lookup, problems, "malte0811/ferritecore/classloading/FastImmutableMapDefiner", "makeMap", "(Lmalte0811/ferritecore/ducks/FastMapStateHolder;)Lcom/google/common/collect/ImmutableMap;");
        }
        // Reached by the three inline groups and by any unrecognised group, which gets an empty
        // list.
        return problems;
    }

    /**
     * Tests run in order and the first match wins. Groups that are not matched fall through to
     * CompatibilityInventory.reference.
     */
    public static java.util.Map<String, Object> contract(String group) {
        if ((BASE + "vaulthunters.worldzones").equals(group)) return WorldZonesLayouts.contract();
        if (StartupAdapterLayouts.isGroup(group)) return StartupAdapterLayouts.contract(group);
        if ((BASE + "vaulthunters.cdf").equals(group)) return VaultLootCdfLayouts.contract();
        if ((BASE + "vaulthunters.cdflazy").equals(group)) return VaultLootCdfLayouts.lazyContract();
        if ((BASE + "thermalfuels").equals(group)) return ThermalFuelLayouts.contract();
        if ((BASE + "statecodec").equals(group)) return StateCodecLayouts.contract();
        // This Map.of call uses ten key-value pairs, the most Map.of accepts, so one more key
        // would need Map.ofEntries. Map.of also throws on a duplicate key or a null value when the
        // call runs.
        if (group.equals(BASE + "buildinggadgets")) return java.util.Map.of(
                "contractVersion", Integer.valueOf(1), "modId", "buildinggadgets",
                "supportedVersions", List.of("3.13.2-build.21+mc1.18.2"),
                "setting", "compatibility.compactBuildingGadgetsTemplates",
                "settingDefault", Boolean.valueOf(true),
                "sides", List.of("DEDICATED_SERVER"),
                "selection", "known discovery, reviewed archive and Guava; common master and manual setting; Compare Mode off",
                "activation", "confirmed fresh-method return hooks; runtime reflection and coordinate semantics fail closed",
                "injectionSites", List.of("Template.deserialize/normalize/rotate(Axis,Rotation)/mirror RETURN"),
                "requiredDependencies", List.of("original Template.map identity and final layout", "Guava 31.0.1 JdkBackedImmutableMap delegateMap and ordered entries", "reviewed BlockPos/Vec3i coordinate equality and hashes"));
        // It has the same ten keys as the BuildingGadgets map, and the sides differ: this one
        // lists both client and dedicated server.
        if (group.equals(BASE + "ae2things")) return java.util.Map.of(
                "contractVersion", Integer.valueOf(1), "modId", "ae2things",
                "supportedVersions", List.of("any version with the reviewed StorageManager/DataStorage layout"),
                "setting", "compatibility.shareAe2ThingsDiskStrings",
                "settingDefault", Boolean.valueOf(true),
                "sides", List.of("CLIENT", "DEDICATED_SERVER"),
                "selection", "known discovery and mod presence; common master and setting; Compare Mode off",
                "activation", "readNbt RETURN hook confirmed; layout or reflection problems keep the loaded tree as built",
                "injectionSites", List.of("StorageManager.readNbt(CompoundTag) RETURN"),
                "requiredDependencies", List.of("StorageManager.disks:java.util.Map private final", "DataStorage.stackKeys:net.minecraft.nbt.ListTag public", "net.minecraft.nbt.StringTag immutable, copy() returns itself"));
        // Dependency strings describe the LootJS redirect shape in words. This class checks none
        // of it here, since problems defers this group to LootJsRegexFilterLayouts.
        if (group.equals(BASE + "lootjs")) return java.util.Map.of(
                "contractVersion", Integer.valueOf(1), "modId", "lootjs",
                "supportedVersions", List.of("any LootJS/KubeJS pair with the reviewed ofItemFilter and IngredientJS layout (reviewed: LootJS 2.7.7, KubeJS 1802.5.5-build.569)"),
                "setting", "compatibility.shortCircuitLootJsRegexFilters",
                "settingDefault", Boolean.valueOf(true),
                "sides", List.of("CLIENT", "DEDICATED_SERVER"),
                "selection", "known discovery and LootJS plus KubeJS presence; common master and setting; Compare Mode off",
                "activation", "redirect confirmed; only an exact RegexIngredientJS takes the short-circuit, any exception reruns the original check",
                "injectionSites", List.of("LootJSPlugin.ofItemFilter(Object) IngredientJS.isEmpty() redirect"),
                "requiredDependencies", List.of("ofItemFilter calls IngredientJS.isEmpty() exactly once", "IngredientJS.isEmpty = getFirst().isEmpty(); getFirst/getStacks default bodies as reviewed", "RegexIngredientJS does not override isEmpty/getFirst/getStacks/getCount", "ItemStackJS.getList() static"));
        // contractVersion is 3, and settingDefault is autoboxed from the literal. The
        // requiredDependencies strings describe the same constraints that problems checks for this
        // group, so the two should be edited together.
        if (group.equals(BASE + "crafttweaker.removals")) return java.util.Map.of(
                "contractVersion", Integer.valueOf(3), "modId", "crafttweaker", "supportedVersions", List.of("9.1.213"),
                "setting", "optimizations.indexCraftTweakerRecipeRemovals", "settingDefault", true,
                "sides", List.of("CLIENT", "DEDICATED_SERVER"),
                "selection", "known discovery and exact version; dedicated requires common master, setting and Compare Mode off; clients retain context-only hooks independently of optimization settings",
                "activation", "indexing requires common master, setting, Compare Mode off and confirmed whole-group application; context-only execution earns no optimization credit",
                "injectionSites", List.of("ScriptRun.executeRun IScriptRunner.run redirect", "ScriptRunManager.applyActionInRun IAction.apply redirect", "AccessibleElementsProvider.recipeManager fresh-copy publication HEAD", "RecipeList.removeByRecipeTest candidate dispatch at HEAD"),
                "requiredDependencies", List.of("RecipeList.recipes/byName:java.util.Map", "one IScriptRunner.run invocation", "one IAction.apply invocation", "ActionRemoveRecipeByOutput.output:IIngredient private final", "ActionRemoveGenericRecipeByOutput.output:IIngredient private final", "TagIngredient.getItems()/matches(IItemStack,boolean) public", "MCItemStack and MCItemStackMutable inherit IItemStack.matches unchanged", "server and client fixRecipeManager fresh HashMap copies before provider publication"));
        // This map and the FerriteCore one carry no contractVersion, selection or activation keys,
        // and add competingOwner instead. Decocraft lists requiredFields where the others use
        // requiredDependencies.
        if (group.equals(BASE + "decocraft")) return java.util.Map.of("modId", "decocraft", "supportedVersions",
                List.of("3.0.4-1.18.2"), "setting", "compatibility.trimDecocraftModels", "settingDefault", true,
                "sides", List.of("CLIENT", "DEDICATED_SERVER"), "competingOwner", "none declared; unknown layouts reject",
                "injectionSites", List.of("BBModelLoader.loadModel(Reader):BBModel RETURN", "JsonParser.parseModel(String,ZipFile):BBModel HEAD/RETURN"),
                "requiredFields", List.of("BBModel.textures:java.util.List", "BBModelParts$Texture.source/path/relative_path:java.lang.String"));
        // FerriteCore's dependencies name the same five methods that problems requires to be
        // public.
        if (group.equals(BASE + "ferritecore")) return java.util.Map.of("modId", "ferritecore", "supportedVersions",
                List.of("4.2.2"), "setting", "compatibility.compactFerriteCorePropertyMaps", "settingDefault", true,
                "sides", List.of("CLIENT", "DEDICATED_SERVER"), "competingOwner", "FerriteCore owns FastMap; VHA only removes its per-state view",
                "injectionSites", List.of("StateHolder.populateNeighbours TAIL", "StateHolder property getters/setter map reads"),
                "requiredDependencies", List.of("FastMapStateHolder.getStateMap/getStateIndex", "FastMap.getValue/getPropertySet", "FastImmutableMapDefiner.makeMap"));
        // Any group not matched above, including unknown names, is resolved by
        // CompatibilityInventory.
        return CompatibilityInventory.reference(group);
    }

    /**
     * Searches only the methods declared in the class node, with any access, for an exact name and
     * descriptor, and returns the first match. It returns null and records a problem when the
     * class cannot be resolved or the method is absent. Callers use the returned node to scan its
     * instructions.
     */
    private static MethodNode declaredMethod(MixinTargetPreflight.ClassLookup lookup, List<String> problems,
                                             String className, String name, String descriptor) {
        ClassNode node = find(lookup, className);
        MethodNode method = node == null ? null : node.methods.stream().filter(candidate -> candidate.name.equals(name) && candidate.desc.equals(descriptor)).findFirst().orElse(null);
        if (method == null) problems.add("required method missing: " + className + "." + name + descriptor);
        return method;
    }

    // Verifies that fixRecipeManager publishes freshly copied recipe maps as its last call.
    private static void freshRecipeCopies(MixinTargetPreflight.ClassLookup lookup, List<String> problems) {
        // The provider's recipeManager and both fixRecipeManager methods share this descriptor.
        String signature = "(Lnet/minecraft/world/item/crafting/RecipeManager;)V";
        // Only the method's existence matters here, so the returned node is dropped.
        declaredMethod(lookup, problems, "com/blamejared/crafttweaker/impl/helper/AccessibleElementsProvider", "recipeManager", signature);
        for (String owner : List.of(
                "com/blamejared/crafttweaker/impl/script/ScriptReloadListener",
                "com/blamejared/crafttweaker/impl/script/RecipeManagerScriptLoader")) {
            // The server and client loaders are each checked separately, and each one's problems
            // carry its owner name.
            MethodNode loader = declaredMethod(lookup, problems, owner, "fixRecipeManager", signature);
            MethodNode converter = declaredMethod(lookup, problems, owner, "lambda$fixRecipeManager$0",
                    "(Lcom/blamejared/crafttweaker/mixin/common/access/recipe/AccessRecipeManager;Lnet/minecraft/world/item/crafting/RecipeType;Ljava/util/Map;)Ljava/util/Map;");
            // Bytecode checks are skipped when either method is missing, because declaredMethod
            // has already recorded that.
            if (loader == null || converter == null) continue;
            // Counts HashMap(Map) copy-constructor calls in the loader method.
            int outerCopies = 0;
            boolean published = false;
            // Walks instructions in order and looks only at method calls, so field accesses,
            // returns and other instructions never affect the result.
            for (var iterator = loader.instructions.iterator(); iterator.hasNext();) {
                AbstractInsnNode instruction = iterator.next();
                if (!(instruction instanceof MethodInsnNode call)) continue;
                if (call.owner.equals("java/util/HashMap") && call.name.equals("<init>")
                        && call.desc.equals("(Ljava/util/Map;)V")) outerCopies++;
                // Once the recipeManager call on IAccessibleElementsProvider is seen, every later
                // method call adds one problem. A repeated recipeManager call takes the first
                // branch and is not reported. For example, two HashMap copies, then the provider
                // call, then a return give no problem, while a logging call after the provider
                // call gives one.
                if (call.owner.equals("com/blamejared/crafttweaker/platform/helper/IAccessibleElementsProvider")
                        && call.name.equals("recipeManager") && call.desc.equals(signature)) published = true;
                else if (published) problems.add("code executes after fresh recipe-map publication: " + owner);
            }
            // Needs exactly two outer copies. One or three copies are reported, and so is a loader
            // that never publishes.
            if (outerCopies != 2 || !published) problems.add("fresh recipe-map copy boundary changed: " + owner);
            // The converter must copy each per-type map exactly once. This counts HashMap(Map)
            // calls anywhere in it, without regard to position.
            long innerCopies = StreamSupport.stream(converter.instructions.spliterator(), false).filter(instruction ->
                    instruction instanceof MethodInsnNode call && call.owner.equals("java/util/HashMap")
                            && call.name.equals("<init>") && call.desc.equals("(Ljava/util/Map;)V")).count();
            if (innerCopies != 1) problems.add("fresh per-type map copy changed: " + owner);
        }
    }

    /**
     * Accepts any access and requires the exact descriptor. An unresolved class is reported with
     * the same message as a missing field.
     */
    private static void declaredField(MixinTargetPreflight.ClassLookup lookup, List<String> problems, String className, String name, String descriptor) {
        ClassNode node = find(lookup, className);
        if (node == null || node.fields.stream().noneMatch(field -> field.name.equals(name) && field.desc.equals(descriptor)))
            problems.add("required field missing: " + className + "." + name + ":" + descriptor);
    }
    /**
     * 0x0002 is the JVM private flag and 0x0010 the final flag. Both bits must be set, and other
     * bits such as static are not checked.
     */
    private static void privateFinalField(MixinTargetPreflight.ClassLookup lookup, List<String> problems, String className, String name, String descriptor) {
        ClassNode node = find(lookup, className);
        int requiredAccess = 0x0002 | 0x0010;
        if (node == null || node.fields.stream().noneMatch(field -> field.name.equals(name) && field.desc.equals(descriptor) && (field.access & requiredAccess) == requiredAccess))
            problems.add("required private final field missing: " + className + "." + name + ":" + descriptor);
    }
    /**
     * Counts only call instructions whose owner, name and descriptor all match exactly, so a call
     * made through a different owner type is not counted. Exactly one match is required, and the
     * message includes the number found.
     */
    private static void call(MixinTargetPreflight.ClassLookup lookup, List<String> problems, String className,
                             String methodName, String methodDesc, String targetOwner, String targetName, String targetDesc) {
        MethodNode method = declaredMethod(lookup, problems, className, methodName, methodDesc);
        // A missing method has already been reported by declaredMethod.
        if (method == null) return;
        int matches = 0;
        for (var iterator = method.instructions.iterator(); iterator.hasNext();) {
            AbstractInsnNode instruction = iterator.next();
            if (instruction instanceof MethodInsnNode call && call.owner.equals(targetOwner)
                    && call.name.equals(targetName) && call.desc.equals(targetDesc)) matches++;
        }
        if (matches != 1) problems.add("required invocation count must be one: " + className + "." + methodName
                + " -> " + targetOwner + "." + targetName + targetDesc + "; found " + matches);
    }

    /**
     * Turns any exception or linkage error from the lookup, such as NoClassDefFoundError, into
     * null. Every caller then handles a failed lookup the same way as an absent class.
     */
    private static ClassNode find(MixinTargetPreflight.ClassLookup lookup, String className) {
        try { return lookup.find(className); } catch (Exception | LinkageError ignored) { return null; }
    }
    /**
     * Matches on name alone, with any descriptor or access. Unlike the other helpers, it reports
     * an unresolved class with its own distinct message.
     */
    private static void noDeclaredMethod(MixinTargetPreflight.ClassLookup lookup, List<String> problems, String className, String name) {
        ClassNode node = find(lookup, className);
        if (node == null) problems.add("class bytecode unavailable: " + className);
        else if (node.methods.stream().anyMatch(method -> method.name.equals(name))) problems.add("method must not be overridden: " + className + "." + name);
    }
    /**
     * 0x0001 is the JVM public flag. Static and final fields also pass, because only that bit is
     * tested.
     */
    private static void field(MixinTargetPreflight.ClassLookup lookup, List<String> problems, String className, String name, String descriptor) {
        ClassNode node = find(lookup, className);
        if (node == null || node.fields.stream().noneMatch(field -> field.name.equals(name) && field.desc.equals(descriptor) && (field.access & 0x0001) != 0))
            problems.add("required public field missing: " + className + "." + name + ":" + descriptor);
    }

    /**
     * Requires a public method declared in this class node itself, so a public method it only
     * inherits does not satisfy the check.
     */
    private static void method(MixinTargetPreflight.ClassLookup lookup, List<String> problems, String className, String name, String descriptor) {
        ClassNode node = find(lookup, className);
        if (node == null || node.methods.stream().noneMatch(method -> method.name.equals(name) && method.desc.equals(descriptor) && (method.access & 0x0001) != 0))
            problems.add("required public method missing: " + className + "." + name + descriptor);
    }
}
