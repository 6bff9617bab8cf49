// Stand-in for Minecraft's BlendedNoise: two limit noises mixed by a selector noise, computed as the project's CompiledField.Blended reads it.
package net.minecraft.world.level.levelgen.synth;

import java.util.Collections;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.DensityFunction;

public class BlendedNoise implements DensityFunction.SimpleFunction {
    private static final int LIMIT_OCTAVES = 16;
    private static final int MAIN_OCTAVES = 8;

    public final PerlinNoise f_164288_;
    public final PerlinNoise f_164289_;
    public final PerlinNoise f_164290_;
    public final double f_230456_;
    public final double f_230457_;
    public final double f_230458_;
    public final double f_230459_;
    public final double f_230460_;

    /**
     * @param xzScale  blocks to noise units horizontally
     * @param yScale   blocks to noise units vertically
     * @param xzFactor horizontal stretch of the selector noise
     * @param yFactor  vertical stretch of the selector noise
     * @param smearScaleMultiplier passed to the octaves as their vertical smear
     */
    public BlendedNoise(final RandomSource random, final double xzScale, final double yScale, final double xzFactor,
            final double yFactor, final double smearScaleMultiplier) {
        this.f_164288_ = new PerlinNoise(random, -LIMIT_OCTAVES + 1, Collections.nCopies(LIMIT_OCTAVES, 1.0));
        this.f_164289_ = new PerlinNoise(random, -LIMIT_OCTAVES + 1, Collections.nCopies(LIMIT_OCTAVES, 1.0));
        this.f_164290_ = new PerlinNoise(random, -MAIN_OCTAVES + 1, Collections.nCopies(MAIN_OCTAVES, 1.0));
        this.f_230456_ = xzScale;
        this.f_230457_ = yScale;
        this.f_230458_ = xzFactor;
        this.f_230459_ = yFactor;
        this.f_230460_ = smearScaleMultiplier;
    }

    /** The same noise with octaves drawn afresh from the random (a world's seed). */
    public BlendedNoise withRandom(final RandomSource random) {
        return new BlendedNoise(random, this.f_230456_, this.f_230457_, this.f_230458_, this.f_230459_, this.f_230460_);
    }

    @Override
    public double m_207386_(final FunctionContext context) {
        // Coordinates are scaled by xzScale and yScale alone here; Minecraft's BlendedNoise first
        // multiplies both scales by 684.412.
        final double x = context.m_207115_() * this.f_230456_;
        final double y = context.m_207114_() * this.f_230457_;
        final double z = context.m_207113_() * this.f_230456_;
        final double smear = this.f_230457_ * this.f_230460_;
        final double mainX = x / this.f_230458_;
        final double mainY = y / this.f_230459_;
        final double mainZ = z / this.f_230458_;
        final double mainSmear = smear / this.f_230459_;
        double sum = 0.0;
        double weight = 1.0;
        for (int octave = 0; octave < MAIN_OCTAVES; octave++) {
            final ImprovedNoise noise = this.f_164290_.m_75424_(octave);
            if (noise != null) {
                sum += noise.m_75327_(PerlinNoise.m_75406_(mainX * weight), PerlinNoise.m_75406_(mainY * weight),
                        PerlinNoise.m_75406_(mainZ * weight), mainSmear * weight, mainY * weight) / weight;
            }
            weight /= 2.0;
        }
        final double mix = (sum / 10.0 + 1.0) / 2.0;
        double min = 0.0;
        double max = 0.0;
        for (int octave = 0; octave < LIMIT_OCTAVES; octave++) {
            final double octaveWeight = Math.scalb(1.0, -octave);
            final double noiseX = PerlinNoise.m_75406_(x * octaveWeight);
            final double noiseY = PerlinNoise.m_75406_(y * octaveWeight);
            final double noiseZ = PerlinNoise.m_75406_(z * octaveWeight);
            final double step = smear * octaveWeight;
            final double top = y * octaveWeight;
            if (mix < 1.0) {
                final ImprovedNoise noise = this.f_164288_.m_75424_(octave);
                if (noise != null) {
                    min += noise.m_75327_(noiseX, noiseY, noiseZ, step, top) / octaveWeight;
                }
            }
            if (mix > 0.0) {
                final ImprovedNoise noise = this.f_164289_.m_75424_(octave);
                if (noise != null) {
                    max += noise.m_75327_(noiseX, noiseY, noiseZ, step, top) / octaveWeight;
                }
            }
        }
        return Mth.m_14085_(mix, min / 512.0, max / 512.0) / 128.0;
    }

    @Override
    public double m_207402_() {
        return -this.m_207401_();
    }

    /** Each octave is within ±1, so the sum of 2^octave terms over 65536 is within ±1. */
    @Override
    public double m_207401_() {
        // Fixed at 1.0 in this stub; Minecraft computes the bound from the limit noise instead of
        // using a constant.
        return 1.0;
    }

    @Override
    public net.minecraft.util.KeyDispatchDataCodec<? extends DensityFunction> m_214023_() {
        return new net.minecraft.util.KeyDispatchDataCodec<>(DensityFunction.f_208216_);
    }
}
