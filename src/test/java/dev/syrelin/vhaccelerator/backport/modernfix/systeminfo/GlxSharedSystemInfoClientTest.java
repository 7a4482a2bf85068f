/*
 * Boots the client and checks that GLX's CPU info and later system reports use the one SystemInfo
 * in SharedSystemInfo's static instance field. GLX's CPU text must still read as the game prints
 * it: the logical processor count, an x, then the processor name.
 */
package dev.syrelin.vhaccelerator.backport.modernfix.systeminfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.blaze3d.platform.GLX;

import dev.syrelin.vhaccelerator.TestLaunch;

import java.lang.reflect.Field;

import net.minecraft.SystemReport;

import oshi.hardware.CentralProcessor;

import org.junit.jupiter.api.Test;

class GlxSharedSystemInfoClientTest {
    @Test
    void shareOshiSystemInfoGivesGlxAndTheClientsReportsOneSystemInfo() throws Exception {
        TestLaunch.client("", "");
        Field instance = SharedSystemInfo.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The client's start ran GLX._init, whose SystemInfo now comes from the shared instance.
        Object shared = instance.get(null);
        assertNotNull(shared);
        CentralProcessor processor = new oshi.SystemInfo().getHardware().getProcessor();
        String vanilla = String.format("%dx %s", processor.getLogicalProcessorCount(), processor.getProcessorIdentifier().getName());
        // Runs of whitespace are squeezed to one space on the expected side, so a name with
        // doubled spaces still matches.
        assertEquals(vanilla.replaceAll("\\s+", " "), GLX._getCpuInfo());
        // Building another report must not replace the shared instance.
        new SystemReport();
        assertSame(shared, instance.get(null));
    }
}
