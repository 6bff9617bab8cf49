// Stand-in for Minecraft's LegacyRandomSource: a 48-bit linear congruential generator.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class LegacyRandomSource implements RandomSource {
    private static final long MULTIPLIER = 0x5DEECE66DL;
    private static final long MASK = (1L << 48) - 1;
    private long seed;

    public LegacyRandomSource(final long seed) {
        this.m_188584_(seed);
    }

    protected int next(final int bits) {
        this.seed = (this.seed * MULTIPLIER + 11L) & MASK;
        return (int) (this.seed >>> (48 - bits));
    }

    @Override
    public void m_188584_(final long seed) {
        this.seed = (seed ^ MULTIPLIER) & MASK;
    }

    @Override
    public long m_188505_() {
        return ((long) this.next(32) << 32) + this.next(32);
    }

    @Override
    public PositionalRandomFactory m_188582_() {
        // Minecraft returns its own legacy positional factory seeded from the next long, while
        // this stub uses PositionalRandomFactory.Seeded with this constructor instead.
        return new PositionalRandomFactory.Seeded(this.m_188505_(), LegacyRandomSource::new);
    }
}
