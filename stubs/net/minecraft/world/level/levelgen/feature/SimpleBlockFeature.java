// Stand-in for Minecraft's SimpleBlockFeature: puts its provider's block at the origin when that is air.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.SimpleBlockConfiguration;

public class SimpleBlockFeature extends Feature<SimpleBlockConfiguration> {
    public SimpleBlockFeature() {
        super(SimpleBlockConfiguration.CODEC);
    }

    @Override
    public boolean place(SimpleBlockConfiguration config, WorldGenLevel level, ChunkGenerator generator,
                         RandomSource random, BlockPos origin) {
        // Minecraft places only blocks that can survive here; this stub checks only for air.
        if (!level.m_7433_(origin, BlockState::m_60795_)) {
            return false;
        }
        BlockState state = config.f_68069_().m_213972_(random, origin);
        level.m_7731_(origin, state, 2);
        return true;
    }
}
