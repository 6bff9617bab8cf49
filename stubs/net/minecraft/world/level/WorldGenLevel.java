// Stand-in for Minecraft's WorldGenLevel: the world a feature places into. Only the methods the mod
// calls or answers (TreeGrower's stand-in level answers each one by name).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.ticks.LevelTickAccess;
import net.minecraft.world.ticks.TickPriority;

/**
 * This stub extends only the simulated reader and height accessor, whereas the game's
 * WorldGenLevel sits under ServerLevelAccessor and the level-access interfaces, so code typed
 * against those interfaces cannot take this stub.
 */
public interface WorldGenLevel extends LevelSimulatedReader, LevelHeightAccessor {
    BlockState m_8055_(BlockPos pos);

    FluidState m_6425_(BlockPos pos);

    boolean m_7731_(BlockPos pos, BlockState state, int flags);

    boolean m_6933_(BlockPos pos, BlockState state, int flags, int limit);

    boolean m_7471_(BlockPos pos, boolean moving);

    boolean m_7740_(BlockPos pos, boolean drop, Entity breaker, int limit);

    boolean m_46859_(BlockPos pos);

    RandomSource m_213780_();

    int m_6924_(Heightmap.Types type, int x, int z);

    BlockEntity m_7702_(BlockPos pos);

    boolean m_180807_(BlockPos pos);

    boolean m_5776_();

    long m_7328_();

    LevelTickAccess<Block> m_183326_();

    LevelTickAccess<Fluid> m_183324_();

    Holder<Biome> m_204166_(BlockPos pos);

    Holder<Biome> m_203675_(int quartX, int quartY, int quartZ);

    ChunkAccess m_6522_(int chunkX, int chunkZ, ChunkStatus status, boolean create);

    RegistryAccess m_9598_();

    ServerLevel m_6018_();

    DifficultyInstance m_6436_(BlockPos pos);

    MinecraftServer m_7654_();

    FeatureFlagSet m_246046_();

    DimensionType m_6042_();

    BiomeManager m_7062_();

    void m_186460_(BlockPos pos, Block block, int delay);

    void m_186464_(BlockPos pos, Block block, int delay, TickPriority priority);

    void m_186469_(BlockPos pos, Fluid fluid, int delay);

    void m_186473_(BlockPos pos, Fluid fluid, int delay, TickPriority priority);
}
