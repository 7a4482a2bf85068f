/*
 * Audits bytecode for references to client-only packages, starting from root classes and draining
 * a breadth-first worklist of methods. inspect queues every method of each resolved root. Each
 * drained method's instructions are passed to instruction, which checks types, constants and
 * handles, and queues further calls only into the mod's own or FerriteCore packages. resolve
 * caches loaded classes, checks their declared types and queues their static initializers, so
 * loading a class also audits its initialization. Findings collect in an ordered set, and caps on
 * classes and methods end the walk early with a recorded problem.
 */
package dev.syrelin.vhaccelerator.compat;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.signature.SignatureReader;
import org.objectweb.asm.signature.SignatureVisitor;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;

/** Walks bytecode reachable from common-side classes and reports references to client-only code. */
public final class CommonCompatibilityAudit {
    private static final String OWN = "dev/syrelin/vhaccelerator/";
    private static final String FERRITE = "malte0811/ferritecore/";
    /**
     * These caps keep the walk bounded when the followed packages have a large call graph.
     */
    private static final int CLASS_LIMIT = 256;
    private static final int METHOD_LIMIT = 2_048;

    private final MixinTargetPreflight.ClassLookup lookup;
    private final Map<String, ClassNode> classes = new LinkedHashMap<>();
    private final Set<String> missing = new LinkedHashSet<>();
    private final Set<String> problems = new LinkedHashSet<>();
    /**
     * Record equality on owner, name and descriptor makes this the dedupe set, so each method body
     * is scanned at most once even if it is queued many times.
     */
    private final Set<MethodRef> visited = new LinkedHashSet<>();
    private final ArrayDeque<MethodRef> pending = new ArrayDeque<>();

    private CommonCompatibilityAudit(MixinTargetPreflight.ClassLookup lookup) {
        this.lookup = lookup;
    }

    public static Result inspect(List<String> roots, MixinTargetPreflight.ClassLookup lookup) {
        CommonCompatibilityAudit audit = new CommonCompatibilityAudit(lookup);
        for (String root : roots) {
            // Roots arrive as dotted binary names, but lookups and prefix checks use
            // slash-separated internal names.
            ClassNode node = audit.resolve(root.replace('.', '/'));
            if (node == null) continue;
            MixinTargetPreflight.targets(node).forEach(audit::checkName);
            node.methods.forEach(method -> audit.pending.add(new MethodRef(node.name, method.name, method.desc)));
        }
        while (!audit.pending.isEmpty()) {
            MethodRef ref = audit.pending.removeFirst();
            if (!audit.visited.add(ref)) continue;
            // The check runs after the add, so the walk stops when the 2,049th distinct method is
            // reached, and visitedMethods then reports 2,049.
            if (audit.visited.size() > METHOD_LIMIT) {
                audit.problems.add("common-side method audit limit exceeded");
                break;
            }
            ClassNode node = audit.resolve(ref.owner());
            if (node == null) continue;
            MethodNode method = node.methods.stream()
                    .filter(candidate -> candidate.name.equals(ref.name()) && candidate.desc.equals(ref.descriptor()))
                    .findFirst().orElse(null);
            if (method == null) {
                // A call may name a subclass that only inherits the method. An undeclared method
                // is therefore retried on the superclass when that superclass is in a followed
                // package. Names starting with '<' (constructors and <clinit>) are not inherited.
                if (!ref.name().startsWith("<") && node.superName != null && audit.follow(node.superName)) {
                    audit.pending.add(new MethodRef(node.superName, ref.name(), ref.descriptor()));
                }
                continue;
            }
            for (AbstractInsnNode instruction : method.instructions) audit.instruction(instruction);
        }
        return new Result(List.copyOf(audit.classes.keySet()), audit.visited.size(), List.copyOf(audit.problems));
    }

    /** Loads a class by internal name, checks its references and queues its static initializer. */
    private ClassNode resolve(String name) {
        checkName(name);
        if (classes.containsKey(name)) return classes.get(name);
        if (missing.contains(name)) return null;
        // Once 256 classes are cached, a new name is reported and refused without being added to
        // missing. Later requests for it re-add the same problem, which the set deduplicates.
        if (classes.size() >= CLASS_LIMIT) {
            problems.add("common-side class audit limit exceeded");
            return null;
        }
        ClassNode node;
        try {
            node = lookup.find(name);
        } catch (Exception | LinkageError failure) {
            node = null;
        }
        if (node == null) {
            missing.add(name);
            problems.add("common-side helper bytecode unavailable: " + name);
            return null;
        }
        classes.put(name, node);
        checkName(node.superName);
        node.interfaces.forEach(this::checkName);
        signature(node.signature);
        node.fields.forEach(field -> {
            descriptor(field.desc);
            signature(field.signature);
        });
        node.methods.forEach(method -> {
            descriptor(method.desc);
            signature(method.signature);
            if (method.exceptions != null) method.exceptions.forEach(this::checkName);
        });
        // This audits static initialization for every loaded class. For a class with no
        // initializer, the method lookup finds nothing, and the leading '<' blocks the superclass
        // retry.
        pending.add(new MethodRef(name, "<clinit>", "()V"));
        return node;
    }

