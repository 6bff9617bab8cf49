package mobius.voxyseedgen.terrain;

import mobius.voxyseedgen.sample.SampleQuality;
import mobius.voxyseedgen.sample.SeedColumnSampler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Fills one overworld column as spans: lower layered runs, the ground cover,
 * water, kelp, trees and ice, foliage, structures and painted templates, and
 * air up to the top of the world.
 */
final class OverworldColumns {

    /**
     * This is the number of filler blocks under the surface layer. Deeper ground is stone.
     */
    private static final int FILLER_DEPTH = 4;
    private static final int BAND_DEPTH = 24;

    /** Sky light of ground and blocks that meet open air. */
    static final int SKY_LIGHT = 15;
    /**
     * This light value is used for buried spans and as the floor of the underwater ramp.
     */
    static final int BLOCK_LIGHT = 0;

    private static final int BURIED_LIGHT = 0;
    /** Height of each water span whose sky light falls with depth. */
    private static final int WATER_LIGHT_BAND = 4;

    private final BlockState air = Blocks.f_50016_.m_49966_();
    private final BlockState water = Blocks.f_49990_.m_49966_();
    private final BlockState stone = Blocks.f_50069_.m_49966_();
    private final BlockState snow = Blocks.f_50127_.m_49966_();
    private final BlockState ice = Blocks.f_50126_.m_49966_();
    private final BlockState kelp = Blocks.f_50576_.m_49966_();

    private final long seed;
    private final int minY;
    private final int maxY;
    /** Height above the ground at which the cold check for canopy snow is made. */
    private static final int CANOPY_SNOW_HEIGHT = 6;

    /**
     * maxY is exclusive, and column heights run from 0 to maxY - minY.
     */
    OverworldColumns(long seed, int minY, int maxY) {
        this.seed = seed;
        this.minY = minY;
        this.maxY = maxY;
    }

