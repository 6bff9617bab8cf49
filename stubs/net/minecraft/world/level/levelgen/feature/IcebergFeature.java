// Stand-in for Minecraft's IcebergFeature: a plain cone of its block standing on the origin.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.BlockStateConfiguration;

public class IcebergFeature extends Feature<BlockStateConfiguration> {
    public IcebergFeature() {
        super(BlockStateConfiguration.CODEC);
    }

    @Override
    public boolean place(BlockStateConfiguration config, WorldGenLevel level, ChunkGenerator generator,
                         RandomSource random, BlockPos origin) {
        // Minecraft's iceberg also reaches under the water and adds snow; this stub only stacks
        // shrinking discs up from the origin.
        int height = 4 + random.m_188503_(5);
        int radius = 2 + random.m_188503_(3);
        for (int dy = 0; dy < height; dy++) {
            // The radius shrinks evenly to nothing at the top.
            int r = radius * (height - dy) / height;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (dx * dx + dz * dz <= r * r) {
                        level.m_7731_(new BlockPos(origin.m_123341_() + dx, origin.m_123342_() + dy,
                                origin.m_123343_() + dz), config.f_67547_, 2);
                    }
                }
            }
        }
        return true;
    }
}
