// Stand-in for Minecraft 1.18.2 (net.minecraft.world.inventory.AbstractContainerMenu): only the members the mod uses.
package net.minecraft.world.inventory;

import javax.annotation.Nullable;

public abstract class AbstractContainerMenu {
    public final int f_38840_;

    /**
     * The menu type is dropped, where Minecraft keeps it.
     */
    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.f_38840_ = containerId;
    }
}
