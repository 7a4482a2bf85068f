/*
 * Checks, at two points, that the vanilla StateDefinition bytecode still has the shape the lazy
 * property codec redirect depends on. Before weaving, problems and shapeProblems test the unwoven
 * class: a single static method with the append descriptor, whose instruction fingerprint equals
 * EXPECTED_APPEND, called exactly once by the constructor after that constructor builds the empty
 * base codec. After weaving, applicationProblems checks that the redirect replaced the original
 * call with this mixin's instance handler and that no other mixin merged methods it was not
 * accepted for. Both return a list of human-readable problems, where an empty list means every
 * check passed.
 */
package dev.syrelin.vhaccelerator.compat.statecodec;

import dev.syrelin.vhaccelerator.compat.MixinTargetPreflight;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Reviewed layouts for the vanilla {@code StateDefinition} constructor and the
 * one method it delegates to.
 */
public final class StateCodecLayouts {

	/**
	 * Dotted class names, matching the form Mixin records in the mixin value of MixinMerged, so
	 * mergedOwner results compare directly against MIXIN and ALLOWED_OWNERS.
	 */
	public static final String GROUP = "dev.syrelin.vhaccelerator.mixin.compat.statecodec";
	public static final String MIXIN = GROUP + ".StateDefinitionLazyCodecMixin";
	/**
	 * Internal name with slashes, the form ClassNode.name and MethodInsnNode.owner use.
	 */
	public static final String STATE_DEFINITION =
			"net/minecraft/world/level/block/state/StateDefinition";

	/** The reviewed ModernFix StateDefinition mixin. */
	public static final String MODERNFIX_MIXIN =
			"org.embeddedt.modernfix.common.mixin.perf.state_definition_construct.StateDefinitionMixin";

	/** The reviewed Lightspeed StateDefinition mixin. */
	public static final String LIGHTSPEED_MIXIN =
			"com.ccr4ft3r.lightspeed.mixin.misc.StateDefinitonMixin";

	/** The reviewed in-jar backport of {@link #MODERNFIX_MIXIN}. */
	public static final String VHA_BACKPORT_MIXIN =
			"dev.syrelin.vhaccelerator.mixin.backport.modernfix.blockstate.definition.StateDefinitionMixin";

	/** The owners whose merges this codec reviewed and accepts, for other members only. */
	private static final Set<String> ALLOWED_OWNERS = Set.of(
			MIXIN, MODERNFIX_MIXIN, LIGHTSPEED_MIXIN, VHA_BACKPORT_MIXIN);

	/**
	 * Descriptor of the static (MapCodec, Supplier, String, Property) to MapCodec method, matched
	 * by descriptor and access rather than by name so that the check does not depend on how the
	 * method is named at runtime.
	 */
	static final String APPEND_DESC =
			"(Lcom/mojang/serialization/MapCodec;Ljava/util/function/Supplier;Ljava/lang/String;"
					+ "Lnet/minecraft/world/level/block/state/properties/Property;)Lcom/mojang/serialization/MapCodec;";

	/**
	 * Constructor taking a Function, an Object, a StateDefinition.Factory and a Map; the checks
	 * below find the constructor only through this descriptor.
	 */
	static final String CONSTRUCTOR_DESC =
			"(Ljava/util/function/Function;Ljava/lang/Object;"
					+ "Lnet/minecraft/world/level/block/state/StateDefinition$Factory;"
					+ "Ljava/util/Map;)V";

	/**
	 * Type descriptor of the annotation Mixin puts on methods it merges into a target, read by
	 * mergedOwner.
	 */
	private static final String MERGED = "Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;";
	/**
	 * Matched with contains rather than equals because the handler's name in the woven class may
	 * carry added text around this fragment.
	 */
	private static final String HANDLER = "vhaccelerator$lazyAppend";

