// Stand-in for Minecraft 1.18.2 (net.minecraft.client.renderer.ShaderInstance): only the members the mod uses.
package net.minecraft.client.renderer;

public class ShaderInstance {
    private final String name;

    /**
     * Only stores the name; the game's constructor also takes a resource provider and vertex
     * format and loads and links the shader program.
     */
    public ShaderInstance(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
