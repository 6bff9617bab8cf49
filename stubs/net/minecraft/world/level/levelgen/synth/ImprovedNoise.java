// Stand-in for Minecraft's ImprovedNoise: one octave of smooth value noise of this stand-in's own, in [-1, 1].
package net.minecraft.world.level.levelgen.synth;

import net.minecraft.util.RandomSource;

public final class ImprovedNoise {
    private final long seed;

    public ImprovedNoise(final RandomSource random) {
        this.seed = random.m_188505_();
    }

    /**
     * The noise at (x, y, z). The last two arguments (a vertical smear step and its limit in the real game) are
     * accepted and ignored: this noise is smooth enough as it is.
     */
    public double m_75327_(final double x, final double y, final double z, final double yScale, final double yMax) {
        final double fx = Math.floor(x);
        final double fy = Math.floor(y);
        final double fz = Math.floor(z);
        final long ix = (long) fx;
        final long iy = (long) fy;
        final long iz = (long) fz;
        final double tx = fade(x - fx);
        final double ty = fade(y - fy);
        final double tz = fade(z - fz);
        final double x00 = lerp(tx, this.corner(ix, iy, iz), this.corner(ix + 1, iy, iz));
        final double x10 = lerp(tx, this.corner(ix, iy + 1, iz), this.corner(ix + 1, iy + 1, iz));
        final double x01 = lerp(tx, this.corner(ix, iy, iz + 1), this.corner(ix + 1, iy, iz + 1));
        final double x11 = lerp(tx, this.corner(ix, iy + 1, iz + 1), this.corner(ix + 1, iy + 1, iz + 1));
        return lerp(tz, lerp(ty, x00, x10), lerp(ty, x01, x11));
    }

    /** A lattice value in [-1, 1], hashed from the seed and the corner. */
    private double corner(final long x, final long y, final long z) {
        long h = this.seed ^ x * 0x632BE59BD9B4E019L ^ y * 0x85157AF5D1B4E5B1L ^ z * 0x9E3779B97F4A7C15L;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        h ^= h >>> 31;
        return (h >>> 11) * 0x1.0p-52 - 1.0;
    }

    private static double fade(final double t) {
        return t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
    }

    private static double lerp(final double t, final double a, final double b) {
        return a + t * (b - a);
    }
}
