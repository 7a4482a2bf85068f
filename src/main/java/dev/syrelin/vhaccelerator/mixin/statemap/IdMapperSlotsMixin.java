/*
 * Lets StateIdMapPresize reach inside each IdMapper through the Slots interface. It can read the
 * table, the list and the next id, swap in a replacement table, and record that presizing was
 * tried. @Mutable drops the table field's final modifier, so the replacement assignment is
 * allowed.
 */
package dev.syrelin.vhaccelerator.mixin.statemap;

import dev.syrelin.vhaccelerator.registry.StateIdMapPresize;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.List;

import net.minecraft.core.IdMapper;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/** Exposes {@link net.minecraft.core.IdMapper IdMapper}'s id table, id list and next id through {@link StateIdMapPresize.Slots}, lets the table be replaced, and tracks its one-shot presize attempt. */
@Mixin(IdMapper.class)
public abstract class IdMapperSlotsMixin<T> implements StateIdMapPresize.Slots {

    @Shadow
    @Final
    @Mutable
    protected Object2IntMap<T> f_122654_;

    @Shadow
    @Final
    protected List<T> f_122655_;

    @Shadow
    protected int f_122653_;

    /**
     * Starts false for each mapper and stays true once it is set; nothing here resets it.
     */
    @Unique
    private boolean vhaccelerator$presizeAttempted;

    @Override
    public Object2IntMap<?> vhaccelerator$table() {
        return this.f_122654_;
    }

    @Override
    public List<?> vhaccelerator$list() {
        return this.f_122655_;
    }

    @Override
    public int vhaccelerator$nextId() {
        return this.f_122653_;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void vhaccelerator$replaceTable(Object2IntMap<?> table) {
        // The cast checks nothing. The caller must supply a table keyed by this mapper's element
        // type.
        this.f_122654_ = (Object2IntMap<T>) table;
    }

    @Override
    public boolean vhaccelerator$presizeAttempted() {
        return this.vhaccelerator$presizeAttempted;
    }

    @Override
    public void vhaccelerator$markPresizeAttempted() {
        this.vhaccelerator$presizeAttempted = true;
    }

}
