// Stand-in for Minecraft's TrunkPlacer: how tall a trunk grows and which logs it sets.
package net.minecraft.world.level.levelgen.feature.trunkplacers;

import com.mojang.serialization.Codec;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelSimulatedReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.FeatureCodecs;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;
import net.minecraft.world.level.levelgen.feature.foliageplacers.FoliagePlacer;

public abstract class TrunkPlacer {
    /** Encodes as {"type": ..., "base_height": ..., "height_rand_a": ..., "height_rand_b": ..., ...}. */
    public static final Codec<TrunkPlacer> f_70262_ = FeatureCodecs.dispatch(TrunkPlacer::type, TrunkPlacer::codecOf);

    protected final int baseHeight;
    protected final int heightRandA;
    protected final int heightRandB;

    protected TrunkPlacer(int baseHeight, int heightRandA, int heightRandB) {
        this.baseHeight = baseHeight;
        this.heightRandA = heightRandA;
        this.heightRandB = heightRandB;
    }

    // The built-in kind is looked up when asked for, since the subclass cannot be read while this class loads.
    private static Codec<? extends TrunkPlacer> codecOf(String type) {
        // Only the straight placer is known here, and other names give null, unlike Minecraft,
        // which also registers forking, giant, fancy and other placers.
        return type.equals("minecraft:straight_trunk_placer") ? StraightTrunkPlacer.CODEC : null;
    }

    /** The type name this placer is written with. */
    protected abstract String type();

    /** The trunk height: the base plus up to each random part. */
    public int m_226153_(RandomSource random) {
        return baseHeight + random.m_188503_(heightRandA + 1) + random.m_188503_(heightRandB + 1);
    }

    /** Sets the logs and gives where foliage goes. */
    public abstract List<FoliagePlacer.FoliageAttachment> m_213934_(LevelSimulatedReader level,
            BiConsumer<BlockPos, BlockState> logs, RandomSource random, int height, BlockPos origin,
            TreeConfiguration config);
}
