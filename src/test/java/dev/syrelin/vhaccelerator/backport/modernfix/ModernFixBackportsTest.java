/*
 * Checks three backported behaviours on a server that TestLaunch boots once for the class. System
 * reports must share one oshi SystemInfo, kept in SharedSystemInfo's static instance field.
 * AttachCapabilitiesEvent must post as an event that cannot be cancelled. Architectury loop events
 * must reach every listener, in order, through a cached invoker. The capability check sits in
 * Woven so that the game types it names load only after the launch.
 */
package dev.syrelin.vhaccelerator.backport.modernfix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.syrelin.vhaccelerator.TestLaunch;
import dev.syrelin.vhaccelerator.backport.modernfix.systeminfo.SharedSystemInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.SystemReport;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AttachCapabilitiesEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class ModernFixBackportsTest {
    @BeforeAll
    static void start() throws Exception {
        TestLaunch.server("");
    }

    /**
     * Reads SharedSystemInfo's static instance field by reflection. It stays null until the first
     * report is built, as the test below asserts.
     */
    static Object sharedSystemInfo() throws ReflectiveOperationException {
        Field instance = SharedSystemInfo.class.getDeclaredField("instance");
        instance.setAccessible(true);
        return instance.get(null);
    }

    @Test
    void shareOshiSystemInfoMakesEveryServerReportUseOneSystemInfo() throws Exception {
        // The shared instance must still be empty after the server boot, so no SystemReport may
        // have been built earlier in this JVM.
        assertNull(sharedSystemInfo());
        String report = new SystemReport().m_143515_();
        Object shared = sharedSystemInfo();
        assertNotNull(shared);
        // A second report must reuse the instance the first one filled, and the check is by
        // identity.
        new SystemReport();
        assertSame(shared, sharedSystemInfo());
        // A separate oshi SystemInfo gives the expected name. The report must carry it as a whole
        // line that ends in a newline.
        String processor = new oshi.SystemInfo().getHardware().getProcessor().getProcessorIdentifier().getName();
        assertTrue(report.contains("Processor Name: " + processor + "\n"), report);
    }

    @Test
    void attachCapabilitiesDispatchPostsAnAttachEventThatCannotBeCancelled() throws Exception {
        Woven.attachCapabilities();
    }

    /** Loaded after the launch: JUnit links the test class first, which would load the game types its checks name unwoven. */
    static final class Woven {
        static void attachCapabilities() throws Exception {
            AttachCapabilitiesEvent<String> event = new AttachCapabilitiesEvent<>(String.class, "holder");
            // getDeclaredMethod throws unless AttachCapabilitiesEvent declares isCancelable
            // itself, so an inherited method fails the test.
            assertNotNull(AttachCapabilitiesEvent.class.getDeclaredMethod("isCancelable"));
            assertFalse(event.isCancelable());
            // Forge's post returns true only for a cancelled event, so false means the event went
            // through.
            assertFalse(MinecraftForge.EVENT_BUS.post(event));
            assertThrows(UnsupportedOperationException.class, () -> event.setCanceled(true));
        }
    }

    public interface Greeting {
        void greet(String name, List<String> out);
    }

    public interface Ping {
        void ping();
    }

    /**
     * True when some frame on the current call stack belongs to a class whose name ends in
     * architectury.ArchitecturyEventInvokers, which shows a listener was called through that
     * class.
     */
    static boolean viaCachedInvoker() {
        return StackWalker.getInstance().walk(frames -> frames.anyMatch(
                frame -> frame.getClassName().endsWith("architectury.ArchitecturyEventInvokers")));
    }

    @Test
    void cacheArchitecturyEventInvokersCallsEveryListenerAsTheReflectiveLoopDid() {
        Event<Greeting> greeting = EventFactory.createLoop(Greeting.class);
        // Only the first listener reports viaCachedInvoker, so its entries end in true while the
        // second listener's entries carry just the name.
        greeting.register((name, out) -> out.add("first " + name + " " + viaCachedInvoker()));
        greeting.register((name, out) -> out.add("second " + name));
        List<String> out = new ArrayList<>();
        greeting.invoker().greet("Ada", out);
        greeting.invoker().greet("Bob", out);
        // Two calls on the invoker give four entries, in registration order within each call.
        assertEquals(List.of("first Ada true", "second Ada", "first Bob true", "second Bob"), out);

        // A no-argument interface gets its own invoker too. Its entry follows the four greetings,
        // at index 4.
        Event<Ping> ping = EventFactory.createLoop(Ping.class);
        ping.register(() -> out.add("ping"));
        ping.invoker().ping();
        assertEquals("ping", out.get(4));
    }
}
