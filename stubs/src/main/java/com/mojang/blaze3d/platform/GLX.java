// Stand-in for Minecraft 1.18.2 (com.mojang.blaze3d.platform.GLX): only the members the mod uses.
package com.mojang.blaze3d.platform;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;

public class GLX {
    private static String cpuInfo;

    public static void _init() {
        // A processor-read error propagates here; Minecraft catches and ignores it.
        CentralProcessor processor = new SystemInfo().getHardware().getProcessor();
        cpuInfo = String.format("%dx %s", processor.getLogicalProcessorCount(), processor.getProcessorIdentifier().getName()).replaceAll("\\s+", " ");
    }

    public static String _getCpuInfo() {
        return cpuInfo;
    }
}
