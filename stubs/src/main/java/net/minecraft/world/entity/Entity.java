// Stand-in for Minecraft 1.18.2 (net.minecraft.world.entity.Entity): only the members the mod uses.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private final EntityType<?> type;
    private final int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID f_19820_ = UUID.randomUUID();
    public Level f_19853_;
    private Vec3 position = Vec3.f_82478_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private RemovalReason removalReason;
    protected boolean valid = true;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.f_19853_ = level;
    }

    public void m_8119_() {
        baseTick();
    }

    /**
     * Only drops a removed vehicle, unlike Minecraft's baseTick, which also handles fire, fluids,
     * portals and more.
     */
    public void baseTick() {
        if (this.vehicle != null && this.vehicle.m_146910_()) {
            m_8127_();
        }
    }

    public void m_6478_(MoverType type, Vec3 movement) {
        this.position = this.position.m_82549_(collide(movement));
    }

    /**
     * Returns the movement unchanged, where Minecraft clips it against blocks and entities.
     */
    public Vec3 collide(Vec3 movement) {
        return movement;
    }

    public void playerTouch(Player player) {
    }

    public EntityType<?> m_6095_() {
        return this.type;
    }

    public int m_142049_() {
        return this.id;
    }

    public UUID m_142081_() {
        return this.f_19820_;
    }

    public Vec3 m_20182_() {
        return this.position;
    }

    public void m_6034_(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    public BlockPos m_142538_() {
        return new BlockPos((int) Math.floor(this.position.f_82479_), (int) Math.floor(this.position.f_82480_),
                (int) Math.floor(this.position.f_82481_));
    }

    public Vec3 m_20184_() {
        return this.deltaMovement;
    }

    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public List<Entity> m_20197_() {
        return List.copyOf(this.passengers);
    }

    public boolean m_20160_() {
        return !this.passengers.isEmpty();
    }

    /**
     * Checks only self-riding and an existing vehicle, unlike Minecraft, which also asks whether
     * the vehicle accepts the passenger.
     */
    public boolean m_20329_(Entity vehicle) {
        if (vehicle == this || this.vehicle != null) {
            return false;
        }
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void m_8127_() {
        if (this.vehicle != null) {
            this.vehicle.passengers.remove(this);
            this.vehicle = null;
        }
    }

    public boolean m_20310_(int level) {
        return false;
    }

    public boolean m_6084_() {
        return !m_146910_();
    }

    public boolean m_146910_() {
        return this.removalReason != null;
    }

    public void remove(RemovalReason reason) {
        if (this.removalReason == null) {
            this.removalReason = reason;
        }
        if (this.removalReason.m_146965_()) {
            m_8127_();
            invalidateCaps();
        }
        List.copyOf(this.passengers).forEach(Entity::m_8127_);
    }

    public void revive() {
        this.removalReason = null;
        reviveCaps();
    }

    public void invalidateCaps() {
        this.valid = false;
    }

    public void reviveCaps() {
        this.valid = true;
    }

    public enum RemovalReason {
        KILLED(true),
        DISCARDED(true),
        UNLOADED_TO_CHUNK(false),
        UNLOADED_WITH_PLAYER(false),
        CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) {
            this.destroy = destroy;
        }

        public boolean m_146965_() {
            return this.destroy;
        }
    }
}
