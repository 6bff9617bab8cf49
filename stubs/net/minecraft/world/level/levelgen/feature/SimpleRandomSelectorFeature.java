// Stand-in for Minecraft's SimpleRandomSelectorFeature: places one of its features, picked evenly.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.SimpleRandomFeatureConfiguration;

public class SimpleRandomSelectorFeature extends Feature<SimpleRandomFeatureConfiguration> {
    public SimpleRandomSelectorFeature() {
        super(SimpleRandomFeatureConfiguration.CODEC);
    }

    @Override
    public boolean place(SimpleRandomFeatureConfiguration config, WorldGenLevel level, ChunkGenerator generator,
                         RandomSource random, BlockPos origin) {
        int count = config.f_68090_.m_203632_();
        // An empty set gives false in this stub; in Minecraft the zero bound throws.
        if (count == 0) {
            return false;
        }
        return config.f_68090_.m_203662_(random.m_188503_(count)).m_203334_()
                .m_226377_(level, generator, random, origin);
    }
}
