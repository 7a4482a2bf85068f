// Stand-in for Minecraft 1.18.2 (net.minecraft.network.chat.TextComponent): only the members the mod uses.
package net.minecraft.network.chat;

import java.util.Optional;

public class TextComponent implements Component {
    private final String text;

    public TextComponent(String text) {
        this.text = text;
    }

    @Override
    public <T> Optional<T> m_5651_(ContentConsumer<T> consumer) {
        return consumer.accept(this.text);
    }

    @Override
    public String toString() {
        // Omits the siblings and style that the real toString prints.
        return "TextComponent{text='" + this.text + "'}";
    }
}