    /**
     * @param runs          scratch for the layered runs, caller owned
     * @param cover         scratch, mutated
     * @param anchorGround  ground used for trees when the stride is below the
     *                      sampler's cell width
     * @param structureBase receives the base of the structure standing here
     * @param brushed       the column's painted template, or {@code null}
     * @param icePosition   scratch cursor, mutated
     * @param stride        world distance a grid step spans; also the depth
     *                      of the surface block layer
     */
    void build(ColumnSpans column, SeedColumnSampler sampler, SurfaceBlocks palette,
            TreeCover.Canopy canopy, AnchorGround anchorGround, StructureCover structures,
            int[] structureBase, BiomeSurfaces.Cover cover, TreeTemplate.Column brushed,
            BlockPos.MutableBlockPos temperature, int[] runs,
            FeatureSites.Sites placedSites, FrozenOceanIce frozenIce,
            FrozenOceanIce.Column iceScratch, BlockPos.MutableBlockPos icePosition,
            int worldX, int worldZ, int stride, TerrainSettings settings) {
        // Only some columns are timed, and the rest skip every nanoTime call.
        boolean timing = ColumnProfile.sampleThisColumn();
        long phaseStart = timing ? System.nanoTime() : 0L;
        int seaLevel = sampler.seaLevel();
        int runCount = 0;
        int surfaceY;
        if (sampler.layered()) {
            // The top run gives the surface; the lower runs are written by addLowerLayers.
            runCount = sampler.layeredColumn(worldX, worldZ, stride, runs);
            // No runs means the surface is minY. The cap at maxY - 2 keeps surface + 1 below the
            // world height, so at least one level stays above the ground.
            surfaceY = Mth.m_14045_(runCount > 0 ? runs[1] : minY, minY, maxY - 2);
            // The top run's bottom may not exceed the clamped surface, so addGround always
            // receives from <= surface.
            runs[0] = Math.min(runs[0], surfaceY);
        } else {
            surfaceY = Mth.m_14045_(sampler.surfaceHeight(worldX, worldZ,
                    SampleQuality.STANDARD, stride), minY, maxY - 2);
        }
        // Anchor ground is only used below the sampler's cell width.
        TreeCover.Ground treeGround = stride < sampler.cellWidth() ? anchorGround : null;
        long afterSurface = timing ? System.nanoTime() : 0L;
        // The biome is sampled no lower than sea level.
        Holder<Biome> biome = sampler.biome(worldX, Math.max(surfaceY, seaLevel), worldZ);
        long afterBiome = timing ? System.nanoTime() : 0L;
        SurfaceBlocks.Surface blocks = palette.surfaceFor(biome);
        // From here on heights are relative to minY, so the column spans 0..worldHeight.
        int surface = surfaceY - minY;
        int sea = seaLevel - minY;
        int worldHeight = maxY - minY;

        // Without layered runs, ground starts at column height 0, which is minY.
        int base = runCount > 0
                ? addLowerLayers(column, sampler, palette, cover, runs, runCount,
                        worldX, worldZ, seaLevel, biome, stride)
                : 0;

        // This must run after addLowerLayers, because that method reuses the same cover scratch
        // for every lower run. Writing the top run's cover earlier would leave a lower run's top,
        // filler and banding in it.
        coverFor(cover, blocks, biome, worldX, surfaceY, worldZ, seaLevel);

        // Ground snow only lies at or above sea level.
        boolean snowy = surfaceY >= seaLevel
                && coldEnoughToSnow(biome, temperature, worldX, surfaceY + 1, worldZ, seaLevel);
        // This is null unless ground snow applies and the cover's top block accepts snow.
        BlockState snowTop = snowy && acceptsSnow(cover.top) ? snow : null;
        // Tree tops get snow in snow-capped biomes or where it is cold enough above the ground.
        boolean canopySnow = blocks.snowCapped()
                || coldEnoughToSnow(biome, temperature, worldX, surfaceY + CANOPY_SNOW_HEIGHT, worldZ,
                        seaLevel);

        addGround(column, sampler, cover, worldX, worldZ, base, surface, snowTop, biome, sea, stride);

        // top is the next unwritten column height. Every step below writes from it and moves it
        // up.
        int top = surface + 1;
        int waterTop = sea;
        if (top < waterTop) {
            // Kelp grows from the floor and stops at least one block under the water surface.
            if (settings.waterFeatures() && blocks.kelpMaxHeight() > 0) {
                int strand = TreeCover.kelpHeight(seed, worldX, worldZ,
                        blocks.kelpMaxHeight());
                if (strand > 0) {
                    // The strand stops one block under the water surface. Example: floor top 50,
                    // sea 62, strand 20 gives min(61, 70) = 61.
                    int kelpTop = Math.min(waterTop - 1, top + strand);
                    if (kelpTop > top) {
                        column.add(top, kelpTop, kelp, biome,
                                skyLightUnderWater(waterTop - kelpTop));
                        top = kelpTop;
                    }
                }
            }
            boolean floats = settings.trees() && blocks.maxFeatureWaterDepth() > 0
                    && sea - surface <= blocks.maxFeatureWaterDepth()
                    && TreeCover.sample(seed, worldX, worldZ, waterTop, blocks.trees(),
                            treeGround, canopy, placedSites != null);
            // With placed feature sites the canopy is also filled from them.
            if (settings.trees() && placedSites != null) {
                // A sample that did not float is cleared, so coverFromSites does not build on
                // canopy fields that sample left behind.
                if (!floats) {
                    canopy.clear();
                }
                TreeCover.coverFromSites(seed, worldX, worldZ, placedSites, treeGround, waterTop, canopy);
                floats = floats || canopy.present;
            }
            // Frozen ocean ice takes the canopy's place when there is none or the ice reaches higher.
            if (FrozenOceanIce.ENABLED && settings.trees() && frozenIce != null
                    && FrozenOceanIce.carriesIce(biome)) {
                TreeTemplate.Column ice = frozenIce.columnAt(worldX, worldZ, surfaceY,
                        minY, biome, icePosition, iceScratch);
                // Ice replaces the canopy when nothing floats, when the canopy has no template, or
                // when the ice top rises above the template's top.
                if (ice != null && (!floats || canopy.template == null
                        || ice.top() > canopy.templateBase + canopy.template.top())) {
                    canopy.present = true;
                    canopy.template = ice;
                    // A base of 0 makes addCapturedTree use the ice column's span heights as
                    // column heights unchanged.
                    canopy.templateBase = 0;
                    floats = true;
                }
            }
            // Bottom of a floating template; open water stops there.
            int keelBottom = floats && canopy.template != null
                    ? Math.max(top, canopy.templateBase + canopy.template.spans()[0].bottom())
                    : waterTop;
            // Surface ice near icebergs, or by the biome's frozen chance.
            boolean icebergSheet = settings.waterFeatures() && blocks.frozenChance() > 0.0F && (placedSites != null
                    ? TreeCover.nearIcebergSite(seed, worldX, worldZ, blocks.trees(), placedSites)
                    : TreeCover.nearIceberg(seed, worldX, worldZ, blocks.trees(), canopy));
            boolean sheeted = icebergSheet
                    || (settings.waterFeatures()
                    && TreeCover.frozen(seed, worldX, worldZ, blocks.frozenChance()));
            // Open water up to the lowest of the keel, the painted template and the ice sheet.
            int painted = brushed == null ? Integer.MAX_VALUE : brushed.spans()[0].bottom();
            // Example: waterTop 62, keel 58, no painted template, sheeted. The result is min(58,
            // min(MAX, 61)) = 58, so open water fills up to 58.
            int openWaterTop = Math.min(
                    Math.min(keelBottom, painted), sheeted ? waterTop - 1 : waterTop);
            addWater(column, top, openWaterTop, biome, waterTop);
            // A painted bottom may lie below top, so top never moves down here.
            top = Math.max(top, openWaterTop);
            if (floats) {
                // Water fills the gaps below waterTop inside the tree.
                top = addTrees(column, canopy, top, worldHeight, biome, canopySnow, water,
                        waterTop);
            }
            if (brushed != null) {
                top = addPainted(column, brushed, top, worldHeight, biome, water, waterTop);
            }
            if (sheeted && top < waterTop) {
                // Water up to one block under the surface, capped by a block of ice.
                addWater(column, top, waterTop - 1, biome, waterTop);
                // This writes a single ice block at waterTop - 1..waterTop over the water below
                // it.
                column.add(Math.max(top, waterTop - 1), waterTop, ice, biome);
                top = waterTop;
            } else if (top < waterTop) {
                addWater(column, top, waterTop, biome, waterTop);
                top = waterTop;
            }
        } else if (settings.trees() && surfaceY >= blocks.minTreeY()
                && TreeCover.sample(seed, worldX, worldZ, top, blocks.trees(), treeGround, canopy, placedSites != null)) {
            // A rejected tree is marked absent, so it is not treated as standing here afterwards.
            if (rootsHere(canopy, cover.top)) {
                top = addTrees(column, canopy, top, worldHeight, biome, canopySnow, null, top);
            } else {
                canopy.present = false;
            }
        }

        // Foliage only at full resolution and only where nothing stands above the ground yet.
        if (settings.foliage() && stride == 1 && top <= surface + 1 && surface + 1 < worldHeight) {
            BlockState[] plant = FoliageCover.at(seed, worldX, surfaceY + 1, worldZ,
                    snowTop != null ? snowTop : cover.top, BiomeTrees.foliageFor(biome));
            if (plant != null) {
                top = addFoliage(column, plant, Math.max(top, surface + 1), worldHeight, biome);
            }
        }

        // structureBase is an out parameter, and coverAt fills index 0 with the base used below.
        TreeTemplate.Column standing = structures.isEmpty() ? null
                : structures.coverAt(worldX, worldZ, surface, structureBase);
        if (standing != null) {
            top = addStructure(column, standing, structureBase[0], top, worldHeight, biome);
        }
        // On dry land the painted template stands in air.
        if (brushed != null && surface + 1 >= sea) {
            top = addPainted(column, brushed, top, worldHeight, biome, null, top);
        }
        // The column always ends exactly at worldHeight.
        if (top < worldHeight) {
            column.add(top, worldHeight, air, biome);
        }
        if (timing) {
            long done = System.nanoTime();
            // The three phases timed are surface height, biome lookup, and everything else.
            ColumnProfile.record(afterSurface - phaseStart, afterBiome - afterSurface,
                    done - afterBiome);
        }
    }

