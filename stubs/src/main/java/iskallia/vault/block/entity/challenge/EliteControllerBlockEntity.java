// Stand-in for Vault Hunters (iskallia.vault.block.entity.challenge.EliteControllerBlockEntity): only the members the mod uses.
package iskallia.vault.block.entity.challenge;

import iskallia.vault.core.vault.challenge.elite.EliteChallengeManager;
import iskallia.vault.core.world.storage.BlockCuboid;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class EliteControllerBlockEntity extends ChallengeControllerBlockEntity {
    public BlockCuboid zone;
    public Rotation rotation;

    public EliteControllerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    protected EliteChallengeManager createManager() {
        BlockCuboid placed = zone.rotate(rotation, BlockPos.f_121853_, true).offset(m_58899_());
        return new EliteChallengeManager(uuid, m_58899_(), m_58904_().m_46472_(), placed);
    }
}
