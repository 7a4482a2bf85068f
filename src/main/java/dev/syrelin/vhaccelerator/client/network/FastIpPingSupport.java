/*
 * Wraps the game's address resolver and redirect handler so that, while enabled, IP-literal hosts
 * are answered locally and everything else goes to the wrapped delegate. The enabled check is a
 * supplier run on every lookup, so config changes apply to wrappers that already exist. Static
 * atomic counters and one-shot log flags are shared by all wrappers and pools, read through the
 * accessors and cleared by resetMetricsForTest.
 */
package dev.syrelin.vhaccelerator.client.network;

import com.google.common.net.InetAddresses;

import dev.syrelin.vhaccelerator.VHAccelerator;
import dev.syrelin.vhaccelerator.client.VHAcceleratorClientConfig;
import dev.syrelin.vhaccelerator.config.VHAcceleratorConfig;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Optional;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import net.minecraft.client.multiplayer.resolver.ResolvedServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerAddressResolver;
import net.minecraft.client.multiplayer.resolver.ServerRedirectHandler;

/**
 * Resolves server addresses whose host is an IP literal locally, without a DNS
 * lookup, and skips the SRV redirect lookup for them. Also builds a larger
 * server-pinger pool so the multiplayer list can ping entries concurrently.
 */
public final class FastIpPingSupport {
	/**
	 * Used as both core and maximum size, so the pool never runs more than 32 threads at once.
	 */
	public static final int PINGER_MAX_THREADS = 32;
	public static final long PINGER_KEEP_ALIVE_SECONDS = 30L;

	/**
	 * Process-wide counters that only go up; only resetMetricsForTest sets them back to zero.
	 */
	private static final AtomicLong LITERAL_IP_RESOLUTIONS = new AtomicLong();
	private static final AtomicLong SKIPPED_SRV_LOOKUPS = new AtomicLong();
	/**
	 * One-shot flags: compareAndSet lets exactly one caller log each message until they are reset.
	 */
	private static final AtomicBoolean LOGGED_RESOLVER_INSTALLED = new AtomicBoolean();
	private static final AtomicBoolean LOGGED_FIRST_LITERAL_HIT = new AtomicBoolean();
	private static final AtomicBoolean PINGER_POOL_UPGRADED = new AtomicBoolean();

	private FastIpPingSupport() {
	}

	public static boolean isEnabled() {
		// All three checks must pass; compare mode turns the feature off whatever the client
		// settings say.
		return !VHAcceleratorConfig.compareModeEnabled()
				&& VHAcceleratorClientConfig.optimizationsEnabled()
				&& VHAcceleratorClientConfig.launchValue(VHAcceleratorClientConfig.VALUES.fastIpPing, true);
	}

	public static boolean isIpLiteral(String host) {
		// Null, empty and any host containing '%' (a scoped IPv6 form) are rejected, so such hosts
		// go to the delegate; hostnames fail isInetAddress.
		return host != null && !host.isEmpty() && host.indexOf('%') < 0 && InetAddresses.isInetAddress(host);
	}

	public static InetAddress resolveLiteralIp(String host) {
		if (!isIpLiteral(host)) {
			return null;
		}
		try {
			InetAddress parsed = InetAddresses.forString(host);
			// Give the address its literal as host name so asking for the host name
			// later does not trigger a reverse lookup.
			return InetAddress.getByAddress(parsed.getHostAddress(), parsed.getAddress());
		} catch (IllegalArgumentException | UnknownHostException ignored) {
			// Either exception yields null, which makes the resolver wrapper fall back to the
			// delegate.
			return null;
		}
	}

	public static ServerAddressResolver wrapResolver(ServerAddressResolver delegate) {
		return wrapResolver(delegate, FastIpPingSupport::isEnabled);
	}

