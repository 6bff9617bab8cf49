// Stand-in for Minecraft's LevelSimulatedReader: the reads a tree growth may make of a world.
package net.minecraft.world.level;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

/**
 * Declares only the read queries a simulated level answers: block and fluid tests, block entity
 * lookup by type, and heightmap position.
 */
public interface LevelSimulatedReader {
    boolean m_7433_(BlockPos pos, Predicate<BlockState> test);

    boolean m_142433_(BlockPos pos, Predicate<FluidState> test);

    <T extends BlockEntity> Optional<T> m_141902_(BlockPos pos, BlockEntityType<T> type);

    BlockPos m_5452_(Heightmap.Types type, BlockPos pos);
}
