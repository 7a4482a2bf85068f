/*
 * Builds a small descriptor that points a compatibility group at the bundled inventory JSON
 * resource, with a fixed note on what that inventory covers and what it leaves out.
 */
package dev.syrelin.vhaccelerator.compat;

import java.util.Map;

public final class CompatibilityInventory {
	public static final String RESOURCE = "dev/syrelin/vhaccelerator/compatibility-inventory.json";

	private CompatibilityInventory() {
	}

	public static Map<String, Object> reference(String group) {
		return Map.of("schemaVersion", 1, "resource", RESOURCE, "group", group,
				"coverage", "compiled injection declarations, method-reachable VHA helpers/configuration accessors and declared gate policy; external callbacks/reflection are not inferred");
	}
}