    /**
     * Stacks the plant's blocks one per level from {@code bottom}, stopping at
     * the world top. Returns the column's new top.
     */
    private int addFoliage(ColumnSpans column, BlockState[] plant, int bottom,
            int worldHeight, Holder<Biome> biome) {
        int cursor = bottom;
        for (BlockState state : plant) {
            // A plant taller than the room left is cut at the world top.
            if (cursor + 1 > worldHeight) {
                return cursor;
            }
            column.add(cursor, cursor + 1, state, biome);
            cursor++;
        }
        return cursor;
    }

    /** Whether the canopy's species may stand on {@code below}; a cactus needs a tagged ground block. */
    private static boolean rootsHere(TreeCover.Canopy canopy, BlockState below) {
        if (canopy.species != null
                && canopy.species.log().m_60734_() instanceof CactusBlock) {
            return below != null && below.m_204336_(BlockTags.f_13029_);
        }
        return true;
    }

    /**
     * Writes water from {@code bottom} to {@code topExclusive}. Water more than
     * 15 blocks under the surface is one dark span; above that, bands of
     * {@link #WATER_LIGHT_BAND} blocks carry sky light falling with depth.
     */
    private void addWater(ColumnSpans column, int bottom, int topExclusive,
            Holder<Biome> biome, int waterSurfaceTop) {
        if (topExclusive <= bottom) {
            return;
        }
        // Example: surface 62, water 30..62. litBottom is 47, so 30..47 is one span at
        // BLOCK_LIGHT. Then 47..51 gets light 4, 51..55 gets 8, 55..59 gets 12, and 59..62 gets
        // 15. Each band takes the light of the depth at its top.
        int litBottom = Mth.m_14045_(waterSurfaceTop - 15, bottom, topExclusive);
        if (litBottom > bottom) {
            column.add(bottom, litBottom, water, biome, BLOCK_LIGHT);
        }
        int spanBottom = litBottom;
        while (spanBottom < topExclusive) {
            int spanTop = Math.min(topExclusive, spanBottom + WATER_LIGHT_BAND);
            column.add(spanBottom, spanTop, water, biome,
                    skyLightUnderWater(waterSurfaceTop - spanTop));
            spanBottom = spanTop;
        }
    }

