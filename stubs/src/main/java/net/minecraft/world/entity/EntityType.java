// Stand-in for Minecraft 1.18.2 (net.minecraft.world.entity.EntityType): only the members the mod uses.
package net.minecraft.world.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Pufferfish;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraftforge.registries.ForgeRegistryEntry;

public class EntityType<T extends Entity> extends ForgeRegistryEntry<EntityType<?>> {
    public static final EntityType<Pufferfish> f_20516_ = register("pufferfish", 4);
    public static final EntityType<Player> f_20532_ = register("player", 32);
    public static final EntityType<FishingHook> f_20533_ = register("fishing_bobber", 4);

    private final int clientTrackingRange;

    public EntityType(int clientTrackingRange) {
        this.clientTrackingRange = clientTrackingRange;
    }

    /**
     * Only names the type and adds nothing to a registry, unlike Minecraft's register.
     */
    private static <T extends Entity> EntityType<T> register(String id, int clientTrackingRange) {
        EntityType<T> type = new EntityType<>(clientTrackingRange);
        type.setRegistryName(new ResourceLocation("minecraft", id));
        return type;
    }

    public int m_20681_() {
        return this.clientTrackingRange;
    }
}
