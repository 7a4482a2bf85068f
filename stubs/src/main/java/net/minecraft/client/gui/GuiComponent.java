// Stand-in for Minecraft 1.18.2 (net.minecraft.client.gui.GuiComponent): only the members the mod uses.
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

public abstract class GuiComponent {
    public static void m_93172_(PoseStack poseStack, int x0, int y0, int x1, int y1, int color) {
        // Minecraft's fill swaps reversed corners before drawing; this stub passes them on as
        // given.
        RenderSystem.draw(String.format("fill %d,%d to %d,%d color %08x", x0, y0, x1, y1, color));
    }

    public static void m_93143_(PoseStack poseStack, int x, int y, int blitOffset, float u, float v, int width, int height,
                                int textureHeight, int textureWidth) {
        RenderSystem.draw(String.format("blit %d,%d,%d size %dx%d uv %s,%s", x, y, blitOffset, width, height,
                u / textureWidth, v / textureHeight));
    }
}
