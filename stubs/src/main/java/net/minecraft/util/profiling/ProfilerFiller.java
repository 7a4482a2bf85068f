// Stand-in for Minecraft 1.18.2 (net.minecraft.util.profiling.ProfilerFiller): only the members the mod uses.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {
    };
}
