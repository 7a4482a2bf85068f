// Stand-in for Mojang DataFixerUpper (com.mojang.serialization.Lifecycle): only the members the mod uses.
package com.mojang.serialization;

public class Lifecycle {
    private static final Lifecycle STABLE = new Lifecycle("Stable");
    private final String name;

    private Lifecycle(String name) {
        this.name = name;
    }

    public static Lifecycle stable() {
        return STABLE;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
