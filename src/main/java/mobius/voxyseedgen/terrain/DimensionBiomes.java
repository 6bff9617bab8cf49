package mobius.voxyseedgen.terrain;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

/**
 * One dimension's biomes by column, read from its biome source at a fixed quart height and cached by
 * quart column.
 */
final class DimensionBiomes {
    /** Slots in the direct-mapped cache of quart columns. */
    private static final int SIZE = 1024;
    private static final int MASK = SIZE - 1;

    /** The one quart y every column is sampled at. */
    private static final int QUART_Y = 16;

    private final BiomeSource source;
    private final Climate.Sampler climate;

    private final long[] keys = new long[SIZE];
    private final Holder<Biome>[] biomes = (Holder<Biome>[]) new Holder[SIZE];

    DimensionBiomes(BiomeSource source, Climate.Sampler climate) {
        this.source = source;
        this.climate = climate;
    }

    /**
     * Whether anything other than the game's own biomes can come out of this source, checked by
     * namespace over the source's possible biomes.
     */
    static boolean hasModdedBiomes(BiomeSource source) {
        for (Holder<Biome> biome : source.m_207840_()) {
            //A possibility with no named key is not counted as a vanilla biome either.
            if (biome.m_203543_()
                    .map(key -> !"minecraft".equals(key.m_135782_().m_135827_()))
                    .orElse(true)) {
                return true;
            }
        }
        return false;
    }

    Holder<Biome> at(int blockX, int blockZ) {
        // The arithmetic shift floors negatives: blocks -4 to -1 all fall in quart -1.
        int quartX = blockX >> 2;
        int quartZ = blockZ >> 2;
        // quartX fills the high 32 bits and quartZ the low ones, so distinct quart columns never
        // share a key.
        long key = ((long) quartX << 32) ^ (quartZ & 0xFFFFFFFFL);
        int slot = mix(key) & MASK;
        Holder<Biome> cached = this.biomes[slot];
        // The null check keeps an empty slot, whose key is 0, from passing for quart column (0,
        // 0).
        if (cached != null && this.keys[slot] == key) {
            return cached;
        }

        Holder<Biome> biome = this.source.m_203407_(quartX, QUART_Y, quartZ, this.climate);
        // A collision simply evicts. The two writes hold no lock, so an instance serves one thread
        // at a time.
        this.keys[slot] = key;
        this.biomes[slot] = biome;
        return biome;
    }

    /**
     * Spreads the key's bits so neighbouring quart columns land in different slots after masking.
     */
    private static int mix(long key) {
        long h = key * 0xFF51AFD7ED558CCDL;
        h ^= h >>> 32;
        h *= 0xC4CEB9FE1A85EC53L;
        return (int) (h ^ (h >>> 32));
    }
}