    /** Sky light at the given depth under the water surface, one level less per block. */
    private static int skyLightUnderWater(int depth) {
        // Depth 0 or less gives 15, and depth 15 or more gives 0.
        return Mth.m_14045_(SKY_LIGHT - depth, BLOCK_LIGHT, SKY_LIGHT);
    }

    /**
     * Writes the top, filler and banding of one surface into {@code cover}:
     * from the biome's rule when it has one, falling back to stone for any
     * block the rule leaves unset, otherwise from the surface's own blocks.
     */
    private void coverFor(BiomeSurfaces.Cover cover, SurfaceBlocks.Surface blocks,
            Holder<Biome> biome, int worldX, int surfaceY, int worldZ, int seaLevel) {
        BiomeSurfaces.Rule rule = blocks.rule();
        if (rule != null) {
            // Integer.MIN_VALUE tells the rule there is no water over this surface. Water height
            // is only passed when the level above the ground lies under sea.
            int waterHeight = surfaceY + 1 < seaLevel ? seaLevel : Integer.MIN_VALUE;
            rule.cover(biome, worldX, surfaceY, worldZ, waterHeight, cover);
            // Blocks the rule leaves unset fall back to stone.
            if (cover.top == null) {
                cover.top = stone;
            }
            if (cover.filler == null) {
                cover.filler = stone;
            }
            return;
        }
        cover.top = blocks.surfaceAt(surfaceY);
        cover.filler = blocks.fillerAt(surfaceY);
        cover.banded = blocks.bandedAt(surfaceY);
    }

