/*
 * Inspects MappedRegistry and Registry bytecode from the lookup and appends readable messages to
 * one list; an empty result means every expected shape was found. MappedRegistry methods are
 * located by descriptor rather than by name. They are then checked for the delegation chain from
 * register and registerOrOverride down to the private five-argument registerMapping, for one
 * computeIfAbsent in that method and in getOrCreateHolder, and for one mutable private int field.
 * Registry must hold exactly one static, non-synthetic method with the internal-register
 * descriptor, containing exactly one Map.put.
 */
package dev.syrelin.vhaccelerator.backport.fix;

import dev.syrelin.vhaccelerator.compat.MixinTargetPreflight;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/** Checks that the registry write paths still have the shape the write lock relies on. */
public final class RegistryWriteLayout {
    public static final String MAPPED_REGISTRY = "net/minecraft/core/MappedRegistry";
    public static final String REGISTRY = "net/minecraft/core/Registry";
    private static final String HOLDER = "Lnet/minecraft/core/Holder;";
    private static final String KEY = "Lnet/minecraft/resources/ResourceKey;";
    private static final String LIFECYCLE = "Lcom/mojang/serialization/Lifecycle;";
    private static final String OBJECT = "Ljava/lang/Object;";
    static final String REGISTER_DESC =
            "(" + KEY + OBJECT + LIFECYCLE + ")" + HOLDER;
    static final String MAPPING_DESC =
            "(ILnet/minecraft/resources/ResourceKey;" + OBJECT + LIFECYCLE + ")" + HOLDER;
    static final String MAPPING_FULL_DESC =
            "(ILnet/minecraft/resources/ResourceKey;" + OBJECT + LIFECYCLE + "Z)" + HOLDER;
    static final String OVERRIDE_DESC =
            "(Ljava/util/OptionalInt;" + KEY + OBJECT + LIFECYCLE + ")" + HOLDER;
    static final String HOLDER_DESC = "(" + KEY + ")" + HOLDER;
    static final String INTERNAL_REGISTER_DESC =
            "(Lnet/minecraft/resources/ResourceKey;Lnet/minecraft/core/WritableRegistry;" +
                    "Lnet/minecraft/core/Registry$RegistryBootstrap;" + LIFECYCLE +
                    ")Lnet/minecraft/core/WritableRegistry;";

    private RegistryWriteLayout() {
    }

    public static List<String> problems(MixinTargetPreflight.ClassLookup lookup) {
        List<String> problems = new ArrayList<>();
        // A class that fails to load arrives as null and is reported once as unavailable, which
        // skips every other check for that class.
        mappedRegistryProblems(find(lookup, MAPPED_REGISTRY), problems);
        registryProblems(find(lookup, REGISTRY), problems);
        return problems;
    }

    public static void mappedRegistryProblems(ClassNode node, List<String> problems) {
        if (node == null) {
            problems.add(MAPPED_REGISTRY + " bytecode is unavailable");
            return;
        }
        // Each lookup may add a message and return null. The checks below skip a null method, and
        // callsOn treats a null callee as found, so one missing method yields one message rather
        // than a cascade.
        MethodNode register = single(node, REGISTER_DESC, Opcodes.ACC_PUBLIC, problems, "register");
        MethodNode mapping = single(node, MAPPING_DESC, Opcodes.ACC_PUBLIC, problems,
                "registerMapping(int)");
        MethodNode full = single(node, MAPPING_FULL_DESC, Opcodes.ACC_PRIVATE, problems,
                "registerMapping(boolean)");
        MethodNode override = single(node, OVERRIDE_DESC, Opcodes.ACC_PUBLIC, problems,
                "registerOrOverride");
        MethodNode holder = single(node, HOLDER_DESC, Opcodes.ACC_PUBLIC, problems,
                "getOrCreateHolder");

        if (register != null && !callsOn(register, mapping, Opcodes.INVOKEVIRTUAL))
            problems.add("register no longer delegates to the four-argument registerMapping");
        // Either invoke opcode is accepted for the call to the private method.
        if (mapping != null && full != null && !callsOn(mapping, full, Opcodes.INVOKESPECIAL) &&
                !callsOn(mapping, full, Opcodes.INVOKEVIRTUAL))
            problems.add("registerMapping no longer delegates to the five-argument registerMapping");
        // countCalls matches by name only, so computeIfAbsent on any owner counts; a body with two
        // such calls gives 2 and is reported.
        if (full != null && countCalls(full, "computeIfAbsent") != 1)
            problems.add("the five-argument registerMapping no longer has one computeIfAbsent");
        if (holder != null && countCalls(holder, "computeIfAbsent") != 1)
            problems.add("getOrCreateHolder no longer has one computeIfAbsent");
        if (override != null && !callsOn(override, full, Opcodes.INVOKESPECIAL) &&
                !callsOn(override, full, Opcodes.INVOKEVIRTUAL))
            problems.add("registerOrOverride no longer delegates to the five-argument registerMapping");
        // plainIntField ignores extra flags such as volatile, so two private, non-static,
        // non-final int fields give a count of 2 and add the message.
        if (node.fields.stream().filter(RegistryWriteLayout::plainIntField).count() != 1)
            problems.add("MappedRegistry no longer has exactly one private int field (nextId)");
    }

