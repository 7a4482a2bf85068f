// Stand-in for Minecraft 1.18.2 (net.minecraft.network.chat.Style): only the members the mod uses.
package net.minecraft.network.chat;

public class Style {
}
