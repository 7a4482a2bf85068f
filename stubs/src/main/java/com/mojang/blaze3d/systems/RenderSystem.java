// Stand-in for Minecraft 1.18.2 (com.mojang.blaze3d.systems.RenderSystem): only the members the mod uses.
package com.mojang.blaze3d.systems;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public class RenderSystem {
    // What was drawn, one line per quad with the render state it was drawn in (no GPU here).
    public static final List<String> DRAWN = new ArrayList<>();
    private static final ResourceLocation[] shaderTextures = new ResourceLocation[12];
    private static ShaderInstance shader;
    private static boolean depthTest = true;
    private static boolean blend;

    /**
     * Each of these setters only flips a flag that draw reads; Minecraft's own also checks the
     * render thread and changes OpenGL state.
     */
    public static void m_69465_() {
        depthTest = false;
    }

    public static void m_69482_() {
        depthTest = true;
    }

    public static void m_69478_() {
        blend = true;
    }

    public static void m_69461_() {
        blend = false;
    }

    public static void m_157427_(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    public static void m_157456_(int unit, ResourceLocation texture) {
        shaderTextures[unit] = texture;
    }

    public static void draw(String quad) {
        DRAWN.add(quad + " shader=" + (shader == null ? null : shader.getName()) + " texture=" + shaderTextures[0]
                + " depth=" + depthTest + " blend=" + blend);
    }
}
