// Stand-in for Minecraft 1.18.2 (net.minecraft.network.chat.Component): only the members the mod uses.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.Optional;

public interface Component extends Message, FormattedText {
    @Override
    default String getString() {
        StringBuilder text = new StringBuilder();
        this.m_5651_(part -> {
            text.append(part);
            return Optional.empty();
        });
        return text.toString();
    }

    @Override
    default <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style style) {
        return this.m_5651_(text -> consumer.accept(style, text));
    }
}
