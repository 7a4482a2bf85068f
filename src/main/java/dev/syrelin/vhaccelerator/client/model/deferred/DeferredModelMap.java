/*
 * A Map that also carries a structural version and can be retired, with per-key queries on
 * deferred and published entries and counters; its three defaults report no off-thread bakes,
 * lookups or shared waits.
 */
package dev.syrelin.vhaccelerator.client.model.deferred;

import dev.syrelin.vhaccelerator.client.model.StructurallyVersioned;

import java.util.Map;

public interface DeferredModelMap<K, V> extends Map<K, V>, StructurallyVersioned {
	void retire();

	boolean isRetired();

	boolean isDeferred(Object key);

	boolean isUnresolvedDeferred(Object key);

	boolean isPublished(Object key, V value);

	int initialDeferred();

	int unresolvedDeferred();

	int removedDeferred();

	int bakedOnDemand();

	int failedBakes();

	int retiredLookups();

	default boolean allowsOffThreadBakes() {
		return false;
	}

	default int offThreadLookups() {
		return 0;
	}

	default int sharedWaits() {
		return 0;
	}
}
