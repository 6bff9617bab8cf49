// Stand-in for Minecraft's FoliagePlacer: how wide and tall a canopy is and which leaves it sets.
package net.minecraft.world.level.levelgen.feature.foliageplacers;

import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.LevelSimulatedReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.FeatureCodecs;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;

public abstract class FoliagePlacer {
    /** Encodes as {"type": ..., "radius": int provider, "offset": int provider, ...}. */
    public static final Codec<FoliagePlacer> f_68519_ = FeatureCodecs.dispatch(FoliagePlacer::type, FoliagePlacer::codecOf);

    /**
     * Minecraft's codec keeps radius and offset within 0 to 16; nothing here bounds them.
     */
    protected final IntProvider radius;
    protected final IntProvider offset;

    protected FoliagePlacer(IntProvider radius, IntProvider offset) {
        this.radius = radius;
        this.offset = offset;
    }

    // The built-in kind is looked up when asked for, since the subclass cannot be read while this class loads.
    private static Codec<? extends FoliagePlacer> codecOf(String type) {
        return type.equals("minecraft:blob_foliage_placer") ? BlobFoliagePlacer.CODEC : null;
    }

    /** The type name this placer is written with. */
    protected abstract String type();

    /** How many layers of leaves a tree of this height gets. */
    public abstract int m_214116_(RandomSource random, int height, TreeConfiguration config);

    /** The canopy radius. */
    public int m_214117_(RandomSource random, int trunkHeight) {
        return radius.m_214085_(random);
    }

    /** Sets the leaves around one attachment point. */
    public void m_271927_(LevelSimulatedReader level, FoliageSetter leaves, RandomSource random,
                          TreeConfiguration config, int height, FoliageAttachment attachment,
                          int foliageHeight, int foliageRadius) {
        placeFoliage(level, leaves, random, config, attachment, foliageHeight, foliageRadius,
                offset.m_214085_(random));
    }

    protected abstract void placeFoliage(LevelSimulatedReader level, FoliageSetter leaves, RandomSource random,
                                         TreeConfiguration config, FoliageAttachment attachment,
                                         int foliageHeight, int foliageRadius, int offset);

    /** Sets one leaf where there is air and no leaf yet. */
    protected static void leaf(LevelSimulatedReader level, FoliageSetter leaves, RandomSource random,
                               TreeConfiguration config, BlockPos at) {
        // Minecraft also lets a leaf replace plants and other replaceable blocks, and waterlogs it
        // in water; this stub sets one only on air.
        if (!leaves.m_271808_(at) && level.m_7433_(at, BlockState::m_60795_)) {
            leaves.m_271838_(at, config.f_161213_.m_213972_(random, at));
        }
    }

    /** Where leaves are set, and what asks whether one is already there. */
    public interface FoliageSetter {
        void m_271838_(BlockPos pos, BlockState state);

        boolean m_271808_(BlockPos pos);
    }

    /** A point a trunk offers foliage: where, how much wider, and whether the trunk is two wide. */
    public static class FoliageAttachment {
        private final BlockPos pos;
        private final int radiusOffset;
        private final boolean doubleTrunk;

        public FoliageAttachment(BlockPos pos, int radiusOffset, boolean doubleTrunk) {
            this.pos = pos;
            this.radiusOffset = radiusOffset;
            this.doubleTrunk = doubleTrunk;
        }

        public BlockPos pos() {
            return pos;
        }

        public int radiusOffset() {
            return radiusOffset;
        }

        public boolean doubleTrunk() {
            return doubleTrunk;
        }
    }
}
