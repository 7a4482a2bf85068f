package dev.syrelin.vhaccelerator.lighting;

/**
 * Exposes whether a light section storage belongs to the client.
 */
public interface LightSectionStorageAccess {

    /**
     * The vhaccelerator$ prefix keeps this method from clashing with members of an implementing
     * class.
     */
    boolean vhaccelerator$isClientLightStorage();
}