	/**
	 * Runs the supplier on each resolve, not once at wrap time; a null delegate yields null and
	 * nothing is logged.
	 */
	static ServerAddressResolver wrapResolver(ServerAddressResolver delegate, BooleanSupplier enabledSupplier) {
		if (delegate == null) {
			return null;
		}
		// Logged on the first successful wrap only, even if the feature is disabled at that time.
		if (LOGGED_RESOLVER_INSTALLED.compareAndSet(false, true)) {
			VHAccelerator.LOGGER.info("[VHA][FastIpPing] Installed numeric-IP resolver and SRV-skip wrapper on ServerNameResolver");
		}
		return address -> {
			if (address != null && enabledSupplier.getAsBoolean()) {
				InetAddress patched = resolveLiteralIp(address.m_171863_());
				if (patched != null) {
					// The count is read before logging, so under concurrent first hits the
					// first-hit message may show a total above one.
					long count = LITERAL_IP_RESOLUTIONS.incrementAndGet();
					if (LOGGED_FIRST_LITERAL_HIT.compareAndSet(false, true)) {
						VHAccelerator.LOGGER.info(
								"[VHA][FastIpPing] Resolved numeric IP without reverse DNS (first hit; total={})",
								count);
					} else if (VHAcceleratorConfig.debugDiagnosticsEnabled()) {
						VHAccelerator.LOGGER.debug(
								"[VHA][FastIpPing] Resolved numeric IP without reverse DNS (total={})",
								count);
					}
					// The local address is paired with the port from m_171866_, and no DNS or
					// reverse lookup is done.
					return Optional.of(ResolvedServerAddress.m_171845_(new InetSocketAddress(patched, address.m_171866_())));
				}
			}
			// A null address, a disabled feature or a non-literal host all take this delegate
			// path.
			return delegate.m_171879_(address);
		};
	}

	public static ServerRedirectHandler wrapRedirectHandler(ServerRedirectHandler delegate) {
		return wrapRedirectHandler(delegate, FastIpPingSupport::isEnabled);
	}

	static ServerRedirectHandler wrapRedirectHandler(ServerRedirectHandler delegate, BooleanSupplier enabledSupplier) {
		if (delegate == null) {
			return null;
		}
		return address -> {
			if (address != null && enabledSupplier.getAsBoolean() && isIpLiteral(address.m_171863_())) {
				SKIPPED_SRV_LOOKUPS.incrementAndGet();
				// An empty Optional is returned without calling the delegate, so no SRV lookup
				// runs for literal hosts.
				return Optional.empty();
			}
			return delegate.m_171901_(address);
		};
	}

	/**
	 * Builds the multiplayer server-pinger pool with up to {@value #PINGER_MAX_THREADS}
	 * workers. Core threads may time out, so idle workers expire after
	 * {@value #PINGER_KEEP_ALIVE_SECONDS}s.
	 */
	public static ThreadPoolExecutor createScalingPingerPool(ThreadFactory factory) {
		// The LinkedBlockingQueue has no bound, so a 33rd concurrent ping waits in the queue and
		// is never rejected.
		ThreadPoolExecutor pool = new ThreadPoolExecutor(
				PINGER_MAX_THREADS,
				PINGER_MAX_THREADS,
				PINGER_KEEP_ALIVE_SECONDS,
				TimeUnit.SECONDS,
				new LinkedBlockingQueue<>(),
				factory);
		// Without this, the 32 core threads would stay alive forever once started; with it an idle
		// pool shrinks to zero after 30 seconds.
		pool.allowCoreThreadTimeOut(true);
		// Each call still builds a new pool; only the first call logs.
		if (PINGER_POOL_UPGRADED.compareAndSet(false, true)) {
			VHAccelerator.LOGGER.info(
					"[VHA][FastIpPing] Upgraded multiplayer server pinger pool to {} idle-expiring workers ({}s keep-alive)",
					PINGER_MAX_THREADS,
					PINGER_KEEP_ALIVE_SECONDS);
		}
		return pool;
	}

	public static long literalIpResolutions() {
		return LITERAL_IP_RESOLUTIONS.get();
	}

	public static long skippedSrvLookups() {
		return SKIPPED_SRV_LOOKUPS.get();
	}

	public static boolean pingerPoolUpgraded() {
		return PINGER_POOL_UPGRADED.get();
	}

	/**
	 * Clearing the flags lets the install, first-hit and pool messages log again after the reset.
	 */
	static void resetMetricsForTest() {
		LITERAL_IP_RESOLUTIONS.set(0L);
		SKIPPED_SRV_LOOKUPS.set(0L);
		LOGGED_RESOLVER_INSTALLED.set(false);
		LOGGED_FIRST_LITERAL_HIT.set(false);
		PINGER_POOL_UPGRADED.set(false);
	}
}
