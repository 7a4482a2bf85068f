// Stand-in for Minecraft 1.18.2 (net.minecraft.server.packs.PackResources): only the members the mod uses.
package net.minecraft.server.packs;

public interface PackResources extends AutoCloseable {
    String m_8017_();
}
