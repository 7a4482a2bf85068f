/*
 * Accessor that exposes ChallengeData's private managers map, keyed by UUID, so other code can
 * reach the map without reflection.
 */
package dev.syrelin.vhaccelerator.mixin.compat.vaulthunters;

import iskallia.vault.core.vault.challenge.base.ChallengeManager;
import iskallia.vault.world.data.ChallengeData;

import java.util.Map;
import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ChallengeData.class, remap = false)
public interface ChallengeDataAccessor {
    @Accessor("managers")
    Map<UUID, ChallengeManager> vhaccelerator$getManagers();
}
