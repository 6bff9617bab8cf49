// Stand-in for Minecraft's BiomeSource: the biomes a dimension may hold and the one at a quart position.
package net.minecraft.world.level.biome;

import java.util.Set;
import net.minecraft.core.Holder;

public abstract class BiomeSource {
    /** Every biome this source can return. */
    public abstract Set<Holder<Biome>> m_207840_();

    /** The biome at quart (4-block) position x, y, z. */
    public abstract Holder<Biome> m_203407_(int quartX, int quartY, int quartZ, Climate.Sampler sampler);
}
