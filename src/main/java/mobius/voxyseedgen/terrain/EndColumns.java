/*
 * Builds one vertical column of End terrain into a ColumnSpans, with spans given as half-open
 * heights relative to minY. A column is a spike, a single end-stone slab, several stacked solid
 * runs found by probing solidity, or empty void. Each of these fills the column upward from a
 * cursor, so every span starts where the one before ended, and finishes with air up to maxY.
 * sectionIsVoid lets a caller skip a whole section before any column is built. Static atomic
 * counters spot-check the shortcuts and feed summary(), and a per-thread buffer holds stacked
 * runs.
 */
package mobius.voxyseedgen.terrain;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import mobius.voxyseedgen.sample.SeedColumnSampler;

import net.minecraft.core.Holder;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The End: obsidian spikes, a slab of end stone hung at {@code floatingSurfaceHeight}, and the
 * cover standing on it or over the void.
 */
public final class EndColumns {

    /**
     * Depth of the under-surface layer: the block under the top and up to three more below it.
     */
    private static final int FILLER_DEPTH = 4;
    private static final int END_LIGHT = 15;

    private static final double VOID_EPSILON = 0.0001;

    /**
     * Upper bound on the height that scanCeilingFor may return.
     */
    private static final int SCAN_CEILING = 96;

    /**
     * The four constants below map an island value to a scan ceiling in scanCeilingFor.
     */
    private static final int GRADIENT_FROM_Y = 56;
    private static final int GRADIENT_SPAN = 256;
    private static final double GRADIENT_PIVOT = 23.4375;
    private static final double NOISE_HEADROOM = 1.5;

    private static final int CELL_MARGIN = 4;

    /**
     * Applied to every state taken from a biome rule, a painted span, a tree or a cover before it
     * is added. The end stone, obsidian and air passed in are added as they are.
     */
    public

    interface BlockWrapping {
        BlockState wrap(BlockState state);
    }

    /**
     * The block a biome's surface rule picks, or this spot's tree. Carries the scratch the tree
     * sampler writes into.
     */
    public static final class ReadBiome implements TreeCover.Ground {

        private final EndGround ground;
        private final DimensionBiomes biomes;
        /**
         * Scratch space that TreeCover.sample fills. A Cover given this canopy shares it, so the
         * next sampleTree call on this reader overwrites it.
         */
        private final TreeCover.Canopy canopy = new TreeCover.Canopy();
        /**
         * Set by the caller. When rule is null, emitSlab falls back to plain end stone, and a
         * non-null biome marks the column as modded in build.
         */
        public BiomeSurfaces.Rule rule;
        public Holder<Biome> biome;

        public

        ReadBiome(EndGround ground, DimensionBiomes biomes) {
            this.ground = ground;
            this.biomes = biomes;
        }

        @Override
        public int surfaceTopAt(int blockX, int blockZ) {
            // Integer.MIN_VALUE means the ground has no surface here and is passed through
            // unchanged. Otherwise the result is the first height above the top block.
            int top = this.ground.surfaceAt(blockX, blockZ);
            return top == Integer.MIN_VALUE ? Integer.MIN_VALUE : top + 1;
        }

        @Override
        public int waterTop() {
            // Integer.MIN_VALUE reports that there is no water level.
            return Integer.MIN_VALUE;
        }

        @Override
        public TreeCover.Rule rulesAt(int blockX, int blockZ) {
            return BiomeTrees.ruleFor(this.biomes.at(blockX, blockZ));
        }

        private

        BlockState at(BlockWrapping blocks, int worldX, int y, int worldZ, int above, int below, BlockState fallback) {
            // The rule is told whether it is placing the top block (above 1) or the block under it
            // (above 2), and how deep the slab is below that point. A null answer falls back to
            // the unwrapped default.
            BlockState state = this.rule.blockAt(this.biome, worldX, y, worldZ, above, below, Integer.MIN_VALUE);
            return state == null ? fallback : blocks.wrap(state);
        }

        private

