// Stand-in for Minecraft 1.18.2 (net.minecraft.client.renderer.GameRenderer): only the members the mod uses.
package net.minecraft.client.renderer;

public class GameRenderer {
    private static final ShaderInstance positionTexShader = new ShaderInstance("position_tex");

    /**
     * Always returns one fixed instance; the game's getter is nullable and returns the shader
     * loaded with resources.
     */
    public static ShaderInstance m_172817_() {
        return positionTexShader;
    }
}
