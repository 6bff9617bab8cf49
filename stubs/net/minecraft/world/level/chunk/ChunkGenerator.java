// Stand-in for Minecraft's ChunkGenerator: a biome source, the features per decoration step, and base heights.
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.function.Supplier;
import com.google.common.base.Suppliers;
import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public abstract class ChunkGenerator {
    protected final BiomeSource f_62137_;
    /** Read by name (it must contain "featuresPerStep") by the mod's feature placement. */
    private final Supplier<List<FeatureSorter.StepFeatureData>> featuresPerStep;

    protected ChunkGenerator(final BiomeSource biomeSource) {
        this.f_62137_ = biomeSource;
        this.featuresPerStep = Suppliers.memoize(() -> FeatureSorter.m_220603_(
                List.copyOf(biomeSource.m_207840_()), (Holder<Biome> biome) -> biome.m_203334_().m_47536_().m_47818_()));
    }

    public BiomeSource m_62218_() {
        return this.f_62137_;
    }

    public abstract int m_6337_();

    /** The first y above the column's top block of the heightmap's kind. */
    public abstract int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState randomState);

    /** The column's blocks before surface rules and features. */
    public abstract NoiseColumn m_214184_(int x, int z, LevelHeightAccessor height, RandomState randomState);
}
