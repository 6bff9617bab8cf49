// Stand-in for Minecraft's NormalNoise: the mean of two PerlinNoises, scaled into [-1, 1].
package net.minecraft.world.level.levelgen.synth;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.RandomSource;

public class NormalNoise {
    private final PerlinNoise first;
    private final PerlinNoise second;
    private final double factor;

    private NormalNoise(final RandomSource random, final NoiseParameters parameters) {
        this.first = new PerlinNoise(random, parameters.f_192851_(), parameters.f_192852_());
        this.second = new PerlinNoise(random, parameters.f_192851_(), parameters.f_192852_());
        final double max = this.first.m_210643_() + this.second.m_210643_();
        // The factor is one over the summed maxima here; Minecraft's is one sixth over an expected
        // deviation that depends on the octave span.
        this.factor = max == 0.0 ? 0.0 : 1.0 / max;
    }

    public static NormalNoise m_230504_(final RandomSource random, final NoiseParameters parameters) {
        return new NormalNoise(random, parameters);
    }

    /** The second noise is read at a shifted, slightly stretched position, so the two do not line up. */
    public double m_75380_(final double x, final double y, final double z) {
        final double a = this.first.m_75408_(x, y, z);
        final double b = this.second.m_75408_(x * 1.0181 + 37.3, y * 1.0181 + 11.9, z * 1.0181 - 53.1);
        return (a + b) * this.factor;
    }

    public double m_75378_() {
        return this.factor == 0.0 ? 0.0 : 1.0;
    }

    /** The lowest octave and the amplitude of each octave from there up. */
    public record NoiseParameters(int f_192851_, List<Double> f_192852_) {
        public NoiseParameters(final int firstOctave, final double firstAmplitude, final double... amplitudes) {
            this(firstOctave, list(firstAmplitude, amplitudes));
        }

        private static List<Double> list(final double first, final double[] rest) {
            final List<Double> all = new ArrayList<>();
            all.add(first);
            for (final double amplitude : rest) {
                all.add(amplitude);
            }
            return List.copyOf(all);
        }
    }
}
