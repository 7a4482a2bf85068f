// Stand-in for Vault Hunters (iskallia.vault.core.world.storage.BlockCuboid): only the members the mod uses.
package iskallia.vault.core.world.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.Rotation;

public class BlockCuboid {
    public final int minX;
    public final int minY;
    public final int minZ;
    public final int maxX;
    public final int maxY;
    public final int maxZ;

    public BlockCuboid(int x1, int y1, int z1, int x2, int y2, int z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
    }

    public boolean contains(BlockPos pos) {
        return pos.m_123341_() >= minX && pos.m_123341_() <= maxX && pos.m_123342_() >= minY
                && pos.m_123342_() <= maxY && pos.m_123343_() >= minZ && pos.m_123343_() <= maxZ;
    }

    public BlockCuboid offset(Vec3i offset) {
        return new BlockCuboid(minX + offset.m_123341_(), minY + offset.m_123342_(), minZ + offset.m_123343_(),
                maxX + offset.m_123341_(), maxY + offset.m_123342_(), maxZ + offset.m_123343_());
    }

    public BlockCuboid rotate(Rotation rotation, BlockPos pivot, boolean centered) {
        int px = pivot.m_123341_();
        int pz = pivot.m_123343_();
        int[] x = {minX, maxX};
        int[] z = {minZ, maxZ};
        for (int turn = rotation == null ? 0 : rotation.ordinal(); turn > 0; turn--) {
            for (int i = 0; i < 2; i++) {
                int dx = x[i] - px;
                x[i] = px - (z[i] - pz) - (centered ? 0 : 1);
                z[i] = pz + dx;
            }
        }
        return new BlockCuboid(x[0], minY, z[0], x[1], maxY, z[1]);
    }
}
