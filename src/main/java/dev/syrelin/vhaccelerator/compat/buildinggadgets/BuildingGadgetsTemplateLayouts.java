/*
 * Confirms one exact mod archive and its Guava classes by SHA-256, then checks a Template class
 * against the reviewed bytes kept from that archive. supportsArchive stores those Template bytes
 * in a volatile field on success, and until then problems and applicationProblems report the
 * archive as unconfirmed. The layout check compares class header, fields and a normalized text
 * form of each method body after removing the named mixin's return-callback and redirect patterns,
 * and it requires four handlers. runtimeDependenciesSafe checks once that BlockPos,
 * MutableBlockPos and Vec3i carry no merged mixin members and that Vec3i keeps a fixed bytecode
 * shape.
 */
package dev.syrelin.vhaccelerator.compat.buildinggadgets;

import com.google.common.collect.ImmutableMap;

import cpw.mods.modlauncher.api.INameMappingService;

import dev.syrelin.vhaccelerator.compat.MixinTargetPreflight;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Verifies the exact Building Gadgets Template class and recognizes retained reviewed callbacks. */
public final class BuildingGadgetsTemplateLayouts {
    /**
     * The version string must match both the caller's version argument and the archive manifest's
     * Implementation-Version.
     */
    public static final String VERSION = "3.13.2-build.21+mc1.18.2";
    /**
     * Digest of the whole archive file's raw bytes, compared as lowercase hex text.
     */
    public static final String ARCHIVE_SHA256 = "5eae7d0201adc89c4d6cdf80defb2807768a269090bb4ce7bc7c901cd208813a";
    /**
     * Internal slash-separated class name, used for the preflight lookup.
     */
    public static final String TEMPLATE = "com/direwolf20/buildinggadgets/common/tainted/template/Template";
    public static final String GROUP = "dev.syrelin.vhaccelerator.mixin.compat.buildinggadgets";
    /**
     * Digest of the Template class file entry alone, checked after the archive digest and the
     * manifest version.
     */
    private static final String TEMPLATE_SHA256 = "e7134fdebd52b67d12ff7f440012e42615ad6078aa305758d748af88615e6ba2";
    /**
     * Descriptor of the annotation Mixin places on merged methods; its "mixin" value names the
     * contributing mixin class.
     */
    private static final String MERGED = "Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;";
    /**
     * Internal name of the callback type whose construction forms the scaffold removed before each
     * return.
     */
    private static final String CALLBACK = "org/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable";
    /**
     * Iterator redirects replace an ImmutableSet.iterator() call with a handler that takes the set
     * and returns the same iterator type. The handler descriptor is what separates these calls
     * from return callbacks.
     */
    private static final String ITERATING_OWNER = "com/google/common/collect/ImmutableSet";
    private static final String ITERATOR_DESC = "()Lcom/google/common/collect/UnmodifiableIterator;";
    private static final String ITERATOR_HANDLER_DESC =
            "(Lcom/google/common/collect/ImmutableSet;)Lcom/google/common/collect/UnmodifiableIterator;";
    private static final String VIEW_OWNER =
            "com/direwolf20/buildinggadgets/common/tainted/building/view/PositionalBuildView";
    /**
     * View redirects replace a static createUnsafe call on VIEW_OWNER with a three-argument
     * handler that returns Object, and the result is then cast back.
     */
    private static final String VIEW_HANDLER_DESC =
            "(Ljava/lang/Object;Ljava/util/Map;Ljava/lang/Object;)Ljava/lang/Object;";
    /**
     * Original methods in which every ImmutableSet iterator call must be redirected; in all other
     * methods none may be.
     */
    private static final Set<String> ITERATING =
            Set.of("serialize", "rotate", "mirror", "replace", "normalize");
    // Expected SHA-256 digests of the Guava classes loaded at runtime.
    private static final Map<String, String> GUAVA = Map.of(
            "com/google/common/collect/ImmutableMap",
            "69692a5c1ee6adccae4fbd83205538250faebc64cf194431af7cc6df478ff0f7",
            "com/google/common/collect/ImmutableList",
            "c95324d7fe0320971e1b89a8286d49211e45624b63612d2e2e1b7628dbdac1ef",
            "com/google/common/collect/ImmutableSet",
            "896ff98dad4636cf7ae86b130bbbdef606990f0f785f9171897a22a1c40196e4",
            "com/google/common/collect/ImmutableCollection",
            "6757bcb166863e470b2cde475c9c2edbf1437c7ddd770805c6c8fc261d0f9917",
            "com/google/common/collect/JdkBackedImmutableMap",
            "fc03382b2c795942c62a709b027bece001445dd7c523131e7ef301fb835b18d6");
    /**
     * Template bytes from the last successful supportsArchive call. It stays null until then,
     * which makes every layout check report the archive as not confirmed. It is volatile so that a
     * write on one thread is seen by checks on another.
     */
    private static volatile byte[] reviewedTemplate;