    /**
     * Writes the layered runs below the top one, lowest first, with the gaps
     * between them. Returns the column-relative height where the top run's
     * ground starts.
     *
     * @param runs     layered runs as bottom/top pairs; the pair at index 0 is the top run
     * @param runCount number of runs in {@code runs}
     */
    private int addLowerLayers(ColumnSpans column, SeedColumnSampler sampler,
            SurfaceBlocks palette, BiomeSurfaces.Cover cover, int[] runs, int runCount,
            int worldX, int worldZ, int seaLevel, Holder<Biome> topBiome, int stride) {
        int sea = seaLevel - minY;
        int cursor = 0;
        Holder<Biome> below = null;
        for (int k = runCount - 1; k >= 1; k--) {
            // Runs are bottom/top pairs of world Y, with the deepest pair last, so walking k
            // downwards writes from the bottom up. The pair at index 0 is left to the caller.
            int floor = runs[2 * k] - minY;
            // This keeps a run from starting below what is already written.
            int bottom = Math.max(cursor, floor);
            int topY = runs[2 * k + 1];
            Holder<Biome> biome = sampler.biome(worldX, Math.max(topY, seaLevel), worldZ);
            // The gap under a run takes the biome of the run beneath it. Only the lowest gap uses
            // the run's own biome.
            addGap(column, cursor, bottom, below != null ? below : biome, sea);
            coverFor(cover, palette.surfaceFor(biome), biome, worldX,
                    topY, worldZ, seaLevel);
            addGround(column, sampler, cover, worldX, worldZ, bottom, topY - minY,
                    null, biome, sea, stride);
            // The run's top is an inclusive world Y. Example: minY -64 and top 10 give a cursor of
            // 75.
            cursor = topY - minY + 1;
            below = biome;
        }
        int base = Math.max(cursor, runs[0] - minY);
        addGap(column, cursor, base, below != null ? below : topBiome, sea);
        return base;
    }

    /** Fills a gap between two runs: water below sea level, air above it. */
    private void addGap(ColumnSpans column, int bottom, int top, Holder<Biome> biome, int sea) {
        if (top <= bottom) {
            return;
        }
        int waterTop = Math.min(top, sea);
        if (waterTop > bottom) {
            addWater(column, bottom, waterTop, biome, sea);
        }
        int airBottom = Math.max(bottom, waterTop);
        if (top > airBottom) {
            column.add(airBottom, top, air, biome);
        }
    }

    /**
     * Lays one run of ground: stone, {@link #FILLER_DEPTH} blocks of filler,
     * then a top layer {@code stride} blocks deep (at least one) lit by the
     * sky or by the underwater ramp. Banded cover is written as clay bands.
     *
     * @param topOverride replaces the cover's top block, e.g. with snow
     */
    private void addGround(ColumnSpans column, SeedColumnSampler sampler,
            BiomeSurfaces.Cover cover, int worldX, int worldZ, int from, int surface,
            BlockState topOverride, Holder<Biome> biome, int sea, int stride) {
        if (cover.banded) {
            addClayBands(column, sampler, worldX, worldZ, from, surface,
                    topOverride, biome);
            return;
        }
        // Example: surface 70, from 0, stride 1. Stone fills 0..66, filler 66..70, and the top is
        // 70..71. With stride 4, the top is 67..71 and the filler is 63..67.
        int surfaceDepth = Math.max(1, stride);
        int surfaceBottom = Math.max(from, surface + 1 - surfaceDepth);
        int fillerBottom = Math.max(from, surfaceBottom - FILLER_DEPTH);
        if (fillerBottom > from) {
            column.add(from, fillerBottom, stone, biome, BLOCK_LIGHT);
        }
        if (surfaceBottom > fillerBottom) {
            column.add(fillerBottom, surfaceBottom, cover.filler, biome, BLOCK_LIGHT);
        }
        BlockState surfaceBlock = topOverride != null ? topOverride : cover.top;
        // A submerged top block takes the underwater ramp at its depth below sea. Otherwise it
        // gets full sky light.
        column.add(surfaceBottom, surface + 1, surfaceBlock, biome,
                surface + 1 < sea ? skyLightUnderWater(sea - surface - 1) : SKY_LIGHT);
    }

