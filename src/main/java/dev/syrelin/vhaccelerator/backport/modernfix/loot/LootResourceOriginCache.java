package dev.syrelin.vhaccelerator.backport.modernfix.loot;

/** Cache of the pack each loot resource came from. */
public interface LootResourceOriginCache {
}
