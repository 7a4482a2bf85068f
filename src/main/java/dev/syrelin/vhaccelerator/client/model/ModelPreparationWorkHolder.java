/*
 * Declares hooks for a class to start model preparation from a ResourceManager, report whether
 * that preparation overlapped, and wait for model locations and for a nullable block-state parser
 * session.
 */
package dev.syrelin.vhaccelerator.client.model;

import dev.syrelin.vhaccelerator.client.model.parse.ParallelBlockStateJsonParser;

import javax.annotation.Nullable;

import net.minecraft.server.packs.resources.ResourceManager;

/** Holds model/blockstate preparation work that is started early and awaited later. */
public interface ModelPreparationWorkHolder {
   void vhaccelerator$startModelPreparation(ResourceManager resourceManager);

   boolean vhaccelerator$hasOverlappedPreparation();

   void vhaccelerator$awaitModelLocations();

   @Nullable
   ParallelBlockStateJsonParser.Session vhaccelerator$awaitBlockStates();
}
