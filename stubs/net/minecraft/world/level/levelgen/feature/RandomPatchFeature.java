// Stand-in for Minecraft's RandomPatchFeature: tries its feature at random spots around the origin.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.RandomPatchConfiguration;

public class RandomPatchFeature extends Feature<RandomPatchConfiguration> {
    public RandomPatchFeature() {
        super(RandomPatchConfiguration.CODEC);
    }

    @Override
    public boolean place(RandomPatchConfiguration config, WorldGenLevel level, ChunkGenerator generator,
                         RandomSource random, BlockPos origin) {
        int xz = config.f_191302_() + 1;
        int y = config.f_191303_() + 1;
        int placed = 0;
        for (int i = 0; i < config.f_67907_(); i++) {
            // The difference of two draws, so spots gather near the origin.
            BlockPos at = new BlockPos(
                    origin.m_123341_() + random.m_188503_(xz) - random.m_188503_(xz),
                    origin.m_123342_() + random.m_188503_(y) - random.m_188503_(y),
                    origin.m_123343_() + random.m_188503_(xz) - random.m_188503_(xz));
            if (config.f_191304_().m_203334_().m_226377_(level, generator, random, at)) {
                placed++;
            }
        }
        return placed > 0;
    }
}