    private BuildingGadgetsTemplateLayouts() {}

    /** Returns true only for the archive whose raw-byte digest matches and whose Guava classes match. */
    public static boolean supportsArchive(Path archive, String version) {
        // Dependency bytes default to the Guava class files visible to the loader of ImmutableMap.
        return supportsArchive(archive, version, BuildingGadgetsTemplateLayouts::guavaBytes);
    }

    /** Checks the archive, Template-byte, and dependency digests. */
    public static boolean supportsArchive(
            Path archive, String version, Function<String, byte[]> dependencies) {
        // Cheap checks come first; a wrong version or a null path never touches the file system.
        if (!VERSION.equals(version) || archive == null) return false;
        try {
            // The whole-file digest is checked before anything else, so manifest and entry reads
            // happen only for the exact expected archive.
            if (!ARCHIVE_SHA256.equals(sha(Files.readAllBytes(archive)))) return false;
            try (ZipFile zip = new ZipFile(archive.toFile())) {
                ZipEntry manifestEntry = zip.getEntry("META-INF/MANIFEST.MF");
                ZipEntry classEntry = zip.getEntry(
                        "com/direwolf20/buildinggadgets/common/tainted/template/Template.class");
                if (manifestEntry == null || classEntry == null) return false;
                try (InputStream input = zip.getInputStream(manifestEntry)) {
                    // A missing attribute yields null, which fails this equals check.
                    if (!VERSION.equals(new Manifest(input).getMainAttributes()
                            .getValue("Implementation-Version"))) return false;
                }
                byte[] template;
                try (InputStream input = zip.getInputStream(classEntry)) {
                    template = input.readAllBytes();
                }
                if (!TEMPLATE_SHA256.equals(sha(template))) return false;
                for (var dependency : GUAVA.entrySet()) {
                    byte[] bytes = dependencies.apply(dependency.getKey());
                    // A dependency that cannot be read (null bytes) fails in the same way as a
                    // digest mismatch.
                    if (bytes == null || !dependency.getValue().equals(sha(bytes))) return false;
                }
                // Stored only after every check passes. A failing call leaves any earlier stored
                // bytes in place.
                reviewedTemplate = template;
                return true;
            }
        } catch (Exception | LinkageError unavailable) {
            // Any read, zip, digest or linkage failure counts as unsupported and is not
            // propagated.
            return false;
        }
    }

    private static byte[] guavaBytes(String name) {
        // Absolute resource path; for example, com/google/common/collect/ImmutableSet becomes
        // /com/google/common/collect/ImmutableSet.class.
        try (InputStream input = ImmutableMap.class.getResourceAsStream("/" + name + ".class")) {
            return input == null ? null : input.readAllBytes();
        } catch (Exception | LinkageError unavailable) {
            // A missing resource and a read failure both return null, which supportsArchive treats
            // as a mismatch.
            return null;
        }
    }

    /**
     * Preflight check with no mixin: every merged method counts as foreign, and bodies must match
     * the reviewed copy exactly. Exceptions from the lookup or the comparison collapse into a
     * single problem.
     */
    public static List<String> problems(MixinTargetPreflight.ClassLookup lookup) {
        try {
            return layoutProblems(lookup.find(TEMPLATE), null);
        } catch (Exception | LinkageError unavailable) {
            return List.of("Building Gadgets template bytecode unavailable");
        }
    }

    /**
     * Check while a mixin is applied: methods merged by that mixin are accepted as handlers, and
     * their scaffolds are stripped before comparison. Unlike problems, this method lets exceptions
     * propagate.
     */
    public static List<String> applicationProblems(ClassNode target, String mixin) {
        return layoutProblems(target, mixin);
    }

