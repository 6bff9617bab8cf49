// Stand-in for Minecraft's DiskFeature: replaces the top block of every column within its radius of the origin.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.configurations.DiskConfiguration;

public class DiskFeature extends Feature<DiskConfiguration> {
    public DiskFeature() {
        super(DiskConfiguration.CODEC);
    }

    @Override
    public boolean place(DiskConfiguration config, WorldGenLevel level, ChunkGenerator generator,
                         RandomSource random, BlockPos origin) {
        int radius = config.radius().m_214085_(random);
        boolean placed = false;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (dx * dx + dz * dz > radius * radius) {
                    continue;
                }
                int x = origin.m_123341_() + dx;
                int z = origin.m_123343_() + dz;
                // The top block under any water; air or fluid there (an empty column) is left alone.
                BlockPos top = new BlockPos(x, level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1, z);
                if (level.m_7433_(top, state -> !state.m_60795_() && state.m_60819_().m_76178_())) {
                    level.m_7731_(top, config.stateProvider().m_213972_(random, top), 2);
                    placed = true;
                }
            }
        }
        return placed;
    }
}
