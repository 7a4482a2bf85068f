/*
 * Overwrites four MappedRegistry write paths so each body runs inside synchronized on
 * RegistryWriteLock.monitor(this), serialising registration, replacement and holder creation for
 * one registry. m_203505_ takes the next id from f_122678_ and delegates to m_203704_, which ends
 * in m_205857_; m_203384_ also ends there after clearing old mappings. If monitor returns the same
 * object for a registry, the nested calls re-enter a lock already held, which Java intrinsic locks
 * allow.
 */
package dev.syrelin.vhaccelerator.mixin.fix.registry;

import com.mojang.serialization.Lifecycle;

import dev.syrelin.vhaccelerator.backport.fix.RegistryWriteLock;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.Map;
import java.util.OptionalInt;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

import org.apache.commons.lang3.Validate;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = MappedRegistry.class, priority = 500)
abstract class MappedRegistryWriteLockMixin<T> {

    @Shadow @Final private Map<ResourceKey<T>, Holder.Reference<T>> f_205842_;
    @Shadow @Final private Object2IntMap<T> f_122673_;
    @Shadow @Final private Map<T, Holder.Reference<T>> f_205843_;
    @Shadow @Final private Map<T, Lifecycle> f_122676_;
    @Shadow @Final @Nullable private Function<T, Holder.Reference<T>> f_205846_;
    @Shadow private int f_122678_;

    @Shadow
    private void m_205921_(ResourceKey<T> key) {
        throw new AssertionError();
    }

    @Shadow
    private Holder<T> m_205857_(int id, ResourceKey<T> key, T value, Lifecycle lifecycle, boolean logDuplicate) {
        throw new AssertionError();
    }

    @Overwrite
    public Holder<T> m_203505_(ResourceKey<T> key, T value, Lifecycle lifecycle) {
        synchronized (RegistryWriteLock.monitor(this)) {
            // f_122678_ is read inside the lock, so choosing the id and the registration that
            // follows happen in one critical section.
            return this.m_203704_(this.f_122678_, key, value, lifecycle);
        }
    }

    @Overwrite
    public Holder<T> m_203704_(int id, ResourceKey<T> key, T value, Lifecycle lifecycle) {
        synchronized (RegistryWriteLock.monitor(this)) {
            // Passes true as the last argument, whereas the replacement path in m_203384_ passes
            // false.
            return this.m_205857_(id, key, value, lifecycle, true);
        }
    }

    @Overwrite
    public Holder<T> m_203384_(OptionalInt requestedId, ResourceKey<T> key, T value, Lifecycle lifecycle) {
        synchronized (RegistryWriteLock.monitor(this)) {
            this.m_205921_(key);
            // Validate.notNull throws NullPointerException for a null key or value; m_205921_ has
            // already run with the key by that point.
            Validate.notNull(key);
            Validate.notNull(value);

            Holder<T> existingHolder = this.f_205842_.get(key);
            // A holder yields an existing value only when m_203633_ is true; an unbound holder
            // counts as having no previous value.
            @Nullable T existingValue = (existingHolder != null && existingHolder.m_203633_()) ? existingHolder.m_203334_() : null;
            int id;
            if (existingValue == null) {
                id = requestedId.orElse(this.f_122678_);
            } else {
                // Replacement keeps the old id. For example, if the key is bound to value A at id
                // 7, an empty requestedId or 7 gives id 7, while 9 throws "ID mismatch".
                id = this.f_122673_.getInt(existingValue);
                if (requestedId.isPresent() && requestedId.getAsInt() != id) {
                    throw new IllegalStateException("ID mismatch");
                }
                // A's entries are removed from the three value-keyed maps before re-registering,
                // so A does not stay mapped alongside the new value.
                this.f_122676_.remove(existingValue);
                this.f_122673_.removeInt(existingValue);
                this.f_205843_.remove(existingValue);
            }
            return this.m_205857_(id, key, value, lifecycle, false);
        }
    }

    @Overwrite
    public Holder<T> m_203538_(ResourceKey<T> key) {
        synchronized (RegistryWriteLock.monitor(this)) {
            // Lookup and insert share one locked block, so concurrent callers of this method
            // asking for the same key receive one shared holder rather than two.
            Holder.Reference<T> holder = this.f_205842_.get(key);
            if (holder != null) {
                return holder;
            }
            if (this.f_205846_ != null) {
                throw new IllegalStateException("This registry can't create new holders without value");
            }
            this.m_205921_(key);
            holder = Holder.Reference.m_205766_((Registry) (MappedRegistry) (Object) this, key);
            this.f_205842_.put(key, holder);
            return holder;
        }
    }
}
