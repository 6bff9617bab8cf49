package mobius.voxyseedgen.terrain;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.FungusBlock;
import net.minecraft.world.level.block.MushroomBlock;
import net.minecraft.world.level.block.NetherSproutsBlock;
import net.minecraft.world.level.block.RootsBlock;
import net.minecraft.world.level.block.WaterlilyBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;

/**
 * Which foliage a column carries, decided from the seed and the column's position alone.
 *
 * <p>A kind is either scattered, with a fixed chance per column, or patched, growing only inside square
 * patches that are themselves rolled per cell. Kinds are tried in order, and a kind whose plant cannot
 * stand on the block below leaves the column to the kinds behind it.
 */
public final class FoliageCover {
    /**
     * One random per thread, so calls on different threads never interleave their draws.
     */
    private static final ThreadLocal<RandomSource> RANDOM = ThreadLocal.withInitial(() -> RandomSource.m_216335_(0));
    private static final ThreadLocal<BlockPos.MutableBlockPos> AT = ThreadLocal.withInitial(
        BlockPos.MutableBlockPos::new);

    private FoliageCover() {}

    /**
     * One plant a biome grows.
     *
     * @param perColumn Chance a column grows this kind when scattered. Zero when patched.
     * @param patchSide Side of the square patch this kind grows in, in columns, or zero when scattered.
     * @param patchChance Chance a given patch grows this kind at all.
     * @param withinPatch Chance a column inside a growing patch grows this kind.
     * @param share Chance a column in the biome grows this kind at all.
     */
    public record Kind(BlockStateProvider provider, double perColumn, int patchSide, double patchChance,
        double withinPatch, double share) {

        /** A kind laid down with a fixed chance per column, not clumped. */
        public static Kind scattered(BlockStateProvider provider, double perColumn) {
            // A scattered kind's share is its per-column chance, since every column rolls once.
            return new Kind(provider, perColumn, 0, 0, 0, perColumn);
        }

        public static Kind patched(BlockStateProvider provider, int patchSide, double patchChance,
            double withinPatch) {
            // A patched kind's share is the patch chance times the in-patch chance, e.g. 0.25 and
            // 0.8 give 0.2.
            return new Kind(provider, 0.0, patchSide, patchChance, withinPatch, patchChance * withinPatch);
        }
    }

    /**
     * The foliage a biome grows, in the order its kinds get first claim, and the combined chance that a
     * column carries any of it.
     */
    public record Cover(Kind[] kinds, double perColumn) {
        /**
         * @return The cover these kinds make, or {@code null} when the biome bears none.
         */
        public static Cover of(List<Kind> kinds) {
            if (kinds.isEmpty()) {
                return null;
            }

            double carried = 0;
            for (Kind kind : kinds) {
                // This is the union of independent chances, one minus the product of misses.
                // Shares 0.5 and 0.2 give 0.5 + 0.2 - 0.1 = 0.6.
                carried += kind.share() - carried * kind.share();
            }

            // Kinds whose shares are all zero bear nothing, the same as an empty list.
            if (carried <= 0) {
                return null;
            }

            return new Cover(kinds.toArray(new Kind[0]), carried);
        }
    }

    /**
     * The plant standing over a column, bottom block first, or {@code null} when it carries none. The
     * answer depends only on the seed and the column, so it is the same whenever it is asked.
     */
    public static BlockState[] at(long seed, int x, int y, int z, BlockState under, Cover cover) {
        if (cover == null) {
            return null;
        }

        for (int index = 0; index < cover.kinds().length; index++) {
            Kind kind = cover.kinds()[index];
            // Each kind draws its own hash so that different kinds do not claim the same columns.
            long entropy = mix(seed ^ (index * 7146057691288625177L) ^ ((long) x * 0x9E3779B97F4A7C15L) ^ ((long) z * 0xC2B2AE3D27D4EB4FL));
            // A kind that does not claim the column leaves it to the kinds behind it.
            if (!claims(kind, seed, index, x, z, entropy)) {
                continue;
            }

            // A claimed column whose ground does not carry the plant is passed on to the kinds behind it.
            RandomSource random = RANDOM.get();
            random.m_188584_(entropy);
            BlockState plant = kind.provider().m_213972_(random, AT.get().m_122178_(x, y, z));

            if (standsOnGround(plant) && standsOn(plant, under)) {
                // Both halves come from the one provided state, so they match in every property
                // except the half.
                if (plant.m_60734_() instanceof DoublePlantBlock) {
                    return new BlockState[] {
                        plant.m_61124_(DoublePlantBlock.f_52858_, DoubleBlockHalf.LOWER),
                        plant.m_61124_(DoublePlantBlock.f_52858_, DoubleBlockHalf.UPPER)
                    };
                }
                return new BlockState[] {plant};
            }
        }

        // Reached when no kind claims the column, or every claiming kind's plant failed its ground
        // test.
        return null;
    }

