/*
 * Checks that the class at TARGET still has the exact shape expected for createIntrusiveHolder. It
 * returns readable problem messages, and an empty list means every check passed. The lookup entry
 * loads the class and turns any failure into one message. The ClassNode entry checks two fields,
 * then finds the single method by name and descriptor, rejects certain modifiers and a MixinMerged
 * annotation, and compares a SHA-256 of its normalized bytecode with the stored digest.
 */
package dev.syrelin.vhaccelerator.backport.fix;

import dev.syrelin.vhaccelerator.compat.MixinTargetPreflight;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodNode;

public final class ForgeIntrusiveHolderLayout {
    public static final String TARGET = "net/minecraftforge/registries/NamespacedHolderHelper";
    static final String CREATE =
            "(Lnet/minecraftforge/registries/IForgeRegistryEntry;)" +
                    "Lnet/minecraft/core/Holder$Reference;";
    /**
     * Lowercase hex digest that fingerprint must produce for the method to pass; HexFormat.of()
     * also emits lowercase, so the strings compare directly.
     */
    private static final String REVIEWED =
            "1192f8a1e8106063224cc4c1b29300991ea326b46bf0d0e1114e863ccce4f4f8";

    private ForgeIntrusiveHolderLayout() {
    }

    public static List<String> problems(MixinTargetPreflight.ClassLookup lookup) {
        try {
            return problems(lookup.find(TARGET));
        } catch (Exception | LinkageError | AssertionError unavailable) {
            return List.of("Forge intrusive-holder bytecode unavailable");
        }
    }

    static List<String> problems(ClassNode node) {
        if (node == null || !TARGET.equals(node.name)) {
            return List.of("Forge intrusive-holder target unavailable");
        }

        List<String> problems = new ArrayList<>();
        // Map.of has no fixed iteration order, so the two field messages may appear in either
        // order.
        for (var field : Map.of(
                "self", "Lnet/minecraft/core/Registry;",
                "holders", "Ljava/util/Map;"
        ).entrySet()) {
            // self must be private and final, holders private and not final; neither may be
            // static, public or protected.
            int expected = Opcodes.ACC_PRIVATE;
            if (field.getKey().equals("self")) {
                expected |= Opcodes.ACC_FINAL;
            }
            int requiredAccess = expected;
            // The mask keeps only visibility, static and final bits, so flags such as volatile or
            // transient do not affect the match; for example private final volatile still passes
            // for self.
            int matches = (int) node.fields.stream()
                    .filter(f -> f.name.equals(field.getKey())
                            && f.desc.equals(field.getValue())
                            && (f.access & (Opcodes.ACC_PUBLIC | Opcodes.ACC_PRIVATE |
                            Opcodes.ACC_PROTECTED | Opcodes.ACC_STATIC |
                            Opcodes.ACC_FINAL)) == requiredAccess)
                    .count();
            if (matches != 1) {
                problems.add("Forge intrusive-holder field changed: " + field.getKey());
            }
        }

        List<MethodNode> found = node.methods.stream()
                .filter(m -> m.name.equals("createIntrusiveHolder")
                        && m.desc.equals(CREATE))
                .toList();
        // Returning here drops any field problems already gathered, so only this message is
        // reported when the method is absent or appears twice.
        if (found.size() != 1) {
            return List.of("Forge createIntrusiveHolder missing or duplicated");
        }
        MethodNode method = found.get(0);
        if ((method.access & (Opcodes.ACC_STATIC | Opcodes.ACC_SYNCHRONIZED |
                Opcodes.ACC_BRIDGE | Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT |
                Opcodes.ACC_SYNTHETIC)) != 0) {
            problems.add("Forge createIntrusiveHolder modifiers changed");
        }
        if (Stream.of(method.visibleAnnotations, method.invisibleAnnotations)
                .filter(Objects::nonNull)
                .flatMap(List::stream)
                .anyMatch(a -> a.desc.equals(
                        "Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;"))) {
            problems.add("Forge createIntrusiveHolder has another overwrite owner");
        }
        // A digest failure is recorded as a problem instead of escaping, so the messages collected
        // so far are still returned.
        try {
            if (!REVIEWED.equals(fingerprint(method))) {
                problems.add("Forge createIntrusiveHolder reviewed body changed");
            }
        } catch (Exception | LinkageError | AssertionError unavailable) {
            problems.add("Forge intrusive-holder fingerprint unavailable");
        }
        return problems;
    }

    static String fingerprint(MethodNode original) throws Exception {
        // Copying through accept keeps the stripping and instruction removal below from touching
        // the caller's ClassNode.
        MethodNode copy = new MethodNode(
                original.access, original.name, original.desc, null, null);
        original.accept(copy);
        // Everything except access flags, name, descriptor, instructions and try-catch blocks is
        // cleared, so signatures, annotations, parameter names and local variable tables do not
        // change the digest.
        copy.signature = null;
        copy.exceptions = null;
        copy.parameters = null;
        copy.attrs = null;
        copy.visibleAnnotations = null;
        copy.invisibleAnnotations = null;
        copy.visibleTypeAnnotations = null;
        copy.invisibleTypeAnnotations = null;
        copy.visibleParameterAnnotations = null;
        copy.invisibleParameterAnnotations = null;
        copy.annotationDefault = null;
        copy.localVariables = null;
        copy.visibleLocalVariableAnnotations = null;
        copy.invisibleLocalVariableAnnotations = null;
        // ClassWriter(0) computes neither maxima nor frames, so these zeros are written as they
        // stand and stack or local sizes cannot alter the hash.
        copy.maxLocals = 0;
        copy.maxStack = 0;
        // Iterating over the toArray snapshot allows removal from the live list inside the loop;
        // dropping frames and line numbers keeps the digest independent of frame encoding and
        // source lines.
        for (AbstractInsnNode i : copy.instructions.toArray()) {
            if (i instanceof FrameNode || i instanceof LineNumberNode) {
                copy.instructions.remove(i);
            }
        }
        // A fixed class name, version and superclass make the written bytes, constant pool
        // included, depend only on the method.
        ClassNode isolated = new ClassNode();
        isolated.version = Opcodes.V17;
        isolated.access = Opcodes.ACC_PUBLIC;
        isolated.name = "Reviewed";
        isolated.superName = "java/lang/Object";
        isolated.methods.add(copy);
        ClassWriter writer = new ClassWriter(0);
        isolated.accept(writer);
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(writer.toByteArray()));
    }
}