    /**
     * Collects every difference rather than stopping at the first, so an empty list means the
     * target matched the reviewed bytes.
     */
    private static List<String> layoutProblems(ClassNode target, String mixin) {
        byte[] bytes = reviewedTemplate;
        if (bytes == null || target == null) return List.of("reviewed Building Gadgets archive not confirmed");
        // Reparsed on each call from the stored bytes, without debug info or frames.
        ClassNode original = node(bytes);
        List<String> problems = new ArrayList<>();
        // The header and the field set must be identical. Field order is ignored because fields()
        // sorts its result.
        if (!target.name.equals(original.name) || !target.superName.equals(original.superName)
                || target.access != original.access || !target.interfaces.equals(original.interfaces)
                || !fields(target).equals(fields(original))) problems.add("Template class/field layout changed");
        // Holds name plus descriptor of the methods merged by the expected mixin; these are the
        // only extra methods allowed.
        Set<String> handlers = new HashSet<>();
        for (MethodNode method : target.methods) {
            String owner = mergedOwner(method);
            if (owner != null) {
                // When mixin is null, every merged method is reported here.
                if (mixin == null || !owner.equals(mixin)) problems.add("foreign Template mixin method: " + method.name);
                else handlers.add(method.name + method.desc);
            }
        }
        for (MethodNode expected : original.methods) {
            // The patched method is matched by name and descriptor, and the first match is used.
            MethodNode actual = target.methods.stream()
                    .filter(candidate -> candidate.name.equals(expected.name) && candidate.desc.equals(expected.desc))
                    .findFirst().orElse(null);
            if (actual == null) {
                problems.add("Template method missing: " + expected.name + expected.desc);
                continue;
            }
            // Both collections are keyed by node identity, so each instruction node is tracked
            // individually.
            Set<AbstractInsnNode> omitted = Collections.newSetFromMap(new IdentityHashMap<>());
            Map<AbstractInsnNode, String> restored = new IdentityHashMap<>();
            if (mixin != null) {
                // Callbacks are stripped first. Both passes add to the same omitted set, and
                // restored maps each redirect call to the text of the original call it replaced.
                removeCallbacks(actual, expected, target.name, handlers, omitted, problems);
                restoreMapReads(actual, expected, target.name, handlers, omitted, restored, problems);
            }
            // Access flags and normalized bodies must match; the original is rendered with nothing
            // omitted or restored.
            if (actual.access != expected.access || !body(actual, omitted, restored).equals(body(expected, Set.of(), Map.of())))
                problems.add("Template method body changed: " + expected.name + expected.desc);
        }
        for (MethodNode actual : target.methods) {
            // Any method that is neither in the original nor a handler of the expected mixin is
            // reported as unknown.
            if (!handlers.contains(actual.name + actual.desc) && original.methods.stream()
                    .noneMatch(candidate -> candidate.name.equals(actual.name) && candidate.desc.equals(actual.desc)))
                problems.add("unknown Template method: " + actual.name + actual.desc);
        }
        // Exactly four handlers must be merged by the mixin; for example, three handlers produce
        // this problem even when every body matches.
        if (mixin != null && handlers.size() != 4) problems.add("Template return handlers incomplete");
        return problems;
    }

    private static List<String> fields(ClassNode node) {
        // Each field becomes name:desc:access, and the list is sorted so the comparison ignores
        // declaration order.
        return node.fields.stream().map(field -> field.name + ":" + field.desc + ":" + field.access)
                .sorted().toList();
    }

    private static String mergedOwner(MethodNode method) {
        // AnnotationNode.values alternates names and values, so pairs start at even indexes. The
        // value of the "mixin" entry is returned as text, and null is returned when the marker or
        // that entry is absent.
        for (AnnotationNode annotation : annotations(method)) if (MERGED.equals(annotation.desc)
                && annotation.values != null) for (int i = 0; i + 1 < annotation.values.size(); i += 2)
            if (annotation.values.get(i).equals("mixin")) return String.valueOf(annotation.values.get(i + 1));
        return null;
    }

    private static List<AnnotationNode> annotations(MethodNode method) {
        // Combines runtime-visible and invisible annotations because the merge marker may appear
        // in either list.
        List<AnnotationNode> result = new ArrayList<>();
        if (method.visibleAnnotations != null) result.addAll(method.visibleAnnotations);
        if (method.invisibleAnnotations != null) result.addAll(method.invisibleAnnotations);
        return result;
    }

