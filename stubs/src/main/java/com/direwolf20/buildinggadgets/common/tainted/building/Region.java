// Stand-in for Building Gadgets (com.direwolf20.buildinggadgets.common.tainted.building.Region): only the members the mod uses.
package com.direwolf20.buildinggadgets.common.tainted.building;

public record Region(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
}
