// Stand-in for Minecraft 1.18.2 (net.minecraft.client.multiplayer.resolver.ServerNameResolver): only the members the mod uses.
package net.minecraft.client.multiplayer.resolver;

import java.util.Optional;

public class ServerNameResolver {
    private final ServerAddressResolver f_171882_;
    private final ServerRedirectHandler f_171883_;

    public ServerNameResolver(ServerAddressResolver resolver, ServerRedirectHandler redirectHandler) {
        this.f_171882_ = resolver;
        this.f_171883_ = redirectHandler;
    }

    // Resolves the address, or the target of its SRV-style redirect when there is one.
    public Optional<ResolvedServerAddress> resolveAddress(ServerAddress address) {
        Optional<ServerAddress> redirect = f_171883_.m_171901_(address);
        return f_171882_.m_171879_(redirect.orElse(address));
    }
}
