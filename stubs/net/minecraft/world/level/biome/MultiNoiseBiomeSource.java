// Stand-in for Minecraft's MultiNoiseBiomeSource: the biome whose climate region is nearest the sampled climate.
package net.minecraft.world.level.biome;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;

/**
 * The stub takes the climate list directly through a public constructor; the set of possible
 * biomes is rebuilt on every call, in the order the list holds its points.
 */
public class MultiNoiseBiomeSource extends BiomeSource {
    private final Climate.ParameterList<Holder<Biome>> parameters;

    public MultiNoiseBiomeSource(final Climate.ParameterList<Holder<Biome>> parameters) {
        this.parameters = parameters;
    }

    public static MultiNoiseBiomeSource m_274591_(final Holder<MultiNoiseBiomeSourceParameterList> preset) {
        return new MultiNoiseBiomeSource(preset.m_203334_().m_274397_());
    }

    @Override
    public Set<Holder<Biome>> m_207840_() {
        final Set<Holder<Biome>> all = new LinkedHashSet<>();
        for (final Map.Entry<Climate.ParameterPoint, Holder<Biome>> entry : this.parameters.f_186847_()) {
            all.add(entry.getValue());
        }
        return all;
    }

    @Override
    public Holder<Biome> m_203407_(final int quartX, final int quartY, final int quartZ, final Climate.Sampler sampler) {
        return this.parameters.m_204252_(sampler.m_183445_(quartX, quartY, quartZ));
    }
}
