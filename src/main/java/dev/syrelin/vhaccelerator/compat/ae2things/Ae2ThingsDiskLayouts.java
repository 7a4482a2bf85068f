/*
 * Checks, from class bytecode fetched through the given lookup, that AE2Things' StorageManager and
 * DataStorage still have the members the disk string sharing reads. Each mismatch becomes one
 * readable reason, and problems returns an empty list only when every check passes. When a class
 * cannot be loaded, that class gets a single "unavailable" reason and none of its member checks
 * run.
 */
package dev.syrelin.vhaccelerator.compat.ae2things;

import dev.syrelin.vhaccelerator.compat.MixinTargetPreflight;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.tree.ClassNode;

/** AE2Things types, fields, and methods that disk string sharing relies on. */
public final class Ae2ThingsDiskLayouts {
	public static final String MANAGER = "io/github/projectet/ae2things/util/StorageManager";
	public static final String STORAGE = "io/github/projectet/ae2things/util/DataStorage";
	public static final String READ_NBT_DESCRIPTOR =
			"(Lnet/minecraft/nbt/CompoundTag;)Lio/github/projectet/ae2things/util/StorageManager;";

	private Ae2ThingsDiskLayouts() {
	}

	/** Returns the failure reasons, or an empty list when this layout is usable. */
	public static List<String> problems(MixinTargetPreflight.ClassLookup lookup) {
		List<String> problems = new ArrayList<>();
		ClassNode manager = find(lookup, MANAGER);
		ClassNode storage = find(lookup, STORAGE);
		if (manager == null) {
			problems.add("AE2Things StorageManager bytecode unavailable");
		} else {
			// An overload of readNbt with another descriptor does not count: the method must have
			// exactly READ_NBT_DESCRIPTOR and be both public and static.
			if (manager.methods.stream().noneMatch(method -> method.name.equals("readNbt")
					&& method.desc.equals(READ_NBT_DESCRIPTOR)
					&& (method.access & org.objectweb.asm.Opcodes.ACC_PUBLIC) != 0
					&& (method.access & org.objectweb.asm.Opcodes.ACC_STATIC) != 0)) {
				problems.add("required public static method missing: " + MANAGER + ".readNbt" + READ_NBT_DESCRIPTOR);
			}
			// The disks field must be a private, final instance field whose descriptor is the raw
			// Map type; a static or non-final disks field still adds this problem.
			if (manager.fields.stream().noneMatch(field -> field.name.equals("disks")
					&& field.desc.equals("Ljava/util/Map;")
					&& (field.access & org.objectweb.asm.Opcodes.ACC_PRIVATE) != 0
					&& (field.access & org.objectweb.asm.Opcodes.ACC_FINAL) != 0
					&& (field.access & org.objectweb.asm.Opcodes.ACC_STATIC) == 0)) {
				problems.add("required private final field missing: " + MANAGER + ".disks:Ljava/util/Map;");
			}
		}
		if (storage == null) {
			// The DataStorage branch adds at most one reason: either the class is unavailable or
			// stackKeys is not a public instance ListTag field.
			problems.add("AE2Things DataStorage bytecode unavailable");
		} else if (storage.fields.stream().noneMatch(field -> field.name.equals("stackKeys")
				&& field.desc.equals("Lnet/minecraft/nbt/ListTag;")
				&& (field.access & org.objectweb.asm.Opcodes.ACC_PUBLIC) != 0
				&& (field.access & org.objectweb.asm.Opcodes.ACC_STATIC) == 0)) {
			problems.add("required public field missing: " + STORAGE + ".stackKeys:Lnet/minecraft/nbt/ListTag;");
		}
		return problems;
	}

	/**
	 * Turns any Exception or LinkageError from the lookup into null, so a class that cannot be
	 * loaded is reported as a problem instead of aborting the whole check.
	 */
	private static ClassNode find(MixinTargetPreflight.ClassLookup lookup, String owner) {
		try {
			return lookup.find(owner);
		} catch (Exception | LinkageError unavailable) {
			return null;
		}
	}
}
