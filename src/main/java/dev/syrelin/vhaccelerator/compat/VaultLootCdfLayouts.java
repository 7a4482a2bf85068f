/*
 * Checks whether the Vault Hunters loot-table CDF classes match fixed SHA-256 fingerprints, both
 * as plain archive bytes and as the final class after mixins are merged. supports() hashes the
 * archive bytes of the outer generator, CDF and key classes, then records a fingerprint for each
 * CDF method in shared volatile state. problems() and lazyProblems() check the preflight bytecode
 * for the eager and lazy modes. applicationProblems() and lazyApplicationProblems() inspect the
 * merged CDF, undo the known injected heads or redirect on copies of its methods, and compare the
 * result with the recorded fingerprints, so supports() must succeed first. Each check returns
 * problem strings, and an empty list means every check matched.
 */
package dev.syrelin.vhaccelerator.compat;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Has no instances; the only mutable state is reviewedCdfMethods, which supports() publishes and
 * both final-application checks read.
 */
public final class VaultLootCdfLayouts {
    public static final String SUPPORTED_VERSION = "1.18.2-3.21.62";
    public static final String SUPPORTED_VERSION_6884 = "1.18.2-3.21.6.6884";
    /**
     * Versions are matched as exact strings, so any other suffix or build number fails supports()
     * before any bytes are read.
     */
    private static final java.util.Set<String> SUPPORTED_VERSIONS =
        java.util.Set.of(SUPPORTED_VERSION, SUPPORTED_VERSION_6884);
    public static final String GROUP = "dev.syrelin.vhaccelerator.mixin.compat.vaulthunters.cdf";
    public static final String MIXIN = GROUP + ".TieredLootTableGeneratorEagerCdfMixin";
    public static final String LAZY_GROUP = "dev.syrelin.vhaccelerator.mixin.compat.vaulthunters.cdflazy";
    public static final String LAZY_MIXIN = LAZY_GROUP + ".TieredLootTableGeneratorLazyCdfMixin";
    public static final String VHAPI_MIXIN = "xyz.iwolfking.vhapi.mixin.fixes.MixinTieredLootTableGenCDF";
    public static final String OUTER = "iskallia/vault/core/world/loot/generator/TieredLootTableGenerator";
    public static final String CDF = OUTER + "$CDF";
    public static final String KEY = OUTER + "$CDFKey";
    public static final String MAP = "Lit/unimi/dsi/fastutil/longs/Long2DoubleMap;";
    /**
     * SHA-256 of each class's complete archive bytes, keyed by internal name; supports() requires
     * all three to match, and both contract maps publish them.
     */
    private static final java.util.Map<String, String> HASHES = java.util.Map.of(
        OUTER, "ea057f760aead50841db6f675b7b8a108f2ff38dcc07d0b98abaed1132aaa433",
        CDF, "d907314fe4d67f9c536b9450ec09b73d2626cbd44edddf407a6903bf518fd96c",
        KEY, "66b88fdad6a869c93cec46f6ca414345477e61a238b4669dba90adb7dd70653d");
    /**
     * methodFingerprint() of each whole class, which ignores debug data and annotations;
     * problems() compares the three preflight classes against these.
     */
    private static final java.util.Map<String, String> METHOD_HASHES = java.util.Map.of(
            OUTER, "fd7056f5cce0f11d5662015844138bd2dec629114a1248721d7a233a4cca7dae",
            CDF, "b0619656149f078182f1920bc2e744960880e80c40af6fc18fdc8d9afbcc5c3c",
            KEY, "954cfdc879ae4e8734ac5fe6626125fd8dfb7ac33ce9f6b8042ea58fcdcc60fc");
    public static final String LEGACY_CLIENT_MIXIN =
            "dev.syrelin.vhaccelerator.mixin.compat.vaulthunters.TieredLootTableGeneratorCdfMixin";
    /**
     * Descriptor of the annotation Mixin places on merged members; its values list holds a "mixin"
     * key whose value names the owning mixin class.
     */
    private static final String MERGED =
            "Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;";
    /**
     * Fingerprints of the final CDF constructor and static initializer, each hashed alone by
     * finalMethodFingerprint().
     */
    private static final String CONSTRUCTOR_HASH =
            "7cd1694cc475dde062d6b70e6d359f6e29b4558968dfe9291352ef293939ee14";
    private static final String INITIALIZER_HASH =
            "b44fe4668f838c7374eb9d8bb6aff7c8fd6001abe94f77ee121ba320c521bcd5";

    /**
     * Maps name plus descriptor, such as "pack([I)J", to that method's fingerprint in the
     * unmodified CDF; stays empty until supports() succeeds, and the final checks then report
     * fingerprints unavailable.
     */
    private static volatile java.util.Map<String, String> reviewedCdfMethods = java.util.Map.of();

