package mobius.voxyseedgen.terrain;

import mobius.voxyseedgen.sample.SeedColumnSampler;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

/**
 * The Nether biomes, each placed by a temperature, a humidity and an offset.
 * A column takes the biome nearest to its sampled temperature and humidity,
 * with each biome's squared offset added to the distance.
 */
public enum NetherBiomes {
    WASTES(0.0, 0.0, 0.0),
    SOUL_SAND_VALLEY(0.0, -0.5, 0.0),
    CRIMSON_FOREST(0.4, 0.0, 0.0),
    WARPED_FOREST(0.0, 0.5, 0.375),
    BASALT_DELTAS(-0.5, 0.0, 0.175);

    private final double temperature;
    private final double humidity;
    private final double offsetSquared;

    NetherBiomes(final double temperature, final double humidity, final double offset) {
        this.temperature = temperature;
        this.humidity = humidity;
        // Squared once here so the fitness sum can add it directly, e.g. WARPED_FOREST's 0.375
        // becomes 0.140625.
        this.offsetSquared = offset * offset;
    }

    /**
     * Returns null for any biome other than these five.
     */
    static NetherBiomes of(final Holder<Biome> biome) {
        if (biome.m_203565_(Biomes.f_48209_)) return WASTES;
        if (biome.m_203565_(Biomes.f_48199_)) return SOUL_SAND_VALLEY;
        if (biome.m_203565_(Biomes.f_48200_)) return CRIMSON_FOREST;
        if (biome.m_203565_(Biomes.f_48201_)) return WARPED_FOREST;
        if (biome.m_203565_(Biomes.f_48175_)) return BASALT_DELTAS;
        return null;
    }

    /** The biome at a column, from the temperature and humidity sampled there. */
    public static NetherBiomes at(final SeedColumnSampler sampler, final int blockX, final int blockZ) {
        final double temperature = sampler.netherTemperature(blockX, blockZ);
        final double humidity = sampler.netherHumidity(blockX, blockZ);
        NetherBiomes best = WASTES;
        // Any finite fitness beats MAX_VALUE, so the first candidate always replaces the WASTES
        // default. The strict < keeps the earlier constant on a tie.
        double bestFitness = Double.MAX_VALUE;
        for (final NetherBiomes candidate : ALL) {
            final double dt = temperature - candidate.temperature;
            final double dh = humidity - candidate.humidity;
            final double fitness = dt * dt + dh * dh + candidate.offsetSquared;
            if (fitness < bestFitness) {
                bestFitness = fitness;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * values() builds a new array on every call, so the array is taken once and reused.
     */
    private static final NetherBiomes[] ALL = values();
}
