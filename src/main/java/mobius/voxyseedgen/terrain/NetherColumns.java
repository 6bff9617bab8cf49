package mobius.voxyseedgen.terrain;

import java.util.concurrent.atomic.AtomicLong;

import mobius.voxyseedgen.sample.SeedColumnSampler;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Emits one Nether column into its {@link ColumnSpans}.
 */
public final class NetherColumns {
    /** Counters reported by {@link #summary()}. */
    private static final AtomicLong COLUMNS = new AtomicLong();
    private static final AtomicLong RUNS = new AtomicLong();
    private static final AtomicLong SAMPLES = new AtomicLong();

    /**
     * One line of per-column averages: runs emitted and noise samples taken,
     * e.g. {@code nether: 3366296 columns, 1.1 runs, 9.0 samples each}.
     */
    public static String summary() {
        // Floored at 1 so the averages do not divide by zero before any column is built. The
        // printed count still shows the raw value.
        final long columns = Math.max(1L, COLUMNS.get());
        return String.format("nether: %d columns, %.1f runs, %.1f samples each",
            COLUMNS.get(), (double) RUNS.get() / columns, (double) SAMPLES.get() / columns);
    }

    /**
     * Upper bound on runs in one column; the march stops at the bound and
     * closes the column with the run it is in.
     */
    private static final int MAX_RUNS = 20;
    private static final int LAMP_LEVEL = 15;
    /**
     * Open blocks below this height, up to y 31, are lava, and lava spans carry LAMP_LEVEL light.
     */
    private static final int LAVA_LEVEL = 32;
    /** Sky light; the Nether has none. */
    private static final int AIR_LEVEL = 0;

    private NetherColumns() {}

    /** Maps a block state before it is emitted. */
    public interface BlockWrapping {
        BlockState wrap(BlockState state);
    }

    /**
     * The blocks of the solid runs: {@code floor} on top, {@code ceiling} underneath,
     * {@code filler} between, and the biome every span carries.
     */
    public record Palette(BlockState floor, BlockState ceiling, BlockState filler,
                          Holder<Biome> biome) {}

    /**
     * Reads solid-run blocks from a biome surface rule.
     */
    public static final class ReadGround {
        public BiomeSurfaces.Rule rule;
        public Holder<Biome> biome;
        public BlockWrapping blocks;
        /** Used where the rule gives no block. */
        public BlockState fallback;

        private BlockState at(final int worldX, final int y, final int worldZ,
                              final int depth, final int bottom, final int fluidTop) {
            final BlockState state = rule.blockAt(biome, worldX, y, worldZ, depth, bottom, fluidTop);
            return state == null ? fallback : this.blocks.wrap(state);
        }
    }

    /** Run table of one column; reused across columns. */
    public static final class Profile {
        /** The column bottom plus up to {@link #MAX_RUNS} further boundaries. */
        private final int[] bounds = new int[MAX_RUNS + 1];
        /**
         * Runs are numbered 0 to count - 1. Run i covers [bounds[i], bounds[i + 1]).
         */
        private int count;
        private boolean startsSolid;

        /** Solid/open at run {@code index}. Runs alternate, so parity carries it. */
        private boolean solidRun(final int index) {
            // E.g. startsSolid true makes runs 0, 2, 4 solid and 1, 3 open.
            return this.startsSolid == ((index & 1) == 0);
        }
    }

