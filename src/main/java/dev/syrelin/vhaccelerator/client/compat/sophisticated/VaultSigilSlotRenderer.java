/*
 * GUI helpers for slots that hold Vault Hunters sigils without NBT: the check picks out such
 * stacks, and the placeholder fill draws a translucent square over the slot area.
 */
package dev.syrelin.vhaccelerator.client.compat.sophisticated;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Slot background for Vault Hunters sigils that carry no NBT, which otherwise draw as an empty slot. */
public final class VaultSigilSlotRenderer {
    /** Translucent grey, so the slot reads as occupied without hiding the frame drawn over it. */
    private static final int PLACEHOLDER_COLOR = 0x808B8B8B;

    private VaultSigilSlotRenderer() {
    }

    /** A non-empty the_vault item whose id ends in "sigil" and that has no tag. */
    public static boolean isNbtlessVaultSigil(ItemStack stack) {
        if (stack.m_41619_() || stack.m_41782_()) {
            return false;
        }
        // An item whose registry name is null is treated as not a sigil.
        ResourceLocation id = stack.m_41720_().getRegistryName();
        return id != null && id.m_135827_().equals("the_vault") && id.m_135815_().endsWith("sigil");
    }

    /** Fills the 16x16 slot at (x, y). */
    public static void renderPlaceholder(PoseStack poseStack, int x, int y) {
        // The fill spans (x, y) to (x + 16, y + 16), so a slot at 8, 18 covers 8 to 24 across and
        // 18 to 34 down.
        GuiComponent.m_93172_(poseStack, x, y, x + 16, y + 16, PLACEHOLDER_COLOR);
    }
}
