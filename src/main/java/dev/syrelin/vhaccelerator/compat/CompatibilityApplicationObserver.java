/*
 * Checks and rewrites ASM class trees after mixins have been applied. missingCommonInjectors looks
 * at each injector-annotated handler in a common mixin's source and confirms that some method of
 * the target class calls a merged copy of it. It returns one message for each handler it cannot
 * confirm. instrument puts a CompatMixinGroups.recordFirstUse call, passing the mixin name, at the
 * start of each concrete method merged from that mixin. Both find merged methods through the
 * "mixin" entry of their MixinMerged annotation.
 */
package dev.syrelin.vhaccelerator.compat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public final class CompatibilityApplicationObserver {
	private CompatibilityApplicationObserver() {
	}

	/**
	 * A merged copy is matched when its name contains the handler name and its descriptor is the
	 * same, so a merged name such as prefix$onTick matches the handler onTick. An empty list means
	 * every checked handler has at least one call site in the target class.
	 */
	public static List<String> missingCommonInjectors(ClassNode target, String mixin, ClassNode source) {
		if (!CommonCompatibilityLayouts.isCommonMixin(mixin))
			return List.of();
		List<String> missing = new ArrayList<>();
		for (MethodNode original : source.methods) {
			List<AnnotationNode> annotations = new ArrayList<>();
			if (original.visibleAnnotations != null)
				annotations.addAll(original.visibleAnnotations);
			if (original.invisibleAnnotations != null)
				annotations.addAll(original.invisibleAnnotations);
			// Only methods with at least one annotation from the injection package are checked;
			// plain helper methods in the mixin are skipped.
			if (annotations.stream()
					.noneMatch(annotation -> annotation.desc.startsWith("Lorg/spongepowered/asm/mixin/injection/")))
				continue;
			// The scan does not stop at the first hit. A single call from any target method to any
			// matching merged copy is enough to confirm the handler.
			boolean invoked = false;
			for (MethodNode merged : target.methods)
				if (merged.name.contains(original.name) && merged.desc.equals(original.desc)
						&& mergedFrom(merged.visibleAnnotations, merged.invisibleAnnotations, mixin))
					for (MethodNode caller : target.methods)
						for (Iterator<AbstractInsnNode> iterator = caller.instructions.iterator(); iterator.hasNext();) {
							AbstractInsnNode instruction = iterator.next();
							if (instruction instanceof MethodInsnNode call && call.owner.equals(target.name)
									&& call.name.equals(merged.name) && call.desc.equals(merged.desc))
								invoked = true;
						}
			if (!invoked)
				missing.add("unconfirmed injector call edge: " + original.name + original.desc);
		}
		return missing;
	}

	/**
	 * ASM stores annotation values as alternating name and value entries, so the loop steps by
	 * two. The i + 1 bound skips a trailing name that has no value.
	 */
	private static boolean mergedFrom(List<AnnotationNode> visible, List<AnnotationNode> invisible, String mixin) {
		List<AnnotationNode> annotations = new ArrayList<>();
		if (visible != null)
			annotations.addAll(visible);
		if (invisible != null)
			annotations.addAll(invisible);
		for (AnnotationNode annotation : annotations)
			if (annotation.desc.equals("Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;")
					&& annotation.values != null)
				for (int i = 0; i + 1 < annotation.values.size(); i += 2)
					if (annotation.values.get(i).equals("mixin") && annotation.values.get(i + 1).equals(mixin))
						return true;
		return false;
	}

	/**
	 * Returns 0 without any change when CompatMixinGroups knows no group for the mixin. Otherwise
	 * it returns the number of methods that received the call.
	 */
	public static int instrument(ClassNode target, String mixin) {
		if (CompatMixinGroups.groupOf(mixin) == null)
			return 0;
		int observed = 0;
		for (MethodNode method : target.methods) {
			// Names starting with '<' are constructors and static initialisers; abstract and
			// native methods have no instructions to prepend to.
			if (method.name.startsWith("<") || (method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0)
				continue;
			// merged is OR-ed over every name/value pair in both annotation lists, so one matching
			// "mixin" entry anywhere is enough.
			boolean merged = false;
			if (method.visibleAnnotations != null)
				for (AnnotationNode annotation : method.visibleAnnotations)
					if (annotation.desc.equals("Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;")
							&& annotation.values != null)
						for (int i = 0; i + 1 < annotation.values.size(); i += 2)
							merged |= annotation.values.get(i).equals("mixin")
									&& annotation.values.get(i + 1).equals(mixin);
			if (method.invisibleAnnotations != null)
				for (AnnotationNode annotation : method.invisibleAnnotations)
					if (annotation.desc.equals("Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;")
							&& annotation.values != null)
						for (int i = 0; i + 1 < annotation.values.size(); i += 2)
							merged |= annotation.values.get(i).equals("mixin")
									&& annotation.values.get(i + 1).equals(mixin);
			if (!merged)
				continue;
			// Prepend a first-use record call to every method merged from this mixin
			InsnList observer = new InsnList();
			observer.add(new LdcInsnNode(mixin));
			observer.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
					"dev/syrelin/vhaccelerator/compat/CompatMixinGroups", "recordFirstUse",
					"(Ljava/lang/String;)V", false));
			// insert with no anchor places the call before the first existing instruction, so it
			// runs before any of the handler's own code.
			method.instructions.insert(observer);
			// The LDC pushes one reference that the static call then pops, so the method needs a
			// stack depth of at least 1 at entry.
			method.maxStack = Math.max(method.maxStack, 1);
			observed++;
		}
		return observed;
	}
}
