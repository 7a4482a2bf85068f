// Stand-in for Minecraft 1.18.2 (net.minecraft.Util): only the members the mod uses.
package net.minecraft;

import it.unimi.dsi.fastutil.Hash;

public final class Util {
    private static final Hash.Strategy<Object> IDENTITY = new Hash.Strategy<>() {
        @Override
        public int hashCode(Object value) {
            return System.identityHashCode(value);
        }

        @Override
        public boolean equals(Object a, Object b) {
            return a == b;
        }
    };

    private Util() {
    }

    @SuppressWarnings("unchecked")
    public static <K> Hash.Strategy<K> m_137583_() {
        return (Hash.Strategy<K>) IDENTITY;
    }
}
