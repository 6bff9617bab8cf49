// Stand-in for Minecraft's PerlinSimplexNoise: a 2D noise of octaves (here slices of this stand-in's ImprovedNoise).
package net.minecraft.world.level.levelgen.synth;

import java.util.List;
import net.minecraft.util.RandomSource;

public class PerlinSimplexNoise {
    private final ImprovedNoise[] octaves;
    private final double[] frequencies;
    private final double[] weights;

    /** One octave per listed exponent: frequency 2^octave, weight halving with each higher octave. */
    public PerlinSimplexNoise(final RandomSource random, final List<Integer> octaves) {
        this.octaves = new ImprovedNoise[octaves.size()];
        this.frequencies = new double[octaves.size()];
        this.weights = new double[octaves.size()];
        double total = 0.0;
        for (int i = 0; i < this.octaves.length; i++) {
            this.octaves[i] = new ImprovedNoise(random);
            this.frequencies[i] = Math.scalb(1.0, octaves.get(i));
            this.weights[i] = 1.0 / this.frequencies[i];
            total += this.weights[i];
        }
        for (int i = 0; i < this.weights.length; i++) {
            this.weights[i] /= total;
        }
    }

    /** The noise at (x, z), in [-1, 1]; {@code useOffset} moves the sample by a fixed amount. */
    public double m_75449_(final double x, final double z, final boolean useOffset) {
        // The shift is a fixed 1000.5 here; Minecraft's adds each octave's own random offsets.
        final double shift = useOffset ? 1000.5 : 0.0;
        double value = 0.0;
        for (int i = 0; i < this.octaves.length; i++) {
            value += this.weights[i] * this.octaves[i].m_75327_((x + shift) * this.frequencies[i], 0.5,
                    (z + shift) * this.frequencies[i], 0.0, 0.0);
        }
        return value;
    }
}