	/**
	 * The pinned appendPropertyCodec instruction fingerprint: every call, field
	 * access and type instruction it makes, with captured lambdas expanded, in
	 * order. Anything else fails the check.
	 */
	static final List<String> EXPECTED_APPEND = List.of(
			"INVOKEVIRTUAL mc:()Lcom/mojang/serialization/Codec;",
			"INVOKEINTERFACE com/mojang/serialization/Codec.fieldOf(Ljava/lang/String;)Lcom/mojang/serialization/MapCodec;",
			"INDY accept()Ljava/util/function/Consumer;{}",
			"INDY get(Lnet/minecraft/world/level/block/state/properties/Property;Ljava/util/function/Supplier;)Ljava/util/function/Supplier;{"
					+ "INVOKEINTERFACE java/util/function/Supplier.get()Ljava/lang/Object; "
					+ "CHECKCAST net/minecraft/world/level/block/state/StateHolder "
					+ "INVOKEVIRTUAL mc:(Lnet/minecraft/world/level/block/state/StateHolder;)Lnet/minecraft/world/level/block/state/properties/Property$Value;}",
			"INVOKEVIRTUAL com/mojang/serialization/MapCodec.orElseGet(Ljava/util/function/Consumer;Ljava/util/function/Supplier;)Lcom/mojang/serialization/MapCodec;",
			"INVOKESTATIC com/mojang/serialization/Codec.mapPair(Lcom/mojang/serialization/MapCodec;Lcom/mojang/serialization/MapCodec;)Lcom/mojang/serialization/MapCodec;",
			"INDY apply(Lnet/minecraft/world/level/block/state/properties/Property;)Ljava/util/function/Function;{"
					+ "INVOKEVIRTUAL com/mojang/datafixers/util/Pair.getFirst()Ljava/lang/Object; CHECKCAST net/minecraft/world/level/block/state/StateHolder "
					+ "INVOKEVIRTUAL com/mojang/datafixers/util/Pair.getSecond()Ljava/lang/Object; "
					+ "CHECKCAST net/minecraft/world/level/block/state/properties/Property$Value INVOKEVIRTUAL mc:()Ljava/lang/Comparable; "
					+ "INVOKEVIRTUAL mc:(Lnet/minecraft/world/level/block/state/properties/Property;Ljava/lang/Comparable;)Ljava/lang/Object; "
					+ "CHECKCAST net/minecraft/world/level/block/state/StateHolder}",
			"INDY apply(Lnet/minecraft/world/level/block/state/properties/Property;)Ljava/util/function/Function;{"
					+ "INVOKEVIRTUAL mc:(Lnet/minecraft/world/level/block/state/StateHolder;)Lnet/minecraft/world/level/block/state/properties/Property$Value; "
					+ "INVOKESTATIC com/mojang/datafixers/util/Pair.of(Ljava/lang/Object;Ljava/lang/Object;)Lcom/mojang/datafixers/util/Pair;}",
			"INVOKEVIRTUAL com/mojang/serialization/MapCodec.xmap(Ljava/util/function/Function;Ljava/util/function/Function;)Lcom/mojang/serialization/MapCodec;");

	private StateCodecLayouts() {
	}

	/**
	 * A lookup that throws an Exception or a LinkageError counts the same as one returning null:
	 * the single problem reported is that the bytecode is unavailable, and the shape checks do not
	 * run.
	 */
	public static List<String> problems(MixinTargetPreflight.ClassLookup lookup) {
		ClassNode definition;
		try {
			definition = lookup.find(STATE_DEFINITION);
		} catch (Exception | LinkageError e) {
			definition = null;
		}
		List<String> problems = new ArrayList<>();
		if (definition == null) {
			problems.add("StateDefinition bytecode is unavailable");
			return problems;
		}
		shapeProblems(definition, problems);
		return problems;
	}

	static void shapeProblems(ClassNode definition, List<String> problems) {
		// single excludes merged methods, so only the class's own copy of the method is found.
		MethodNode appendMethod = single(definition, APPEND_DESC,
				Opcodes.ACC_STATIC, problems, "appendPropertyCodec");
		MethodNode constructor = definition.methods.stream()
				.filter(m -> m.name.equals("<init>") && m.desc.equals(CONSTRUCTOR_DESC))
				.findFirst().orElse(null);
		if (constructor == null) {
			problems.add("StateDefinition constructor shape changed");
		} else if (appendMethod != null) {
			// The call is counted using the name actually found for the method, so it matches
			// whatever name the runtime class uses.
			if (count(constructor, Opcodes.INVOKESTATIC, definition.name,
					appendMethod.name, APPEND_DESC) != 1) {
				problems.add("the constructor no longer calls appendPropertyCodec exactly once");
			}
			// Each of the three calls that build the seed codec must appear exactly once; finding
			// none, or finding two, means the base the redirect assumes has changed.
			if (count(constructor, Opcodes.INVOKESTATIC, "com/mojang/serialization/Encoder",
					"empty", "()Lcom/mojang/serialization/MapEncoder;") != 1
					|| count(constructor, Opcodes.INVOKESTATIC,
							"com/mojang/serialization/Decoder", "unit",
							"(Ljava/util/function/Supplier;)Lcom/mojang/serialization/MapDecoder;") != 1
					|| count(constructor, Opcodes.INVOKESTATIC,
							"com/mojang/serialization/MapCodec", "of",
							"(Lcom/mojang/serialization/MapEncoder;"
									+ "Lcom/mojang/serialization/MapDecoder;)"
									+ "Lcom/mojang/serialization/MapCodec;") != 1) {
				problems.add("the empty base codec of the constructor changed");
			}
		}
		// The fingerprint check runs even when the constructor is missing, so one run can report
		// both problems.
		if (appendMethod != null) {
			List<String> fingerprint = fingerprint(definition, appendMethod);
			if (!fingerprint.equals(EXPECTED_APPEND)) {
				problems.add("appendPropertyCodec differs from the reviewed body: " + fingerprint);
			}
		}
	}

