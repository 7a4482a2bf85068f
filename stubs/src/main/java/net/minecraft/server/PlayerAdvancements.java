// Stand-in for Minecraft 1.18.2 (net.minecraft.server.PlayerAdvancements): only the members the mod uses.
package net.minecraft.server;

import com.mojang.datafixers.DataFixer;
import java.io.File;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

public class PlayerAdvancements {
    private final PlayerList playerList;
    private final ServerAdvancementManager manager;
    private final File file;
    private ServerPlayer player;

    /**
     * The file is never read here, unlike Minecraft, whose constructor loads the player's saved
     * advancements from it.
     */
    public PlayerAdvancements(DataFixer dataFixer, PlayerList playerList, ServerAdvancementManager manager, File file, ServerPlayer player) {
        this.playerList = playerList;
        this.manager = manager;
        this.file = file;
        this.player = player;
        manager.listeners.add(this);
    }

    public void m_135979_(ServerPlayer player) {
        this.player = player;
        this.manager.listeners.add(this);
    }

    public void m_135978_() {
        this.manager.listeners.remove(this);
    }

    @Override
    public String toString() {
        return "PlayerAdvancements[" + this.file + " of " + this.player + " in " + this.playerList + "]";
    }
}
