// Stand-in for Vault Hunters (iskallia.vault.core.world.storage.WorldZone): only the members the mod uses.
package iskallia.vault.core.world.storage;

public class WorldZone {
    private final BlockCuboid cuboid;

    public WorldZone(BlockCuboid cuboid) {
        this.cuboid = cuboid;
    }

    public BlockCuboid getCuboid() {
        return cuboid;
    }
}
