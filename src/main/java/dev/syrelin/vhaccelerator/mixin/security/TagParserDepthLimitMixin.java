/*
 * Tracks, per TagParser instance, how deeply the parser is nested in compounds and lists. On entry
 * to readStruct or readListTag it compares one shared counter against
 * CrashHardeningGuards.MAX_SNBT_DEPTH, throws if the limit is reached, and otherwise raises the
 * counter. On each normal return it lowers the counter. Every entry also tells
 * CrashHardeningMetrics that the parser is active.
 */
package dev.syrelin.vhaccelerator.mixin.security;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.syrelin.vhaccelerator.security.CrashHardeningGuards;
import dev.syrelin.vhaccelerator.security.CrashHardeningMetrics;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Bounds SNBT parsing depth at 512 nested compounds or lists, so deeply nested crafted input fails with a syntax error instead of overflowing the stack. */
@Mixin(TagParser.class)
public abstract class TagParserDepthLimitMixin {

    @Shadow
    @Final
    private StringReader f_129347_;

    @Unique
    private int vha$snbtDepth;

    @Inject(
        method = "readStruct",
        at = @At("HEAD")
    )
    private void vha$enterStructDepth(CallbackInfoReturnable<CompoundTag> cir) throws CommandSyntaxException {
        CrashHardeningMetrics.markTagParserActive();
        // The check runs before the increment. The outermost struct sees 0, so with a limit of 2 a
        // third nested level finds 2 and throws.
        if (this.vha$snbtDepth >= CrashHardeningGuards.MAX_SNBT_DEPTH) {
            throw CrashHardeningGuards.snbtDepthExceeded(this.f_129347_);
        }

        this.vha$snbtDepth++;
    }

    @Inject(
        method = "readStruct",
        at = @At("RETURN")
    )
    private void vha$exitStructDepth(CallbackInfoReturnable<CompoundTag> cir) {
        // This floor keeps the counter from dropping below zero, even on a return with no matching
        // entry.
        if (this.vha$snbtDepth > 0) {
            this.vha$snbtDepth--;
        }
    }

    @Inject(
        method = "readListTag",
        at = @At("HEAD")
    )
    private void vha$enterListDepth(CallbackInfoReturnable<Tag> cir) throws CommandSyntaxException {
        CrashHardeningMetrics.markTagParserActive();
        if (this.vha$snbtDepth >= CrashHardeningGuards.MAX_SNBT_DEPTH) {
            throw CrashHardeningGuards.snbtDepthExceeded(this.f_129347_);
        }

        this.vha$snbtDepth++;
    }

    @Inject(
        method = "readListTag",
        at = @At("RETURN")
    )
    private void vha$exitListDepth(CallbackInfoReturnable<Tag> cir) {
        // This is the same zero floor as for compounds, because both kinds share the one counter.
        if (this.vha$snbtDepth > 0) {
            this.vha$snbtDepth--;
        }
    }

}
