/*
 * Mixin into EliteControllerBlockEntity.createManager that intercepts the rotate and offset calls
 * made on a BlockCuboid zone. When the zone is null and the controller NPE fix is on, each
 * intercepted call returns null instead of calling the method on null. Only the rotate path
 * records the skip, through recordNullEliteZoneSkipped with the block position. With the fix
 * switched off, or with a non-null zone, both redirects just make the call they replace.
 */
package dev.syrelin.vhaccelerator.mixin.compat.vaulthunters;

import dev.syrelin.vhaccelerator.compat.vaulthunters.VaultChallengeControllerGuard;
import dev.syrelin.vhaccelerator.config.VHAcceleratorConfig;

import iskallia.vault.block.entity.challenge.EliteControllerBlockEntity;
import iskallia.vault.core.world.storage.BlockCuboid;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = EliteControllerBlockEntity.class, remap = false)
public abstract class EliteControllerNullZoneMixin {
    @Redirect(
            method = "createManager()Liskallia/vault/core/vault/challenge/elite/EliteChallengeManager;",
            at = @At(
                    value = "INVOKE",
                    target = "Liskallia/vault/core/world/storage/BlockCuboid;rotate(Lnet/minecraft/world/level/block/Rotation;Lnet/minecraft/core/BlockPos;Z)Liskallia/vault/core/world/storage/BlockCuboid;"
            ),
            require = 0
    )
    private BlockCuboid vhaccelerator$guardNullZoneRotate(
            BlockCuboid zone,
            Rotation rotation,
            BlockPos pivot,
            boolean centered
    ) {
        // Example: null zone with the fix on gives null and one recorded position; a non-null zone
        // skips this branch whatever the config says.
        if (zone == null && VHAcceleratorConfig.fixVaultChallengeControllerNpeEnabled()) {
            // The cast through Object reaches the BlockEntity position of the controller this
            // mixin is merged into.
            VaultChallengeControllerGuard.recordNullEliteZoneSkipped(((BlockEntity) (Object) this).m_58899_());
            return null;
        }
        // Same arguments, in the same order, as the call this redirect replaces.
        return zone.rotate(rotation, pivot, centered);
    }

    @Redirect(
            method = "createManager()Liskallia/vault/core/vault/challenge/elite/EliteChallengeManager;",
            at = @At(
                    value = "INVOKE",
                    target = "Liskallia/vault/core/world/storage/BlockCuboid;offset(Lnet/minecraft/core/Vec3i;)Liskallia/vault/core/world/storage/BlockCuboid;"
            ),
            require = 0
    )
    private BlockCuboid vhaccelerator$guardNullZoneOffset(BlockCuboid zone, Vec3i offset) {
        // Same null pass-through as rotate, but nothing is recorded here.
        if (zone == null && VHAcceleratorConfig.fixVaultChallengeControllerNpeEnabled()) {
            return null;
        }
        // Passes the offset on unchanged and returns the shifted cuboid.
        return zone.offset(offset);
    }
}
