// Stand-in for Minecraft's XoroshiroRandomSource: xoroshiro128++ seeded through splitmix64.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class XoroshiroRandomSource implements RandomSource {
    private long low;
    private long high;

    public XoroshiroRandomSource(final long seed) {
        this.m_188584_(seed);
    }

    /** The splitmix64 finaliser: a well-spread 64-bit hash. */
    static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    @Override
    public void m_188584_(final long seed) {
        // Minecraft first xors the seed with a fixed constant before spreading it, so the same
        // seed gives other sequences here.
        this.low = mix(seed + 0x9E3779B97F4A7C15L);
        this.high = mix(seed + 2 * 0x9E3779B97F4A7C15L);
        if ((this.low | this.high) == 0L) {
            this.low = 0x9E3779B97F4A7C15L;
        }
    }

    @Override
    public long m_188505_() {
        final long s0 = this.low;
        long s1 = this.high;
        final long result = Long.rotateLeft(s0 + s1, 17) + s0;
        s1 ^= s0;
        this.low = Long.rotateLeft(s0, 49) ^ s1 ^ (s1 << 21);
        this.high = Long.rotateLeft(s1, 28);
        return result;
    }

    @Override
    public PositionalRandomFactory m_188582_() {
        return new PositionalRandomFactory.Seeded(this.m_188505_(), XoroshiroRandomSource::new);
    }
}
