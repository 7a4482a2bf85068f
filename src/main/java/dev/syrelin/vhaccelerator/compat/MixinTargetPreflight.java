/*
 * Static checker that compares a mixin ClassNode with the untransformed target bytecode fetched
 * through a caller-supplied ClassLookup. targets reads the @Mixin value and targets attributes.
 * problems then collects one plain-text message per mismatch, walking up superclasses for shadows
 * and passing injector annotations to injectorProblems, which uses selects and contains.
 * Attributes are read from ASM's alternating name, value lists, where defaults are absent, so the
 * defaults are written into the code.
 */
package dev.syrelin.vhaccelerator.compat;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Reads a mixin's bytecode and checks, before it is applied, that a target still has what the
 * mixin names: shadowed and overwritten members, accessor and invoker targets, the methods its
 * injectors select, and the INVOKE and FIELD points they inject at. Most compat mixins use
 * require = 0, so this check stands in for Mixin's own.
 */
public final class MixinTargetPreflight {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String SHADOW = "Lorg/spongepowered/asm/mixin/Shadow;";
    private static final String OVERWRITE = "Lorg/spongepowered/asm/mixin/Overwrite;";
    private static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";
    private static final String INVOKER = "Lorg/spongepowered/asm/mixin/gen/Invoker;";
    /**
     * Only these injector kinds are checked; any other annotation on a mixin method is ignored.
     */
    private static final Set<String> INJECTORS = Set.of(
            "Lorg/spongepowered/asm/mixin/injection/Inject;",
            "Lorg/spongepowered/asm/mixin/injection/Redirect;",
            "Lorg/spongepowered/asm/mixin/injection/ModifyArg;",
            "Lorg/spongepowered/asm/mixin/injection/ModifyArgs;",
            "Lorg/spongepowered/asm/mixin/injection/ModifyVariable;",
            "Lorg/spongepowered/asm/mixin/injection/ModifyConstant;");
    /** Shadowed members may be inherited; the walk up the superclasses stops after this many. */
    private static final int HIERARCHY_LIMIT = 16;

    private MixinTargetPreflight() {
    }

    @FunctionalInterface
    public interface ClassLookup {
        /** The untransformed class by internal name, or null when absent. */
        ClassNode find(String internalName) throws Exception;
    }

    /** The @Mixin value and targets entries as internal names, in declaration order. */
    public static List<String> targets(ClassNode mixinNode) {
        List<String> targets = new ArrayList<>();
        AnnotationNode mixin = annotation(annotations(mixinNode.visibleAnnotations, mixinNode.invisibleAnnotations), MIXIN);
        // A class with no @Mixin annotation, or one with no attributes set, gives an empty list.
        if (mixin == null || mixin.values == null) return targets;
        // ASM stores attributes as name, value pairs in one list, so the loop steps by two; a
        // value entry holding the type Lnet/a/B; yields net/a/B.
        for (int i = 0; i + 1 < mixin.values.size(); i += 2) {
            if (mixin.values.get(i).equals("value")) {
                for (Object type : (List<?>) mixin.values.get(i + 1)) targets.add(((Type) type).getInternalName());
            } else if (mixin.values.get(i).equals("targets")) {
                // String targets use dotted names; swapping dots for slashes turns "net.a.B$C"
                // into "net/a/B$C".
                for (Object name : (List<?>) mixin.values.get(i + 1)) targets.add(((String) name).replace('.', '/'));
            }
        }
        return targets;
    }

