/*
 * Overwrites the registry's tag lookup so a missing tag is created once under the registry's
 * monitor and published by swapping in a new map, while hits read the volatile map without
 * locking.
 */
package dev.syrelin.vhaccelerator.mixin.backport.modernfix.tag;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.tags.TagKey;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = MappedRegistry.class, priority = 500)
public abstract class MappedRegistryTagMixin<T> {

    @Shadow
    private volatile Map<TagKey<T>, HolderSet.Named<T>> f_205844_;

    @Shadow
    private HolderSet.Named<T> m_211067_(TagKey<T> tag) {
        // Placeholder body; Mixin binds this shadow to the real method, so it never runs.
        throw new AssertionError();
    }

    /**
     * @reason Copy-on-write update of the volatile tag map, so readers outside the lock always see a fully built map.
     */
    @Overwrite
    public HolderSet.Named<T> m_203561_(TagKey<T> tag) {
        HolderSet.Named<T> named = this.f_205844_.get(tag);
        if (named == null) {
            synchronized (this) {
                // Read again under the lock, since another thread may have added the tag after the
                // first miss.
                named = this.f_205844_.get(tag);
                if (named == null) {
                    named = this.m_211067_(tag);
                    // IdentityHashMap compares keys by reference, so an equal but distinct TagKey
                    // instance counts as a new key.
                    Map<TagKey<T>, HolderSet.Named<T>> copy = new IdentityHashMap<>(this.f_205844_);
                    copy.put(tag, named);
                    this.f_205844_ = copy;
                }
            }
        }
        return named;
    }
}
