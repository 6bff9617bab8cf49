// Stand-in for Minecraft's NoiseBasedChunkGenerator: base columns from the router's final density, without aquifers or surface rules.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** Solid (the default block) where the final density is above 0, else the default fluid below sea level, else air. */
public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(final BiomeSource biomeSource, final Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    public Holder<NoiseGeneratorSettings> m_224341_() {
        return this.settings;
    }

    @Override
    public int m_6337_() {
        return this.settings.m_203334_().f_64444_();
    }

    @Override
    public int m_214096_(final int x, final int z, final Heightmap.Types type, final LevelHeightAccessor height,
            final RandomState randomState) {
        // Only the two ocean-floor types skip fluid here, whereas Minecraft tests each block with
        // the heightmap type's own predicate.
        final boolean fluidCounts = type != Heightmap.Types.OCEAN_FLOOR_WG && type != Heightmap.Types.OCEAN_FLOOR;
        final int bottom = this.bottom(height);
        final DensityFunction density = randomState.m_224578_().f_209391_();
        for (int y = this.top(height) - 1; y >= bottom; y--) {
            // Final density is evaluated directly at every block y, while Minecraft interpolates
            // it across noise cells, so heights can differ slightly.
            if (density.m_207386_(new Point(x, y, z)) > 0.0
                    || fluidCounts && y < this.m_6337_()) {
                return y + 1;
            }
        }
        return bottom;
    }

    @Override
    public NoiseColumn m_214184_(final int x, final int z, final LevelHeightAccessor height,
            final RandomState randomState) {
        final NoiseGeneratorSettings settings = this.settings.m_203334_();
        final int bottom = this.bottom(height);
        final BlockState[] column = new BlockState[Math.max(0, this.top(height) - bottom)];
        final DensityFunction density = randomState.m_224578_().f_209391_();
        final BlockState air = Blocks.f_50016_.m_49966_();
        for (int i = 0; i < column.length; i++) {
            final int y = bottom + i;
            // Each y reads density on its own, with no cell caching, so a column costs one full
            // router evaluation per block.
            column[i] = density.m_207386_(new Point(x, y, z)) > 0.0 ? settings.f_64440_()
                    : y < settings.f_64444_() ? settings.f_64441_() : air;
        }
        return new NoiseColumn(bottom, column);
    }

    /** The lowest y both the settings and the level hold. */
    private int bottom(final LevelHeightAccessor height) {
        return Math.max(this.settings.m_203334_().f_64439_().f_158688_(), height.m_141937_());
    }

    /** One above the highest y both hold. */
    private int top(final LevelHeightAccessor height) {
        final NoiseSettings noise = this.settings.m_203334_().f_64439_();
        return Math.min(noise.f_158688_() + noise.f_64508_(), height.m_141937_() + height.m_141928_());
    }

    private record Point(int m_207115_, int m_207114_, int m_207113_) implements DensityFunction.FunctionContext {
    }
}
