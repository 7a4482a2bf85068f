// Stand-in for Minecraft 1.18.2 (net.minecraft.world.entity.ai.navigation.PathNavigation): only the members the mod uses.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;

public abstract class PathNavigation {
    public boolean m_200903_(BlockPos pos) {
        return false;
    }
}
