// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.levelgen.DensityFunction): only the members the mod uses.
package net.minecraft.world.level.levelgen;

import java.util.function.Function;

public interface DensityFunction {
    double m_207386_(DensityFunction.FunctionContext context);

    DensityFunction m_207456_(DensityFunction.Visitor visitor);

    /**
     * Not in the game's interface; it only forwards to the abstract mapping method.
     */
    default DensityFunction mapAll(DensityFunction.Visitor visitor) {
        return this.m_207456_(visitor);
    }

    interface FunctionContext {
        int m_207115_();

        int m_207114_();

        int m_207113_();
    }

    record SinglePointContext(int blockX, int blockY, int blockZ) implements DensityFunction.FunctionContext {
        @Override
        public int m_207115_() {
            return this.blockX;
        }

        @Override
        public int m_207114_() {
            return this.blockY;
        }

        @Override
        public int m_207113_() {
            return this.blockZ;
        }
    }

    interface SimpleFunction extends DensityFunction {
        @Override
        default DensityFunction m_207456_(DensityFunction.Visitor visitor) {
            return visitor.apply(this);
        }
    }

    interface Visitor extends Function<DensityFunction, DensityFunction> {
    }
}
