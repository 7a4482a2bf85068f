/*
 * Checks that the Vault Hunters WorldZones class still has exactly the bytecode this mod's
 * load-time mixin was reviewed against, both before mixins apply and after. supports() compares
 * SHA-256 hashes of four archive classes, then records per-method fingerprints, the field list and
 * a class header in shared volatile state. problems() and applicationProblems() both run check()
 * against that state, so supports() must succeed first or every check reports the reviewed bytes
 * as unavailable. After mixins apply, check() removes the injected callback glue from copies of
 * the two load methods so that they hash like the unmodified originals.
 */
package dev.syrelin.vhaccelerator.compat.worldzones;

import static org.objectweb.asm.Opcodes.*;

import dev.syrelin.vhaccelerator.compat.MixinTargetPreflight;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class WorldZonesLayouts {
    public static final String TARGET= "iskallia/vault/core/world/storage/WorldZones";
    public static final String GROUP= "dev.syrelin.vhaccelerator.mixin.compat.vaulthunters.worldzones";
    public static final String MIXIN= GROUP+ ".WorldZonesLoadMixin";
    public static final String HANDLER= "vhaccelerator$compactLoadedMemberships";
    private static final String CALLBACK= "org/spongepowered/asm/mixin/injection/callback/CallbackInfo";
    private static final String CALLBACK_DESC= "(L"+ CALLBACK+ ";)V";
    /**
     * Expected lowercase hex SHA-256 of each archive class's raw bytes, keyed by internal class
     * name; supports() rejects the archive unless every entry matches.
     */
    private static final Map<String, String> HASHES= Map.of(
            "iskallia/vault/core/world/storage/WorldZones",
            "26aa68e629ea64d46dc0c66430e339ffc5d36157b3c311ebc228423776a851ed",
            "iskallia/vault/core/world/storage/WorldZone",
            "44668b1c53edcdf7e740849c1465ee638e0e4bf826c69ed33eaaffcb2eb57458",
            "iskallia/vault/core/world/storage/BlockCuboid",
            "86d7ffdb7214b6bf9047e142b9a16819624197c18084305bcf4e623e1f66f78c",
            "iskallia/vault/world/data/WorldZonesData",
            "76f4775ddbd077bf50bcc512161546b8d6167567c06a0a4e8a43ccf019ee2337");

    /**
     * Filled only by a successful supports() call and read by check(); an empty map is how check()
     * detects that no review has happened.
     */
    private static volatile Map<String, String> reviewedMethods= Map.of();
    private static volatile List<String> reviewedFields= List.of();
    private static volatile String reviewedHeader= "";

    private WorldZonesLayouts() {}

    /**
     * Returns true only for one of the two listed versions when all four hashed classes are
     * present and match byte for byte; any lookup, parse or hashing failure yields false.
     */
    public static boolean supports(String version, Function<String, byte[]> bytes) {
        // A null version is mapped to the empty string, which is not in the set, so it is rejected
        // instead of throwing.
        if (!Set.of("1.18.2-3.21.62", "1.18.2-3.21.6.6884").contains(version== null? "": version)) return false;
        try {
            byte[] target= null;
            for (Map.Entry<String, String> entry: HASHES.entrySet()) {
                byte[] value= bytes.apply(entry.getKey());
                // A missing class (null bytes) or any hash mismatch rejects the whole archive
                // before any state is recorded.
                if (value== null || !digest(value).equals(entry.getValue())) return false;
                if (entry.getKey().equals(TARGET)) target= value;
            }
            ClassNode node= new ClassNode();
            new ClassReader(target).accept(node, 0);
            Map<String, String> methods= new LinkedHashMap<>();
            // Keys are name plus descriptor, for example
            // readNbt(Lnet/minecraft/nbt/CompoundTag;)V, so overloads get separate fingerprints.
            for (MethodNode method: node.methods) methods.put(method.name+ method.desc, fingerprint(method));
            reviewedMethods= Map.copyOf(methods);
            reviewedFields= fields(node);
            reviewedHeader= header(node);
            return true;
        } catch (Exception | LinkageError failure) {
            return false;
        }
    }

    /**
     * Checks the class as seen before mixins apply, so no callback removal is attempted and any
     * callback in a load method changes its fingerprint.
     */
    public static List<String> problems(MixinTargetPreflight.ClassLookup lookup) {
        try {
            return check(lookup.find(TARGET), false);
        } catch (Exception | LinkageError failure) {
            return List.of("WorldZones bytecode unavailable");
        }
    }

    /**
     * Checks the transformed class: exactly one handler and exactly one callback in each of
     * readNbt and readBits must be found and stripped.
     */
    public static List<String> applicationProblems(ClassNode target) {
        return check(target, true);
    }

    /**
     * Collects every mismatch rather than stopping at the first, so one report can list several
     * layout changes.
     */
    private static List<String> check(ClassNode target, boolean applied) {
        List<String> failures= new ArrayList<>();
        if (target== null || !target.name.equals(TARGET) || reviewedMethods.isEmpty())
            return List.of("reviewed WorldZones bytes unavailable");
        if (!fields(target).equals(reviewedFields)) failures.add("WorldZones field layout changed");
        if (!header(target).equals(reviewedHeader)) failures.add("WorldZones class layout changed");
        // Each reviewed signature is removed as it is matched, so whatever is left at the end was
        // reviewed but is missing from the target.
        Set<String> remaining= new HashSet<>(reviewedMethods.keySet());
        int hookMethods= 0;
        int handlers= 0;
        try {
            for (MethodNode method: target.methods) {
                String merged= mergedOwner(method);
                // A method counts as this mod's handler only if it was merged from MIXIN, its name
                // contains HANDLER (mixin may add a prefix), and it takes just a CallbackInfo.
                boolean own= MIXIN.equals(merged)&& method.name.contains(HANDLER)&& method.desc.equals(CALLBACK_DESC);
                // Any other merged method means a different mixin touched WorldZones, which the
                // fingerprints alone would not catch.
                if (merged!= null&& !own) failures.add("foreign WorldZones mixin: "+ method.name);
                if (own) {
                    handlers++;
                    if (!handlerBody(method)) failures.add("WorldZones handler changed: "+ method.name);
                    continue;
                }
                String key= method.name+ method.desc;
                if (!remaining.remove(key)) {
                    failures.add("unexpected WorldZones method: "+ key);
                    continue;
                }
                // The comparison works on a copy so that stripping the callback never alters the
                // live target method.
                MethodNode copy= new MethodNode(method.access, method.name, method.desc, null, null);
                method.accept(copy);
                // Before application the count is forced to 0, so the load-callback rule below
                // only applies to applied checks.
                int callbacks= applied? removeCallback(copy, target, failures): 0;
                boolean loaded= key.equals("readNbt(Lnet/minecraft/nbt/CompoundTag;)V")
                        || key.equals("readBits(Liskallia/vault/core/net/BitBuffer;)V");
                if (applied&& loaded&& callbacks!= 1) failures.add("missing load callback: "+ key);
                // Holds in both modes; before application the count is always 0, so it can only
                // fail on applied checks.
                if (!loaded&& callbacks!= 0) failures.add("callback outside load: "+ key);
                if (callbacks== 1) hookMethods++;
                if (!fingerprint(copy).equals(reviewedMethods.get(key))) failures.add("WorldZones method changed: "+ key);
            }
            if (!remaining.isEmpty()) failures.add("missing WorldZones methods: "+ remaining);
            // Two hook methods means readNbt and readBits each had exactly one callback stripped.
            if (applied&& hookMethods!= 2) failures.add("both WorldZones load hooks must be confirmed");
            if (applied&& handlers!= 1) failures.add("exactly one WorldZones load handler must be confirmed");
        } catch (RuntimeException failure) {
            failures.add("unrecognized WorldZones callback layout");
        }
        return failures;
    }

    // Strips the injected CallbackInfo construction and handler call from a copy so it can be compared to the original body.
    private static int removeCallback(MethodNode method, ClassNode target, List<String> failures) {
        int count= 0;
        // Iterates over a snapshot array, because matched glue is removed from the list during the
        // loop.
        for (AbstractInsnNode instruction: method.instructions.toArray()) {
            if (!(instruction instanceof MethodInsnNode call)) continue;
            if (!call.owner.equals(TARGET)|| !call.name.contains(HANDLER)|| !call.desc.equals(CALLBACK_DESC)) continue;
            // The call must target a method that really exists in the class and was merged from
            // MIXIN; a same-named method from elsewhere is rejected.
            boolean owned= target.methods.stream().anyMatch(candidate -> candidate.name.equals(call.name)
                    && candidate.desc.equals(call.desc)&& MIXIN.equals(mergedOwner(candidate)));
            // Positions are taken over real opcodes only, so labels, line numbers and frames never
            // shift the fixed offsets used below.
            List<AbstractInsnNode> code= realInstructions(method);
            int at= code.indexOf(instruction);
            // Accepted only when the handler is called with INVOKESPECIAL and is directly followed
            // by RETURN, matching an injection at a RETURN point.
            if (!owned|| call.getOpcode()!= INVOKESPECIAL|| call.itf
                    || at+ 1>= code.size()|| code.get(at+ 1).getOpcode()!= RETURN) {
                failures.add("unrecognized return callback: "+ method.name);
                continue;
            }
            List<AbstractInsnNode> glue= new ArrayList<>();
            // Inline form: ALOAD 0, NEW CallbackInfo, DUP, LDC of the method name, ICONST_0,
            // INVOKESPECIAL <init>, then the handler call at index at; all seven are removed and
            // the original RETURN stays.
            if (at>= 6&& variable(code.get(at- 6), ALOAD, 0)&& callbackConstruction(code.subList(at- 5, at), method.name)) {
                glue.addAll(code.subList(at- 6, at+ 1));
            } else if (at>= 8&& variable(code.get(at- 2), ALOAD, 0)&& code.get(at- 1) instanceof VarInsnNode local
                    && local.getOpcode()== ALOAD&& local.var>= 2&& callbackConstruction(code.subList(0, 5), method.name)
                    && variable(code.get(5), ASTORE, local.var)) {
                // Callback stored in a local at method start; only accept it if nothing else touches that slot.
                glue.addAll(code.subList(0, 6));
                // Stored form, for example with 20 real instructions and the call at 18: indices 0
                // to 5 (construct and ASTORE) plus 16 to 18 (ALOAD 0, ALOAD slot, call) are
                // removed. Requiring at of at least 8 keeps the two ranges from overlapping.
                glue.addAll(code.subList(at- 2, at+ 1));
                // Any other load, store or IINC on the slot means the local is used beyond the
                // callback, so the match is dropped and reported.
                boolean shared= code.stream().filter(other-> !glue.contains(other))
                        .anyMatch(other-> other instanceof VarInsnNode var&& var.var== local.var
                        || other instanceof IincInsnNode increment&& increment.var== local.var);
                if (shared) glue.clear();
            }
            if (glue.isEmpty()) failures.add("unrecognized return callback: "+ method.name);
            else {
                // A successful match is removed at once, so a second callback in the same method
                // is matched against the shortened list.
                glue.forEach(method.instructions::remove);
                count++;
            }
        }
        return count;
    }

    /**
     * Pseudo-instructions such as labels, line numbers and frames report opcode -1, so this keeps
     * only executable instructions.
     */
    private static List<AbstractInsnNode> realInstructions(MethodNode method) {
        return Arrays.stream(method.instructions.toArray()).filter(insn-> insn.getOpcode()>= 0).toList();
    }

    private static boolean variable(AbstractInsnNode instruction, int opcode, int slot) {
        return instruction instanceof VarInsnNode variable&& variable.getOpcode()== opcode&& variable.var== slot;
    }

    /**
     * Matches exactly new CallbackInfo(methodName, false); the LDC constant must equal the
     * enclosing method's name, so a callback built for another method is not accepted.
     */
    private static boolean callbackConstruction(List<AbstractInsnNode> code, String method) {
        return code.size()== 5&& code.get(0) instanceof TypeInsnNode type&& type.getOpcode()== NEW
                && type.desc.equals(CALLBACK)&& code.get(1).getOpcode()== DUP
                && code.get(2) instanceof LdcInsnNode id&& method.equals(id.cst)
                && code.get(3).getOpcode()== ICONST_0
                && code.get(4) instanceof MethodInsnNode init&& init.getOpcode()== INVOKESPECIAL&& !init.itf
                && init.owner.equals(CALLBACK)&& init.name.equals("<init>")
                && init.desc.equals("(Ljava/lang/String;Z)V");
    }

    /**
     * The handler may only call WorldZonesCompaction.compact(this) and return. The access mask
     * requires private and not static: access 2 passes, while private static (10) masks to 10 and
     * fails.
     */
    private static boolean handlerBody(MethodNode method) {
        List<AbstractInsnNode> code= realInstructions(method);
        return (method.access& (ACC_PRIVATE| ACC_STATIC))== ACC_PRIVATE && code.size()== 3
                && variable(code.get(0), ALOAD, 0)
                && code.get(1) instanceof MethodInsnNode call&& call.getOpcode()== INVOKESTATIC&& !call.itf
                && call.owner.equals("dev/syrelin/vhaccelerator/compat/worldzones/WorldZonesCompaction")
                && call.name.equals("compact")&& call.desc.equals("(Ljava/lang/Object;)V")
                && code.get(2).getOpcode()== RETURN;
    }

    /**
     * Order-sensitive: list equality fails if fields are reordered as well as changed. A private
     * final field without a generic signature gives 18:name:desc:null.
     */
    private static List<String> fields(ClassNode target) {
        return target.fields.stream().map(field-> field.access+ ":"+ field.name+ ":"+ field.desc+ ":"+ field.signature).toList();
    }

    private static String header(ClassNode target) {
        return target.name+ ":"+ target.access+ ":"+ target.superName+ ":"+ target.signature+ ":"+ target.interfaces;
    }

    /**
     * Hashes one method on its own, with annotations, local variable tables, frames and line
     * numbers left out so those differences do not change the result.
     */
    private static String fingerprint(MethodNode method) {
        MethodNode copy= new MethodNode(method.access, method.name, method.desc, null,
                method.exceptions== null? null: method.exceptions.toArray(String[]::new));
        method.accept(copy);
        copy.visibleAnnotations= null;
        copy.invisibleAnnotations= null;
        copy.localVariables= null;
        copy.visibleLocalVariableAnnotations= null;
        copy.invisibleLocalVariableAnnotations= null;
        for (AbstractInsnNode instruction: copy.instructions.toArray())
            if (instruction instanceof FrameNode|| instruction instanceof LineNumberNode)
                copy.instructions.remove(instruction);
        // The method is wrapped in a fixed synthetic class header so the digest depends only on
        // the method body, access, name, descriptor and exceptions; COMPUTE_MAXS fills stack and
        // local sizes, so those are derived from the code.
        ClassWriter writer= new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, TARGET, null, "java/lang/Object", null);
        copy.accept(writer);
        writer.visitEnd();
        return digest(writer.toByteArray());
    }

    private static String digest(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException failure) {
            // Every Java platform must provide SHA-256, so this branch is treated as impossible.
            throw new AssertionError(failure);
        }
    }

    private static String mergedOwner(MethodNode method) {
        List<AnnotationNode> annotations= new ArrayList<>();
        if (method.visibleAnnotations!= null) annotations.addAll(method.visibleAnnotations);
        if (method.invisibleAnnotations!= null) annotations.addAll(method.invisibleAnnotations);
        for (AnnotationNode annotation: annotations) {
            if (!annotation.desc.equals("Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;")|| annotation.values== null) continue;
            // ASM stores annotation values as alternating name and value entries, so the loop
            // steps by two and reads the value after the mixin key.
            for (int i= 0; i+ 1< annotation.values.size(); i+= 2)
                if (annotation.values.get(i).equals("mixin")) return String.valueOf(annotation.values.get(i+ 1));
        }
        return null;
    }

    /**
     * A fixed description of when and where the compatibility hook applies; its supported versions
     * repeat the set checked in supports().
     */
    public static Map<String, Object> contract() {
        return Map.of(
                "contractVersion", 1,
                "modId", "the_vault",
                "supportedVersions", List.of("1.18.2-3.21.62", "1.18.2-3.21.6.6884"),
                "setting", "compatibility.compactWorldZonesMemberships",
                "settingDefault", true,
                "sides", List.of("DEDICATED_SERVER"),
                "selection", "exact archive class hashes, dedicated, common master, setting enabled, Compare Mode off",
                "activation", "both load RETURN calls and unchanged original bodies/fields; private default singleton state only",
                "injectionSites", List.of("WorldZones.readNbt RETURN", "WorldZones.readBits RETURN"),
                "requiredDependencies", List.of("private chunkToZones map", "default IntOpenHashSet n/minN32 f0.75",
                        "original multi-member and diff sets"));
    }
}
