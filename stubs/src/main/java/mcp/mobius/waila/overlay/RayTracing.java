// Stand-in for Jade (mcp.mobius.waila.overlay.RayTracing): only the members the mod uses.
package mcp.mobius.waila.overlay;

import net.minecraft.world.phys.HitResult;

public class RayTracing {
    public static final RayTracing INSTANCE = new RayTracing();

    private HitResult target;

    public void fire(HitResult hit) {
        target = hit;
    }

    public HitResult getTarget() {
        return target;
    }
}
