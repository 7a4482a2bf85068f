// Stand-in for Minecraft 1.18.2 (net.minecraft.client.gui.screens.inventory.AbstractContainerScreen): only the members the mod uses.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T f_97732_;

    /**
     * This stub's constructor takes only the menu, unlike Minecraft, whose constructor also takes
     * the player's inventory and the screen title.
     */
    protected AbstractContainerScreen(T menu) {
        this.f_97732_ = menu;
    }

    public T m_6262_() {
        return f_97732_;
    }
}
