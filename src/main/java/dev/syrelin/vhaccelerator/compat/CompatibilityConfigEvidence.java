/*
 * Keeps flattened, size-limited snapshots of this mod's own configuration, taken on Forge config
 * load and reload events, and exposes them as a diagnostics map. Both event handlers run through
 * StartupDiagnostics.run and ignore configs that belong to other mod ids. Each capture replaces
 * the stored snapshot for its config type. When debug diagnostics are on, the full snapshot is
 * logged as JSON after each capture. capture and snapshot synchronize on the class, so the shared
 * map and the revision counter change and are read together.
 */
package dev.syrelin.vhaccelerator.compat;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.google.gson.Gson;

import dev.syrelin.vhaccelerator.bootstrap.BootstrapDebugDiagnostics;
import dev.syrelin.vhaccelerator.startup.StartupDiagnostics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;

import org.apache.logging.log4j.LogManager;

@Mod.EventBusSubscriber(modid = "vhaccelerator", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CompatibilityConfigEvidence {
	/**
	 * Holds one entry per config type, in the order each type was first captured.
	 */
	private static final Map<String, Map<String, Object>> snapshots = new LinkedHashMap<>();
	/**
	 * The counter is shared across all types. If COMMON is captured and then SERVER, they get
	 * revisions 1 and 2, and a later COMMON reload gets 3.
	 */
	private static long revision;

	private CompatibilityConfigEvidence() {
	}

	@SubscribeEvent
	public static void loaded(ModConfigEvent.Loading event) {
		observe(event);
	}

	@SubscribeEvent
	public static void reloaded(ModConfigEvent.Reloading event) {
		observe(event);
	}

	private static void observe(ModConfigEvent event) {
		StartupDiagnostics.run("configuration.observe", () -> observeUnchecked(event));
	}

	private static void observeUnchecked(ModConfigEvent event) {
		if (!"vhaccelerator".equals(event.getConfig().getModId()))
			return;
		CompatibilityConfigEvidence.capture(event.getConfig().getType().name(),
				event.getConfig().getConfigData().valueMap());
		if (BootstrapDebugDiagnostics.enabled())
			LogManager.getLogger("VH Accelerator").info("VHA_COMPAT_CONFIGURATION {}",
					new Gson().toJson(snapshot()));
	}

	/**
	 * Only COMMON, CLIENT and SERVER types are stored; any other type name returns without effect.
	 */
	static synchronized void capture(String type, Map<String, ?> values) {
		if (!Set.of("COMMON", "CLIENT", "SERVER").contains(type))
			return;
		Map<String, Object> settings = new LinkedHashMap<>();
		// A one-element array lets the recursive flatten calls add to a single shared count.
		long[] omitted = {0};
		flatten("", values, settings, omitted, 0);
		Map<String, Object> snapshot = new LinkedHashMap<>();
		snapshot.put("revision", ++revision);
		snapshot.put("capturedMonotonicNanos", System.nanoTime());
		snapshot.put("source",
				"Forge ModConfig Loading/Reloading event; corrected raw values, not evaluated runtime guards");
		snapshot.put("values", Collections.unmodifiableMap(settings));
		snapshot.put("omittedValues", omitted[0]);
		snapshots.put(type, Collections.unmodifiableMap(snapshot));
	}

	public static synchronized Map<String, Object> snapshot() {
		// The outer map is copied, so later captures do not change a map already returned. The
		// stored per-type snapshots are unmodifiable.
		return Map.of("schemaVersion", 1, "configurations", new LinkedHashMap<>(snapshots), "missingState",
				"a missing type has not been observed; dedicated servers do not load CLIENT configuration",
				"interpretation",
				"raw values plus group bootstrap facts do not prove a feature passed runtime guards; successful-use counters are separate");
	}

	/**
	 * Nested sections are joined with dots, so value size inside section cache becomes key
	 * cache.size. Anything deeper than 8 levels counts as one omitted value.
	 */
	private static void flatten(String prefix, Map<String, ?> source, Map<String, Object> result, long[] omitted, int depth) {
		if (depth > 8) {
			omitted[0]++;
			return;
		}
		for (Map.Entry<String, ?> entry : source.entrySet()) {
			// Once 1024 values are kept, each further entry is counted as omitted. A nested
			// section reached here counts as one, whatever it holds.
			if (result.size() >= 1024) {
				omitted[0]++;
				continue;
			}
			String key = prefix + entry.getKey();
			if (key.length() > 512) {
				omitted[0]++;
				continue;
			}
			Object value = entry.getValue();
			if (value instanceof UnmodifiableConfig config)
				flatten(key + ".", config.valueMap(), result, omitted, depth + 1);
			else if (value instanceof Map<?, ?> map) {
				Map<String, Object> nested = new LinkedHashMap<>();
				map.forEach((name, child) -> {
					// Plain-map entries with non-String keys cannot form a dotted key, so they are
					// counted as omitted.
					if (name instanceof String text)
						nested.put(text, child);
					else
						omitted[0]++;
				});
				flatten(key + ".", nested, result, omitted, depth + 1);
			} else if (value instanceof Boolean || value instanceof Byte || value instanceof Short
					|| value instanceof Integer || value instanceof Long || value instanceof Double doubleValue
					&& Double.isFinite(doubleValue)
					|| value instanceof Float floatValue && Float.isFinite(floatValue)
					|| value instanceof String text && text.length() <= 4096)
				result.put(key, value);
			else
				omitted[0]++;
		}
	}
}
