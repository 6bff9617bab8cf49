package mobius.voxyseedgen.terrain;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BambooLeaves;

/**
 * Bamboo stalk spans: plain stem with small leaves, large leaves and a large-leaved tip on top.
 */
final class BambooStalks {
    private static final BlockState STEM = Blocks.f_50571_.m_49966_()
            .m_61124_(BambooStalkBlock.f_260603_, 1);
    private static final BlockState SMALL = STEM.m_61124_(BambooStalkBlock.f_260716_, BambooLeaves.SMALL);
    private static final BlockState LARGE = STEM.m_61124_(BambooStalkBlock.f_260716_, BambooLeaves.LARGE);
    /**
     * Built on LARGE, so the tip keeps large leaves.
     */
    private static final BlockState TIP = LARGE.m_61124_(BambooStalkBlock.f_260694_, 1);

    private BambooStalks() {
    }

    /**
     * Emits one stalk over {@code bottom..top}; stalks shorter than three blocks are plain stem, taller
     * ones get leaves on the top three.
     */
    static void add(final ColumnSpans column, final int bottom, final int top, final Holder<Biome> biome) {
        // Spans share their ends. For bottom 10 and top 15: stem 10..12, small 12..13, large
        // 13..14, tip 14..15.
        final int height = top - bottom;
        // Empty or inverted ranges emit nothing.
        if (height <= 0) {
            return;
        }
        if (height < 3) {
            column.add(bottom, top, STEM, biome);
            return;
        }
        // At height exactly 3 this stem span runs from bottom to bottom.
        column.add(bottom, top - 3, STEM, biome);
        column.add(top - 3, top - 2, SMALL, biome);
        column.add(top - 2, top - 1, LARGE, biome);
        column.add(top - 1, top, TIP, biome);
    }
}