    /**
     * For each call to a handler other than the two redirect kinds, finds the callback scaffold
     * that must end right before an ARETURN and marks it as omitted. It then checks that the
     * number of callbacks equals what the original method requires.
     */
    private static void removeCallbacks(MethodNode actual, MethodNode original, String owner,
                                        Set<String> handlers, Set<AbstractInsnNode> omitted, List<String> problems) {
        // Works on real instructions only, so labels and other pseudo-nodes count toward neither
        // the 12-instruction window nor adjacency.
        List<AbstractInsnNode> instructions = real(actual, Set.of());
        int callbacks = 0;
        for (int i = 0; i < instructions.size(); i++) {
            if (!(instructions.get(i) instanceof MethodInsnNode call)
                    || !call.owner.equals(owner) || !handlers.contains(call.name + call.desc)) continue;
            // Redirect handlers are left to restoreMapReads.
            if (call.desc.equals(ITERATOR_HANDLER_DESC) || call.desc.equals(VIEW_HANDLER_DESC)) continue;
            callbacks++;
            // The handler call must be directly followed by ARETURN. The ARETURN itself stays in
            // the body as the original return.
            if (i + 1 >= instructions.size() || instructions.get(i + 1).getOpcode() != Opcodes.ARETURN) {
                problems.add("Template callback is not immediately before original return");
                continue;
            }
            // Searches backwards at most 12 instructions for the NEW of the callback type; for
            // example, a call at index 40 accepts a NEW at index 28 through 39.
            int start = i - 1;
            while (start >= 0 && i - start <= 12 && !(instructions.get(start) instanceof TypeInsnNode type
                    && type.getOpcode() == Opcodes.NEW && type.desc.equals(CALLBACK))) start--;
            if (start < 0 || i - start > 12) {
                problems.add("unknown Template callback scaffold");
                continue;
            }
            // Widens the window to include a preceding ALOAD 0.
            if (start > 0 && instructions.get(start - 1) instanceof VarInsnNode load
                    && load.getOpcode() == Opcodes.ALOAD && load.var == 0) start--;
            // Also widens it over a DUP followed by an ASTORE into a slot beyond the original
            // method's locals, which copies the returned value into a new local.
            if (start > 1 && instructions.get(start - 1) instanceof VarInsnNode store
                    && store.getOpcode() == Opcodes.ASTORE && store.var >= original.maxLocals
                    && instructions.get(start - 2).getOpcode() == Opcodes.DUP) start -= 2;
            // Every instruction in the window must be an allowed kind: the handler call, the
            // callback constructor taking (String, boolean, Object), NEW of the callback type,
            // ALOAD of slot 0 or a new local, ASTORE into a new local, a String constant, DUP or
            // ICONST_0.
            boolean valid = true;
            for (int j = start; j <= i; j++) {
                AbstractInsnNode instruction = instructions.get(j);
                int opcode = instruction.getOpcode();
                if (instruction instanceof MethodInsnNode invocation) {
                    valid &= invocation == call || invocation.owner.equals(CALLBACK)
                            && invocation.name.equals("<init>") && invocation.desc.equals("(Ljava/lang/String;ZLjava/lang/Object;)V");
                } else if (instruction instanceof TypeInsnNode type) {
                    valid &= opcode == Opcodes.NEW && type.desc.equals(CALLBACK);
                } else if (instruction instanceof VarInsnNode variable) {
                    valid &= opcode == Opcodes.ALOAD && (variable.var == 0 || variable.var >= original.maxLocals)
                            || opcode == Opcodes.ASTORE && variable.var >= original.maxLocals;
                } else if (instruction instanceof LdcInsnNode constant) {
                    valid &= constant.cst instanceof String;
                } else valid &= opcode == Opcodes.DUP || opcode == Opcodes.ICONST_0;
            }
            // An invalid window omits nothing, so its instructions also make the later body
            // comparison fail.
            if (!valid) problems.add("unexpected Template callback instructions");
            else for (int j = start; j <= i; j++) omitted.add(instructions.get(j));
        }
        // Only these methods must carry a callback scaffold before every original return.
        boolean fresh = original.name.equals("deserialize") || original.name.equals("normalize")
                || original.name.equals("mirror") || original.name.equals("rotate")
                && original.desc.startsWith("(Lnet/minecraft/core/Direction$Axis;");
        // The required count is the number of ARETURNs in the original; for example, an original
        // with two returns requires exactly two callbacks. The && above binds only to the rotate
        // test, so only the rotate overload whose first parameter is Direction$Axis is counted.
        long required = fresh ? real(original, Set.of()).stream()
                .filter(instr -> instr.getOpcode() == Opcodes.ARETURN).count() : 0;
        if (callbacks != required)
            problems.add("Template fresh-method return coverage changed: " + original.name);
    }

