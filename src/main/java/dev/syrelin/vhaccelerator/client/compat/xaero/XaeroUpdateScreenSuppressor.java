/*
 * Reports whether the Xaero update screen should be suppressed, reading the client config and
 * returning true whenever that read throws.
 */
package dev.syrelin.vhaccelerator.client.compat.xaero;

import dev.syrelin.vhaccelerator.client.VHAcceleratorClientConfig;

public final class XaeroUpdateScreenSuppressor {
    private XaeroUpdateScreenSuppressor() {
    }

    public static boolean enabled() {
        try {
            return VHAcceleratorClientConfig.VALUES.suppressXaeroUpdateScreen.get();
        } catch (RuntimeException configNotLoaded) {
            return true;
        }
    }
}
