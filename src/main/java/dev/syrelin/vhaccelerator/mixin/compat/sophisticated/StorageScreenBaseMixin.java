package dev.syrelin.vhaccelerator.mixin.compat.sophisticated;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.syrelin.vhaccelerator.client.compat.sophisticated.VaultSigilSlotRenderer;

import java.util.Optional;

import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.p3pp3rf1y.sophisticatedcore.client.gui.StorageScreenBase;
import net.p3pp3rf1y.sophisticatedcore.client.gui.utils.GuiHelper;
import net.p3pp3rf1y.sophisticatedcore.common.gui.StorageContainerMenuBase;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Paints the NBT-less vault-sigil slot background on the client.
 *
 * <p>When a slot's memorized stack (or, failing that, its filter item) is an NBT-less vault
 * sigil, the default slot background is cancelled; instead a placeholder is drawn, followed by
 * the filter frame sprite from the GUI controls texture. All other slots render unchanged.
 */
@Mixin(value = StorageScreenBase.class, remap = false)
public abstract class StorageScreenBaseMixin {

    /**
     * Runs before the default slot background and can replace it entirely.
     */
    @Inject(method = "renderSlotBackground",
            at = @At("HEAD"),
            cancellable = true,
            remap = false)
    private void vhaccelerator$renderNbtlessSigilMemorySlot(PoseStack poseStack, Slot slot, int x,
                                                            int y, CallbackInfo callback) {
        StorageScreenBase<?> screen = (StorageScreenBase<?>) (Object) this;
        StorageContainerMenuBase<?> menu = (StorageContainerMenuBase<?>) screen.m_6262_();
        // The memorized stack wins; the filter item is looked up only when nothing is memorized.
        Optional<ItemStack> memorized = menu.getMemorizedStackInSlot(slot.f_40219_);
        ItemStack displayStack = memorized.orElseGet(() -> menu.getSlotFilterItem(slot.f_40219_));

        if (!VaultSigilSlotRenderer.isNbtlessVaultSigil(displayStack)) {
            // Any other slot keeps the default background.
            return;
        }

        // Placeholder first, then the frame sprite on top of it.
        VaultSigilSlotRenderer.renderPlaceholder(poseStack, x, y);

        // From here to m_85849_ the pose stack and render state are changed only for the frame sprite.
        poseStack.m_85836_();

        RenderSystem.m_69465_();
        RenderSystem.m_69478_();

        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157456_(0, GuiHelper.GUI_CONTROLS);

        // Draws the 16x16 region at (77, 0) of the 256x256 controls sheet at the slot's x and y.
        GuiComponent.m_93143_(poseStack, x, y, 100, 77.0F, 0.0F, 16, 16, 256, 256);

        RenderSystem.m_69482_();
        RenderSystem.m_69461_();
        poseStack.m_85849_();
        // Cancelled only after drawing, so the default background never paints over the sigil
        // slot.
        callback.cancel();
    }
}