    /** Whether snow may lie on this block. */
    private static boolean acceptsSnow(BlockState state) {
        return !state.m_204336_(BlockTags.f_215833_);
    }

    private static boolean coldEnoughToSnow(Holder<Biome> biome, BlockPos.MutableBlockPos at, int x, int y, int z, int seaLevel) {
        return biome.m_203334_().m_198904_(at.m_122178_(x, y, z));
    }

    /**
     * Writes a painted template's spans above {@code top}, with air between
     * them, or water below {@code fluidTop} when {@code fluid} is given.
     * Returns the column's new top.
     */
    private int addPainted(ColumnSpans column, TreeTemplate.Column brushed, int top,
            int worldHeight, Holder<Biome> biome, BlockState fluid, int fluidTop) {
        int cursor = top;
        for (TreeTemplate.Span span : brushed.spans()) {
            int bottom = span.bottom();
            // Spans are clipped to worldHeight - 1, and any span ending at or below the cursor is
            // skipped. A span that partly overlaps the cursor starts at the cursor.
            int spanTop = Math.min(worldHeight - 1, span.top());
            if (spanTop > cursor) {
                if (bottom > cursor) {
                    // Gaps below fluidTop are filled with water when a fluid is given, and with
                    // air above that.
                    int submerged = Math.min(bottom, fluidTop);
                    if (fluid != null && submerged > cursor) {
                        addWater(column, cursor, submerged, biome, fluidTop);
                        cursor = submerged;
                    }
                    if (bottom > cursor) {
                        column.add(cursor, bottom, air, biome);
                        cursor = bottom;
                    }
                }
                column.add(cursor, spanTop, span.state(), biome);
                cursor = spanTop;
            }
        }
        return cursor;
    }

    /**
     * Writes banded ground: stone up to {@link #BAND_DEPTH} blocks under the
     * surface, then one span per run of equal clay band.
     *
     * @param topOverride replaces the surface block, e.g. with snow
     */
    private void addClayBands(ColumnSpans column, SeedColumnSampler sampler, int worldX, int worldZ,
            int from, int surface, BlockState topOverride, Holder<Biome> biome) {
        // Anything deeper than BAND_DEPTH under the surface is plain stone.
        int bandBottom = Math.max(from, surface - BAND_DEPTH);
        if (bandBottom > from) {
            column.add(from, bandBottom, stone, biome, BLOCK_LIGHT);
        }
        // Bands are sampled by world Y.
        int runStart = bandBottom;
        // Adjacent levels with the same band state merge into one span. The state is compared by
        // identity.
        BlockState runState = sampler.clayBand(worldX, minY + bandBottom, worldZ);
        for (int y = bandBottom + 1; y <= surface; y++) {
            BlockState here = sampler.clayBand(worldX, minY + y, worldZ);
            if (here != runState) {
                column.add(runStart, y, runState, biome, BLOCK_LIGHT);
                runStart = y;
                runState = here;
            }
        }
        // With an override, the last band stops under the surface and the override takes the
        // surface level.
        if (topOverride != null) {
            if (surface > runStart) {
                column.add(runStart, surface, runState, biome, BLOCK_LIGHT);
            }
            column.add(surface, surface + 1, topOverride, biome);
            return;
        }
        column.add(runStart, surface + 1, runState, biome);
    }