    /**
     * Pairs the nth redirect handler call in the patched method with the nth matching call in the
     * original and strips the argument shuffling around it. It then records the original call's
     * text so that body() renders the redirect as the call it replaced.
     */
    private static void restoreMapReads(MethodNode actual, MethodNode original, String owner,
                                        Set<String> handlers, Set<AbstractInsnNode> omitted,
                                        Map<AbstractInsnNode, String> restored, List<String> problems) {
        List<MethodInsnNode> iterators = new ArrayList<>();
        List<MethodInsnNode> views = new ArrayList<>();
        // Collects, in order, the original's ImmutableSet.iterator() calls and its static
        // createUnsafe calls.
        for (AbstractInsnNode instruction : real(original, Set.of())) {
            if (!(instruction instanceof MethodInsnNode call)) continue;
            if (call.getOpcode() == Opcodes.INVOKEVIRTUAL && call.owner.equals(ITERATING_OWNER)
                    && call.name.equals("iterator") && call.desc.equals(ITERATOR_DESC)) iterators.add(call);
            if (call.getOpcode() == Opcodes.INVOKESTATIC && call.owner.equals(VIEW_OWNER)
                    && call.name.equals("createUnsafe")) views.add(call);
        }
        List<AbstractInsnNode> instructions = real(actual, Set.of());
        int redirectedIterators = 0;
        int redirectedViews = 0;
        for (int i = 0; i < instructions.size(); i++) {
            if (!(instructions.get(i) instanceof MethodInsnNode call)) continue;
            // Only INVOKESPECIAL calls to this class's own handlers are considered.
            if (call.getOpcode() != Opcodes.INVOKESPECIAL || !call.owner.equals(owner)
                    || !handlers.contains(call.name + call.desc)) continue;
            boolean iterator = call.desc.equals(ITERATOR_HANDLER_DESC);
            if (!iterator && !call.desc.equals(VIEW_HANDLER_DESC)) continue;
            List<MethodInsnNode> originals = iterator ? iterators : views;
            // The counter advances even when no original call remains, so an extra redirect still
            // fails the coverage check.
            int index = iterator ? redirectedIterators++ : redirectedViews++;
            if (index >= originals.size()) continue;
            MethodInsnNode target = originals.get(index);
            // Expected layout for n arguments is n ASTOREs into new locals, then ALOAD 0, then n
            // ALOADs of those locals, then the call. For an iterator redirect at index i: ASTORE
            // at i-3, ALOAD 0 at i-2, ALOAD at i-1. For a view redirect: ASTOREs at i-7 to i-5,
            // ALOAD 0 at i-4, ALOADs at i-3 to i-1.
            int arguments = iterator ? 1 : 3;
            // The index guard keeps i-2n-1 non-negative before any of the reads below.
            if (i < 2 * arguments + 1 || !isLoad(instructions.get(i - arguments - 1), 0)) {
                problems.add("unknown Template map-read scaffold: " + original.name);
                continue;
            }
            boolean scaffold = true;
            for (int argument = 0; argument < arguments; argument++) {
                AbstractInsnNode stored = instructions.get(i - arguments - 1 - arguments + argument);
                AbstractInsnNode loaded = instructions.get(i - arguments + argument);
                int slot = stored instanceof VarInsnNode store && store.getOpcode() == Opcodes.ASTORE
                        && store.var >= original.maxLocals ? store.var : -1;
                AbstractInsnNode reload = instructions.get(i - 1 - argument);
                scaffold &= slot >= 0 && loaded instanceof VarInsnNode load
                        && load.getOpcode() == Opcodes.ALOAD && load.var >= original.maxLocals
                        && reload instanceof VarInsnNode;
            }
            // Stores must use n distinct slots, and the loads must read exactly those slots. For
            // example, storing 5,6,7 and loading 7,6,5 passes, while storing 5,5,6 fails. The
            // casts run only when every position passed the checks above.
            Set<Integer> storedSlots = new HashSet<>();
            Set<Integer> loadedSlots = new HashSet<>();
            for (int argument = 0; scaffold && argument < arguments; argument++) {
                storedSlots.add(((VarInsnNode) instructions.get(i - 2 * arguments - 1 + argument)).var);
                loadedSlots.add(((VarInsnNode) instructions.get(i - arguments + argument)).var);
            }
            if (!scaffold || storedSlots.size() != arguments || !storedSlots.equals(loadedSlots)) {
                problems.add("unknown Template map-read scaffold: " + original.name);
                continue;
            }
            // Drops the argument stores, ALOAD 0 and the reloads; the call itself is kept but
            // rendered as the original call.
            for (int j = i - 2 * arguments - 1; j < i; j++)
                omitted.add(instructions.get(j));
            // Uses the same format body() gives a MethodInsnNode, so the redirect compares equal
            // to the original call. These owners do not start with net/minecraft/, so no remapping
            // applies.
            restored.put(call, target.getOpcode() + ":" + target.owner + "." + target.name
                    + target.desc + target.itf + ";");
            if (!iterator) {
                // The view handler returns Object, so the CHECKCAST back to the view type that
                // follows it is also dropped.
                if (i + 1 >= instructions.size() || !(instructions.get(i + 1) instanceof TypeInsnNode cast)
                        || cast.getOpcode() != Opcodes.CHECKCAST || !cast.desc.equals(VIEW_OWNER)) {
                    problems.add("unknown Template build-view scaffold: " + original.name);
                    continue;
                }
                omitted.add(cast);
            }
        }
        // Iterating methods must redirect every collected iterator call, and createViewInContext
        // must redirect every createUnsafe call; all other methods must redirect none.
        int expectedIterators = ITERATING.contains(original.name) ? iterators.size() : 0;
        int expectedViews = original.name.equals("createViewInContext") ? views.size() : 0;
        if (redirectedIterators != expectedIterators || redirectedViews != expectedViews)
            problems.add("Template map-read coverage changed: " + original.name + original.desc);
    }

