// Stand-in for Minecraft 1.18.2 (net.minecraft.world.inventory.Slot): only the members the mod uses.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

public class Slot {
    public final int f_40219_;

    /**
     * Container and position are ignored here.
     */
    public Slot(Container container, int index, int x, int y) {
        this.f_40219_ = index;
    }
}