    /**
     * Emits the column into {@code column}: solid runs as ground, open runs as
     * lava below the lava level and air above it, with foliage and the feature
     * cover ({@link #emitCover}) in the open runs.
     */
    public static void build(
        final ColumnSpans column,
        final SeedColumnSampler sampler,
        final Profile profile,
        final NetherGround ground,
        final NetherBiomes biome,
        final NetherFeatures.Cover cover,
        final BlockWrapping blocks,
        final TerrainSettings settings,
        final long seed,
        final int worldX, final int worldZ,
        final int minY, final int maxY,
        final Palette palette,
        final BlockState air, final BlockState lava, final BlockState bedrock,
        final BlockState basalt, final BlockState fire, final BlockState brick,
        final ReadGround read,
        final NetherFeatures.ReadTrees readTrees,
        final TreeTemplate.Column built,
        final int builtBase) {
        COLUMNS.incrementAndGet();
        march(sampler, profile, worldX, worldZ, minY, maxY);

        // Cover geometry: built columns override the feature sample.
        final boolean coverDecided;
        // A built column takes the place of the feature sample and sits at builtBase.
        if (built != null) {
            cover.clear();
            cover.spans = built;
            cover.base = builtBase;
            coverDecided = true;
        } else {
            coverDecided = NetherFeatures.sample(seed, sampler, ground, biome, worldX, worldZ,
                cover, settings.trees(), settings.structures(), readTrees);
        }
        final boolean coverEmits = coverDecided && (cover.spans != null
            || cover.fortress != null || cover.canopy != null
            || cover.shape != NetherFeatures.Shape.NONE);

        // The cover's height range; empty where nothing covers the column.
        final int coverBottom;
        final int coverTop;
        if (coverEmits) {
            int bottom = cover.base;
            // A canopy-only cover starts at the trunk's last block (trunkTop - 1), or at the leaf
            // bottom when there is no trunk.
            if (cover.spans == null && cover.canopy != null) {
                bottom = cover.canopy.trunk ? cover.canopy.trunkTop - 1 : cover.canopy.leafBottom;
            }
            coverBottom = bottom;
            coverTop = cover.spans != null ? cover.base + cover.spans.top()
                : cover.canopy != null ? cover.canopy.leafTop : cover.shapeTop;
        } else {
            // An empty range: MAX_VALUE at the bottom and MIN_VALUE at the top, so every run test
            // below finds no cover.
            coverBottom = Integer.MAX_VALUE;
            coverTop = Integer.MIN_VALUE;
        }

        final boolean supported = cover.fortress != null
            && NetherFortressShapes.supportsAt(cover.fortress, worldX, worldZ);
        // Where the fortress is supported, the cover reaches down to the floor
        // of the open run it stands in.
        final int floorY = supported ? openRunFloor(profile, coverBottom) : coverBottom;

        for (int i = 0; i < profile.count; i++) {
            final int from = profile.bounds[i];
            final int to = profile.bounds[i + 1];
            // Skips zero-height runs so they add no span and count no run.
            if (to <= from) continue; // empty run
            RUNS.incrementAndGet();
            if (profile.solidRun(i)) {
                emitSolid(column, profile, from, to, minY, maxY, palette, bedrock, read, worldX, worldZ);
                continue;
            }

            int cursor = from;
            // Foliage grows only in an open run that sits directly on a solid run. Its shoots are
            // cut off at the run's top.
            if (settings.foliage() && i > 0 && profile.solidRun(i - 1)) {
                final BlockState[] foliage = FoliageCover.at(seed, worldX, from, worldZ, palette.floor(),
                    BiomeTrees.foliageFor(palette.biome()));
                if (foliage != null) {
                    for (final BlockState shoot : foliage) {
                        if (cursor >= to) break;
                        column.add(cursor - minY, cursor + 1 - minY, blocks.wrap(shoot),
                            palette.biome(), lightAt(cursor), AIR_LEVEL);
                        cursor++;
                    }
                }
            }

            // Open space below the cover, the cover, then open space above it.
            final int coverLo = Math.max(cursor, floorY);
            // No cover in this run: there is none, it ends at or below the cursor, or it starts at
            // or above the run's top.
            if (!coverEmits || coverTop <= cursor || floorY >= to) {
                emitOpen(column, profile, cursor, to, minY, palette, air, lava);
                continue;
            }

            emitOpen(column, profile, cursor, coverLo, minY, palette, air, lava);
            final int coverHi = Math.min(to, coverTop);
            // emitCover returns where it stopped, and the rest of the run is filled as open space.
            cursor = emitCover(column, cover, profile, supported, coverLo, coverHi, minY, palette, air,
                blocks, basalt, fire, brick, worldX, worldZ);
            emitOpen(column, profile, cursor, to, minY, palette, air, lava);
        }
    }

    // ---- the run survey ----------------------------------------------------

    /**
     * Top block of the highest solid run below the column's last run, or
     * {@link Integer#MIN_VALUE} if there is none or it lies below the lava level.
     */
    static int floorOf(final SeedColumnSampler sampler, final Profile profile,
                       final int worldX, final int worldZ, final int minY, final int maxY) {
        march(sampler, profile, worldX, worldZ, minY, maxY);
        // Starts at count - 2, so the last run is never taken as the floor.
        for (int i = profile.count - 2; i >= 0; i--) {
            if (profile.solidRun(i)) {
                final int top = profile.bounds[i + 1] - 1; // top block of the solid run
                return top < LAVA_LEVEL ? Integer.MIN_VALUE : top;
            }
        }
        return Integer.MIN_VALUE;
    }