    public static void registryProblems(ClassNode node, List<String> problems) {
        if (node == null) {
            problems.add(REGISTRY + " bytecode is unavailable");
            return;
        }
        // The name is not compared; the descriptor, the static flag and the absence of the
        // synthetic flag identify the method.
        List<MethodNode> candidates = node.methods.stream()
                .filter(method -> method.desc.equals(INTERNAL_REGISTER_DESC) &&
                        (method.access & Opcodes.ACC_STATIC) != 0 &&
                        (method.access & Opcodes.ACC_SYNTHETIC) == 0)
                .toList();
        // With zero or several candidates there is no single body to scan, so the Map.put count is
        // skipped.
        if (candidates.size() != 1) {
            problems.add("Registry has " + candidates.size() +
                    " internalRegister candidates, expected 1");
            return;
        }
        long puts = 0;
        // Only interface calls whose owner is exactly java/util/Map with the erased put descriptor
        // count; a put through a concrete map class has another owner and is ignored.
        for (AbstractInsnNode instruction : candidates.get(0).instructions)
            if (instruction instanceof MethodInsnNode call &&
                    call.getOpcode() == Opcodes.INVOKEINTERFACE &&
                    call.owner.equals("java/util/Map") && call.name.equals("put") &&
                    call.desc.equals("(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"))
                puts++;
        if (puts != 1)
            problems.add("internalRegister has " + puts + " Map.put calls, expected 1");
    }

    private static boolean plainIntField(FieldNode field) {
        return field.desc.equals("I") &&
                (field.access & Opcodes.ACC_PRIVATE) != 0 &&
                (field.access & (Opcodes.ACC_STATIC | Opcodes.ACC_FINAL)) == 0;
    }

    /**
     * Drops static, bridge and synthetic methods and lambda bodies, so only real instance methods
     * with the descriptor compete, whatever their name. The access check compares just the public
     * and private bits. For an expected ACC_PUBLIC, a package-private method has public bit 0
     * against 1 and is flagged, while the protected bit is never compared.
     */
    private static MethodNode single(
            ClassNode node, String desc, int access, List<String> problems, String label) {
        List<MethodNode> matches = node.methods.stream()
                .filter(candidate -> candidate.desc.equals(desc) &&
                        (candidate.access & (Opcodes.ACC_STATIC | Opcodes.ACC_BRIDGE |
                                Opcodes.ACC_SYNTHETIC)) == 0 &&
                        !candidate.name.startsWith("lambda$"))
                .toList();
        if (matches.size() != 1) {
            problems.add("MappedRegistry has " + matches.size() +
                    " methods shaped like " + label + ", expected 1");
            return null;
        }
        MethodNode method = matches.get(0);
        if ((method.access & Opcodes.ACC_PUBLIC) != (access & Opcodes.ACC_PUBLIC) ||
                (method.access & Opcodes.ACC_PRIVATE) != (access & Opcodes.ACC_PRIVATE))
            problems.add(label + " has unexpected access flags");
        // A synchronized method is still returned after this message, so its delegation checks
        // still run.
        if ((method.access & Opcodes.ACC_SYNCHRONIZED) != 0)
            problems.add(label + " is already synchronized");
        return method;
    }

    // A missing caller or callee is reported elsewhere, so it counts as a match here.
    private static boolean callsOn(MethodNode caller, MethodNode callee, int opcode) {
        if (caller == null || callee == null) return true;
        // Matches on opcode, name and descriptor only; the owner of the call is not compared.
        for (AbstractInsnNode instruction : caller.instructions)
            if (instruction instanceof MethodInsnNode call && call.getOpcode() == opcode &&
                    call.name.equals(callee.name) && call.desc.equals(callee.desc)) return true;
        return false;
    }

    /**
     * Counts every method call with this name, whatever its owner, descriptor or opcode.
     */
    private static long countCalls(MethodNode method, String name) {
        long calls = 0;
        for (AbstractInsnNode instruction : method.instructions)
            if (instruction instanceof MethodInsnNode call && call.name.equals(name)) calls++;
        return calls;
    }

    /**
     * Loading failures become null, so callers report the class as unavailable instead of
     * throwing.
     */
    private static ClassNode find(MixinTargetPreflight.ClassLookup lookup, String name) {
        try {
            return lookup.find(name);
        } catch (Exception | LinkageError unavailable) {
            return null;
        }
    }
}
