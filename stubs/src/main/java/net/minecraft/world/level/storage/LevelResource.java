// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.storage.LevelResource): only the members the mod uses.
package net.minecraft.world.level.storage;

public class LevelResource {
    public static final LevelResource f_78174_ = new LevelResource("advancements");
    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    public String m_78187_() {
        return this.id;
    }

    @Override
    public String toString() {
        return "/" + this.id;
    }
}
