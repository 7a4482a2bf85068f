// Stand-in for Sophisticated Core (net.p3pp3rf1y.sophisticatedcore.client.gui.utils.GuiHelper): only the members the mod uses.
package net.p3pp3rf1y.sophisticatedcore.client.gui.utils;

import net.minecraft.resources.ResourceLocation;

public class GuiHelper {
    public static final ResourceLocation GUI_CONTROLS = new ResourceLocation("sophisticatedcore", "textures/gui/gui_controls.png");
}
