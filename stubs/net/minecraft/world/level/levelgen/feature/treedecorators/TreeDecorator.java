// Stand-in for Minecraft's TreeDecorator: adds blocks to a grown tree.
package net.minecraft.world.level.levelgen.feature.treedecorators;

import com.mojang.serialization.Codec;
import java.util.Set;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelSimulatedReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.FeatureCodecs;

public abstract class TreeDecorator {
    /** No kind of tree decorator is modelled here, so the codec reads and writes none. */
    public static final Codec<TreeDecorator> CODEC = FeatureCodecs.dispatch(TreeDecorator::type, type -> null);

    /** The type name this decorator is written with. */
    protected abstract String type();

    public abstract void m_214187_(Context context);

    /** What a decorator sees: the level, where to set blocks, the random, and the tree's logs, leaves and roots. */
    public static class Context {
        private final LevelSimulatedReader level;
        /**
         * The setter is stored but no method of this stub uses it, unlike Minecraft's Context,
         * which sets blocks through it with setBlock and placeVine.
         */
        private final BiConsumer<BlockPos, BlockState> setter;
        private final RandomSource random;
        private final Set<BlockPos> logs;
        private final Set<BlockPos> leaves;
        private final Set<BlockPos> roots;

        public Context(LevelSimulatedReader level, BiConsumer<BlockPos, BlockState> setter, RandomSource random,
                       Set<BlockPos> logs, Set<BlockPos> leaves, Set<BlockPos> roots) {
            this.level = level;
            this.setter = setter;
            this.random = random;
            this.logs = logs;
            this.leaves = leaves;
            this.roots = roots;
        }

        public LevelSimulatedReader level() {
            return level;
        }

        public RandomSource random() {
            return random;
        }

        public Set<BlockPos> logs() {
            return logs;
        }

        public Set<BlockPos> leaves() {
            return leaves;
        }

        public Set<BlockPos> roots() {
            return roots;
        }
    }
}
