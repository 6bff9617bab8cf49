// Stand-in for Minecraft's BiomeManager: block-resolution biomes from a quart-resolution source, with a seeded jitter.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public class BiomeManager {
    private final NoiseBiomeSource source;
    private final long seed;

    public BiomeManager(final NoiseBiomeSource source, final long seed) {
        this.source = source;
        this.seed = seed;
    }

    /** Hashes the world seed, so the jitter does not reveal it. */
    public static long m_47877_(final long seed) {
        long z = seed + 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** The biome of the quart cell holding the block moved by up to one block on each axis. */
    public Holder<Biome> m_204214_(final BlockPos pos) {
        // Picks one seeded offset of up to a block on each axis, unlike Minecraft, which weighs
        // the eight nearest quart cells by a jittered distance.
        final int x = pos.m_123341_();
        final int y = pos.m_123342_();
        final int z = pos.m_123343_();
        final long hash = m_47877_(this.seed ^ (x * 0x632BE59BD9B4E019L) ^ (y * 0x85157AF5L) ^ (z * 0x9E3779B97F4A7C15L));
        final int dx = (int) Math.floorMod(hash, 3L) - 1;
        final int dy = (int) Math.floorMod(hash >>> 8, 3L) - 1;
        final int dz = (int) Math.floorMod(hash >>> 16, 3L) - 1;
        return this.source.m_203495_((x + dx) >> 2, (y + dy) >> 2, (z + dz) >> 2);
    }

    public interface NoiseBiomeSource {
        Holder<Biome> m_203495_(int quartX, int quartY, int quartZ);
    }
}
