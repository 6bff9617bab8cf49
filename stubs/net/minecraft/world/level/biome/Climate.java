// Stand-in for Minecraft's Climate: the six climate noises, points in climate space and the nearest-point lookup.
package net.minecraft.world.level.biome;

import java.util.List;
import java.util.Map;
import net.minecraft.world.level.levelgen.DensityFunction;

public final class Climate {
    private static final float QUANTIZATION = 10000.0f;

    private Climate() {
    }

    public static long m_186779_(final float value) {
        return (long) (value * QUANTIZATION);
    }

    /** A climate sample, each value quantized by 10000. */
    public record TargetPoint(long f_186836_, long f_186837_, long f_186838_, long f_186839_, long f_186840_,
            long f_186841_) {
    }

    /** A closed range of one climate value, quantized. */
    public record Parameter(long f_186813_, long f_186814_) {
        public static Parameter m_186820_(final float min, final float max) {
            return new Parameter(m_186779_(min), m_186779_(max));
        }

        long distance(final long value) {
            return value < this.f_186813_ ? this.f_186813_ - value : value > this.f_186814_ ? value - this.f_186814_ : 0L;
        }
    }

    /** The climate region a biome claims, plus an offset that pushes it away from every sample. */
    public record ParameterPoint(Parameter f_186863_, Parameter f_186864_, Parameter f_186865_, Parameter f_186866_,
            Parameter f_186867_, Parameter f_186868_, long f_186869_) {
        long fitness(final TargetPoint point) {
            return square(this.f_186863_.distance(point.f_186836_())) + square(this.f_186864_.distance(point.f_186837_()))
                    + square(this.f_186865_.distance(point.f_186838_())) + square(this.f_186866_.distance(point.f_186839_()))
                    + square(this.f_186867_.distance(point.f_186840_())) + square(this.f_186868_.distance(point.f_186841_()))
                    + square(this.f_186869_);
        }

        private static long square(final long value) {
            return value * value;
        }
    }

    /** Values at points of climate space; a sample gets the value whose region is nearest (first on ties). */
    public record ParameterList<T>(List<Map.Entry<ParameterPoint, T>> f_186847_) {
        public T m_204252_(final TargetPoint point) {
            // An empty list gives null here, while Minecraft's ParameterList refuses an empty list
            // when it is built.
            T best = null;
            long bestFitness = Long.MAX_VALUE;
            for (final Map.Entry<ParameterPoint, T> entry : this.f_186847_) {
                final long fitness = entry.getKey().fitness(point);
                if (fitness < bestFitness) {
                    bestFitness = fitness;
                    best = entry.getValue();
                }
            }
            return best;
        }
    }

    /** The six climate density functions, read at quart positions. */
    public record Sampler(DensityFunction f_186846_, DensityFunction f_186847_, DensityFunction f_186848_,
            DensityFunction f_186849_, DensityFunction f_186850_, DensityFunction f_186851_,
            List<ParameterPoint> f_207855_) {
        public TargetPoint m_183445_(final int quartX, final int quartY, final int quartZ) {
            final DensityFunction.FunctionContext at = new Point(quartX << 2, quartY << 2, quartZ << 2);
            return new TargetPoint(m_186779_((float) this.f_186846_.m_207386_(at)),
                    m_186779_((float) this.f_186847_.m_207386_(at)), m_186779_((float) this.f_186848_.m_207386_(at)),
                    m_186779_((float) this.f_186849_.m_207386_(at)), m_186779_((float) this.f_186850_.m_207386_(at)),
                    m_186779_((float) this.f_186851_.m_207386_(at)));
        }
    }

    private record Point(int m_207115_, int m_207114_, int m_207113_) implements DensityFunction.FunctionContext {
    }
}
