package dev.syrelin.vhaccelerator.client.model;

/**
 * Exposes a structural version number for the implementing object.
 */
public interface StructurallyVersioned {
	/**
	 * Implementations supply the value; this interface sets no rule for it.
	 */
	long structuralVersion();
}