    private static boolean isLoad(AbstractInsnNode instruction, int slot) {
        return instruction instanceof VarInsnNode load && load.getOpcode() == Opcodes.ALOAD && load.var == slot;
    }

    /**
     * Keeps instructions with a non-negative opcode, which drops labels, line numbers and frames,
     * and skips any node in omitted.
     */
    private static List<AbstractInsnNode> real(MethodNode method, Set<AbstractInsnNode> omitted) {
        List<AbstractInsnNode> result = new ArrayList<>();
        for (AbstractInsnNode instruction : method.instructions) if (instruction.getOpcode() >= 0
                && !omitted.contains(instruction)) result.add(instruction);
        return result;
    }

    /**
     * Renders the kept instructions as "opcode:operands;" text. Two methods compare equal when
     * their real instruction sequences, jump targets and try/catch ranges match, whatever their
     * label nodes are.
     */
    private static String body(MethodNode method, Set<AbstractInsnNode> omitted,
                               Map<AbstractInsnNode, String> restored) {
        List<AbstractInsnNode> instructions = real(method, omitted);
        Map<AbstractInsnNode, Integer> indexes = new IdentityHashMap<>();
        for (int i = 0; i < instructions.size(); i++) indexes.put(instructions.get(i), i);
        // Maps a label to the index of the first kept instruction at or after it, or to the list
        // size when none follows. Omitted instructions have no index, so a jump into a removed
        // scaffold resolves to the next kept instruction.
        Function<LabelNode, Integer> label = node -> {
            AbstractInsnNode current = node;
            while (current != null && !indexes.containsKey(current)) current = current.getNext();
            return current == null ? instructions.size() : indexes.get(current);
        };
        StringBuilder text = new StringBuilder();
        for (AbstractInsnNode instruction : instructions) {
            // A restored redirect is written in place of its own rendering.
            String replacement = restored.get(instruction);
            if (replacement != null) { text.append(replacement); continue; }
            text.append(instruction.getOpcode()).append(':');
            if (instruction instanceof VarInsnNode varNode) text.append(varNode.var);
            else if (instruction instanceof IntInsnNode intNode) text.append(intNode.operand);
            else if (instruction instanceof FieldInsnNode fieldNode) text.append(fieldNode.owner)
                    .append('.').append(memberName(fieldNode.owner, fieldNode.name, false)).append(fieldNode.desc);
            else if (instruction instanceof MethodInsnNode methodNode) text.append(methodNode.owner)
                    .append('.').append(memberName(methodNode.owner, methodNode.name, true))
                    .append(methodNode.desc).append(methodNode.itf);
            else if (instruction instanceof TypeInsnNode typeNode) text.append(typeNode.desc);
            else if (instruction instanceof LdcInsnNode ldcNode) text.append(ldcNode.cst);
            else if (instruction instanceof JumpInsnNode jumpNode) text.append(label.apply(jumpNode.label));
            else if (instruction instanceof IincInsnNode iincNode) text.append(iincNode.var)
                    .append(',').append(iincNode.incr);
            else if (instruction instanceof InvokeDynamicInsnNode indyNode) text.append(indyNode.name)
                    .append(indyNode.desc).append(indyNode.bsm).append(Arrays.toString(indyNode.bsmArgs));
            else if (instruction instanceof TableSwitchInsnNode tableNode) {
                text.append(tableNode.min).append(',').append(tableNode.max)
                        .append(',').append(label.apply(tableNode.dflt));
                tableNode.labels.forEach(target -> text.append(',').append(label.apply(target)));
            } else if (instruction instanceof LookupSwitchInsnNode lookupNode) {
                // keys is a list, so its toString form is appended.
                text.append(lookupNode.keys).append(',').append(label.apply(lookupNode.dflt));
                lookupNode.labels.forEach(target -> text.append(',').append(label.apply(target)));
            } else if (instruction instanceof MultiANewArrayInsnNode multiNode)
                text.append(multiNode.desc).append(',').append(multiNode.dims);
            text.append(';');
        }
        // Try/catch ranges are appended as resolved indexes plus the caught type, so a changed
        // protected range changes the text.
        for (TryCatchBlockNode block : method.tryCatchBlocks) text.append("catch:").append(label.apply(block.start))
                .append(',').append(label.apply(block.end)).append(',').append(label.apply(block.handler))
                .append(',').append(block.type);
        return text.toString();
    }

    private static ClassNode node(byte[] bytes) {
        ClassNode node = new ClassNode();
        // Debug info and frames are skipped, so local variable names and line numbers never affect
        // comparisons.
        new ClassReader(bytes).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return node;
    }

