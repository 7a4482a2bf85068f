/*
 * Checks that the server list's ping path turns numeric IP literals into addresses locally,
 * without SRV or DNS lookups. Host names and zoned IPv6 literals must still go through both
 * lookups, SRV first. ping builds a resolver whose two lookups only record the host and answer
 * with an unresolved placeholder. A result equal to the placeholder's host string therefore means
 * the lookups ran, and a name=address:port result means the literal was resolved without them.
 * BootstrapCompareMode turns the shortcut off. The lookups list accumulates across all calls in
 * one test.
 */
package dev.syrelin.vhaccelerator.client.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.syrelin.vhaccelerator.TestLaunch;
import dev.syrelin.vhaccelerator.bootstrap.BootstrapCompareMode;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ThreadPoolExecutor;

import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;
import net.minecraft.client.multiplayer.resolver.ResolvedServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerNameResolver;
import org.junit.jupiter.api.Test;

public class FastIpPingTest {
    private final List<String> lookups = new ArrayList<>();

    // The game's name resolver with its SRV and DNS lookups recorded instead of sent; the server list pings through it.
    public static String ping(String host, List<String> lookups) throws Exception {
        // The first lambda stands in for DNS and answers with an unresolved address whose host
        // string is dns; the second stands in for SRV and answers empty, so resolution falls
        // through to DNS.
        ServerNameResolver resolver = new ServerNameResolver(address -> {
            lookups.add("dns " + address.m_171863_());
            return Optional.of(ResolvedServerAddress.m_171845_(InetSocketAddress.createUnresolved("dns", 1)));
        }, address -> {
            lookups.add("srv " + address.m_171863_());
            return Optional.empty();
        });
        // get() blocks on the ping future, and orElseThrow fails the test when no address came
        // back.
        InetSocketAddress resolved = new ServerSelectionList(resolver).ping(new ServerAddress(host, 25565)).get()
                .orElseThrow().asInetSocketAddress();
        // An unresolved result gives just its host string. A resolved one gives host name, address
        // and port, and for a numeric literal the name and address sides are equal, followed by
        // port 25565.
        return resolved.isUnresolved() ? resolved.getHostString()
                : resolved.getAddress().getHostName() + "=" + resolved.getAddress().getHostAddress() + ":" + resolved.getPort();
    }

    public static ThreadPoolExecutor pingerPool() throws Exception {
        // The executor lives in a static field, so pool.get(null) reads it without an instance.
        Field pool = ServerSelectionList.class.getDeclaredField("f_99757_");
        pool.setAccessible(true);
        return (ThreadPoolExecutor) pool.get(null);
    }

    @Test
    void numericAddressesSkipDnsAndSrvAndThePingerPoolScales() throws Exception {
        TestLaunch.client("", "");
        assertEquals("127.0.0.1=127.0.0.1:25565", ping("127.0.0.1", lookups));
        assertEquals(List.of(), lookups);
        assertEquals("dns", ping("play.example.net", lookups));
        assertEquals(List.of("srv play.example.net", "dns play.example.net"), lookups);
        // The pinger pool must allow up to 32 threads and let idle core threads time out.
        assertEquals(32, pingerPool().getMaximumPoolSize());
        assertTrue(pingerPool().allowsCoreThreadTimeOut());
    }

    @Test
    void onlyPlainIpLiteralsResolveLocallyAndCompareModeTurnsItOff() throws Exception {
        TestLaunch.client("", "");
        assertEquals("0:0:0:0:0:0:0:1=0:0:0:0:0:0:0:1:25565", ping("::1", lookups));
        // A literal with a %1 zone id is not plain, so it takes the SRV and DNS path like a host
        // name.
        assertEquals("dns", ping("fe80::1%1", lookups));
        BootstrapCompareMode.set(true);
        try {
            assertEquals("dns", ping("127.0.0.1", lookups));
        } finally {
            // The finally restores compare mode even when the assertion fails, so later tests run
            // with the shortcut on.
            BootstrapCompareMode.set(false);
        }
        // The ::1 call recorded nothing; only the zoned literal and the compare-mode call appear,
        // each as SRV then DNS in call order.
        assertEquals(List.of("srv fe80::1%1", "dns fe80::1%1", "srv 127.0.0.1", "dns 127.0.0.1"), lookups);
    }
}