	/**
	 * Expects the class as woven, with all mixins applied. When the constructor or the append
	 * method is missing, returns at once with one problem and skips the remaining checks.
	 */
	public static List<String> applicationProblems(ClassNode target) {
		List<String> problems = new ArrayList<>();
		MethodNode appendMethod = single(target, APPEND_DESC,
				Opcodes.ACC_STATIC, problems, "appendPropertyCodec");
		MethodNode constructor = target.methods.stream()
				.filter(m -> m.name.equals("<init>") && m.desc.equals(CONSTRUCTOR_DESC))
				.findFirst().orElse(null);
		if (constructor == null || appendMethod == null) {
			problems.add("StateDefinition constructor or appendPropertyCodec missing after application");
			return problems;
		}

		// After the redirect the original static call must be gone and the
		// handler of this mixin must be invoked exactly once on this instance.
		int eagerCalls = 0;
		int handlerCalls = 0;
		for (AbstractInsnNode instruction : constructor.instructions) {
			// Only calls on the target class with the append descriptor are considered, so both
			// the original static call and the redirect handler are counted here.
			if (!(instruction instanceof MethodInsnNode call)
					|| !call.owner.equals(target.name)
					|| !call.desc.equals(APPEND_DESC)) {
				continue;
			}
			// An INVOKESTATIC to the original method name means the redirect did not replace that
			// call site.
			if (call.getOpcode() == Opcodes.INVOKESTATIC && call.name.equals(appendMethod.name)) {
				eagerCalls++;
			} else if (call.name.contains(HANDLER)
					&& mergedFromOwnMixin(target, call.name)
					&& instanceHandlerCall(call)) {
				handlerCalls++;
			}
		}
		// Both counts must hold. For example, 1 original call with 1 handler call means a second,
		// unredirected call remains, and 0 with 2 means the handler runs twice.
		if (eagerCalls != 0 || handlerCalls != 1) {
			problems.add("the constructor does not call the lazy codec handler exactly once"
					+ " (original calls " + eagerCalls + ", handler calls " + handlerCalls + ")");
		}
		for (MethodNode method : target.methods) {
			String owner = mergedOwner(method);
			// Methods that were not merged, and methods from this mixin, are accepted without
			// further checks.
			if (owner == null || owner.equals(MIXIN)) {
				continue;
			}
			// Any merged method whose owner is not in ALLOWED_OWNERS is reported, including
			// methods whose owner mergedOwner returned as "unavailable".
			if (!ALLOWED_OWNERS.contains(owner)) {
				problems.add("StateDefinition has a merged method from an unreviewed mixin: "
						+ method.name + " from " + owner);
			} else if (method.desc.contains("Lcom/mojang/serialization/MapCodec;")) {
				// Reviewed mixins were accepted for other members only, so a
				// codec method from one is not covered.
				problems.add("StateDefinition has a merged codec method from a reviewed mixin"
						+ " that only reviewed it for other members: "
						+ method.name + " from " + owner);
			}
		}
		// Catches a transformer that rewrote the append body in place without adding a merged
		// method.
		if (!shapeStillReviewed(target, appendMethod)) {
			problems.add("appendPropertyCodec was changed by another transformer");
		}
		return problems;
	}

	private static boolean shapeStillReviewed(ClassNode target, MethodNode appendMethod) {
		return fingerprint(target, appendMethod).equals(EXPECTED_APPEND);
	}

	private static boolean mergedFromOwnMixin(ClassNode target, String name) {
		return target.methods.stream().anyMatch(method -> method.name.equals(name)
				&& (method.access & Opcodes.ACC_STATIC) == 0
				&& MIXIN.equals(mergedOwner(method)));
	}

