// Stand-in for Minecraft's DensityFunction: only the members this mod calls.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public interface DensityFunction {
    /** Encodes any density function to JSON with "type" strings. */
    Codec<DensityFunction> f_208216_ = DensityCodec.CODEC;

    double m_207386_(FunctionContext context);

    void m_207362_(double[] out, ContextProvider provider);

    DensityFunction m_207456_(Visitor visitor);

    double m_207402_();

    double m_207401_();

    KeyDispatchDataCodec<? extends DensityFunction> m_214023_();

    default DensityFunction m_208220_(double min, double max) {
        return new DensityFunctions.Clamp(this, min, max);
    }

    default DensityFunction m_208229_() {
        return DensityFunctions.Mapped.m_208671_(DensityFunctions.Mapped.Type.ABS, this);
    }

    default DensityFunction m_208230_() {
        return DensityFunctions.Mapped.m_208671_(DensityFunctions.Mapped.Type.SQUARE, this);
    }

    default DensityFunction m_208231_() {
        return DensityFunctions.Mapped.m_208671_(DensityFunctions.Mapped.Type.CUBE, this);
    }

    default DensityFunction m_208232_() {
        return DensityFunctions.Mapped.m_208671_(DensityFunctions.Mapped.Type.HALF_NEGATIVE, this);
    }

    default DensityFunction m_208233_() {
        return DensityFunctions.Mapped.m_208671_(DensityFunctions.Mapped.Type.QUARTER_NEGATIVE, this);
    }

    default DensityFunction m_208234_() {
        return DensityFunctions.Mapped.m_208671_(DensityFunctions.Mapped.Type.SQUEEZE, this);
    }

    /** A block position asked of a density function. */
    interface FunctionContext {
        int m_207115_();

        int m_207114_();

        int m_207113_();
    }

    /** Hands out the positions of an array fill. */
    interface ContextProvider {
        void m_207207_(double[] out, DensityFunction function);
    }

    /** Rewrites a tree node by node, bottom up. */
    interface Visitor {
        DensityFunction m_214017_(DensityFunction function);

        default NoiseHolder m_213918_(final NoiseHolder holder) {
            return holder;
        }
    }

    /** A leaf or a node whose children need no visiting: fills by asking each position. */
    interface SimpleFunction extends DensityFunction {
        @Override
        default void m_207362_(final double[] out, final ContextProvider provider) {
            provider.m_207207_(out, this);
        }

        @Override
        default DensityFunction m_207456_(final Visitor visitor) {
            return visitor.m_214017_(this);
        }
    }

    /** A noise reference: the parameters' holder and, once created, the noise itself. */
    record NoiseHolder(Holder<NormalNoise.NoiseParameters> f_223997_, NormalNoise f_223998_) {
        public NoiseHolder(final Holder<NormalNoise.NoiseParameters> parameters) {
            this(parameters, null);
        }

        public double m_75380_(final double x, final double y, final double z) {
            return this.f_223998_ == null ? 0.0 : this.f_223998_.m_75380_(x, y, z);
        }

        public double m_224005_() {
            return this.f_223998_ == null ? 2.0 : this.f_223998_.m_75378_();
        }
    }
}
