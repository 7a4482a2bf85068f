/*
 * Once WorldZones finishes loading from NBT or from a bit buffer, the instance is handed to
 * WorldZonesCompaction.compact. Injecting at RETURN means compaction sees the fully read state.
 * Pseudo and require = 0 let this apply without error when the class or either method is absent.
 */
package dev.syrelin.vhaccelerator.mixin.compat.vaulthunters.worldzones;

import dev.syrelin.vhaccelerator.compat.worldzones.WorldZonesCompaction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "iskallia.vault.core.world.storage.WorldZones", remap = false)
public abstract class WorldZonesLoadMixin {
    @Inject(method = {
                    "readNbt(Lnet/minecraft/nbt/CompoundTag;)V",
                    "readBits(Liskallia/vault/core/net/BitBuffer;)V"
            },
            at = @At("RETURN"), require = 0, remap = false)
    private void vhaccelerator$compactLoadedMemberships(CallbackInfo callback) {
        WorldZonesCompaction.compact(this);
    }
}
