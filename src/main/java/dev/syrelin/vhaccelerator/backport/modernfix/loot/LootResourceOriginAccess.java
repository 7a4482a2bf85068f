/*
 * Gives access to the LootResourceOriginCache held by the implementing object.
 */
package dev.syrelin.vhaccelerator.backport.modernfix.loot;

public interface LootResourceOriginAccess {
    LootResourceOriginCache vhaccelerator$lootResourceOrigins();
}
