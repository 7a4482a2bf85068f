// Stand-in for Minecraft 1.18.2 (net.minecraft.client.gui.screens.Screen): only the members the mod uses.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiComponent;

public abstract class Screen extends GuiComponent {
}
