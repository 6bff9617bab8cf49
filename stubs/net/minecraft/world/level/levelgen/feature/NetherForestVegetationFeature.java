// Stand-in for Minecraft's NetherForestVegetationFeature: scatters its plants on solid ground around the origin.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.NetherForestVegetationConfig;

public class NetherForestVegetationFeature extends Feature<NetherForestVegetationConfig> {
    public NetherForestVegetationFeature() {
        super(NetherForestVegetationConfig.CODEC);
    }

    @Override
    public boolean place(NetherForestVegetationConfig config, WorldGenLevel level, ChunkGenerator generator,
                         RandomSource random, BlockPos origin) {
        int width = Math.max(1, config.f_191259_);
        int height = Math.max(1, config.f_191260_);
        int placed = 0;
        for (int i = 0; i < width * width; i++) {
            BlockPos at = new BlockPos(
                    origin.m_123341_() + random.m_188503_(width) - random.m_188503_(width),
                    origin.m_123342_() + random.m_188503_(height) - random.m_188503_(height),
                    origin.m_123343_() + random.m_188503_(width) - random.m_188503_(width));
            BlockPos below = new BlockPos(at.m_123341_(), at.m_123342_() - 1, at.m_123343_());
            // Minecraft's version needs nylium under the origin and sets a plant only where it can
            // survive; this stub only wants air over a non-air block.
            if (level.m_7433_(at, BlockState::m_60795_) && !level.m_7433_(below, BlockState::m_60795_)) {
                level.m_7731_(at, config.f_67540_.m_213972_(random, at), 2);
                placed++;
            }
        }
        return placed > 0;
    }
}
