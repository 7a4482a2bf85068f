// Stand-in for Minecraft 1.18.2 (net.minecraft.network.chat.TranslatableFormatException): only the members the mod uses.
package net.minecraft.network.chat;

public class TranslatableFormatException extends IllegalArgumentException {
    public TranslatableFormatException(TranslatableComponent component, String message) {
        super(String.format("Error parsing: %s: %s", component, message));
    }
}
