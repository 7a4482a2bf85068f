/*
 * Replaces each matching appendPropertyCodec call inside the StateDefinition constructor with
 * LazyStateCodec.append. The replacement receives the same previous codec, state supplier,
 * property name and property, and returns the MapCodec the constructor keeps chaining from.
 */
package dev.syrelin.vhaccelerator.mixin.compat.statecodec;

import com.mojang.serialization.MapCodec;

import dev.syrelin.vhaccelerator.compat.statecodec.LazyStateCodec;

import java.util.function.Supplier;

import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Routes StateDefinition's property codec chaining through
 * {@link LazyStateCodec} so the combined MapCodec is built lazily.
 */
@Mixin(StateDefinition.class)
public abstract class StateDefinitionLazyCodecMixin {
    /**
     * With require = 0, a constructor that lacks this call keeps its own behavior and loading does
     * not fail. The generic bounds mirror the target, so the returned codec fits back into the
     * constructor's chain.
     */
    @Redirect(method = "<init>",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/block/state/StateDefinition;appendPropertyCodec(Lcom/mojang/serialization/MapCodec;Ljava/util/function/Supplier;Ljava/lang/String;Lnet/minecraft/world/level/block/state/properties/Property;)Lcom/mojang/serialization/MapCodec;"),
            require = 0)
    private <S extends StateHolder<?, S>, T extends Comparable<T>> MapCodec<S> vhaccelerator$lazyAppend(
            MapCodec<S> previous, Supplier<S> supplier, String name, Property<T> property) {
        return LazyStateCodec.append(previous, supplier, name, property);
    }
}
