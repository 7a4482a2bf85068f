// Stand-in for Sophisticated Core (net.p3pp3rf1y.sophisticatedcore.client.gui.StorageScreenBase): only the members the mod uses.
package net.p3pp3rf1y.sophisticatedcore.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.inventory.Slot;
import net.p3pp3rf1y.sophisticatedcore.client.gui.utils.GuiHelper;
import net.p3pp3rf1y.sophisticatedcore.common.gui.StorageContainerMenuBase;

public class StorageScreenBase<S extends StorageContainerMenuBase<?>> extends AbstractContainerScreen<S> {
    public StorageScreenBase(S menu) {
        super(menu);
    }

    // Default background of a storage slot: the empty slot frame from the controls sheet.
    public void renderSlotBackground(PoseStack poseStack, Slot slot, int x, int y) {
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157456_(0, GuiHelper.GUI_CONTROLS);
        GuiComponent.m_93143_(poseStack, x, y, 0, 0.0F, 0.0F, 16, 16, 256, 256);
    }
}
