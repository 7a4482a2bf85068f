/*
 * Lets a Climate.Sampler reuse the results of the last sampled column for components whose density
 * functions do not depend on height. enableColumnCache stores a six-bit mask and the calling
 * thread. The sample hook then answers only that thread, using plain unsynchronized cache fields
 * and one reusable context. Any other thread runs the original sample.
 */
package dev.syrelin.vhaccelerator.mixin.worldgen;

import dev.syrelin.vhaccelerator.worldgen.ColumnCacheableSampler;
import dev.syrelin.vhaccelerator.worldgen.HeightInvariance;
import dev.syrelin.vhaccelerator.worldgen.MutableFunctionContext;
import dev.syrelin.vhaccelerator.worldgen.WorldgenOptMetrics;

import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 对固定密度函数采样器启用全局 height-invariance 检测。
 */
@Mixin(Climate.Sampler.class)
public final class ClimateSamplerColumnCacheMixin implements ColumnCacheableSampler {

    /**
     * The six functions line up with the mask bits in order: f_207845_ is bit 1, f_207846_ is bit
     * 2, and so on up to f_207850_ at bit 32. They also match the t, h, c, e, d, w arguments of
     * the returned point in the same order.
     */
    @Shadow @Final private DensityFunction f_207845_;
    @Shadow @Final private DensityFunction f_207846_;
    @Shadow @Final private DensityFunction f_207847_;
    @Shadow @Final private DensityFunction f_207848_;
    @Shadow @Final private DensityFunction f_207849_;
    @Shadow @Final private DensityFunction f_207850_;

    @Unique private boolean vha$columnCacheEnabled;
    @Unique private Thread vha$ownerThread;
    @Unique private int vha$invariantMask;

    @Unique private boolean vha$hasCachedColumn;
    @Unique private int vha$cachedQuartX;
    @Unique private int vha$cachedQuartZ;

    @Unique private float vha$cachedTemp;
    @Unique private float vha$cachedHumid;
    @Unique private float vha$cachedCont;
    @Unique private float vha$cachedEros;
    @Unique private float vha$cachedDepth;
    @Unique private float vha$cachedWeird;

    @Unique private MutableFunctionContext vha$reusableContext;

    @Override
    public void vha$enableColumnCache() {
        int mask = HeightInvariance.computeMask(
                f_207845_, f_207846_, f_207847_, f_207848_, f_207849_, f_207850_);
        // A zero mask means no component can be reused, so the cache stays off and every sample
        // runs the original code.
        if (mask == 0) return;
        this.vha$invariantMask = mask;
        this.vha$ownerThread = Thread.currentThread();
        this.vha$reusableContext = new MutableFunctionContext();
        this.vha$columnCacheEnabled = true;
        WorldgenOptMetrics.recordColumnSamplerEnabled(mask);
    }

    /**
     * 仅在所属线程上生效：同一列 (quartX, quartZ) 内，mask 标记为高度无关的分量直接复用缓存值，
     * 其余分量重新采样；换列时六个分量全部重算并写入缓存。
     */
    @Inject(method = "sample(III)Lnet/minecraft/world/level/biome/Climate$TargetPoint;",
            at = @At("HEAD"), cancellable = true)
    private void vha$sampleWithColumnCache(int quartX, int quartY, int quartZ,
                                           CallbackInfoReturnable<Climate.TargetPoint> cir) {
        if (!this.vha$columnCacheEnabled || Thread.currentThread() != this.vha$ownerThread) return;

        MutableFunctionContext ctx = this.vha$reusableContext;
        // The context is set before the column check because every function not marked in the
        // mask, and every function on a column change, is evaluated at the current position.
        ctx.set(QuartPos.m_175402_(quartX),
                QuartPos.m_175402_(quartY),
                QuartPos.m_175402_(quartZ));

        int mask = this.vha$invariantMask;
        // quartY is not compared, so walking down one column hits the cache: sample(3, 10, 7)
        // followed by sample(3, 9, 7) match because x and z are equal.
        boolean sameColumn = this.vha$hasCachedColumn
                && quartX == this.vha$cachedQuartX
                && quartZ == this.vha$cachedQuartZ;

        if (sameColumn) {
            // With mask 5 (bits 1 and 4), only t and c come from the cache; h, e, d and w are
            // evaluated again at the new height.
            float t = (mask & 1)  != 0 ? this.vha$cachedTemp  : (float) this.f_207845_.m_207386_(ctx);
            float h = (mask & 2)  != 0 ? this.vha$cachedHumid : (float) this.f_207846_.m_207386_(ctx);
            float c = (mask & 4)  != 0 ? this.vha$cachedCont  : (float) this.f_207847_.m_207386_(ctx);
            float e = (mask & 8)  != 0 ? this.vha$cachedEros  : (float) this.f_207848_.m_207386_(ctx);
            float d = (mask & 16) != 0 ? this.vha$cachedDepth : (float) this.f_207849_.m_207386_(ctx);
            float w = (mask & 32) != 0 ? this.vha$cachedWeird : (float) this.f_207850_.m_207386_(ctx);
            cir.setReturnValue(Climate.m_186781_(t, h, c, e, d, w));
            return;
        }

        // On a column change all six components are evaluated, even the invariant ones, because
        // the cached values belong to the previous column.
        float t = (float) this.f_207845_.m_207386_(ctx);
        float h = (float) this.f_207846_.m_207386_(ctx);
        float c = (float) this.f_207847_.m_207386_(ctx);
        float e = (float) this.f_207848_.m_207386_(ctx);
        float d = (float) this.f_207849_.m_207386_(ctx);
        float w = (float) this.f_207850_.m_207386_(ctx);

        // Only this path writes the cache, so the invariant values stay those of the first sample
        // taken in the column.
        this.vha$cachedQuartX = quartX;
        this.vha$cachedQuartZ = quartZ;
        this.vha$cachedTemp = t;
        this.vha$cachedHumid = h;
        this.vha$cachedCont = c;
        this.vha$cachedEros = e;
        this.vha$cachedDepth = d;
        this.vha$cachedWeird = w;
        // Without this flag, the zero-initialized coordinates would match column (0, 0) before
        // anything has been cached.
        this.vha$hasCachedColumn = true;

        cir.setReturnValue(Climate.m_186781_(t, h, c, e, d, w));
    }
}
