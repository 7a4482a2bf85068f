// Stand-in for Vault Hunters (iskallia.vault.core.vault.challenge.elite.EliteChallengeManager): only the members the mod uses.
package iskallia.vault.core.vault.challenge.elite;

import iskallia.vault.core.vault.challenge.base.ChallengeManager;
import iskallia.vault.core.world.storage.BlockCuboid;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class EliteChallengeManager extends ChallengeManager {
    public EliteChallengeManager(UUID uuid, BlockPos pos, ResourceKey<Level> dimension, BlockCuboid zone) {
        super(uuid, pos, dimension, zone);
    }
}