    private static boolean claims(Kind kind, long seed, int index, int x, int z, long entropy) {
        // The top 53 bits scaled by 2^-53 give an even draw in [0, 1); all top bits set gives just
        // under 1.
        double column = (entropy >>> 11) * 0x1.0p-53;
        if (kind.patchSide() <= 0) {
            return column < kind.perColumn();
        }

        // Each cell of the grid may hold one patch centred somewhere inside it; the column grows the kind
        // only when it lies within reach of the centre of a growing patch in its own or a neighbouring cell.
        int side = kind.patchSide();
        // An odd side is covered exactly: side 5 gives reach 2, a 5 by 5 patch. An even side 4
        // gives reach 1, only 3 by 3.
        int reach = (side - 1) / 2;
        // floorDiv keeps negative columns in the right cell: x = -1 with side 5 lands in cell -1,
        // not 0.
        int cellX = Math.floorDiv(x, side);
        int cellZ = Math.floorDiv(z, side);
        // The reach is always less than the side, so a patch spills at most into adjacent cells.
        // Checking the 3 by 3 neighbourhood is enough.
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                long patch = mix(seed ^ (index * 9217519529733652481L) ^ ((long) (cellX + dx) * 0xBF58476D1CE4E5B9L) ^ ((long) (cellZ + dz) * 0x94D049BB133111EBL));
                if ((patch >>> 11) * 0x1.0p-53 >= kind.patchChance()) {
                    continue;
                }

                // The offset is always in [0, side - 1], so the centre stays inside its own cell.
                int middleX = (cellX + dx) * side + (int) ((patch >>> 20) & 0xFFFFL) % side;
                int middleZ = (cellZ + dz) * side + (int) ((patch >>> 36) & 0xFFFFL) % side;
                if (Math.abs(x - middleX) <= reach && Math.abs(z - middleZ) <= reach) {
                    // Every patch of a kind uses the same in-patch chance and the same column
                    // draw, so which overlapping patch is found first does not matter.
                    return column < kind.withinPatch();
                }
            }
        }

        return false;
    }

    /** A bush rises from the ground, a lily floats on the water it sits over rather than standing in it. */
    static boolean standsOnGround(BlockState plant) {
        return plant.m_60734_() instanceof BushBlock && !(plant.m_60734_() instanceof WaterlilyBlock);
    }

    /** Whether the block below can carry the plant. */
    static boolean standsOn(BlockState plant, BlockState under) {
        // With no block below, nothing can stand.
        if (under == null) return false;
        if (plant.m_60734_() instanceof MushroomBlock) return under.m_60815_();
        if (plant.m_60734_() instanceof RootsBlock || plant.m_60734_() instanceof NetherSproutsBlock) {
            return under.m_204336_(BlockTags.f_13077_) || under.m_60713_(Blocks.f_50136_) || onDirt(under);
        }
        if (plant.m_60734_() instanceof FungusBlock) {
            return under.m_204336_(BlockTags.f_13077_) || under.m_60713_(Blocks.f_50195_) || under.m_60713_(Blocks.f_50136_) || onDirt(under);
        }
        return onDirt(under);
    }

    private static boolean onDirt(BlockState under) {
        return under.m_204336_(BlockTags.f_144274_) || under.m_60713_(Blocks.f_50093_);
    }

    private static long mix(long value) {
        value += 0x9E3779B97F4A7C15L;
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;

        return value ^ (value >>> 31);
    }
}
