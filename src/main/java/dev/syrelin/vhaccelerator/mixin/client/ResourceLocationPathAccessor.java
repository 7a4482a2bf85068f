/*
 * Mixin accessor that adds a setter for ResourceLocation's path field; @Mutable removes the final
 * modifier so the assignment is allowed.
 */
package dev.syrelin.vhaccelerator.mixin.client;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ResourceLocation.class)
public interface ResourceLocationPathAccessor {
    @Mutable
    @Accessor("path")
    void vhaccelerator$setPath(String path);
}
