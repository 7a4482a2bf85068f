// Stand-in for Minecraft 1.18.2 (net.minecraft.network.chat.FormattedText): only the members the mod uses.
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {
    <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style style);

    <T> Optional<T> m_5651_(ContentConsumer<T> consumer);

    interface ContentConsumer<T> {
        Optional<T> accept(String text);
    }

    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
