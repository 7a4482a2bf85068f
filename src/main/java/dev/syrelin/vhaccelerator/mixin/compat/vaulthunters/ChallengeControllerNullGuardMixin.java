/*
 * Mixin into the challenge controller block entity that repairs a null uuid and makes sure the
 * controller's curses are set up at three points: the end of construction, the start of each tick
 * and the start of each save. Every hook returns at once when the controller NPE fix is switched
 * off in the config. The constructor draws a random UUID itself, while tick and save ask
 * VaultChallengeControllerGuard.ensureUuid for one, passing null, the hook name and the position.
 * Each hook then calls ensureControllerCursesInitialized with the same name and position, passing
 * false only from the constructor.
 */
package dev.syrelin.vhaccelerator.mixin.compat.vaulthunters;

import dev.syrelin.vhaccelerator.compat.vaulthunters.VaultChallengeControllerGuard;
import dev.syrelin.vhaccelerator.config.VHAcceleratorConfig;

import iskallia.vault.block.entity.challenge.ChallengeControllerBlockEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChallengeControllerBlockEntity.class)
public abstract class ChallengeControllerNullGuardMixin {
    /**
     * Shadow of the target's own uuid field; remap is off because the name belongs to the mod
     * class, not to Minecraft.
     */
    @Shadow(remap = false)
    protected UUID uuid;

    /**
     * require = 0 lets the game load without error if this constructor injection finds no match.
     */
    @Inject(method = "<init>", at = @At("TAIL"), remap = false, require = 0)
    private void vhaccelerator$initMissingFields(
            BlockEntityType<?> type,
            BlockPos pos,
            BlockState state,
            CallbackInfo ci
    ) {
        if (!VHAcceleratorConfig.fixVaultChallengeControllerNpeEnabled()) {
            return;
        }

        // A uuid already set by the constructor body is kept; only a missing one is replaced.
        if (this.uuid == null) {
            this.uuid = UUID.randomUUID();
        }
        VaultChallengeControllerGuard.ensureControllerCursesInitialized(this, "<init>", pos, false);
    }

    /**
     * Injected at HEAD so the repaired fields are in place before the tick body reads them.
     */
    @Inject(method = "onTick", at = @At("HEAD"), remap = false, require = 0)
    private void vhaccelerator$ensureNonNullBeforeTick(
            Level world,
            BlockPos pos,
            BlockState state,
            CallbackInfo ci
    ) {
        if (!VHAcceleratorConfig.fixVaultChallengeControllerNpeEnabled()) {
            return;
        }
        if (this.uuid == null) {
            this.uuid = VaultChallengeControllerGuard.ensureUuid(null, "onTick", pos);
        }
        VaultChallengeControllerGuard.ensureControllerCursesInitialized(this, "onTick", pos, true);
    }

    /**
     * Remapping stays on here, unlike the other hooks, so the method name is resolved through the
     * game's mappings.
     */
    @Inject(method = "saveAdditional", at = @At("HEAD"), require = 0)
    private void vhaccelerator$ensureNonNullBeforeSave(CompoundTag nbt, CallbackInfo ci) {
        if (!VHAcceleratorConfig.fixVaultChallengeControllerNpeEnabled()) {
            return;
        }
        // The cast through Object lets this mixin class be treated as the BlockEntity it is merged
        // into, to read the block position.
        BlockPos pos = ((BlockEntity) (Object) this).m_58899_();
        if (this.uuid == null) {
            this.uuid = VaultChallengeControllerGuard.ensureUuid(null, "saveAdditional", pos);
        }
        VaultChallengeControllerGuard.ensureControllerCursesInitialized(this, "saveAdditional", pos, true);
    }
}
