// Stand-in for Minecraft's RandomSelectorFeature: the first entry whose chance comes up, else the default.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.RandomFeatureConfiguration;

public class RandomSelectorFeature extends Feature<RandomFeatureConfiguration> {
    public RandomSelectorFeature() {
        super(RandomFeatureConfiguration.CODEC);
    }

    @Override
    public boolean place(RandomFeatureConfiguration config, WorldGenLevel level, ChunkGenerator generator,
                         RandomSource random, BlockPos origin) {
        for (WeightedPlacedFeature entry : config.f_67882_) {
            if (random.m_188500_() < entry.f_191173_) {
                return entry.f_191172_.m_203334_().m_226377_(level, generator, random, origin);
            }
        }
        return config.f_67883_.m_203334_().m_226377_(level, generator, random, origin);
    }
}