    /** Writes a structure's spans from {@code base}, air between them. Returns the column's new top. */
    private int addStructure(ColumnSpans column, TreeTemplate.Column standing, int base,
            int top, int worldHeight, Holder<Biome> biome) {
        int cursor = top;
        for (TreeTemplate.Span span : standing.spans()) {
            int bottom = base + span.bottom();
            int spanTop = Math.min(worldHeight - 1, base + span.top());
            if (spanTop > cursor) {
                if (bottom > cursor) {
                    column.add(cursor, bottom, air, biome);
                    cursor = bottom;
                }
                column.add(cursor, spanTop, span.state(), biome);
                cursor = spanTop;
            }
        }
        return cursor;
    }

    /**
     * Writes the canopy's template from its base, with air or water between
     * spans, and a snow layer on top when snow-capped. Returns the column's
     * new top.
     */
    private int addCapturedTree(ColumnSpans column, TreeCover.Canopy canopy, int top,
            int worldHeight, Holder<Biome> biome, boolean snowCapped, BlockState fluid,
            int fluidTop) {
        int cursor = top;
        for (TreeTemplate.Span span : canopy.template.spans()) {
            int bottom = canopy.templateBase + span.bottom();
            int spanTop = Math.min(worldHeight - 1, canopy.templateBase + span.top());
            if (spanTop > cursor) {
                if (bottom > cursor) {
                    int submerged = Math.min(bottom, fluidTop);
                    if (fluid != null && submerged > cursor) {
                        addWater(column, cursor, submerged, biome, fluidTop);
                        cursor = submerged;
                    }
                    if (bottom > cursor) {
                        column.add(cursor, bottom, air, biome);
                        cursor = bottom;
                    }
                }
                column.add(cursor, spanTop, span.state(), biome);
                cursor = spanTop;
            }
        }
        // Snow is added only when some span was actually written and a level remains under the
        // world top.
        if (snowCapped && cursor > top && cursor + 1 < worldHeight) {
            column.add(cursor, cursor + 1, snow, biome);
            cursor++;
        }
        return cursor;
    }

    /**
     * Writes the canopy's tree above {@code top}: a captured template, bamboo
     * stalks, or trunk, air and leaves, clipped to the world.
     * Returns the column's new top.
     */
    private int addTrees(ColumnSpans column, TreeCover.Canopy canopy, int top, int worldHeight,
            Holder<Biome> biome, boolean snowCapped, BlockState fluid, int fluidTop) {
        if (canopy.template != null) {
            return addCapturedTree(column, canopy, top, worldHeight, biome, snowCapped,
                    fluid, fluidTop);
        }
        // Capping at worldHeight - 2 leaves room for the snow layer above the leaves.
        int leafTop = Math.min(canopy.leafTop, worldHeight - 2);
        if (leafTop <= top) {
            return top;
        }
        TreeShape species = canopy.species;
        int cursor = top;
        if (species == TreeSpecies.BAMBOO) {
            BambooStalks.add(column, top, leafTop, biome);
            return leafTop;
        }
        if (canopy.trunk) {
            // The trunk never rises past the leaves.
            int trunkTop = Math.min(canopy.trunkTop, leafTop);
            if (trunkTop > cursor) {
                column.add(cursor, trunkTop, species.log(), biome);
                cursor = trunkTop;
            }
        }
        // Air between the trunk and the leaves.
        int leafBottom = Math.max(cursor, Math.min(canopy.leafBottom, leafTop - 1));
        if (leafBottom > cursor) {
            column.add(cursor, leafBottom, air, biome);
            cursor = leafBottom;
        }
        column.add(cursor, leafTop, species.leaves(), biome);
        if (snowCapped && leafTop + 1 < worldHeight) {
            column.add(leafTop, leafTop + 1, snow, biome);
            return leafTop + 1;
        }
        return leafTop;
    }
}
