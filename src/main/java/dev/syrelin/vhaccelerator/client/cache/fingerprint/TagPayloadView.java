/*
 * Exposes a map from each tag's ResourceLocation to an IntList.
 */
package dev.syrelin.vhaccelerator.client.cache.fingerprint;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public interface TagPayloadView {
    Map<ResourceLocation, IntList> vhaccelerator$getTags();
}