        boolean sampleTree(long seed, int worldX, int worldZ, EndFeatures.Cover out) {
            // A tree that fails to sample, and a canopy with no species or an empty leaf range,
            // both count as no cover.
            if (!TreeCover.sample(seed, worldX, worldZ, 0, null, this, this.canopy)) {
                return false;
            } else if (this.canopy.template != null) {
                // A prebuilt template takes priority over a procedural canopy.
                out.spans = this.canopy.template;
                out.base = this.canopy.templateBase;
                return true;
            } else if (this.canopy.species != null && this.canopy.leafTop > this.canopy.leafBottom) {
                out.canopy = this.canopy;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Picks how high the bounded surface scan must start, using the island value and a saturating
     * curve. For example, an island value of 0.5 gives reach 2, then 256·2/25.4375 ≈ 20.13,
     * rounded up to 21, so the ceiling is 77. An island value of 5 works out to 112, which is
     * capped at 96.
     */
    static

    int scanCeilingFor(double islandValue) {
        double reach = islandValue + NOISE_HEADROOM;
        // A reach at or below zero skips the curve and returns the fixed height 60.
        if (reach <= 0.0) {
            return GRADIENT_FROM_Y + 4;
        }
        int ceiling = GRADIENT_FROM_Y
                + (int) Math.ceil(GRADIENT_SPAN * reach / (GRADIENT_PIVOT + reach));
        return Math.min(ceiling, SCAN_CEILING);
    }

    /**
     * Diagnostics only. They count how often the cheaper paths in build disagree with a full scan,
     * and track the highest and lowest slab heights seen.
     */
    private static final AtomicLong SOLID_COLUMNS = new AtomicLong();
    private static final AtomicLong CEILING_CHECKS = new AtomicLong();
    private static final AtomicLong CEILING_MISSES = new AtomicLong();
    private static final AtomicInteger CEILING_WORST = new AtomicInteger();
    private static final AtomicInteger HIGHEST_TOP = new AtomicInteger(Integer.MIN_VALUE);
    private static final AtomicInteger LOWEST_BOTTOM = new AtomicInteger(Integer.MAX_VALUE);
    private static final AtomicLong VOID_SKIPS = new AtomicLong();
    private static final AtomicLong VOID_CHECKS = new AtomicLong();
    private static final AtomicLong VOID_MISSES = new AtomicLong();

    private EndColumns() {}

    public static

    String summary() {
        // Heights still at their starting extremes mean no island was recorded yet, and they print
        // as "?".
        int highest = HIGHEST_TOP.get();
        int lowest = LOWEST_BOTTOM.get();
        return "end: " + SECTIONS_SKIPPED.get() + "/" + SECTIONS.get() + " sections empty, "
                + VOID_SKIPS.get() + " void skipped, " + VOID_MISSES.get() + " wrong of "
                + VOID_CHECKS.get() + " checked, "
                + "ceiling " + CEILING_MISSES.get() + " wrong of " + CEILING_CHECKS.get()
                + " (worst " + CEILING_WORST.get() + " blocks), islands y"
                + (lowest == Integer.MAX_VALUE ? "?" : lowest) + "..y"
                + (highest == Integer.MIN_VALUE ? "?" : highest);
    }

    private static final AtomicLong SECTIONS = new AtomicLong();
    private static final AtomicLong SECTIONS_SKIPPED = new AtomicLong();
    /**
     * Island values are probed on an 8-block grid when columns are narrower than this.
     */
    private static final int ISLAND_CELL = 8;
    /**
     * Upper limit on the runs kept per column. addRun drops the lowest run to stay within it.
     */
    private static final int MAX_STACKED_RUNS = 12;

    /**
     * Returns true only when the whole square section can be left empty: it is not stacked, no
     * spike can reach it, every probed island value is at or below the void floor, and no city
     * reaches it.
     */
    public static

    boolean sectionIsVoid(SeedColumnSampler sampler, long seed, int originX, int originZ,
            int spanBlocks, int columnWidth, EndSpikes spikes, EndGround ground,
            boolean structuresEnabled, boolean stacked) {
        SECTIONS.incrementAndGet();
        if (stacked) {
            return false;
        } else if (spikes.mayReach(originX, originZ, spanBlocks)) {
            return false;
        } else {
            double floor = EndGround.VOID_FLOOR;
            // When columns are at least one island cell wide, the same column origins that build
            // will use are probed.
            if (columnWidth >= ISLAND_CELL) {
                for (int x = originX; x < originX + spanBlocks; x += columnWidth) {
                    for (int z = originZ; z < originZ + spanBlocks; z += columnWidth) {
                        if (sampler.endIslandValue(x, z) > floor) {
                            return false;
                        }
                    }
                }
            } else {
                // Otherwise one probe is taken per 8-block cell the span touches. For example,
                // origin 16 with span 16 gives cells 2 and 3, so x = 16 and x = 24 are probed.
                int fromX = originX / ISLAND_CELL;
                int toX = (originX + spanBlocks - 1) / ISLAND_CELL;
                int fromZ = originZ / ISLAND_CELL;
                int toZ = (originZ + spanBlocks - 1) / ISLAND_CELL;
                for (int cellX = fromX; cellX <= toX; cellX++) {
                    for (int cellZ = fromZ; cellZ <= toZ; cellZ++) {
                        if (sampler.endIslandValue(cellX * ISLAND_CELL, cellZ * ISLAND_CELL) > floor) {
                            return false;
                        }
                    }
                }
            }
            // City structures can stand over the void, so the check for them still runs after the
            // terrain probes pass.
            if (structuresEnabled && EndFeatures
                    .cityReaches(seed, sampler, ground, originX, originZ, spanBlocks)) {
                return false;
            } else {
                SECTIONS_SKIPPED.incrementAndGet();
                return true;
            }
        }
    }

    public static

    boolean build(ColumnSpans column, SeedColumnSampler sampler, long seed, int worldX, int worldZ,
            int minY, int maxY, BlockState endStone, BlockState obsidian, BlockState air,
            Holder<Biome> biome, EndSpikes spikes, EndFeatures.Cover cover, BlockWrapping blocks,
            TerrainSettings settings, EndGround ground, ReadBiome read, boolean stacked,
            TreeTemplate.Column built, int builtBase, TreeTemplate.Column painted) {
        // Spikes take precedence over any island or cover. Obsidian fills from minY up to the
        // capped top, and air fills the rest.
        int pillarTop = spikes.pillarTopAt(worldX, worldZ);
        if (pillarTop > minY) {
            // The cap at maxY - 1 leaves the highest row to the air fill. The slab cap at maxY - 2
            // and the cover caps keep that same row for air.
            int top = Math.min(pillarTop, maxY - 1);
            column.add(0, top - minY, obsidian, biome, END_LIGHT);
            fillAir(column, top, maxY, minY, air, biome);
            return true;
        } else if (stacked) {
            return buildStacked(column, sampler, seed, worldX, worldZ, minY, maxY, endStone, air,
                    biome, cover, blocks, settings, ground, read, built, builtBase, painted);
        } else {
            double islandValue = sampler.endIslandValue(worldX, worldZ);
            if (islandValue <= EndGround.VOID_FLOOR) {
                VOID_SKIPS.incrementAndGet();
                // Only every 1024th void skip gets a full surface scan, which records how often
                // the island-value shortcut drops real ground.
                if ((VOID_SKIPS.get() & 0x3FFL) == 0L) {
                    VOID_CHECKS.incrementAndGet();
                    if (sampler.floatingSurfaceHeight(worldX, worldZ) >= minY) {
                        VOID_MISSES.incrementAndGet();
                    }
                }
                return buildOverVoid(column, sampler, seed, worldX, worldZ, minY, maxY, air, biome,
                        cover, blocks, settings, ground, built, builtBase);
            } else {
                // The scan starts from the ceiling that scanCeilingFor derives, not from the top
                // of the world.
                int topY = sampler.floatingSurfaceHeight(worldX, worldZ, scanCeilingFor(islandValue));
                // Every 4096th solid column repeats the scan from the full ceiling. Any
                // disagreement is counted, and the largest gap in blocks is kept.
                if ((SOLID_COLUMNS.incrementAndGet() & 0xFFFL) == 0L) {
                    CEILING_CHECKS.incrementAndGet();
                    int fromTrueCeiling = sampler.floatingSurfaceHeight(worldX, worldZ);
                    if (fromTrueCeiling != topY) {
                        CEILING_MISSES.incrementAndGet();
                        CEILING_WORST.accumulateAndGet(Math.abs(fromTrueCeiling - topY), Math::max);
                    }
                }
                // A surface below minY lies outside this column's range, so the column is treated
                // like void.
                if (topY < minY) {
                    return buildOverVoid(column, sampler, seed, worldX, worldZ, minY, maxY, air, biome,
                            cover, blocks, settings, ground, built, builtBase);
                } else {
                    topY = Mth.m_14045_(topY, minY, maxY - 2);
                    // The slab bottom is clamped between minY and the top, so the slab is always
                    // at least one block thick.
                    int bottomY = Mth.m_14045_(sampler.slabBottom(worldX, worldZ, topY),
                            minY, topY);
                    HIGHEST_TOP.accumulateAndGet(topY, Math::max);
                    LOWEST_BOTTOM.accumulateAndGet(bottomY, Math::min);
                    fillAir(column, minY, bottomY, minY, air, biome);
                    emitSlab(column, bottomY, topY, worldX, worldZ, minY, endStone, biome, blocks, read, painted);
                    // Painted spans start directly above the slab top. Any part of a span below
                    // that height is skipped.
                    int cursor = emitPainted(column, painted, topY + 1, minY, maxY, air, biome, blocks);
                    // With a modded biome, EndFeatures trees are turned off and the biome's own
                    // tree sampling is used instead.
                    boolean modded = read != null && read.biome != null;
                    // A prebuilt template replaces feature sampling. A sampled feature counts only
                    // when it yields spans.
                    boolean found = standsHere(cover, built, builtBase);
                    if (!found) {
                        found = EndFeatures.sample(seed, sampler, ground, worldX, worldZ, cover,
                                settings.trees() && !modded, settings.structures()) && cover.spans != null;
                    }
                    if (!found && modded && settings.trees()) {
                        found = read.sampleTree(seed, worldX, worldZ, cover);
                    }
                    if (found) {
                        cursor = emitCover(column, cover, minY, maxY, cursor, air, blocks, biome);
                    }
                    fillAir(column, cursor, maxY, minY, air, biome);
                    return true;
                }
            }
        }
    }

    /**
     * Loads a prebuilt column into cover and returns true. With no template, cover is left
     * untouched.
     */
    private static

    boolean standsHere(EndFeatures.Cover cover, TreeTemplate.Column built, int builtBase) {
        if (built == null) {
            return false;
        } else {
            cover.clear();
            cover.spans = built;
            cover.base = builtBase;
            return true;
        }
    }

    private static

    void emitSlab(ColumnSpans column, int bottomY, int topY, int worldX, int worldZ, int minY,
            BlockState endStone, Holder<Biome> biome, BlockWrapping blocks, ReadBiome read,
            TreeTemplate.Column painted) {
        // Painted blocks at the top and just below it override what the rule or the end stone
        // would give.
        BlockState paintedTop = paintedAt(painted, topY, minY);
        BlockState paintedUnder = paintedAt(painted, topY - 1, minY);
        // With no rule, the layered top and under blocks are built only when something is painted.
        // Any layer that is not painted stays end stone.
        if (read == null || read.rule == null) {
            if (paintedTop != null || paintedUnder != null) {
                int thickness = topY - bottomY + 1;
                BlockState top = paintedTop != null
                        ? blocks.wrap(paintedTop)
                        : (read != null && read.rule != null
                                ? read.at(blocks, worldX, topY, worldZ, 1, thickness, endStone)
                                : endStone);
                BlockState under = paintedUnder != null
                        ? blocks.wrap(paintedUnder)
                        : (read != null && read.rule != null
                                ? read.at(blocks, worldX, topY - 1, worldZ, 2,
                                        Math.max(1, thickness - 1), endStone)
                                : endStone);
                // Example: bottom 50, top 60 gives underBottom 56. That makes end stone 50 to 55,
                // under 56 to 59, and top at 60. A slab thinner than five blocks has no end-stone
                // base layer.
                int underBottom = Math.max(bottomY, topY - FILLER_DEPTH);
                if (underBottom > bottomY) {
                    column.add(bottomY - minY, underBottom - minY, endStone, biome, END_LIGHT);
                }
                if (topY > underBottom) {
                    column.add(underBottom - minY, topY - minY, under, biome, END_LIGHT);
                }
                column.add(topY - minY, topY - minY + 1, top, biome, END_LIGHT);
            } else {
                // Nothing is painted and there is no rule, so the whole slab is one end-stone
                // span.
                column.add(bottomY - minY, topY - minY + 1, endStone, biome, END_LIGHT);
            }
        } else {
            // The rule is told the thickness below each block: 11 for the top and 10 for the under
            // block in the example above, but never less than 1.
            int thickness = topY - bottomY + 1;

            BlockState top = paintedTop != null
                    ? blocks.wrap(paintedTop)
                    :
                    read.at(blocks, worldX, topY, worldZ, 1, thickness, endStone);
            BlockState under = paintedUnder != null
                    ? blocks.wrap(paintedUnder)
                    : read.at(blocks, worldX, topY - 1, worldZ, 2, Math.max(1, thickness - 1), endStone);
            int underBottom = Math.max(bottomY, topY - FILLER_DEPTH);
            if (underBottom > bottomY) {
                column.add(bottomY - minY, underBottom - minY, endStone, biome, END_LIGHT);
            }
            if (topY > underBottom) {
                column.add(underBottom - minY, topY - minY, under, biome, END_LIGHT);
            }
            column.add(topY - minY, topY - minY + 1, top, biome, END_LIGHT);
        }
    }

    private static

    int emitCanopy(ColumnSpans column, TreeCover.Canopy tree, int minY, int maxY, int cursor,
            BlockState air, BlockWrapping blocks, Holder<Biome> biome) {
        if (tree != null && tree.species != null) {
            // The log runs from the cursor up to the capped trunk top. If the trunk top is at or
            // below the cursor, nothing is placed.
            if (tree.trunk) {
                int trunkTop = Math.min(tree.trunkTop, maxY - 1);
                if (trunkTop > cursor) {
                    column.add(cursor - minY, trunkTop - minY, blocks.wrap(tree.species.log()),
                            biome, END_LIGHT);
                    cursor = trunkTop;
                }
            }
            // Leaves never start below the cursor, so they cannot overlap the trunk. The gap
            // between them is filled with air.
            int leafBottom = Math.max(cursor, tree.leafBottom);
            int leafTop = Math.min(maxY - 1, tree.leafTop);
            if (leafTop > leafBottom) {
                fillAir(column, cursor, leafBottom, minY, air, biome);
                column.add(leafBottom - minY, leafTop - minY,
                        blocks.wrap(tree.species.leaves()), biome, END_LIGHT);
                cursor = leafTop;
            }
            return cursor;
        } else {
            return cursor;
        }
    }

    /**
     * Returns the state of the first painted span that covers y, or null when nothing covers it or
     * there is no painted column.
     */
    private static

    BlockState paintedAt(TreeTemplate.Column painted, int y, int minY) {
        if (painted == null) {
            return null;
        } else {
            int height = y - minY;
            for (TreeTemplate.Span span : painted.spans()) {
                if (height >= span.bottom() && height < span.top()) {
                    return span.state();
                }
            }
            return null;
        }
    }

    /**
     * Lays painted spans, taken relative to minY, above the cursor in list order. Each span is
     * clipped to the cursor and to maxY - 1, with air filling any gaps, and the new cursor is
     * returned.
     */
    static

    int emitPainted(ColumnSpans column, TreeTemplate.Column painted, int cursor, int minY,
            int maxY, BlockState air, Holder<Biome> biome, BlockWrapping blocks) {
        if (painted == null) {
            return cursor;
        } else {
            for (TreeTemplate.Span span : painted.spans()) {
                int bottom = span.bottom() + minY;
                int top = Math.min(maxY - 1, span.top() + minY);
                // A span that ends at or below the cursor is skipped entirely.
                if (top > cursor) {
                    if (bottom > cursor) {
                        fillAir(column, cursor, bottom, minY, air, biome);
                        cursor = bottom;
                    }
                    column.add(cursor - minY, top - minY, blocks.wrap(span.state()), biome, END_LIGHT);
                    cursor = top;
                }
            }
            return cursor;
        }
    }

    /**
     * Holds each run as a pair: bottom at 2i and inclusive top at 2i+1. It is reused on each
     * thread, so only the first count pairs from the latest call are valid.
     */
    private static final ThreadLocal<int[]> STACKED_RUNS = ThreadLocal.withInitial(
            () -> new int[MAX_STACKED_RUNS * 2]);

    private static

    boolean buildStacked(ColumnSpans column, SeedColumnSampler sampler, long seed, int worldX,
            int worldZ, int minY, int maxY, BlockState endStone, BlockState air,
            Holder<Biome> biome, EndFeatures.Cover cover, BlockWrapping blocks,
            TerrainSettings settings, EndGround ground, ReadBiome read,
            TreeTemplate.Column built, int builtBase, TreeTemplate.Column painted) {
        int[] runs = STACKED_RUNS.get();
        // With no solid runs, the column falls back to the void path.
        int count = stackedRuns(sampler, worldX, worldZ, minY, maxY, runs);
        if (count == 0) {
            return buildOverVoid(column, sampler, seed, worldX, worldZ, minY, maxY, air, biome,
                    cover, blocks, settings, ground, built, builtBase);
        } else {
            int cursor = minY;
            int topY = minY;

            for (int run = 0; run < count; run++) {
                // A run is raised to start at or above the cursor, so it cannot overlap the slab
                // below it. Runs clipped to nothing are skipped.
                int bottom = Math.max(cursor, runs[2 * run]);
                topY = Math.min(runs[2 * run + 1], maxY - 2);
                if (topY >= bottom) {
                    fillAir(column, cursor, bottom, minY, air, biome);
                    // Only the top run can carry a painted patch.
                    emitSlab(column, bottom, topY, worldX, worldZ, minY, endStone, biome, blocks, read,
                            run == count - 1 ? painted : null);
                    cursor = topY + 1;
                    HIGHEST_TOP.accumulateAndGet(topY, Math::max);
                    LOWEST_BOTTOM.accumulateAndGet(bottom, Math::min);
                }
            }
            // The cursor now sits just above the highest slab emitted, so painted spans and cover
            // start from there.
            cursor = emitPainted(column, painted, cursor, minY, maxY, air, biome, blocks);
            boolean modded = read != null && read.biome != null;
            boolean found = standsHere(cover, built, builtBase);
            if (!found) {
                found = EndFeatures.sample(seed, sampler, ground, worldX, worldZ, cover,
                        settings.trees() && !modded, settings.structures()) && cover.spans != null;
            }
            if (!found && modded && settings.trees()) {
                found = read.sampleTree(seed, worldX, worldZ, cover);
            }
            if (found) {
                cursor = emitCover(column, cover, minY, maxY, cursor, air, blocks, biome);
            }

            fillAir(column, cursor, maxY, minY, air, biome);
            return true;
        }
    }

    /**
     * Scans upward in steps of one noise cell. Each time solidity differs between two neighboring
     * probes, a bisection finds the exact edge. A layer that begins and ends between two probes is
     * not seen.
     */
    private static

    int stackedRuns(SeedColumnSampler sampler, int worldX, int worldZ, int minY, int maxY,
            int[] runs) {
        int step = Math.max(1, sampler.cellHeight());
        int top = maxY - 1;
        int count = 0;

        int y = minY;
        // If minY is already solid, the first run starts at minY.
        boolean solid = sampler.solidAt(worldX, y, worldZ);
        int runBottom = y;
        while (y < top) {
            int next = Math.min(y + step, top);
            boolean nextSolid = sampler.solidAt(worldX, next, worldZ);
            if (nextSolid != solid) {
                // Example: air at 40 and solid at 48. The crossing returns the first solid height,
                // say 45, which starts a run. Leaving solid ends the run at edge - 1.
                int edge = crossing(sampler, worldX, worldZ, y, next, solid);
                if (solid) {
                    count = addRun(runs, count, runBottom, edge - 1);
                } else {
                    runBottom = edge;
                }
                solid = nextSolid;
            }

            y = next;
        }

        // A column still solid at maxY - 1 closes its last run there.
        if (solid) {
            count = addRun(runs, count, runBottom, top);
        }

        return count;
    }

    /**
     * Exposes stackedRuns to other classes in the package with the same arguments.
     */
    static

    int stackedRunsForCheck(SeedColumnSampler sampler, int worldX, int worldZ, int minY, int maxY,
            int[] runs) {
        return stackedRuns(sampler, worldX, worldZ, minY, maxY, runs);
    }

    private static

    int addRun(int[] runs, int count, int bottom, int top) {
        // When the buffer is full, the lowest run is shifted out so that the highest twelve
        // remain.
        if (count == MAX_STACKED_RUNS) {
            System.arraycopy(runs, 2, runs, 0, runs.length - 2);
            count--;
        }

        runs[2 * count] = bottom;
        runs[2 * count + 1] = top;
        return count + 1;
    }

    /**
     * Bisects between {@code low} and {@code high} for the first height whose solidity differs
     * from {@code state}.
     */
    private static

    int crossing(SeedColumnSampler sampler, int worldX, int worldZ, int low, int high, boolean state) {
        int below = low;
        int above = high;
        // Loop invariant: below keeps the old state and above does not. The loop stops when they
        // are adjacent, so above is the first changed height.
        while (above - below > 1) {
            // The shift binds after the subtraction, so this is the midpoint (above - below) / 2
            // above below.
            int mid = below + (above - below >> 1);
            if (sampler.solidAt(worldX, mid, worldZ) == state) {
                below = mid;
            } else {
                above = mid;
            }
        }

        return above;
    }

    /**
     * A column with no island: only a prebuilt template or a feature standing over the void
     * puts blocks here.
     */
    private static

    boolean buildOverVoid(ColumnSpans column, SeedColumnSampler sampler, long seed, int worldX,
            int worldZ, int minY, int maxY, BlockState air, Holder<Biome> biome,
            EndFeatures.Cover cover, BlockWrapping blocks, TerrainSettings settings,
            EndGround ground, TreeTemplate.Column built, int builtBase) {
        int cursor = minY;
        boolean solid = false;
        // This is the only cover source over the void. Trees and biome-rule sampling are not tried
        // here.
        if (standsHere(cover, built, builtBase)
                || EndFeatures.sampleOverVoid(seed, sampler, ground, worldX, worldZ, cover,
                        settings.structures()) && cover.spans != null) {
            int after = emitCover(column, cover, minY, maxY, cursor, air, blocks, biome);
            // Returns false only when the cover added no block at all, which tells the caller the
            // column is empty.
            solid = after != cursor;
            cursor = after;
        }

        fillAir(column, cursor, maxY, minY, air, biome);
        return solid;
    }

    private static

    void fillAir(ColumnSpans column, int fromY, int toY, int minY, BlockState air,
            Holder<Biome> biome) {
        // An empty or inverted range adds nothing.
        if (toY > fromY) {
            column.add(fromY - minY, toY - minY, air, biome, END_LIGHT);
        }
    }

    /**
     * Template spans are offset by cover.base to absolute heights, clipped to the cursor and to
     * maxY - 1, and laid with air in any gaps. A cover without spans goes through emitCanopy,
     * which returns the cursor unchanged when there is no canopy.
     */
    private static

    int emitCover(ColumnSpans column, EndFeatures.Cover cover, int minY, int maxY, int cursor,
            BlockState air, BlockWrapping blocks, Holder<Biome> biome) {
        if (cover.spans == null) {
            return emitCanopy(column, cover.canopy, minY, maxY, cursor, air, blocks, biome);
        } else {
            for (TreeTemplate.Span span : cover.spans.spans()) {
                int spanBottom = Math.max(cursor, cover.base + span.bottom());
                int spanTop = Math.min(maxY - 1, cover.base + span.top());
                if (spanTop > spanBottom) {
                    fillAir(column, cursor, spanBottom, minY, air, biome);
                    column.add(spanBottom - minY, spanTop - minY, blocks.wrap(span.state()), biome, END_LIGHT);
                    cursor = spanTop;
                }
            }

            return cursor;
        }
    }
}