    /** Plain reasons why the mixin would not apply as written to {@code target}; empty when it would. */
    public static List<String> problems(ClassNode mixinNode, String target, ClassLookup lookup) {
        // An unavailable target yields a single problem and no member checks.
        ClassNode node = find(lookup, target);
        if (node == null) return List.of("target bytecode unavailable: " + target);
        List<String> problems = new ArrayList<>();
        for (FieldNode field : mixinNode.fields) {
            AnnotationNode shadow = annotation(annotations(field.visibleAnnotations, field.invisibleAnnotations), SHADOW);
            // A shadow field passes when any of its names matches a field with the same descriptor
            // in the target or in one of the next classes up its superclass chain.
            if (shadow != null && names(field.name, shadow).stream().noneMatch(name -> inHierarchy(node, lookup,
                    owner -> owner.fields.stream().anyMatch(f -> f.name.equals(name) && f.desc.equals(field.desc))))) {
                problems.add("shadow field missing: " + target + "." + field.name + ":" + field.desc);
            }
        }
        for (MethodNode method : mixinNode.methods) {
            for (AnnotationNode annotation : annotations(method.visibleAnnotations, method.invisibleAnnotations)) {
                if (annotation.desc.equals(SHADOW)) {
                    if (names(method.name, annotation).stream().noneMatch(name -> inHierarchy(node, lookup,
                            owner -> declares(owner, name, method.desc)))) {
                        problems.add("shadow method missing: " + target + "." + method.name + method.desc);
                    }
                } else if (annotation.desc.equals(OVERWRITE)) {
                    // Overwrites are checked on the target only, not its superclasses, by exact
                    // name and descriptor.
                    if (!declares(node, method.name, method.desc)) {
                        problems.add("overwrite target missing: " + target + "." + method.name + method.desc);
                    }
                } else if (annotation.desc.equals(ACCESSOR)) {
                    Type type = Type.getMethodType(method.desc);
                    String desc = type.getArgumentTypes().length == 0 ? type.getReturnType().getDescriptor()
                            : type.getArgumentTypes()[0].getDescriptor();
                    String name = memberName(method.name, annotation, "get", "set", "is");
                    if (node.fields.stream().noneMatch(f -> f.name.equals(name) && f.desc.equals(desc))) {
                        problems.add("accessor target missing: " + target + "." + name + ":" + desc);
                    }
                } else if (annotation.desc.equals(INVOKER)) {
                    String name = memberName(method.name, annotation, "call", "invoke");
                    // An invoker whose name is <init> targets a constructor, which returns void,
                    // so create(ILjava/lang/String;)Lnet/a/B; is looked up as
                    // <init>(ILjava/lang/String;)V.
                    String desc = name.equals("<init>")
                            ? Type.getMethodDescriptor(Type.VOID_TYPE, Type.getArgumentTypes(method.desc)) : method.desc;
                    if (!declares(node, name, desc)) {
                        problems.add("invoker target missing: " + target + "." + name + desc);
                    }
                } else if (INJECTORS.contains(annotation.desc)) {
                    injectorProblems(node, target, annotation, problems);
                }
            }
        }
        return problems;
    }

    /**
     * Every selector must match a method of the target, and each INVOKE or FIELD point must occur
     * in at least one method that selector matched.
     */
    private static void injectorProblems(ClassNode node, String target, AnnotationNode injector, List<String> problems) {
        List<AnnotationNode> points = new ArrayList<>();
        // The points are gathered once and then checked against every selector.
        for (Object at : list(injector, "at")) points.add((AnnotationNode) at);
        for (Object selector : list(injector, "method")) {
            List<MethodNode> selected = node.methods.stream().filter(m -> selects((String) selector, m)).toList();
            if (selected.isEmpty()) {
                // A selector that matches nothing is reported once, and its points are not
                // checked.
                problems.add("injection target method missing: " + target + "." + selector);
                continue;
            }
            for (AnnotationNode at : points) {
                String kind = String.valueOf(value(at, "value"));
                Object point = value(at, "target");
                boolean field = kind.equals("FIELD");
                // Only FIELD and INVOKE-prefixed kinds such as INVOKE_ASSIGN that have a String
                // target are checked, so HEAD or RETURN points pass unexamined.
                if (!(point instanceof String reference) || !field && !kind.startsWith("INVOKE")) continue;
                // The point needs to appear in just one of the selected methods, not in all of
                // them.
                if (selected.stream().noneMatch(m -> contains(m, reference, field))) {
                    problems.add("injection point missing: " + target + "." + selector + " at " + kind + " " + reference);
                }
            }
        }
    }

    /**
     * Accepts a bare name, a name with descriptor, an optional leading {@code Lowner;}, and a
     * trailing {@code *} wildcard; {@code *} alone matches every method except constructors and
     * initializers.
     */
    private static boolean selects(String selector, MethodNode method) {
        // "Lnet/a/B;tick(I)V" strips to tick(I)V, so only tick with descriptor (I)V passes, while
        // "tick*" matches both tickChunk and tick itself.
        String member = stripOwner(selector);
        int paren = member.indexOf('(');
        String name = paren < 0 ? member : member.substring(0, paren);
        if (paren >= 0 && !member.substring(paren).equals(method.desc)) return false;
        // Constructors and static initializers are the names that start with '<'.
        if (name.equals("*")) return !method.name.startsWith("<");
        return name.endsWith("*") ? method.name.startsWith(name.substring(0, name.length() - 1)) : method.name.equals(name);
    }

