// Stand-in for Vault Hunters (iskallia.vault.block.entity.challenge.ChallengeControllerBlockEntity): only the members the mod uses.
package iskallia.vault.block.entity.challenge;

import iskallia.vault.core.vault.challenge.base.ChallengeManager;
import iskallia.vault.world.data.ChallengeData;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class ChallengeControllerBlockEntity extends BlockEntity {
    protected UUID uuid;
    private List<String> curses;

    public ChallengeControllerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    protected ChallengeManager createManager() {
        return new ChallengeManager(uuid, m_58899_(), m_58904_().m_46472_(), null);
    }

    public void onTick(Level world, BlockPos pos, BlockState state) {
        if (!(world instanceof ServerLevel level)) {
            return;
        }
        ChallengeData data = ChallengeData.get(level.m_142572_());
        if (!data.contains(uuid)) {
            ChallengeManager manager = createManager();
            if (manager != null) {
                manager.curses.addAll(curses);
                data.add(level, manager);
            }
        }
    }

    @Override
    protected void saveAdditional(CompoundTag nbt) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        nbt.m_128365_("uuid", new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
        ListTag list = new ListTag();
        for (String curse : curses) {
            list.add(new StringTag(curse));
        }
        nbt.m_128365_("curses", list);
    }
}
