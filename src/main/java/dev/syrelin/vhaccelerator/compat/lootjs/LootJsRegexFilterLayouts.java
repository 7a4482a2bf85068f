/*
 * Checks, by reading class bytecode through a MixinTargetPreflight.ClassLookup, that the LootJS
 * plugin and the KubeJS ingredient and stack classes have exactly the method shapes and call
 * sequences listed here, and returns one human-readable problem per failed check, so an empty list
 * means every check passed. problems resolves all four classes first and returns early if any is
 * missing, because every later check reads them. Method bodies are compared as ordered lists of
 * call strings built by calls, so any added, removed or reordered invocation shows up as a change.
 */
package dev.syrelin.vhaccelerator.compat.lootjs;

import dev.syrelin.vhaccelerator.compat.MixinTargetPreflight;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public final class LootJsRegexFilterLayouts {
  private static final String PLUGIN = "com/almostreliable/lootjs/kube/LootJSPlugin";
  private static final String INGREDIENT = "dev/latvian/mods/kubejs/item/ingredient/IngredientJS";
  private static final String REGEX = "dev/latvian/mods/kubejs/item/ingredient/RegexIngredientJS";
  private static final String STACK = "dev/latvian/mods/kubejs/item/ItemStackJS";
  private static final String STACK_DESC = "L" + STACK + ";";
  /**
   * JVM descriptor for a method taking one Object and returning LootJS's ItemFilter.
   */
  public static final String OF_ITEM_FILTER_DESC =
      "(Ljava/lang/Object;)Lcom/almostreliable/lootjs/filters/ItemFilter;";

  private LootJsRegexFilterLayouts() {}

  /**
   * Problems appear in check order; if for example only REGEX cannot be found, the result is
   * exactly one entry and no method checks run.
   */
  public static List<String> problems(MixinTargetPreflight.ClassLookup lookup) {
    List<String> problems = new ArrayList<>();

    ClassNode plugin = find(lookup, PLUGIN);
    ClassNode ingredient = find(lookup, INGREDIENT);
    ClassNode regex = find(lookup, REGEX);
    ClassNode stack = find(lookup, STACK);

    if (plugin == null) {
      problems.add("LootJS plugin bytecode unavailable");
    }
    if (ingredient == null) {
      problems.add("KubeJS IngredientJS bytecode unavailable");
    }
    if (regex == null) {
      problems.add("KubeJS RegexIngredientJS bytecode unavailable");
    }
    if (stack == null) {
      problems.add("KubeJS ItemStackJS bytecode unavailable");
    }
    if (!problems.isEmpty()) {
      return problems;
    }

    MethodNode ofItemFilter = method(plugin, "ofItemFilter", OF_ITEM_FILTER_DESC);
    // Both the private and the static flag must be set; a public static or private instance method
    // with this descriptor fails the same way as a missing one.
    if (ofItemFilter == null
        || (ofItemFilter.access & Opcodes.ACC_PRIVATE) != Opcodes.ACC_PRIVATE
        || (ofItemFilter.access & Opcodes.ACC_STATIC) != Opcodes.ACC_STATIC) {
      problems.add(
          "required private static method missing: "
              + PLUGIN
              + ".ofItemFilter"
              + OF_ITEM_FILTER_DESC);
    } else {
      // Call strings start with the numeric opcode (185 for INVOKEINTERFACE), so only an interface
      // call to IngredientJS.isEmpty counts.
      long emptyCalls =
          calls(ofItemFilter).stream()
              .filter(call -> call.equals(Opcodes.INVOKEINTERFACE + " " + INGREDIENT + ".isEmpty()Z"))
              .count();
      // Zero calls and two or more calls both fail.
      if (emptyCalls != 1L) {
        problems.add("ofItemFilter must call IngredientJS.isEmpty() exactly once");
      }
    }

    // isEmpty must be a default body whose only calls are getFirst and then ItemStackJS.isEmpty,
    // in that order.
    expectCalls(ingredient, "isEmpty", "()Z", problems, List.of(
        Opcodes.INVOKEINTERFACE + " " + INGREDIENT + ".getFirst()L" + STACK + ";",
        Opcodes.INVOKEVIRTUAL + " " + STACK + ".isEmpty()Z"));
    expectCalls(ingredient, "getFirst", "()L" + STACK + ";", problems, List.of(
        Opcodes.INVOKEINTERFACE + " " + INGREDIENT + ".getStacks()Ljava/util/Set;",
        Opcodes.INVOKEINTERFACE + " java/util/Set.iterator()Ljava/util/Iterator;",
        Opcodes.INVOKEINTERFACE + " java/util/Iterator.hasNext()Z",
        Opcodes.INVOKEINTERFACE + " java/util/Iterator.next()Ljava/lang/Object;",
        Opcodes.INVOKEVIRTUAL + " " + STACK + ".isEmpty()Z",
        Opcodes.INVOKEINTERFACE + " " + INGREDIENT + ".getCount()I",
        Opcodes.INVOKEVIRTUAL + " " + STACK + ".withCount(I)L" + STACK + ";"));
    // The expected getStacks body walks the whole ItemStackJS.getList(), tests each stack and adds
    // copies of the matches to a LinkedHashSet.
    expectCalls(ingredient, "getStacks", "()Ljava/util/Set;", problems, List.of(
        Opcodes.INVOKESPECIAL + " java/util/LinkedHashSet.<init>()V",
        Opcodes.INVOKESTATIC + " " + STACK + ".getList()Ljava/util/List;",
        Opcodes.INVOKEINTERFACE + " java/util/List.iterator()Ljava/util/Iterator;",
        Opcodes.INVOKEINTERFACE + " java/util/Iterator.hasNext()Z",
        Opcodes.INVOKEINTERFACE + " java/util/Iterator.next()Ljava/lang/Object;",
        Opcodes.INVOKEINTERFACE + " " + INGREDIENT + ".test(L" + STACK + ";)Z",
        Opcodes.INVOKEVIRTUAL + " " + STACK + ".copy()L" + STACK + ";",
        Opcodes.INVOKEINTERFACE + " java/util/Set.add(Ljava/lang/Object;)Z"));
    MethodNode count = method(ingredient, "getCount", "()I");
    // getCount must have a body (neither abstract nor static) and make no method calls at all.
    if (count == null
        || (count.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_STATIC)) != 0
        || !calls(count).isEmpty()) {
      problems.add("IngredientJS.getCount() must be a plain default method");
    } else if (!returnsOne(count)) {
      problems.add("IngredientJS.getCount() must return 1");
    }

    // IngredientJS must be listed among the class's own interfaces and the superclass must be
    // Object; inheriting it through another type fails.
    if (!regex.interfaces.contains(INGREDIENT) || !"java/lang/Object".equals(regex.superName)) {
      problems.add("RegexIngredientJS must directly implement IngredientJS");
    }
    for (String name : List.of("isEmpty", "getFirst", "getStacks", "getCount")) {
      // Any declared method with one of these names fails, whatever its descriptor.
      if (regex.methods.stream().anyMatch(method -> method.name.equals(name))) {
        problems.add("RegexIngredientJS must not override " + name);
      }
    }
    // test must be declared on RegexIngredientJS itself with this exact descriptor.
    if (method(regex, "test", "(L" + STACK + ";)Z") == null) {
      problems.add("required method missing: " + REGEX + ".test(L" + STACK + ";)Z");
    }

    MethodNode list = method(stack, "getList", "()Ljava/util/List;");
    // getList must carry both the static and the public flag.
    if (list == null
        || (list.access & Opcodes.ACC_STATIC) == 0
        || (list.access & Opcodes.ACC_PUBLIC) == 0) {
      problems.add("required public static method missing: " + STACK + ".getList()Ljava/util/List;");
    }
    return problems;
  }

  /**
   * Looks only for an ICONST_1 instruction anywhere in the body; a body that pushes 1 another way,
   * such as BIPUSH or LDC, gives false.
   */
  private static boolean returnsOne(MethodNode method) {
    for (AbstractInsnNode instruction : method.instructions) {
      if (instruction.getOpcode() == Opcodes.ICONST_1) {
        return true;
      }
    }
    return false;
  }

  /**
   * Adds at most one missing-method problem and then stops; otherwise it may add one body-changed
   * problem plus one problem per PUTSTATIC instruction found.
   */
  private static void expectCalls(
      ClassNode owner, String name, String descriptor, List<String> problems, List<String> expected) {
    MethodNode method = method(owner, name, descriptor);
    if (method == null
        || (method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_STATIC)) != 0) {
      problems.add("required default method missing: " + owner.name + "." + name + descriptor);
      return;
    }
    List<String> actual = calls(method);
    if (!actual.equals(expected)) {
      problems.add("reviewed body changed: " + owner.name + "." + name + descriptor + " calls " + actual);
    }
    for (AbstractInsnNode instruction : method.instructions) {
      if (instruction instanceof FieldInsnNode access && access.getOpcode() == Opcodes.PUTSTATIC) {
        problems.add("reviewed body writes a static field: " + owner.name + "." + name);
      }
    }
  }

  /**
   * Call strings have the form "opcode owner.name descriptor", for example "182
   * dev/latvian/mods/kubejs/item/ItemStackJS.isEmpty()Z", in instruction order; invokedynamic
   * instructions are not MethodInsnNode and are not listed.
   */
  private static List<String> calls(MethodNode method) {
    List<String> calls = new ArrayList<>();
    for (AbstractInsnNode instruction : method.instructions) {
      if (instruction instanceof MethodInsnNode call) {
        calls.add(call.getOpcode() + " " + call.owner + "." + call.name + call.desc);
      }
    }
    return calls;
  }

  /**
   * Returns the first method matching both name and descriptor, or null.
   */
  private static MethodNode method(ClassNode owner, String name, String descriptor) {
    return owner.methods.stream()
        .filter(method -> method.name.equals(name) && method.desc.equals(descriptor))
        .findFirst()
        .orElse(null);
  }

  /**
   * Any Exception or LinkageError from the lookup becomes null, so problems reports the class as
   * unavailable instead of throwing.
   */
  private static ClassNode find(MixinTargetPreflight.ClassLookup lookup, String owner) {
    try {
      return lookup.find(owner);
    } catch (Exception | LinkageError unavailable) {
      return null;
    }
  }
}