    private static String sha(byte[] bytes) throws Exception {
        // Produces lowercase hex, matching the digest constants.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /**
     * Only names on net/minecraft/ owners are remapped through Forge's helper, and any failure
     * returns the name unchanged.
     */
    private static String memberName(String owner, String name, boolean method) {
        if (!owner.startsWith("net/minecraft/")) return name;
        try {
            return ObfuscationReflectionHelper.remapName(
                    method ? INameMappingService.Domain.METHOD
                            : INameMappingService.Domain.FIELD, name);
        } catch (RuntimeException | LinkageError unavailable) {
            return name;
        }
    }

    /** Runtime BlockPos/Vec3i layout and immutable value members must be the reviewed ones. */
    public static boolean runtimeDependenciesSafe() {
        // Computed once, when RuntimeDependencies is first initialized, and reused by every later
        // call.
        return RuntimeDependencies.SAFE;
    }

    private static final class RuntimeDependencies {
        private static final boolean SAFE = runtimeDependenciesSafe(BlockPos.class, Vec3i.class);
    }

    /**
     * The passed classes must be exactly BlockPos and Vec3i, BlockPos must extend Vec3i, and
     * MutableBlockPos must extend BlockPos. The checks below then cover all three classes.
     */
    static boolean runtimeDependenciesSafe(Class<?> blockPos, Class<?> vector) {
        try {
            if (blockPos != BlockPos.class || vector != Vec3i.class
                    || blockPos.getSuperclass() != vector || BlockPos.MutableBlockPos.class.getSuperclass() != blockPos) return false;
            for (Class<?> type : List.of(blockPos, vector, BlockPos.MutableBlockPos.class)) {
                final byte[] bytes;
                // Reads each class's own .class resource; for example, net.minecraft.core.BlockPos
                // becomes /net/minecraft/core/BlockPos.class.
                try (InputStream input = type.getResourceAsStream("/" + type.getName().replace('.', '/') + ".class")) {
                    if (input == null) return false;
                    bytes = input.readAllBytes();
                }
                ClassNode source = node(bytes);
                Set<String> sourceMethods = new HashSet<>();
                for (MethodNode method : source.methods) {
                    // A merged mixin method in the class file rejects the class.
                    if (mergedOwner(method) != null) return false;
                    // Constructors and static initializers are skipped because getDeclaredMethods
                    // does not report them. Other names are remapped before comparison.
                    if (!method.name.startsWith("<"))
                        sourceMethods.add(memberName(source.name, method.name, true) + method.desc);
                }
                Set<String> actualMethods = new HashSet<>();
                for (Method method : type.getDeclaredMethods()) {
                    // The loaded class may not carry a merged marker either; the marker is matched
                    // by the annotation type's name suffix.
                    for (Annotation annotation : method.getDeclaredAnnotations())
                        if (annotation.annotationType().getName().endsWith(".MixinMerged")) return false;
                    actualMethods.add(method.getName() + Type.getMethodDescriptor(method));
                }
                // Method sets from the class file and from reflection must be equal, so any added
                // or removed member fails.
                if (!actualMethods.equals(sourceMethods)) return false;
                Set<String> actualFields = new HashSet<>();
                for (Field field : type.getDeclaredFields())
                    actualFields.add(field.getName() + Type.getDescriptor(field.getType()));
                Set<String> sourceFields = new HashSet<>();
                source.fields.forEach(field -> sourceFields.add(memberName(source.name, field.name, false) + field.desc));
                if (!actualFields.equals(sourceFields)) return false;
                // BlockPos and MutableBlockPos may declare no instance equals, hashCode or
                // coordinate getter under any listed name, so they must inherit these from Vec3i.
                if (type != vector && source.methods.stream().anyMatch(method -> !Modifier.isStatic(method.access)
                        && (method.name.equals("equals") || method.name.equals("hashCode") || List.of("getX", "getY", "getZ", "m_123341_", "m_123342_", "m_123343_").contains(method.name))))
                    return false;
                if (type == vector && !coordinateMethods(source)) return false;
            }
            return true;
        } catch (Exception | LinkageError unavailable) {
            return false;
        }
    }

    /**
     * Each axis getter, found by its readable or listed alternate name, must be exactly ALOAD 0, a
     * GETFIELD of its own int field under either listed name, and IRETURN. After that, hashCode
     * and equals must match fixed shapes.
     */
    private static boolean coordinateMethods(ClassNode vector) {
        List<List<String>> names = List.of(List.of("getX", "m_123341_", "x", "f_123285_"),
                List.of("getY", "m_123342_", "y", "f_123286_"), List.of("getZ", "m_123343_", "z", "f_123289_"));
        for (List<String> axis : names) {
            MethodNode getter = vector.methods.stream()
                    .filter(method -> (method.name.equals(axis.get(0)) || method.name.equals(axis.get(1)))
                            && method.desc.equals("()I")).findFirst().orElse(null);
            if (getter == null) return false;
            List<AbstractInsnNode> instructions = real(getter, Set.of());
            if (instructions.size() != 3 || !(instructions.get(0) instanceof VarInsnNode load)
                    || load.getOpcode() != Opcodes.ALOAD || load.var != 0
                    || !(instructions.get(1) instanceof FieldInsnNode field)
                    || field.getOpcode() != Opcodes.GETFIELD || !field.owner.equals(vector.name)
                    || !field.desc.equals("I") || !(field.name.equals(axis.get(2)) || field.name.equals(axis.get(3)))
                    || instructions.get(2).getOpcode() != Opcodes.IRETURN) return false;
        }
        MethodNode hash = vector.methods.stream().filter(method -> method.name.equals("hashCode")
                && method.desc.equals("()I")).findFirst().orElse(null);
        MethodNode equals = vector.methods.stream().filter(method -> method.name.equals("equals")
                && method.desc.equals("(Ljava/lang/Object;)Z")).findFirst().orElse(null);
        if (hash == null || equals == null) return false;
        // Opcode lists must equal these exact sequences, and every int-operand instruction in
        // hashCode must have operand 31.
        if (!opcodes(hash).equals(List.of(25, 182, 25, 182, 16, 104, 96, 16, 104, 25, 182, 96, 172))
                || !opcodes(equals).equals(List.of(25, 25, 166, 4, 172, 25, 193, 154, 3, 172,
                        25, 192, 58, 25, 182, 25, 182, 159, 3, 172, 25, 182, 25, 182, 159,
                        3, 172, 25, 182, 25, 182, 159, 3, 172, 4, 172))
                || real(hash, Set.of()).stream().filter(instruction -> instruction instanceof IntInsnNode)
                        .anyMatch(instruction -> ((IntInsnNode) instruction).operand != 31)) return false;
        // hashCode must call the getters in Y, Z, X order, and equals must call them in X, X, Y,
        // Y, Z, Z order.
        if (!coordinateCalls(hash, vector.name, List.of(1, 2, 0), names)
                || !coordinateCalls(equals, vector.name,
                        List.of(0, 0, 1, 1, 2, 2), names)) return false;
        List<AbstractInsnNode> equality = real(equals, Set.of());
        // Indexes into the real instruction list of equals: the jump at each site must land on the
        // instruction at the matching target, so the jump at index 2 must reach index 5. A
        // non-jump at a site throws ClassCastException, which the caller turns into false.
        int[] branchSites = new int[] { 2, 7, 17, 24, 31 };
        int[] branchTargets = new int[] { 5, 10, 20, 27, 34 };
        for (int index = 0; index < branchSites.length; index++) {
            JumpInsnNode branch = (JumpInsnNode) equality.get(branchSites[index]);
            AbstractInsnNode label = branch.label;
            while (label != null && label.getOpcode() < 0) label = label.getNext();
            if (label != equality.get(branchTargets[index])) return false;
        }
        // Type instructions in equals must name the vector class itself, its local slots must
        // follow the fixed order, and hashCode may load only slot 0.
        if (!equality.stream().filter(instruction -> instruction instanceof TypeInsnNode)
                .allMatch(instruction -> ((TypeInsnNode) instruction).desc.equals(vector.name))
                || !equality.stream().filter(instruction -> instruction instanceof VarInsnNode)
                        .map(instruction -> ((VarInsnNode) instruction).var).toList()
                        .equals(List.of(0, 1, 1, 1, 2, 0, 2, 0, 2, 0, 2))
                || !real(hash, Set.of()).stream().filter(instruction -> instruction instanceof VarInsnNode)
                        .allMatch(instruction -> ((VarInsnNode) instruction).var == 0)) return false;
        return true;
    }

    private static boolean coordinateCalls(MethodNode method, String owner, List<Integer> axes,
            List<List<String>> names) {
        List<MethodInsnNode> calls = real(method, Set.of()).stream()
                .filter(instruction -> instruction instanceof MethodInsnNode)
                .map(instruction -> (MethodInsnNode) instruction)
                .toList();
        if (calls.size() != axes.size()) return false;
        for (int i = 0; i < calls.size(); i++) {
            MethodInsnNode call = calls.get(i);
            List<String> axis = names.get(axes.get(i));
            if (!call.owner.equals(owner) || !call.desc.equals("()I")
                    || !call.name.equals(axis.get(0)) && !call.name.equals(axis.get(1)))
                return false;
        }
        return true;
    }

    private static List<Integer> opcodes(MethodNode method) {
        // Uses real instructions only, so label nodes never appear in the compared lists.
        return real(method, Set.of()).stream().map(AbstractInsnNode::getOpcode).toList();
    }
}