    private static int emitCover(final ColumnSpans column, final NetherFeatures.Cover cover,
                                 final Profile profile, final boolean supported, final int fromY, final int toY,
                                 final int minY, final Palette palette, final BlockState air,
                                 final BlockWrapping blocks, final BlockState basalt,
                                 final BlockState fire, final BlockState brick,
                                 final int worldX, final int worldZ) {
        if (cover.fortress != null) {
            return NetherFortressShapes.emit(column, cover.fortress, supported, worldX, worldZ, fromY, toY,
                minY, brick, air, palette.biome(), lightAt(fromY), AIR_LEVEL);
        }
        if (cover.shape != NetherFeatures.Shape.NONE) {
            if (toY <= fromY) return fromY;
            final boolean flame = cover.shape == NetherFeatures.Shape.FIRE;
            column.add(fromY - minY, toY - minY, flame ? fire : basalt, palette.biome(),
                flame ? LAMP_LEVEL : lightAt(fromY), AIR_LEVEL);
            return toY;
        }
        if (cover.spans == null && cover.canopy != null && cover.canopy.species != null) {
            int cursor = fromY;
            final TreeCover.Canopy c = cover.canopy;
            if (c.trunk) {
                final int trunkTop = Math.min(toY, c.trunkTop);
                if (trunkTop > cursor) {
                    column.add(cursor - minY, trunkTop - minY, blocks.wrap(c.species.log()),
                        palette.biome(), lightAt(cursor), AIR_LEVEL);
                    cursor = trunkTop;
                }
            }
            final int leavesFrom = Math.max(cursor, c.leafBottom);
            final int leavesTo = Math.min(toY, c.leafTop);
            if (leavesTo > leavesFrom) {
                if (leavesFrom > cursor) {
                    column.add(cursor - minY, leavesFrom - minY, air, palette.biome(), lightAt(cursor), AIR_LEVEL);
                }
                column.add(leavesFrom - minY, leavesTo - minY, blocks.wrap(c.species.leaves()),
                    palette.biome(), lightAt(leavesFrom), AIR_LEVEL);
                cursor = leavesTo;
            }
            return cursor;
        }
        if (cover.spans == null) return fromY;
        int cursor = fromY;
        for (final TreeTemplate.Span span : cover.spans.spans()) {
            final int from = Math.max(cursor, cover.base + span.bottom());
            final int to = Math.min(toY, cover.base + span.top());
            if (to <= from) continue;
            if (from > cursor) {
                column.add(cursor - minY, from - minY, air, palette.biome(), lightAt(cursor), AIR_LEVEL);
            }
            column.add(from - minY, to - minY, blocks.wrap(span.state()), palette.biome(), lightAt(from), AIR_LEVEL);
            cursor = to;
        }
        return cursor;
    }

    /**
     * Marches {@code [minY, maxY)} of the column at noise-cell resolution,
     * bisecting every flip between solid and open down to a one-block boundary.
     */
    private static void march(final SeedColumnSampler sampler, final Profile profile,
                              final int worldX, final int worldZ, final int minY, final int maxY) {
        final int stride = sampler.cellHeight();
        // Last block of the column; samples never go past it.
        final int top = maxY - 1;
        boolean solid = sampler.solidAt(worldX, minY, worldZ);
        profile.startsSolid = solid;
        profile.count = 0;
        profile.bounds[0] = minY;
        int samples = 1;
        int y = minY;
        // Stops at MAX_RUNS - 1 flips so the closing bound fits at bounds[MAX_RUNS].
        while (y < top && profile.count < MAX_RUNS - 1) {
            final int next = Math.min(y + stride, top);
            final boolean sample = sampler.solidAt(worldX, next, worldZ);
            samples++;
            // Only a stride whose two ends differ is bisected. A change that flips back within one
            // stride leaves both samples equal and is not recorded.
            if (sample != solid) {
                final int flip = crossing(sampler, worldX, worldZ, y, next, solid);
                profile.bounds[++profile.count] = flip;
                // Counted as an estimate from the stride, not as calls made.
                samples += crossingSamples(stride);
                solid = sample;
            }
            y = next;
        }
        profile.bounds[++profile.count] = maxY;
        SAMPLES.addAndGet(samples);
    }

    /**
     * First block in {@code (below, above]} whose state differs from {@code solid},
     * found by bisection; the state at {@code below} is {@code solid} and the
     * state at {@code above} is not.
     */
    private static int crossing(final SeedColumnSampler sampler, final int worldX, final int worldZ,
                                int below, int above, final boolean solid) {
        while (above - below > 1) {
            // Written this way rather than as (below + above) / 2 so the sum cannot overflow. The
            // rule holds each step: below matches solid and above does not. E.g. 8..16 narrows in
            // 3 steps to adjacent blocks.
            final int mid = below + ((above - below) >> 1);
            if (sampler.solidAt(worldX, mid, worldZ) == solid) {
                below = mid;
            } else {
                above = mid;
            }
        }
        return above;
    }

