// Stand-in for Minecraft 1.18.2 (net.minecraft.server.packs.resources.Resource): only the members the mod uses.
package net.minecraft.server.packs.resources;

import java.io.Closeable;
import java.io.InputStream;

public interface Resource extends Closeable {
    String m_7816_();

    InputStream m_6679_();
}