    private void instruction(AbstractInsnNode instruction) {
        if (instruction instanceof MethodInsnNode call) {
            method(call.owner, call.name, call.desc);
        } else if (instruction instanceof FieldInsnNode field) {
            checkName(field.owner);
            descriptor(field.desc);
            // Field and type instructions load the owner class, which queues its initializer, but
            // they queue no particular method.
            if (follow(field.owner)) resolve(field.owner);
        } else if (instruction instanceof TypeInsnNode type) {
            checkName(type.desc);
            if (follow(type.desc)) resolve(type.desc);
        } else if (instruction instanceof MultiANewArrayInsnNode array) {
            descriptor(array.desc);
        } else if (instruction instanceof LdcInsnNode constant) {
            constant(constant.cst);
        } else if (instruction instanceof InvokeDynamicInsnNode dynamic) {
            descriptor(dynamic.desc);
            constant(dynamic.bsm);
            for (Object argument : dynamic.bsmArgs) constant(argument);
        }
    }

    private void constant(Object value) {
        if (value instanceof Type type) {
            type(type);
        } else if (value instanceof Handle handle) {
            // Handle tags up to H_PUTSTATIC are the four field-access kinds. Higher tags refer to
            // methods or constructors and are handled like calls.
            if (handle.getTag() <= Opcodes.H_PUTSTATIC) {
                checkName(handle.getOwner());
                descriptor(handle.getDesc());
                if (follow(handle.getOwner())) resolve(handle.getOwner());
            } else {
                method(handle.getOwner(), handle.getName(), handle.getDesc());
            }
        } else if (value instanceof String name && (name.startsWith("net.minecraft.client.")
                || name.startsWith("net.minecraftforge.client.")
                || name.startsWith("com.mojang.blaze3d."))) {
            problems.add("reflective client reference: " + name);
        }
    }

    private void method(String owner, String name, String desc) {
        checkName(owner);
        descriptor(desc);
        if (follow(owner)) {
            resolve(owner);
            pending.add(new MethodRef(owner, name, desc));
        }
    }

    private boolean follow(String owner) {
        return owner != null && (owner.startsWith(OWN) || owner.startsWith(FERRITE));
    }

    private void descriptor(String descriptor) {
        if (descriptor != null) type(Type.getType(descriptor));
    }

    private void signature(String signature) {
        if (signature == null) return;
        try {
            // Only class names inside generic signatures are checked; type variables and
            // primitives are ignored.
            new SignatureReader(signature).accept(new SignatureVisitor(Opcodes.ASM9) {
                @Override
                public void visitClassType(String name) {
                    checkName(name);
                }
            });
        } catch (IllegalArgumentException malformed) {
            problems.add("unreadable generic signature");
        }
    }

    private void type(Type type) {
        // Method types are split into their return and argument types, and arrays are reduced to
        // their element type, so only object class names reach checkName.
        if (type.getSort() == Type.METHOD) {
            type(type.getReturnType());
            for (Type argument : type.getArgumentTypes()) type(argument);
        } else if (type.getSort() == Type.ARRAY) {
            type(type.getElementType());
        } else if (type.getSort() == Type.OBJECT) {
            checkName(type.getInternalName());
        }
    }

    private void checkName(String name) {
        if (name == null) return;
        // Array internal names are descriptors such as [Lnet/minecraft/client/Minecraft; so they
        // are parsed down to the element class before the prefix test.
        if (name.startsWith("[")) {
            descriptor(name);
        } else if (name.startsWith("net/minecraft/client/")
                || name.startsWith("net/minecraftforge/client/")
                || name.startsWith("com/mojang/blaze3d/")
                || name.startsWith("dev/syrelin/vhaccelerator/client/")) {
            // The match includes the mod's own client package, which is treated as client-only
            // like the game's client packages.
            problems.add("client-side reference: " + name);
        }
    }

    private record MethodRef(String owner, String name, String descriptor) {}

    /**
     * visitedMethods counts distinct methods dequeued, including those whose class or body was not
     * found.
     */
    public record Result(List<String> helperClasses, int visitedMethods, List<String> problems) {}
}
