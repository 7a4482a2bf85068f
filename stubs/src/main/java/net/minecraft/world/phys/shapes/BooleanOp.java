// Stand-in for Minecraft 1.18.2 (net.minecraft.world.phys.shapes.BooleanOp): only the members the mod uses.
package net.minecraft.world.phys.shapes;

public interface BooleanOp {
    BooleanOp f_82683_ = (first, second) -> second && !first;
    BooleanOp f_82685_ = (first, second) -> first && !second;

    boolean m_82700_(boolean first, boolean second);
}
