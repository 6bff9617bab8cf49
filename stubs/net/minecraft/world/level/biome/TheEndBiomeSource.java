// Stand-in for Minecraft's TheEndBiomeSource: the central island, then highlands or midlands by the island field.
package net.minecraft.world.level.biome;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;

public class TheEndBiomeSource extends BiomeSource {
    /** Quart distance (squared) within which the central island's biome holds: 1024 blocks. */
    private static final long CENTRE = 256L * 256L;
    private final Holder<Biome> end;
    private final Holder<Biome> highlands;
    private final Holder<Biome> midlands;

    public TheEndBiomeSource(final Holder<Biome> end, final Holder<Biome> highlands, final Holder<Biome> midlands) {
        this.end = end;
        this.highlands = highlands;
        this.midlands = midlands;
    }

    public static TheEndBiomeSource m_254978_(final HolderGetter<Biome> biomes) {
        return new TheEndBiomeSource(biomes.m_255043_(Biomes.f_48210_), biomes.m_255043_(Biomes.f_48164_),
                biomes.m_255043_(Biomes.f_48163_));
    }

    @Override
    public Set<Holder<Biome>> m_207840_() {
        return new LinkedHashSet<>(List.of(this.end, this.highlands, this.midlands));
    }

    /** Reads the island field from the sampler's erosion slot, where the End's router keeps it. */
    @Override
    public Holder<Biome> m_203407_(final int quartX, final int quartY, final int quartZ, final Climate.Sampler sampler) {
        if ((long) quartX * quartX + (long) quartZ * quartZ <= CENTRE) {
            return this.end;
        }
        // Only three biomes come out here; Minecraft's source also gives end barrens and small end
        // islands below the midlands range, and samples at the centre of each 16-block section.
        final double island = sampler.f_186849_().m_207386_(new Point(quartX << 2, quartY << 2, quartZ << 2));
        return island > 0.25 ? this.highlands : this.midlands;
    }

    private record Point(int m_207115_, int m_207114_, int m_207113_)
            implements net.minecraft.world.level.levelgen.DensityFunction.FunctionContext {
    }
}