    /** Samples one bisection over a stride takes. */
    private static int crossingSamples(final int stride) {
        // ceil(log2(stride)) for a stride of 2 or more, e.g. 8 gives 3 and 5 gives 3. A stride of
        // 1 still counts 1.
        return 32 - Integer.numberOfLeadingZeros(Math.max(1, stride - 1));
    }

    // ---- emission ----------------------------------------------------------

    private static void emitOpen(final ColumnSpans column, final Profile profile, final int fromY, final int toY,
                                 final int minY, final Palette palette, final BlockState air, final BlockState lava) {
        if (toY <= fromY) return;
        // E.g. an open run 20..40 gives lava at 20..32 and air at 32..40. The air starts at light
        // lightAt(32) = 15.
        final int lavaTop = Math.min(toY, LAVA_LEVEL);
        if (lavaTop > fromY) {
            column.add(fromY - minY, lavaTop - minY, lava, palette.biome(), LAMP_LEVEL, AIR_LEVEL);
        }
        if (toY > lavaTop) {
            final int airFrom = Math.max(fromY, lavaTop);
            column.add(airFrom - minY, toY - minY, air, palette.biome(), lightAt(airFrom), AIR_LEVEL);
        }
    }

    /** Bottom of the open run containing {@code blockY}, or {@code blockY} if none does. */
    private static int openRunFloor(final Profile profile, final int blockY) {
        for (int i = 0; i < profile.count; i++) {
            // Matches blockY in [bottom, top), as the run covers it. A blockY equal to a run's top
            // is the first block of the run above.
            if (!profile.solidRun(i) && blockY >= profile.bounds[i] && blockY < profile.bounds[i + 1]) {
                return profile.bounds[i];
            }
        }
        return blockY;
    }

    /**
     * Bedrock at the column's ends, otherwise underside, filler and top blocks,
     * read from the ground rule when one is given, else from the palette.
     */
    private static void emitSolid(final ColumnSpans column, final Profile profile, final int fromY, final int toY,
                                  final int minY, final int maxY, final Palette palette,
                                  final BlockState bedrock, final ReadGround read,
                                  final int worldX, final int worldZ) {
        // Local names follow position in the run. The run's bottom face is the underside of the
        // space below, so it takes the palette's ceiling block. Its top face takes the palette's
        // floor block.
        BlockState floor = palette.ceiling();
        BlockState filler = palette.filler();
        BlockState ceiling = palette.floor();
        if (read != null) {
            final int height = toY - fromY;
            // A fluid top is passed only for runs that end below the lava level.
            final int waterTop = toY < LAVA_LEVEL ? LAVA_LEVEL : Integer.MIN_VALUE;
            // depth counts down from the run's top and bottom counts up from its base. With height
            // 5, the top block has depth 1 and bottom 5, and the base block has depth 5 and bottom
            // 1. Filler is read one block under the top, at depth 2.
            floor = read.at(worldX, fromY, worldZ, height, 1, Integer.MIN_VALUE);
            filler = read.at(worldX, Math.max(fromY, toY - 2), worldZ, 2, Math.max(1, height - 1), waterTop);
            ceiling = read.at(worldX, toY - 1, worldZ, 1, height, waterTop);
        }
        int cursor = fromY;
        // A run starting at minY gets bedrock at its base. A 1-block run gets only this block.
        column.add(cursor - minY, cursor + 1 - minY, fromY == minY ? bedrock : floor, palette.biome(), lightAt(cursor), AIR_LEVEL);
        cursor++;
        final int skinTop = Math.max(cursor, toY - 1);
        if (skinTop > cursor) {
            column.add(cursor - minY, skinTop - minY, filler, palette.biome(), lightAt(cursor), AIR_LEVEL);
            cursor = skinTop;
        }
        if (toY > cursor) {
            // Bedrock caps a run that reaches maxY.
            column.add(cursor - minY, toY - minY, toY == maxY ? bedrock : ceiling,
                palette.biome(), lightAt(cursor), AIR_LEVEL);
        }
    }

    /**
     * Block light of non-lava spans: strongest at the lava level and fading
     * with distance from it.
     */
    private static int lightAt(final int blockY) {
        final int distance = Math.abs(blockY - LAVA_LEVEL);
        // E.g. y 40 gives 15 - 8 = 7. At 15 or more blocks from the lava level, such as y 17 or y
        // 47, it gives 0.
        return distance >= LAMP_LEVEL ? AIR_LEVEL : LAMP_LEVEL - distance;
    }
}
