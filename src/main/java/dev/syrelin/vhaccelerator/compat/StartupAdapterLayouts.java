/*
 * Recognises startup observer mixins named BASE + modId + "." + SimpleName and checks that the
 * installed version of that mod equals the single listed version. It also describes each group's
 * contract as a map. problems looks up each target class of such a mixin and reports every Inject
 * selector that does not exactly match a method on that class.
 */
package dev.syrelin.vhaccelerator.compat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

public final class StartupAdapterLayouts {
	private static final String BASE = "dev.syrelin.vhaccelerator.mixin.compat.startup.";
	/**
	 * Each mod id has exactly one accepted version, and supports compares it with equals, so there
	 * are no version ranges.
	 */
	private static final Map<String, String> VERSIONS = Map.of(
			"crafttweaker", "9.1.213",
			"kubejs", "1802.5.5-build.569",
			"selene", "1.18.2-1.17.17");
	private static final Map<String, List<String>> MIXINS = Map.of(
			"crafttweaker", List.of("CraftTweakerExecutionObserverMixin", "CraftTweakerActionObserverMixin"),
			"kubejs", List.of("KubeScriptObserverMixin", "KubeRecipeObserverMixin"),
			"selene", List.of("SeleneResourceObserverMixin"));

	private StartupAdapterLayouts() {
	}

	/**
	 * BASE + "kubejs.KubeScriptObserverMixin" splits into id kubejs and a listed simple name, so
	 * it is accepted. BASE + "kubejs.sub.X" yields id kubejs.sub, which is not a key, so it is
	 * rejected.
	 */
	public static boolean isMixin(String name) {
		if (!name.startsWith(BASE))
			return false;
		int split = name.lastIndexOf('.');
		// With no dot after BASE, lastIndexOf finds BASE's own trailing dot, one position before
		// BASE.length().
		if (split < BASE.length())
			return false;
		return MIXINS.getOrDefault(name.substring(BASE.length(), split), List.of())
				.contains(name.substring(split + 1));
	}

	public static boolean isGroup(String group) {
		return group.startsWith(BASE) && VERSIONS.containsKey(group.substring(BASE.length()));
	}

	/**
	 * The version function is given the mod id. MIXINS and VERSIONS share the same keys, so the
	 * lookup is non-null once isMixin passes, and a null installed version simply compares
	 * unequal.
	 */
	public static boolean supports(String mixin, Function<String, String> version) {
		if (!isMixin(mixin))
			return false;
		String id = mixin.substring(BASE.length(), mixin.lastIndexOf('.'));
		return VERSIONS.get(id).equals(version.apply(id));
	}

	/**
	 * The group must already pass isGroup; an unknown id gives a null version, and List.of rejects
	 * null.
	 */
	public static Map<String, Object> contract(String group) {
		String id = group.substring(BASE.length());
		return Map.of("modId", id, "supportedVersions", List.of(VERSIONS.get(id)),
				"setting", "debug diagnostics (common TOML)",
				"sides", List.of("DEDICATED_SERVER"),
				"kind", "observational only; no optimization ownership",
				"limits", "inclusive normal-return method aggregates; exceptions leave unfinished operations; early calls before attachment are unavailable");
	}

	public static List<String> problems(String mixin, ClassNode source, MixinTargetPreflight.ClassLookup lookup) {
		if (!isMixin(mixin))
			return List.of();
		ArrayList<String> problems = new ArrayList<>();
		// A lookup that throws is treated like an absent class, so every selector for that target
		// is reported.
		for (String target : MixinTargetPreflight.targets(source)) {
			ClassNode node;
			try {
				node = lookup.find(target);
			} catch (Exception | LinkageError ignored) {
				node = null;
			}
			// Methods are rescanned for each target, so a selector missing from two targets gives
			// two messages.
			for (MethodNode method : source.methods) {
				ArrayList<AnnotationNode> annotations = new ArrayList<>();
				if (method.visibleAnnotations != null)
					annotations.addAll(method.visibleAnnotations);
				if (method.invisibleAnnotations != null)
					annotations.addAll(method.invisibleAnnotations);
				for (AnnotationNode annotation : annotations) {
					if (!annotation.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;"))
						continue;
					for (int i = 0; i + 1 < annotation.values.size(); i += 2)
						if (annotation.values.get(i).equals("method"))
							for (Object selector : (List<?>) annotation.values.get(i + 1)) {
								String literal = (String) selector;
								// The selector must equal name plus descriptor exactly; a bare
								// method name or an owner-qualified selector is reported as
								// missing.
								if (node == null || node.methods.stream().noneMatch(candidate -> (candidate.name + candidate.desc).equals(literal)))
									problems.add("diagnostic method missing: " + target + "." + literal);
							}
				}
			}
		}
		return problems;
	}
}