    private static final String CALLBACK_RETURNABLE =
            "org/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable";
    /**
     * Matched with contains rather than equals, so a merged handler name carrying an added prefix
     * or suffix still matches.
     */
    private static final String LAZY_CONSTRUCTOR_HANDLER = "vhaccelerator$deferCompute";

    private VaultLootCdfLayouts() {}

    public static boolean supports(String version,
                                   java.util.function.Function<String, byte[]> bytes) {
        // A null or unknown version fails before the byte supplier is ever called.
        if (version == null || !SUPPORTED_VERSIONS.contains(version)) return false;
        try {
            byte[] cdf = null;
            // Each of the three classes must be present and hash-identical; one null or mismatch
            // returns false and leaves any earlier recorded map untouched.
            for (var entry : HASHES.entrySet()) {
                byte[] content = bytes.apply(entry.getKey());
                if (content == null || !entry.getValue().equals(HexFormat.of().formatHex(
                        MessageDigest.getInstance("SHA-256").digest(content)))) {
                    return false;
                }
                // The CDF bytes are kept because the per-method fingerprints come only from that
                // class; every entry must pass, so cdf is non-null once the loop ends.
                if (CDF.equals(entry.getKey())) cdf = content;
            }
            // Reading with flags 0 keeps frames and debug data; methodFingerprint() strips them,
            // so they do not affect the hashes.
            ClassNode original = new ClassNode();
            new ClassReader(cdf).accept(original, 0);
            java.util.Map<String, String> methods = new java.util.LinkedHashMap<>();
            for (MethodNode method : original.methods) {
                methods.put(method.name + method.desc, singleMethodFingerprint(method));
            }
            // Published only after every step has succeeded, as an immutable copy, so readers
            // never see a half-filled map.
            reviewedCdfMethods = java.util.Map.copyOf(methods);
            return true;
        } catch (Exception | LinkageError | AssertionError unavailable) {
            return false;
        }
    }

    public static List<String> problems(MixinTargetPreflight.ClassLookup lookup) {
        List<String> problems = new ArrayList<>();
        ClassNode node;
        // A lookup that throws is treated the same as a class that is absent.
        try { node = lookup.find(CDF); } catch (Exception | LinkageError unavailable) { node = null; }
        if (node == null) return List.of("Vault CDF target bytecode unavailable");
        // Each of the three classes is fingerprinted as a whole, so a changed body in any method
        // of any of them is reported; a lookup that throws is reported separately from a mismatch.
        for (var expected : METHOD_HASHES.entrySet()) {
            try {
                ClassNode target = lookup.find(expected.getKey());
                if (target == null || !expected.getValue().equals(methodFingerprint(target))) {
                    problems.add("Vault CDF reviewed method bodies changed: " + expected.getKey());
                }
            } catch (Exception | LinkageError unavailable) {
                problems.add("Vault CDF method-body fingerprint unavailable: " + expected.getKey());
            }
        }
        fieldProblems(node, problems);
        // Each listed method must exist with exactly this descriptor and be public; for example,
        // compute must return a Long2DoubleMap and take no arguments.
        for (var method : java.util.Map.of("compute", "()" + MAP, "pack", "([I)J", "unpack", "(J)[I",
                "getHeuristic","([I)D","getProbability","([I)D").entrySet()) {
            if (node.methods.stream().noneMatch(candidate -> candidate.name.equals(method.getKey())
                    && candidate.desc.equals(method.getValue()) && (candidate.access & Opcodes.ACC_PUBLIC) != 0))
                problems.add("Vault CDF method changed: " + method.getKey());
        }
        // Only the constructor taking a CDFKey is checked; if it is absent, the empty Optional
        // streams no instructions, the count is 0, and a problem is reported.
        var constructor = node.methods.stream().filter(ctor -> ctor.name.equals("<init>")
            && ctor.desc.equals("(L" + KEY + ";)V")).findFirst();
        long calls = constructor.stream().flatMap(ctor -> java.util.Arrays.stream(ctor.instructions.toArray()))
            .filter(instruction -> instruction instanceof MethodInsnNode call
                && call.owner.equals(CDF) && call.name.equals("compute")
                && call.desc.equals("()" + MAP)).count();
        // Both zero and multiple compute() calls in that constructor are reported.
        if (calls != 1L) problems.add("Vault CDF eager constructor compute boundary changed");
        return problems;
    }