    /** An INVOKE reference is {@code Lowner;name(desc)}, a FIELD reference {@code Lowner;name:desc}. */
    private static boolean contains(MethodNode method, String reference, boolean field) {
        int semicolon = reference.indexOf(';');
        // Without a leading owner, any owner matches; likewise, a missing descriptor matches any
        // descriptor.
        String owner = reference.startsWith("L") && semicolon > 0 ? reference.substring(1, semicolon) : null;
        String member = stripOwner(reference);
        // As FIELD, "Lnet/a/B;count:I" gives name count and desc I. As INVOKE, "Lnet/a/B;tick(I)V"
        // keeps the parentheses in desc (I)V so it compares with MethodInsnNode.desc.
        int split = field ? member.indexOf(':') : member.indexOf('(');
        String name = split < 0 ? member : member.substring(0, split);
        String desc = split < 0 ? null : member.substring(field ? split + 1 : split);
        // Scans the whole instruction list, and the first matching instruction ends the search.
        for (AbstractInsnNode insn : method.instructions) {
            if (field && insn instanceof FieldInsnNode f && f.name.equals(name)
                    && (owner == null || owner.equals(f.owner)) && (desc == null || desc.equals(f.desc))) {
                return true;
            }
            if (!field && insn instanceof MethodInsnNode m && m.name.equals(name)
                    && (owner == null || owner.equals(m.owner)) && (desc == null || desc.equals(m.desc))) {
                return true;
            }
        }
        return false;
    }

    /** Drops a leading {@code Lowner;} (a ';' before any '(' or ':' can only end an owner). */
    private static String stripOwner(String reference) {
        int semicolon = reference.indexOf(';');
        int paren = reference.indexOf('(');
        int colon = reference.indexOf(':');
        // The ordering test keeps a member whose own name starts with L intact: in
        // "Load(Ljava/lang/String;)V" the ';' comes after '(', so nothing is stripped.
        boolean owned = reference.startsWith("L") && semicolon > 0
                && (paren < 0 || semicolon < paren) && (colon < 0 || semicolon < colon);
        return owned ? reference.substring(semicolon + 1) : reference;
    }

    /** The annotated name without its shadow prefix, followed by any aliases. */
    private static List<String> names(String declared, AnnotationNode shadow) {
        Object prefix = value(shadow, "prefix");
        // The prefix attribute is present only when set explicitly, so its absence means the
        // default shadow$; a field named shadow$level is looked up as level.
        String stripped = prefix == null ? "shadow$" : (String) prefix;
        List<String> names = new ArrayList<>();
        names.add(declared.startsWith(stripped) ? declared.substring(stripped.length()) : declared);
        for (Object alias : list(shadow, "aliases")) names.add((String) alias);
        return names;
    }

    /** The explicit value, or the method name without one of its prefixes and with a lower-case first letter. */
    private static String memberName(String method, AnnotationNode annotation, String... prefixes) {
        Object explicit = value(annotation, "value");
        // An empty explicit value falls back to deriving the name from the method.
        if (explicit instanceof String name && !name.isEmpty()) return name;
        for (String prefix : prefixes) {
            // Prefixes are tried in the given order and the first match wins; the length test
            // leaves a bare get or is unchanged, while isActive gives active.
            if (method.startsWith(prefix) && method.length() > prefix.length()) {
                String rest = method.substring(prefix.length());
                return Character.toLowerCase(rest.charAt(0)) + rest.substring(1);
            }
        }
        return method;
    }

    private static boolean declares(ClassNode node, String name, String desc) {
        return node.methods.stream().anyMatch(m -> m.name.equals(name) && m.desc.equals(desc));
    }

    private static boolean inHierarchy(ClassNode node, ClassLookup lookup, Predicate<ClassNode> test) {
        ClassNode current = node;
        // The target itself is depth 0, so at most 16 classes are tested. The walk ends early at a
        // class with no superclass or one the lookup cannot supply, and interfaces are not
        // searched.
        for (int depth = 0; current != null && depth < HIERARCHY_LIMIT; depth++) {
            if (test.test(current)) return true;
            current = current.superName == null ? null : find(lookup, current.superName);
        }
        return false;
    }

    private static ClassNode find(ClassLookup lookup, String internalName) {
        try {
            return lookup.find(internalName);
        } catch (Exception | LinkageError unavailable) {
            return null;
        }
    }

    private static List<AnnotationNode> annotations(List<AnnotationNode> visible, List<AnnotationNode> invisible) {
        List<AnnotationNode> all = new ArrayList<>();
        // Either list is null when the element has no annotations of that retention.
        if (visible != null) all.addAll(visible);
        if (invisible != null) all.addAll(invisible);
        return all;
    }

    private static AnnotationNode annotation(List<AnnotationNode> annotations, String desc) {
        return annotations.stream().filter(a -> a.desc.equals(desc)).findFirst().orElse(null);
    }

    private static Object value(AnnotationNode annotation, String name) {
        // Null when the annotation sets no attributes at all.
        if (annotation.values == null) return null;
        for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
            if (annotation.values.get(i).equals(name)) return annotation.values.get(i + 1);
        }
        return null;
    }

    /** An array attribute as a list; a single value (such as a Redirect's at) as a one-element list. */
    private static List<?> list(AnnotationNode annotation, String name) {
        Object value = value(annotation, name);
        // A missing attribute gives an empty list, so an injector without method selectors reports
        // nothing.
        return value == null ? List.of() : value instanceof List<?> values ? values : List.of(value);
    }
}
