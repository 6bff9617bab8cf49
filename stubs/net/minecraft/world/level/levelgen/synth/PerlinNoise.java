// Stand-in for Minecraft's PerlinNoise: octaves of ImprovedNoise, each twice the frequency of the one before.
package net.minecraft.world.level.levelgen.synth;

import java.util.List;
import net.minecraft.util.RandomSource;

public class PerlinNoise {
    private static final double WRAP = 33554432.0;
    /** From the lowest frequency to the highest; null where the amplitude is 0. */
    private final ImprovedNoise[] octaves;
    private final double[] weights;
    private final double lowestFrequency;
    private final double maxValue;

    /**
     * Octave j (j = 0 lowest) has frequency 2^(firstOctave + j) and weight amplitudes[j] * 2^(n-1-j) / (2^n - 1), so
     * the weights of unit amplitudes sum to 1.
     */
    public PerlinNoise(final RandomSource random, final int firstOctave, final List<Double> amplitudes) {
        final int count = amplitudes.size();
        this.octaves = new ImprovedNoise[count];
        this.weights = new double[count];
        this.lowestFrequency = Math.scalb(1.0, firstOctave);
        final double total = Math.scalb(1.0, count) - 1.0;
        double max = 0.0;
        for (int j = 0; j < count; j++) {
            final ImprovedNoise octave = new ImprovedNoise(random);
            if (amplitudes.get(j) != 0.0) {
                this.octaves[j] = octave;
                this.weights[j] = amplitudes.get(j) * Math.scalb(1.0, count - 1 - j) / total;
                max += Math.abs(this.weights[j]);
            }
        }
        // The bound sums absolute weights here; Minecraft's sums each signed weighted amplitude
        // times 2.
        this.maxValue = max;
    }

    public double m_75408_(final double x, final double y, final double z) {
        double value = 0.0;
        double frequency = this.lowestFrequency;
        for (int j = 0; j < this.octaves.length; j++) {
            if (this.octaves[j] != null) {
                value += this.weights[j]
                        * this.octaves[j].m_75327_(m_75406_(x * frequency), m_75406_(y * frequency), m_75406_(z * frequency), 0.0, 0.0);
            }
            frequency *= 2.0;
        }
        return value;
    }

    /** The octave {@code index} steps below the highest frequency, or null when its amplitude is 0. */
    public ImprovedNoise m_75424_(final int index) {
        final int at = this.octaves.length - 1 - index;
        return at >= 0 && at < this.octaves.length ? this.octaves[at] : null;
    }

    public double m_210643_() {
        return this.maxValue;
    }

    /** Keeps a coordinate small, so far positions keep their precision: wraps it into about ±2^24. */
    public static double m_75406_(final double value) {
        return value - Math.floor(value / WRAP + 0.5) * WRAP;
    }
}
