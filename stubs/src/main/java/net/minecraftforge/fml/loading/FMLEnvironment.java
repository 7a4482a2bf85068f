// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.fml.loading.FMLEnvironment): only the members the mod uses.
package net.minecraftforge.fml.loading;

import host.Host;
import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static final Dist dist = Host.client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
}
