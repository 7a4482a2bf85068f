// Stand-in for Minecraft 1.18.2 (net.minecraft.network.chat.TranslatableComponent): only the members the mod uses.
package net.minecraft.network.chat;

import java.util.Optional;

public class TranslatableComponent implements Component {
    private final String key;
    private final Object[] args;

    public TranslatableComponent(String key, Object... args) {
        this.key = key;
        this.args = args;
    }

    @Override
    public <T> Optional<T> m_5651_(ContentConsumer<T> consumer) {
        Object[] plain = new Object[this.args.length];
        for (int i = 0; i < plain.length; i++) plain[i] = this.args[i] instanceof Component c ? c.getString() : this.args[i];
        try {
            // The key itself serves as the format string; Minecraft first looks up its
            // translation.
            return consumer.accept(String.format(this.key, plain));
        } catch (java.util.IllegalFormatException failure) {
            throw new TranslatableFormatException(this, failure.getMessage());
        }
    }
}