    public static List<String> applicationProblems(ClassNode target, boolean physicalClient) {
        List<String> problems = new ArrayList<>();
        if (target == null || !CDF.equals(target.name)) return List.of("Vault CDF final target unavailable");
        try {
            fieldProblems(target, problems);
            boolean legacyClientOwner = false;
            boolean lazyOwner = false;
            for (MethodNode method : target.methods) {
                // Both visible and invisible annotation lists are scanned, so the merged marker is
                // found whichever list holds it.
                List<AnnotationNode> annotations = new ArrayList<>();
                if (method.visibleAnnotations != null) annotations.addAll(method.visibleAnnotations);
                if (method.invisibleAnnotations != null) annotations.addAll(method.invisibleAnnotations);
                for (AnnotationNode annotation : annotations) {
                    if (!MERGED.equals(annotation.desc)) continue;
                    String owner = null;
                    if (annotation.values != null) {
                        // AnnotationNode.values alternates name and value, so the index steps by
                        // two; the last "mixin" pair wins, and slashes become dots to match the
                        // dotted constants.
                        for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
                            if ("mixin".equals(annotation.values.get(i))
                                    && annotation.values.get(i + 1) instanceof String name)
                                owner = name.replace('/', '.');
                        }
                    }
                    // No merged member may take over the arithmetic methods themselves.
                    if (method.name.equals("compute") || method.name.equals("getProbability")) {
                        // This is reported even for an accepted owner, and the owner checks below
                        // still run, so one member can produce two problems.
                        problems.add("Vault CDF arithmetic method has a merged overwrite owner: "
                            + method.name + method.desc + " from "
                            + (owner == null ? "unavailable" : owner));
                    }
                    // The legacy client mixin is accepted only on a physical client; on a server
                    // it falls through to the unknown-owner report below.
                    if (LEGACY_CLIENT_MIXIN.equals(owner) && physicalClient) {
                        legacyClientOwner = true;
                        continue;
                    }
                    // The lazy mixin is accepted only off the physical client; a null owner or any
                    // other owner except MIXIN is reported.
                    if (LAZY_MIXIN.equals(owner) && !physicalClient) { lazyOwner = true; continue; }
                    if (!MIXIN.equals(owner))
                        problems.add("Vault CDF has an unreviewed merged method owner: " + method.name
                            + method.desc + " from " + (owner == null ? "unavailable" : owner));
                }
            }
            // The constructor fingerprint is skipped when the legacy-client or lazy mixin changed
            // it; for example, on a server with lazyOwner true, only the static initializer is
            // compared.
            if (!(physicalClient && legacyClientOwner) && !lazyOwner)
                finalMethodFingerprint(target, "<init>", "(L" + KEY + ";)V", CONSTRUCTOR_HASH, problems);
            finalMethodFingerprint(target, "<clinit>", "()V", INITIALIZER_HASH, problems);
            // The same condition tells reviewedBodyProblems() to skip the constructor, get and
            // getMap, which those owners alter.
            reviewedBodyProblems(target, (physicalClient && legacyClientOwner) || lazyOwner, problems);
        } catch (Exception | LinkageError | AssertionError unavailable) {
            problems.add("Vault CDF final application verification unavailable: "
                + unavailable.getClass().getSimpleName());
        }
        return problems;
    }

    private static void reviewedBodyProblems(
            ClassNode target, boolean legacyOrLazyOwner, List<String> problems) throws Exception {
        // Reads the volatile map once, so the whole loop works on one consistent snapshot.
        var expected = reviewedCdfMethods;
        if (expected.isEmpty()) {
            problems.add("Vault CDF reviewed archive method fingerprints unavailable");
            return;
        }
        // Every method of the unmodified CDF must appear exactly once in the final class; methods
        // that only mixins add are not in the map and are not compared here.
        for (var entry : expected.entrySet()) {
            List<MethodNode> matches = target.methods.stream()
                    .filter(candidate -> entry.getKey().equals(candidate.name + candidate.desc)).toList();
            if (matches.size() != 1) {
                problems.add("Vault CDF final method missing or duplicated: " + entry.getKey());
                continue;
            }
            MethodNode method = matches.get(0);
            if (legacyOrLazyOwner && (method.name.equals("<init>")
                    || method.name.equals("get") || method.name.equals("getMap"))) continue;
            // Works on a copy so that stripping the injected head never changes the live target
            // class.
            MethodNode copy = new MethodNode(method.access, method.name, method.desc, null, null);
            method.accept(copy);
            // compute is first returned to its unmodified shape; false means an injected head was
            // found but did not have the exact expected form.
            if (method.name.equals("compute") && !stripEagerHead(copy, target)) {
                problems.add("Vault CDF eager HEAD cancellation boundary changed");
                continue;
            }
            if (!entry.getValue().equals(singleMethodFingerprint(copy)))
                problems.add("Vault CDF final reviewed method body changed: " + entry.getKey());
        }
    }

    private static boolean stripEagerHead(MethodNode compute, ClassNode target) {
        final String callback = "org/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable";
        // Labels, line numbers and frames have opcode -1 and are dropped, so the indices below
        // count only real instructions.
        var code = java.util.Arrays.stream(compute.instructions.toArray())
            .filter(instruction -> instruction.getOpcode() >= 0).toList();
        // Without a call to this mod's own merged handler, compute is left as is and goes straight
        // to the fingerprint comparison.
        boolean callsOwn = code.stream().anyMatch(instruction -> instruction instanceof MethodInsnNode call
            && call.owner.equals(CDF) && ownEagerHandler(target, call.name, call.desc));
        if (!callsOwn) return true;
        // Expected head, by index: NEW callback, DUP, LDC "compute", ICONST_1, constructor call,
        // ASTORE n, ALOAD 0, ALOAD n, handler call, ALOAD n, isCancelled, IFEQ, ALOAD n,
        // getReturnValue, CHECKCAST map, ARETURN; n must not be 0, which holds this.
        if (code.size() < 16 || !(code.get(5) instanceof VarInsnNode store)) return false;
        int local = store.var;
        var handler = code.get(8);
        if (!(handler instanceof MethodInsnNode call && ownEagerHandler(target, call.name, call.desc)
                && call.owner.equals(CDF) && call.getOpcode() == Opcodes.INVOKESPECIAL && !call.itf)
                || !(code.get(11) instanceof JumpInsnNode jump
                && jump.getOpcode() == Opcodes.IFEQ
                && type(code.get(0), Opcodes.NEW, callback) && code.get(1).getOpcode() == Opcodes.DUP
                && code.get(2) instanceof LdcInsnNode id && "compute".equals(id.cst)
                && code.get(3).getOpcode() == Opcodes.ICONST_1
                && call(code.get(4), Opcodes.INVOKESPECIAL, callback, "<init>", "(Ljava/lang/String;Z)V")
                && store.getOpcode() == Opcodes.ASTORE && local >= 1
                && variable(code.get(6), Opcodes.ALOAD, 0)
                && variable(code.get(7), Opcodes.ALOAD, local)
                && variable(code.get(9), Opcodes.ALOAD, local)
                && call(code.get(10), Opcodes.INVOKEVIRTUAL, callback, "isCancelled", "()Z")
                && variable(code.get(12), Opcodes.ALOAD, local)
                && call(code.get(13), Opcodes.INVOKEVIRTUAL, callback,
                    "getReturnValue", "()Ljava/lang/Object;")
                && type(code.get(14), Opcodes.CHECKCAST, "it/unimi/dsi/fastutil/longs/Long2DoubleMap")
                && code.get(15).getOpcode() == Opcodes.ARETURN)) return false;
        // Only pseudo-instructions may lie between the ARETURN and the IFEQ target, so the head
        // ends exactly at that label.
        AbstractInsnNode after = code.get(15).getNext();
        while (after != null && after != jump.label && after.getOpcode() < 0) after = after.getNext();
        if (after != jump.label) return false;
        // Removes everything before the jump label, leaving the label and the unmodified body for
        // hashing.
        while (compute.instructions.getFirst() != jump.label)
            compute.instructions.remove(compute.instructions.getFirst());
        return true;
    }

    private static boolean ownEagerHandler(ClassNode target, String name, String descriptor) {
        // The handler must carry the marker in its name, take only the callback and return void,
        // and be declared in the target with a merged annotation whose values include MIXIN.
        if (!name.contains("vhaccelerator$computeEagerly")
                || !descriptor.equals("(Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable;)V"))
            return false;
        return target.methods.stream().anyMatch(method -> method.name.equals(name)
            && method.desc.equals(descriptor)
            && java.util.stream.Stream.of(method.visibleAnnotations, method.invisibleAnnotations)
                .filter(java.util.Objects::nonNull).flatMap(java.util.Collection::stream)
                .anyMatch(annotation -> MERGED.equals(annotation.desc)
                    && annotation.values != null && annotation.values.contains(MIXIN)));
    }

    /**
     * Matches a load or store of exactly this opcode on exactly this local slot.
     */
    private static boolean variable(AbstractInsnNode node, int opcode, int local) {
        return node instanceof VarInsnNode variable && variable.getOpcode() == opcode
            && variable.var == local;
    }

    private static boolean type(AbstractInsnNode node, int opcode, String descriptor) {
        return node instanceof TypeInsnNode type && type.getOpcode() == opcode
            && type.desc.equals(descriptor);
    }

    /**
     * Also rejects interface-owned calls, so only plain class method calls match.
     */
    private static boolean call(AbstractInsnNode node, int opcode, String owner,
                                String name, String descriptor) {
        return node instanceof MethodInsnNode call && call.getOpcode() == opcode
            && call.owner.equals(owner) && call.name.equals(name)
            && call.desc.equals(descriptor) && !call.itf;
    }

    /**
     * Wraps one method in an otherwise empty class so that it hashes the same way as whole
     * classes; a lone method whose name starts with vhaccelerator$ would hash as an empty class.
     */
    private static String singleMethodFingerprint(MethodNode method) throws Exception {
        ClassNode isolated = new ClassNode();
        isolated.methods.add(method);
        return methodFingerprint(isolated);
    }

    private static void fieldProblems(ClassNode node, List<String> problems) {
        // Each field must match both name and descriptor and have both private and final set;
        // other flags, such as static, are not checked.
        for (var field : java.util.Map.of("samples", "I", "weights", "[D", "map", MAP).entrySet())
            if (node.fields.stream().noneMatch(candidate -> candidate.name.equals(field.getKey())
                    && candidate.desc.equals(field.getValue())
                    && (candidate.access & (Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL))
                        == (Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL)))
                problems.add("Vault CDF final field changed: " + field.getKey());
    }

    private static void finalMethodFingerprint(ClassNode target, String name,
            String descriptor, String expected, List<String> problems) {
        ClassNode isolated = new ClassNode();
        // Collects every method with this name and descriptor, so a missing or duplicated method
        // fails the size check.
        target.methods.stream().filter(method -> method.name.equals(name)
            && method.desc.equals(descriptor)).forEach(isolated.methods::add);
        try {
            if (isolated.methods.size() != 1 || !expected.equals(methodFingerprint(isolated)))
                problems.add("Vault CDF final initialization method changed: " + name + descriptor);
        } catch (Exception | LinkageError unavailable) {
            problems.add("Vault CDF final initialization method unavailable: " + name + descriptor);
        }
    }

    /** Hashes only reviewed bodies, independent of mixin-applied interfaces, annotations and debug data. */
    static String methodFingerprint(ClassNode node) throws Exception {
        // The fixed class header makes the hash depend only on the copied methods; fields of the
        // input are never copied, which is why fieldProblems() checks them separately.
        ClassNode clean = new ClassNode();
        clean.version = Opcodes.V17;
        clean.access = Opcodes.ACC_PUBLIC;
        clean.name = "Reviewed";
        clean.superName = "java/lang/Object";
        for (MethodNode original : node.methods) {
            // Members merged by this mod's own mixins are not part of the reviewed bodies.
            if (original.name.startsWith("vhaccelerator$")) continue;
            // Resets the label cache so these LabelNodes create fresh labels when visited again,
            // since the same method can be copied by several checks.
            original.instructions.resetLabels();
            MethodNode copy = new MethodNode(original.access, original.name, original.desc, null, null);
            original.accept(copy);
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
            // With ClassWriter(0), nothing is recomputed, so zeroed maxima keep stack sizes out of
            // the hash; access flags, instructions and try-catch blocks still count.
            copy.maxStack = 0;
            copy.maxLocals = 0;
            // Frames and line numbers are removed because they change with compilation and merging
            // even when the instructions stay the same.
            for (AbstractInsnNode instruction : copy.instructions.toArray()) {
                if (instruction instanceof FrameNode || instruction instanceof LineNumberNode)
                    copy.instructions.remove(instruction);
            }
            clean.methods.add(copy);
        }
        // Sorting by name plus descriptor makes the hash independent of method order in the class.
        clean.methods.sort(Comparator.comparing(method -> method.name + method.desc));
        ClassWriter writer = new ClassWriter(0);
        clean.accept(writer);
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(writer.toByteArray()));
    }

    // ----- Lazy compact compute (common, master+compare mode, dedicated server) -----

    public static List<String> lazyProblems(MixinTargetPreflight.ClassLookup lookup) {
        // Starts with every eager preflight problem, so the lazy mode needs the eager layout as
        // well as the checks below.
        List<String> problems = new ArrayList<>(problems(lookup));
        ClassNode node;
        try { node = lookup.find(CDF); } catch (Exception | LinkageError unavailable) { node = null; }
        // When the CDF cannot be found, problems() has already reported that, so nothing more is
        // added.
        if (node == null) return problems;
        packBitsProblem(node, problems);
        // The lazy hooks also need a public get(int[]) returning double and a public getMap with
        // the map descriptor.
        for (var method : java.util.Map.of("get", "([I)D", "getMap", "()" + MAP).entrySet()) {
            if (node.methods.stream().noneMatch(candidate -> candidate.name.equals(method.getKey())
                    && candidate.desc.equals(method.getValue()) && (candidate.access & Opcodes.ACC_PUBLIC) != 0))
                problems.add("Vault CDF method changed: " + method.getKey());
        }
        return problems;
    }

    private static void packBitsProblem(ClassNode node, List<String> problems) {
        // Same private-and-final rule as fieldProblems(), applied to the int packBits field.
        if (node.fields.stream().noneMatch(candidate -> candidate.name.equals("packBits")
                && candidate.desc.equals("I") && (candidate.access & (Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL))
                    == (Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL)))
            problems.add("Vault CDF final field changed: packBits");
    }

    /**
     * Takes no side flag and never accepts the legacy client mixin; any member it merged is
     * reported as an unknown owner.
     */
    public static List<String> lazyApplicationProblems(ClassNode target) {
        List<String> problems = new ArrayList<>();
        if (target == null || !CDF.equals(target.name)) return List.of("Vault CDF final target unavailable");
        try {
            fieldProblems(target, problems);
            packBitsProblem(target, problems);
            for (MethodNode method : target.methods) {
                List<AnnotationNode> annotations = new ArrayList<>();
                if (method.visibleAnnotations != null) annotations.addAll(method.visibleAnnotations);
                if (method.invisibleAnnotations != null) annotations.addAll(method.invisibleAnnotations);
                for (AnnotationNode annotation : annotations) {
                    if (!MERGED.equals(annotation.desc)) continue;
                    String owner = mergedOwner(annotation);
                    // compute and getProbability count as arithmetic; the owner then decides
                    // whether that is allowed.
                    boolean arithmetic = method.name.equals("compute") || method.name.equals("getProbability");
                    if (LAZY_MIXIN.equals(owner)) continue;
                    // VHAPI may own compute and getProbability together with their support lambdas.
                    if (VHAPI_MIXIN.equals(owner)) {
                        // A VHAPI-merged member is accepted only if it is an arithmetic method or
                        // a name matched by VHAPI_SUPPORT_LAMBDA.
                        if (!arithmetic && !isVhapiSupportLambda(method.name))
                            problems.add("VHAPI merged an unreviewed member into the Vault CDF: "
                                + method.name + method.desc);
                        continue;
                    }
                    // The eager mixin may merge helper members but must not own either arithmetic
                    // method.
                    if (MIXIN.equals(owner)) {
                        if (arithmetic)
                            problems.add("Vault CDF arithmetic method has a merged overwrite owner: "
                                + method.name + method.desc + " from " + owner);
                        continue;
                    }
                    problems.add("Vault CDF has an unreviewed merged method owner: " + method.name
                        + method.desc + " from " + (owner == null ? "unavailable" : owner));
                }
            }
            // Only the constructor, get and getMap are compared with the recorded bodies here,
            // after the lazy hooks are undone.
            lazyHookProblems(target, problems);
        } catch (Exception | LinkageError | AssertionError unavailable) {
            problems.add("Vault CDF final lazy verification unavailable: "
                + unavailable.getClass().getSimpleName());
        }
        return problems;
    }

    /**
     * The whole name must match; for example "lambda$compute$0" and "lambda$getProbability$2$1"
     * match, while "lambda$pack$0" does not. An optional "md" plus hex prefix is allowed.
     */
    private static final Pattern VHAPI_SUPPORT_LAMBDA =
        Pattern.compile("(?:md[0-9a-f]+\\$)?lambda\\$(?:compute|getProbability)\\$\\d+(?:\\$\\d+)?");

    public static boolean isVhapiSupportLambda(String name) {
        return VHAPI_SUPPORT_LAMBDA.matcher(name).matches();
    }

    /**
     * Unlike the loop in applicationProblems(), this returns the first "mixin" value found, not
     * the last.
     */
    private static String mergedOwner(AnnotationNode annotation) {
        if (annotation.values == null) return null;
        for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
            if ("mixin".equals(annotation.values.get(i)) && annotation.values.get(i + 1) instanceof String name)
                return name.replace('/', '.');
        }
        return null;
    }

    private static void lazyHookProblems(ClassNode target, List<String> problems) throws Exception {
        var expected = reviewedCdfMethods;
        if (expected.isEmpty()) {
            problems.add("Vault CDF reviewed archive method fingerprints unavailable");
            return;
        }
        // The three members that the lazy mixin hooks into, written as name plus descriptor to
        // match the recorded map keys.
        String constructor = "<init>(L" + KEY + ";)V";
        String get = "get([I)D";
        String getMap = "getMap()" + MAP;
        for (String signature : List.of(constructor, get, getMap)) {
            // A key missing from the recorded map means the unmodified CDF lacked that member.
            if (!expected.containsKey(signature)) {
                problems.add("Vault CDF reviewed member missing: " + signature);
                continue;
            }
            List<MethodNode> matches = target.methods.stream()
                    .filter(candidate -> signature.equals(candidate.name + candidate.desc)).toList();
            if (matches.size() != 1) {
                problems.add("Vault CDF final method missing or duplicated: " + signature);
                continue;
            }
            MethodNode method = matches.get(0);
            MethodNode copy = new MethodNode(method.access, method.name, method.desc, null, null);
            method.accept(copy);
            // The constructor has its redirect reversed, while get and getMap have their callback
            // heads removed; each is then hashed like the unmodified method.
            boolean normalized = signature.equals(constructor) ? restoreComputeCall(copy, target)
                : stripCallbackHead(copy, target,
                    signature.equals(get) ? "vhaccelerator$getLazily" : "vhaccelerator$getMapLazily",
                    signature.equals(get));
            if (!normalized) {
                problems.add("Vault CDF lazy hook boundary changed: " + signature);
                continue;
            }
            if (!expected.get(signature).equals(singleMethodFingerprint(copy)))
                problems.add("Vault CDF final reviewed method body changed: " + signature);
        }
    }

    /** Turns the constructor's redirected handler call back into the original compute() call. */
    private static boolean restoreComputeCall(MethodNode constructor, ClassNode target) {
        // The redirect handler takes the CDF receiver explicitly and returns the map that
        // compute() would return.
        String handlerDescriptor = "(L" + CDF + ";)" + MAP;
        MethodInsnNode found = null;
        Iterator<AbstractInsnNode> iterator = constructor.instructions.iterator();
        while (iterator.hasNext()) {
            AbstractInsnNode instruction = iterator.next();
            if (instruction instanceof MethodInsnNode call && call.owner.equals(CDF)
                    && call.name.contains(LAZY_CONSTRUCTOR_HANDLER) && call.desc.equals(handlerDescriptor)) {
                // Only the first matching call is kept, and it must be an INVOKESPECIAL or
                // INVOKEVIRTUAL to a lazy-owned merged method; a second call, or any call with the
                // wrong form, fails the whole check.
                if (found == null && (call.getOpcode() == Opcodes.INVOKESPECIAL
                        || call.getOpcode() == Opcodes.INVOKEVIRTUAL)
                        && !call.itf && ownLazyHandler(target, call.name, call.desc)) {
                    found = call;
                    continue;
                }
                return false;
            }
        }
        if (found == null) return false;
        // The three real instructions before the handler call are read back, skipping labels and
        // frames.
        AbstractInsnNode one = previousReal(found);
        AbstractInsnNode two = one == null ? null : previousReal(one);
        AbstractInsnNode three = two == null ? null : previousReal(two);
        // Either "astore x; aload 0; aload x" or "aload 0; swap" places this beneath the redirected receiver.
        if (one instanceof VarInsnNode reload && one.getOpcode() == Opcodes.ALOAD
                && variable(two, Opcodes.ALOAD, 0) && three instanceof VarInsnNode save
                && save.getOpcode() == Opcodes.ASTORE && save.var == reload.var) {
            // Removing the shuffle leaves "aload 0; aload 0" followed by the call, as in the
            // unmodified constructor before compute() and the map store.
            constructor.instructions.remove(one);
            constructor.instructions.remove(two);
            constructor.instructions.remove(three);
        } else {
            if (one == null || two == null || one.getOpcode() != Opcodes.SWAP
                    || !variable(two, Opcodes.ALOAD, 0)) return false;
            constructor.instructions.remove(one);
            constructor.instructions.remove(two);
        }
        // Replaces the handler call in place, so the instruction order around it stays the same.
        constructor.instructions.set(found,
            new MethodInsnNode(Opcodes.INVOKEVIRTUAL, CDF, "compute", "()" + MAP, false));
        return true;
    }

    /**
     * Returns null at the start of the list, which callers treat as a failed match.
     */
    private static AbstractInsnNode previousReal(AbstractInsnNode node) {
        AbstractInsnNode previous = node.getPrevious();
        while (previous != null && previous.getOpcode() < 0) previous = previous.getPrevious();
        return previous;
    }

    private static boolean stripCallbackHead(MethodNode method, ClassNode target, String handlerBase, boolean get) {
        var code = java.util.Arrays.stream(method.instructions.toArray())
            .filter(instruction -> instruction.getOpcode() >= 0).toList();
        // get takes one int[] argument in slot 1, so every index after the handler's arguments
        // shifts by one.
        int arguments = get ? 1 : 0;
        // Traces: for get, loadLocal is 8 and the return is at 15 (… ALOAD 1, ALOAD n, handler,
        // ALOAD n, isCancelled, IFEQ, ALOAD n, getReturnValueD, DRETURN); for getMap, loadLocal is
        // 7 and the return is also at 15, because a CHECKCAST comes before the ARETURN.
        int loadLocal = 7 + arguments;
        int returnIndex = loadLocal + (get ? 7 : 8);
        if (code.size() <= returnIndex || !(code.get(5) instanceof VarInsnNode store)) return false;
        int local = store.var;
        String handlerDescriptor = "(" + (get ? "[I" : "") + "L" + CALLBACK_RETURNABLE + ";)V";
        // The LDC id must equal the method's own name, and slot n must lie beyond this and any
        // argument.
        if (!(type(code.get(0), Opcodes.NEW, CALLBACK_RETURNABLE) && code.get(1).getOpcode() == Opcodes.DUP
                && code.get(2) instanceof LdcInsnNode id && method.name.equals(id.cst)
                && code.get(3).getOpcode() == Opcodes.ICONST_1
                && call(code.get(4), Opcodes.INVOKESPECIAL, CALLBACK_RETURNABLE, "<init>", "(Ljava/lang/String;Z)V")
                && store.getOpcode() == Opcodes.ASTORE && local >= 1 + arguments
                && variable(code.get(6), Opcodes.ALOAD, 0)
                && (!get || variable(code.get(7), Opcodes.ALOAD, 1))
                && variable(code.get(loadLocal), Opcodes.ALOAD, local))) return false;
        // The handler must be this class's own non-interface INVOKESPECIAL whose name contains the
        // expected base, whose descriptor takes the arguments plus the callback, and which the
        // lazy mixin owns.
        if (!(code.get(loadLocal + 1) instanceof MethodInsnNode handler
                && handler.getOpcode() == Opcodes.INVOKESPECIAL && !handler.itf
                && handler.owner.equals(CDF) && handler.name.contains(handlerBase)
                && handler.desc.equals(handlerDescriptor) && ownLazyHandler(target, handler.name, handler.desc)
                && variable(code.get(loadLocal + 2), Opcodes.ALOAD, local)
                && call(code.get(loadLocal + 3), Opcodes.INVOKEVIRTUAL, CALLBACK_RETURNABLE, "isCancelled", "()Z")
                && code.get(loadLocal + 4) instanceof JumpInsnNode jump
                && jump.getOpcode() == Opcodes.IFEQ
                && variable(code.get(loadLocal + 5), Opcodes.ALOAD, local))) return false;
        if (get) {
            if (!call(code.get(loadLocal + 6), Opcodes.INVOKEVIRTUAL, CALLBACK_RETURNABLE,
                    "getReturnValueD", "()D")) return false;
        } else if (!call(code.get(loadLocal + 6), Opcodes.INVOKEVIRTUAL, CALLBACK_RETURNABLE,
                    "getReturnValue", "()Ljava/lang/Object;")
                || !type(code.get(loadLocal + 7), Opcodes.CHECKCAST, "it/unimi/dsi/fastutil/longs/Long2DoubleMap")) {
            return false;
        }
        if (code.get(returnIndex).getOpcode() != (get ? Opcodes.DRETURN : Opcodes.ARETURN)) return false;
        // As in stripEagerHead(), only pseudo-instructions may separate the return from the IFEQ
        // target before the head is cut off.
        AbstractInsnNode after = code.get(returnIndex).getNext();
        while (after != null && after != jump.label && after.getOpcode() < 0) after = after.getNext();
        if (after != jump.label) return false;
        while (method.instructions.getFirst() != jump.label)
            method.instructions.remove(method.instructions.getFirst());
        return true;
    }

    private static boolean ownLazyHandler(ClassNode target, String name, String descriptor) {
        // Ownership is decided by the first "mixin" value of a merged annotation on a method with
        // this exact name and descriptor.
        return target.methods.stream().anyMatch(method -> method.name.equals(name)
            && method.desc.equals(descriptor)
            && java.util.stream.Stream.of(method.visibleAnnotations, method.invisibleAnnotations)
                .filter(java.util.Objects::nonNull).flatMap(java.util.Collection::stream)
                .anyMatch(annotation -> MERGED.equals(annotation.desc)
                    && LAZY_MIXIN.equals(mergedOwner(annotation))));
    }

    /**
     * Describes the lazy mode as an immutable map whose entry order is not fixed; the listed side
     * is dedicated servers only.
     */
    public static Map<String, Object> lazyContract() {
        return Map.of("modId", "the_vault", "supportedVersions", List.of(SUPPORTED_VERSION, SUPPORTED_VERSION_6884),
            "setting", "compatibility.lazyCompactVaultLootCdf", "settingDefault", true,
            "sides", List.of("DEDICATED_SERVER"),
            "competingOwner",
            "VHAPI may own compute and getProbability and is left untouched; no other owner of compute, getProbability, the constructor, get or getMap; reviewed archive, preflight and final method bodies",
            "injectionSites",
            List.of("CDF.<init> redirect of compute() (deferred to first use); CDF.get HEAD; CDF.getMap HEAD"),
            "classSha256", HASHES, "methodStructureSha256", METHOD_HASHES,
            "runtimePolicy",
            "common master and Compare Mode; read per constructed distribution; computed once under a per-distribution lock and stored as a compact array after a bit-for-bit self-check");
    }

    /**
     * Describes the eager mode; unlike the lazy contract, it lists both client and
     * dedicated-server sides and the compute HEAD site.
     */
    public static Map<String, Object> contract() {
        return Map.of("modId", "the_vault", "supportedVersions", List.of(SUPPORTED_VERSION, SUPPORTED_VERSION_6884),
            "setting", "compatibility.optimizeVaultLootCdf", "settingDefault", true,
            "sides", List.of("CLIENT", "DEDICATED_SERVER"),
            "competingOwner",
            "VHAPI presence always yields; reviewed archive/preflight and final method bodies plus standard Mixin ownership; replacements retain original/external behavior",
            "injectionSites",
            List.of("CDF.compute HEAD; constructor still eagerly assigns complete map on servers"),
            "classSha256", HASHES, "methodStructureSha256", METHOD_HASHES,
            "runtimePolicy",
            "common master and Compare Mode; physical clients also require client master; next build/reload");
    }
}
