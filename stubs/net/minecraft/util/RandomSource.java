// Stand-in for Minecraft's RandomSource: a seeded PRNG; every draw derives from the 64-bit stream of nextLong.
package net.minecraft.util;

import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;

public interface RandomSource {
    static RandomSource m_216335_(final long seed) {
        return new LegacyRandomSource(seed);
    }

    PositionalRandomFactory m_188582_();

    void m_188584_(long seed);

    long m_188505_();

    /** A value in [0, bound). */
    default int m_188503_(final int bound) {
        if (bound <= 0) {
            throw new IllegalArgumentException("Bound must be positive");
        }
        return (int) (((this.m_188505_() >>> 32) * bound) >>> 32);
    }

    /** A value in [min, max]. */
    default int m_216332_(final int min, final int max) {
        return min + this.m_188503_(max - min + 1);
    }

    default float m_188501_() {
        return (this.m_188505_() >>> 40) * 0x1.0p-24f;
    }

    default double m_188500_() {
        return (this.m_188505_() >>> 11) * 0x1.0p-53;
    }
}
