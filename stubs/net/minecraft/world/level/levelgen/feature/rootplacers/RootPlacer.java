// Stand-in for Minecraft's RootPlacer: where a trunk starts above its roots, and which roots it sets.
package net.minecraft.world.level.levelgen.feature.rootplacers;

import com.mojang.serialization.Codec;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelSimulatedReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.FeatureCodecs;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;

/**
 * Minecraft's also holds a root block provider and a sampled trunk offset that sets the trunk
 * origin; here subclasses decide.
 */
public abstract class RootPlacer {
    /** No kind of root placer is modelled here, so the codec reads and writes none. */
    public static final Codec<RootPlacer> CODEC = FeatureCodecs.dispatch(RootPlacer::type, type -> null);

    /** The type name this placer is written with. */
    protected abstract String type();

    /** Where the trunk starts, given the tree's origin. */
    public abstract BlockPos m_225891_(BlockPos origin, RandomSource random);

    /** Sets the roots; false when they could not go. */
    public abstract boolean m_213684_(LevelSimulatedReader level, BiConsumer<BlockPos, BlockState> roots,
                                      RandomSource random, BlockPos origin, BlockPos trunkOrigin,
                                      TreeConfiguration config);
}