	/**
	 * True when {@code call} is a non-interface {@code INVOKESPECIAL} preceded by the
	 * redirect handoff: four {@code ASTORE}s of the original arguments, {@code ALOAD 0},
	 * then four {@code ALOAD}s reloading those same slots in order.
	 */
	static boolean instanceHandlerCall(MethodInsnNode call) {
		// A handler on this instance is a private member of the woven class, so the call must be a
		// non-interface INVOKESPECIAL.
		if (call.getOpcode() != Opcodes.INVOKESPECIAL || call.itf) {
			return false;
		}
		AbstractInsnNode cursor = call;
		int[] argumentSlots = new int[4];
		// Slots are filled from the last argument back to the first, so argumentSlots ends up in
		// the order the four values were loaded.
		for (int i = 3; i >= 0; i--) {
			cursor = previousReal(cursor);
			if (!(cursor instanceof VarInsnNode load) || load.getOpcode() != Opcodes.ALOAD) {
				return false;
			}
			argumentSlots[i] = load.var;
		}
		cursor = previousReal(cursor);
		if (!(cursor instanceof VarInsnNode self)
				|| self.getOpcode() != Opcodes.ALOAD
				|| self.var != 0) {
			return false;
		}
		// Walking backward from ALOAD 0, the nearest store must match the first reloaded slot. For
		// example, reloads of slots 5, 6, 7 and 8 require the forward sequence ASTORE 8, ASTORE 7,
		// ASTORE 6, ASTORE 5, since the last argument is on top of the stack and is stored first.
		for (int i = 0; i < 4; i++) {
			cursor = previousReal(cursor);
			if (!(cursor instanceof VarInsnNode save)
					|| save.getOpcode() != Opcodes.ASTORE
					|| save.var != argumentSlots[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * In ASM, labels, line numbers and frames report opcode -1, so skipping negative opcodes keeps
	 * them from breaking the backward pattern match.
	 */
	private static AbstractInsnNode previousReal(AbstractInsnNode instruction) {
		AbstractInsnNode cursor = instruction == null ? null : instruction.getPrevious();
		while (cursor != null && cursor.getOpcode() < 0) {
			cursor = cursor.getPrevious();
		}
		return cursor;
	}

	/**
	 * Returns null when the method was not merged, the dotted name of the mixin that merged it, or
	 * "unavailable" when MixinMerged is present but has no string mixin value.
	 */
	static String mergedOwner(MethodNode method) {
		List<AnnotationNode> annotations = new ArrayList<>();
		if (method.visibleAnnotations != null) {
			annotations.addAll(method.visibleAnnotations);
		}
		if (method.invisibleAnnotations != null) {
			annotations.addAll(method.invisibleAnnotations);
		}
		for (AnnotationNode annotation : annotations) {
			if (MERGED.equals(annotation.desc) && annotation.values != null) {
				// ASM stores annotation values as a flat list of alternating name and value, hence
				// the step of two and the bound i + 1.
				for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
					if ("mixin".equals(annotation.values.get(i))
							&& annotation.values.get(i + 1) instanceof String owner) {
						return owner;
					}
				}
				// A non-null placeholder keeps such a method counted as merged, which makes it
				// fail the owner checks instead of passing them.
				return "unavailable";
			}
		}
		return null;
	}

	/**
	 * Records only method calls, invokedynamic sites, field accesses and type instructions; loads,
	 * stores, constants and jumps are left out, so local-variable or branch layout changes alone
	 * do not alter the result.
	 */
	static List<String> fingerprint(ClassNode definition, MethodNode method) {
		List<String> result = new ArrayList<>();
		for (AbstractInsnNode instruction : method.instructions) {
			if (instruction instanceof MethodInsnNode call) {
				result.add(opcode(call.getOpcode()) + " "
						+ member(definition, call.owner, call.name, call.desc));
				continue;
			}
			if (instruction instanceof InvokeDynamicInsnNode dynamic) {
				StringBuilder token = new StringBuilder("INDY ")
						.append(dynamic.name)
						.append(dynamic.desc)
						.append('{');
				// Bootstrap arguments also include method types and handles owned by other
				// classes; only handles to methods of this class are expanded, inlining the lambda
				// body's own fingerprint into the braces.
				for (Object argument : dynamic.bsmArgs) {
					if (!(argument instanceof Handle handle)
							|| !handle.getOwner().equals(definition.name)) {
						continue;
					}
					MethodNode lambda = definition.methods.stream()
							.filter(m -> m.name.equals(handle.getName())
									&& m.desc.equals(handle.getDesc()))
							.findFirst().orElse(null);
					if (lambda != null) {
						token.append(String.join(" ", fingerprint(definition, lambda)));
					}
				}
				result.add(token.append('}').toString());
				continue;
			}
			if (instruction instanceof FieldInsnNode field) {
				result.add(opcode(field.getOpcode()) + " "
						+ member(definition, field.owner, field.name, field.desc));
				continue;
			}
			if (instruction instanceof TypeInsnNode type) {
				result.add(opcode(type.getOpcode()) + " " + type.desc);
			}
		}
		return result;
	}

	private static String member(ClassNode definition, String owner, String name, String desc) {
		// Members owned by Minecraft classes or by this class are reduced to "mc:" plus their
		// descriptor, so the fingerprint depends on types and not on how those members are named,
		// while library members keep their owner and name.
		return owner.startsWith("net/minecraft/") || owner.equals(definition.name)
				? "mc:" + desc
				: owner + "." + name + desc;
	}

	private static String opcode(int opcode) {
		return switch (opcode) {
			case Opcodes.GETSTATIC -> "GETSTATIC";
			case Opcodes.PUTSTATIC -> "PUTSTATIC";
			case Opcodes.GETFIELD -> "GETFIELD";
			case Opcodes.PUTFIELD -> "PUTFIELD";
			case Opcodes.INVOKEVIRTUAL -> "INVOKEVIRTUAL";
			case Opcodes.INVOKESPECIAL -> "INVOKESPECIAL";
			case Opcodes.INVOKESTATIC -> "INVOKESTATIC";
			case Opcodes.INVOKEINTERFACE -> "INVOKEINTERFACE";
			case Opcodes.NEW -> "NEW";
			case Opcodes.CHECKCAST -> "CHECKCAST";
			case Opcodes.INSTANCEOF -> "INSTANCEOF";
			// Opcodes not listed keep their number, for example "OP" followed by the numeric
			// opcode, so an unexpected instruction still changes the fingerprint.
			default -> "OP" + opcode;
		};
	}

	/**
	 * Counts only calls matching all four of opcode, owner, name and descriptor.
	 */
	private static int count(MethodNode method, int opcode, String owner, String name, String desc) {
		int result = 0;
		for (AbstractInsnNode instruction : method.instructions) {
			if (instruction instanceof MethodInsnNode call
					&& call.getOpcode() == opcode
					&& call.owner.equals(owner)
					&& call.name.equals(name)
					&& call.desc.equals(desc)) {
				result++;
			}
		}
		return result;
	}

	private static MethodNode single(
			ClassNode definition, String desc, int requiredAccess, List<String> problems, String name) {
		// The access test requires every bit of requiredAccess to be set, and merged methods are
		// excluded, so a mixin-added method with the same descriptor neither counts as the match
		// nor makes the match ambiguous.
		List<MethodNode> matches = definition.methods.stream()
				.filter(m -> m.desc.equals(desc)
						&& (m.access & requiredAccess) == requiredAccess
						&& mergedOwner(m) == null)
				.toList();
		// Reports the number found, whether zero or several, and returns null; callers skip checks
		// that need the method in that case.
		if (matches.size() != 1) {
			problems.add(name + " is not a single static method of the reviewed descriptor (" + matches.size() + ")");
			return null;
		}
		return matches.get(0);
	}

	/**
	 * Describes what this check supports, when it can activate and what it depends on, as an
	 * immutable map.
	 */
	public static Map<String, Object> contract() {
		return Map.of(
				"contractVersion", 1,
				"modId", "minecraft",
				"supportedVersions", List.of("1.18.2 with Forge 40.3.x StateDefinition shape"),
				"setting", "optimizations.lazyBlockStatePropertyCodecs",
				"settingDefault", true,
				"sides", List.of("DEDICATED_SERVER"),
				"selection", "dedicated server; common master and setting; Compare Mode off; reviewed StateDefinition shape by descriptor and instruction fingerprint",
				"activation",
				"redirect confirmed on the woven class; no merged method from any mixin except this one and the reviewed ModernFix 5.18 StateDefinitionMixin; any failure keeps the eager codec chain; FerriteCore 4.2.2 and ModernFix 5.18 never touch appendPropertyCodec or propertiesCodec, and any other merged StateDefinition method disables it",
				"injectionSites", List.of("StateDefinition.<init> appendPropertyCodec(...) redirect"),
				"requiredDependencies", List.of(
						"StateDefinition.appendPropertyCodec body equals the pinned instruction fingerprint",
						"StateDefinition.<init> builds MapCodec.of(Encoder.empty(), Decoder.unit(supplier)) and calls appendPropertyCodec once",
						"StateHolder.propertiesCodec is read only through MapCodec methods"));
	}
}
