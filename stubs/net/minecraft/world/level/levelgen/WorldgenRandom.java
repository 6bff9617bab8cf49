// Stand-in for Minecraft's WorldgenRandom: a random source reseeded per chunk, decoration step or feature.
package net.minecraft.world.level.levelgen;

import java.util.function.LongFunction;
import net.minecraft.util.RandomSource;

public class WorldgenRandom extends LegacyRandomSource {
    private final RandomSource source;

    public WorldgenRandom(final RandomSource source) {
        super(0L);
        this.source = source;
    }

    @Override
    public void m_188584_(final long seed) {
        if (this.source != null) {
            this.source.m_188584_(seed);
        }
    }

    @Override
    public long m_188505_() {
        return this.source.m_188505_();
    }

    /** Seeds for the decoration of the chunk at block (x, z) and returns that seed. */
    public long m_64690_(final long worldSeed, final int x, final int z) {
        // Minecraft derives this seed from two longs drawn after seeding with the world seed, so
        // this mixing gives other seeds.
        final long seed = XoroshiroRandomSource.mix(worldSeed ^ XoroshiroRandomSource.mix(x * 0x632BE59BD9B4E019L + z));
        this.m_188584_(seed);
        return seed;
    }

    /** Seeds for one feature (index) of one decoration step. */
    public void m_190064_(final long decorationSeed, final int index, final int step) {
        // Minecraft seeds with decorationSeed + index + 10000 * step, unmixed.
        this.m_188584_(XoroshiroRandomSource.mix(decorationSeed + index + 10007L * step));
    }

    /** Seeds for the large features (structures) of a chunk. */
    public void m_190068_(final long seed, final int chunkX, final int chunkZ) {
        this.m_188584_(XoroshiroRandomSource.mix(seed ^ ((long) chunkX << 32 | (chunkZ & 0xFFFFFFFFL))));
    }

    public enum Algorithm {
        LEGACY(LegacyRandomSource::new),
        XOROSHIRO(XoroshiroRandomSource::new);

        private final LongFunction<RandomSource> maker;

        Algorithm(final LongFunction<RandomSource> maker) {
            this.maker = maker;
        }

        public RandomSource m_224687_(final long seed) {
            return this.maker.apply(seed);
        }
    }
}
