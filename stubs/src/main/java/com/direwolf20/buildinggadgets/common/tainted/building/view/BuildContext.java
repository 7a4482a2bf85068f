// Stand-in for Building Gadgets (com.direwolf20.buildinggadgets.common.tainted.building.view.BuildContext): only the members the mod uses.
package com.direwolf20.buildinggadgets.common.tainted.building.view;

import net.minecraft.world.level.Level;

public record BuildContext(Level world) {
}
