package mobius.voxyseedgen.sample;

import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Finds the surface height of a column from the noise router's density
 * functions. The search starts a margin above the router's preliminary surface
 * estimate, climbs while it stands in solid, then descends to the first solid
 * sample and bisects the crossing. Estimates are taken on a coarse grid of
 * corners and cached, and a column uses the highest and lowest of its four
 * surrounding corners.
 *
 * When terrain layers are set, the search instead scans a vertical band around
 * the column's own estimate, which also lets it enumerate the solid runs of a
 * column.
 */
public final class SeedHeightSampler {
    /** Density above which a cell counts as solid. */
    private static final double SOLID_THRESHOLD = 0.0;
    /**
     * Base margin above the preliminary estimate at which the surface search
     * starts; set with the voxyseedgen.surfaceMargin property.
     */
    public static final int PRELIMINARY_MARGIN = Integer.getInteger("voxyseedgen.surfaceMargin", 16);
    private static final int MARGIN_CELLS = 2;
    /** Preliminary density value at which the downward scan in preliminaryHeight stops. */
    private static final double PRELIMINARY_THRESHOLD = 0.390625;
    /** The density searched for the surface. */
    private final DensityFunction surfaceDensity;
    /**
     * When set, the density searched first; its result is then corrected
     * against the surface density.
     */
    private final DensityFunction uncutDensity;
    /** The router's preliminary surface level, used for the surface estimate. */
    private final DensityFunction preliminarySurfaceLevel;
    private final MutableFunctionContext ctx = new MutableFunctionContext();
    private final int minY;
    private final int maxY;
    private final int cellHeight;
    private final int seaLevel;
    private final int margin;
    private final int descentSanityGap;
    private final boolean cavesInDensity;
    private final int coarseStep;
    private TerrainLayers layers;

    private SeedHeightSampler(DensityFunction surfaceDensity, DensityFunction uncutDensity, NoiseRouter router, NoiseSettings noise, int seaLevel, int preliminaryCellHeight, boolean cavesInDensity) {
        this.surfaceDensity = surfaceDensity;
        this.uncutDensity = uncutDensity;
        this.preliminarySurfaceLevel = router.f_209390_();
        this.minY = noise.f_158688_();
        this.maxY = noise.f_158688_() + noise.f_64508_();
        this.cellHeight = noise.m_189212_();
        this.seaLevel = seaLevel;
        // With an uncut density the margin is halved or one preliminary cell, otherwise the full
        // margin or two cells; with the default 16 and a preliminary cell of 8, that gives 8 and
        // 16.
        this.margin = uncutDensity != null ? Math.max(PRELIMINARY_MARGIN / 2, preliminaryCellHeight) : Math.max(PRELIMINARY_MARGIN, preliminaryCellHeight * 2);
        // A search ending more than this far below the lowest corner estimate is redone as a full
        // descent from the world top.
        this.descentSanityGap = Math.max(SeedHeightSampler.PRELIMINARY_MARGIN, preliminaryCellHeight);
        this.cavesInDensity = cavesInDensity;
        // With caves in the density the full descent probes at the larger cell height; otherwise
        // the step equals the cell height and it goes cell by cell.
        this.coarseStep = cavesInDensity ? Math.max(cellHeight, preliminaryCellHeight) : cellHeight;
    }

    /**
     * Builds a sampler that searches the density chosen by {@code choice}. For
     * the terrain density, the uncut terrain density is searched first and the
     * result corrected against the cut one.
     */
    public static SeedHeightSampler of(LodNoiseContext context, SurfaceDensity choice) {
        // Caves count as in the density only when the terrain search has no separate terrain
        // density; such a sampler always descends from the top and never takes layers.
        boolean cavesInDensity = choice == SurfaceDensity.TERRAIN && !context.hasTerrainDensity();
        DensityFunction uncut = choice == SurfaceDensity.TERRAIN ? context.uncutTerrainDensity() : null;
        return new SeedHeightSampler(context.densityFor(choice), uncut, context.router(), context.noiseSettings(), context.seaLevel(), context.preliminaryCellHeight(), cavesInDensity);
    }

    public static SeedHeightSampler of(LodNoiseContext context) {
        return SeedHeightSampler.of(context, SurfaceDensity.TERRAIN);
    }

    public static SeedHeightSampler create(RandomState randomState, NoiseGeneratorSettings settings) {
        return SeedHeightSampler.of(LodNoiseContext.create(randomState, settings));
    }

    long evaluations;
    long estimatesTaken;
    /**
     * Whether a lone column on an estimate corner uses only its own corner's
     * estimate; defaults to the voxyseedgen.ownEstimate property.
     */
    boolean ownEstimateWhenAlone = SeedHeightSampler.OWN_ESTIMATE;
    /**
     * Any value other than "false", in any case, turns this on.
     */
    private static final boolean OWN_ESTIMATE = !"false".equalsIgnoreCase(System.getProperty("voxyseedgen.ownEstimate", "true"));

    /** Spacing in blocks of the grid at which surface estimates are taken and cached. */
    static final int ESTIMATE_SPACING = 4;
    /** Size of the estimate cache, a 64 by 64 grid of corners. */
    private static final int ESTIMATE_SLOTS = 4096;
    private final int[] estimateX = new int[SeedHeightSampler.ESTIMATE_SLOTS];
    private final int[] estimateZ = new int[SeedHeightSampler.ESTIMATE_SLOTS];
    private final int[] estimates = new int[SeedHeightSampler.ESTIMATE_SLOTS];
    /**
     * The known flag keeps zero-filled slots from matching the corner at 0, 0.
     */
    private final boolean[] estimateKnown = new boolean[SeedHeightSampler.ESTIMATE_SLOTS];

    /**
     * The estimated surface y at a column: the highest cell-aligned y from the
     * top whose preliminary density exceeds the threshold.
     */
    public int preliminaryHeight(int x, int z) {
        ++this.estimatesTaken;
        // Scanning starts at maxY, one above the top block, so a hit there is clamped to maxY - 1;
        // with no hit the estimate is the world top.
        for (int y = this.maxY; y >= this.minY; y -= this.cellHeight) {
            this.ctx.set(x, y, z);
            if (this.preliminarySurfaceLevel.m_207386_(this.ctx) > SeedHeightSampler.PRELIMINARY_THRESHOLD) {
                return Mth.m_14045_(y, this.minY, this.maxY - 1);
            }
        }
        return this.maxY - 1;
    }

    public int surfaceHeight(int x, int z) {
        return this.surfaceHeight(x, z, false);
    }

    /**
     * With {@code alone} set, a column on an estimate corner uses only that
     * corner's estimate instead of all four surrounding ones.
     */
    public int surfaceHeight(int x, int z, boolean alone) {
        if (this.layers != null) return this.layeredSurface(x, z, this.cellHeight);
        if (cavesInDensity) return surfaceHeightFull(x, z);
        // the search starts above the highest of the surrounding corner
        // estimates and may not end far below the lowest
        int corner00x = x & ~(ESTIMATE_SPACING - 1);
        int corner00z = z & ~(ESTIMATE_SPACING - 1);
        int estimate;
        int topEstimate;
        // Only a column lying exactly on its corner can use a single estimate.
        if (alone && ownEstimateWhenAlone && corner00x == x && corner00z == z) {
            estimate = estimateAt(corner00x, corner00z);
            topEstimate = estimate;
        } else {
            int e00 = estimateAt(corner00x, corner00z);
            int e10 = estimateAt(corner00x + ESTIMATE_SPACING, corner00z);
            int e01 = estimateAt(corner00x, corner00z + ESTIMATE_SPACING);
            int e11 = estimateAt(corner00x + ESTIMATE_SPACING, corner00z + ESTIMATE_SPACING);
            // The lowest corner sets the sanity floor and the highest sets where the search
            // starts.
            estimate = Math.min(Math.min(e00, e10), Math.min(e01, e11));
            topEstimate = Math.max(Math.max(e00, e10), Math.max(e01, e11));
        }
        int surface = searchedSurface(x, z, estimate, topEstimate, margin);
        SearchCost.endColumn();
        if (MarginCheck.sampleThisColumn())
            checkSurface(x, z, estimate, topEstimate, surface);
        return surface;
    }

    /**
     * Sets the band used for layered searches, or withdraws it; ignored when
     * caves are in the searched density.
     */
    void useLayers(TerrainLayers layers) {
        // Layers stay null whenever caves are in the density, so surfaceHeight never has both
        // cases at once.
        this.layers = cavesInDensity ? null : layers;
    }

    public boolean layered() {
        return this.layers != null;
    }

    /**
     * The topmost surface found scanning down at {@code step} from the band
     * above the column's preliminary estimate, or minY - 1 if none.
     */
    public int layeredSurface(int x, int z, int step) {
        return layeredTop(x, z, step, preliminaryHeight(x, z));
    }

    /**
     * Enumerates the solid runs of a column from the top down, scanning at
     * {@code step}. Writes {bottomY, topY} pairs into {@code runs} and returns
     * how many were written; when {@code runs} is full, the last run written
     * extends down to minY.
     */
    public int layeredColumn(int x, int z, int step, int[] runs) {
        int estimate = preliminaryHeight(x, z);
        int runTop = layeredTop(x, z, step, estimate);
        if (runTop < minY) return 0;
        // Run bottoms are only sought down to reachDown below the estimate; a run passing that
        // floor is recorded as reaching minY.
        int floor = Math.max(minY, estimate - layers.reachDown());
        int capacity = runs.length / 2;
        int count = 0;
        for (; ; ) {
            // When only the last pair is left, the run is written as reaching minY so no more
            // pairs are needed.
            int bottom = count + 1 < capacity ? runBottom(x, z, runTop, step, floor) : minY;
            runs[2 * count] = bottom;
            runs[2 * count + 1] = runTop;
            count++;
            if (bottom <= minY) break;
            // The block under a run's bottom is air, so the next surface is sought below it.
            runTop = topBelow(x, z, bottom - 1, step);
            if (runTop < minY) break;
        }
        return count;
    }

    /**
     * The topmost surface scanning down at {@code step} from the band's top,
     * refined by bisection. When the first sample is already solid, climbs
     * until air and answers the world top if it never finds any; answers
     * minY - 1 when nothing is solid.
     */
    private int layeredTop(int x, int z, int step, int estimate) {
        int top = maxY - 1;
        // The scan starts reachUp above the estimate, capped at the top block and aligned down to
        // the step grid from minY.
        int reach = Math.min(top, estimate + layers.reachUp());
        reach = alignedAtOrBelow(reach, step);
        // MIN_VALUE means no air sample has been seen yet; a solid first sample means the scan
        // started inside terrain, so it climbs.
        int air = Integer.MIN_VALUE;
        for (int y = reach; y >= minY; y -= step) {
            if (densityAt(surfaceDensity, x, y, z) > SOLID_THRESHOLD) {
                if (air == Integer.MIN_VALUE) {
                    int solid = y;
                    while (solid < top) {
                        // The last climbing step is shortened to end on the top block.
                        int above = Math.min(top, solid + step);
                        if (!isSolid(surfaceDensity, x, above, z)) {
                            return binarySearchSurface(surfaceDensity, x, z, solid, above);
                        }
                        solid = above;
                    }
                    return top;
                }
                return binarySearchSurface(surfaceDensity, x, z, y, air);
            }
            air = y;
        }
        return minY - 1;
    }

    /**
     * The bottom of the run topped by {@code runTop}; minY when the run reaches
     * past the band's floor.
     */
    private int runBottom(int x, int z, int runTop, int step, int floor) {
        int solid = runTop;
        // runTop is solid, so sampling starts on the step grid below it.
        for (int y = alignedAtOrBelow(runTop - 1, step); y >= floor; y -= step) {
            if (!isSolid(surfaceDensity, x, y, z))
                return binarySearchSlabBottom(x, z, y, solid);
            solid = y;
        }
        return minY;
    }

    /**
     * The next surface below the air cell at {@code airY}, or minY - 1 if none.
     */
    private int topBelow(int x, int z, int airY, int step) {
        int air = airY;
        for (int y = alignedAtOrBelow(airY - 1, step); y >= minY; y -= step) {
            if (densityAt(surfaceDensity, x, y, z) > SOLID_THRESHOLD)
                return binarySearchSurface(surfaceDensity, x, z, y, air);
            air = y;
        }
        return minY - 1;
    }

    private int alignedAtOrBelow(int y, int step) {
        // floorDiv rounds down below minY too; minY -64, step 8, y 70 gives 64.
        return minY + Math.floorDiv(y - minY, step) * step;
    }

    private int searchedSurface(int x, int z, int estimate, int highestEstimate, int margin) {
        // start on the cell grid at or above the highest estimate plus the margin
        int climb = Math.min(maxY - 1, -Math.floorDiv(-(highestEstimate + margin), cellHeight) * cellHeight);
        if (uncutDensity == null) return seededSurface(surfaceDensity, x, z, climb, estimate);
        return cutSurface(x, z, seededSurface(uncutDensity, x, z, climb, estimate));
    }

    /**
     * Climbs from {@code climb} while solid, then descends to the surface;
     * falls back to a full descent when the result lies too far below the
     * estimate.
     */
    private int seededSurface(DensityFunction field, int x, int z, int climb, int estimate) {
        int climbY = climb;
        double density = densityAt(field, x, climbY, z);
        // Climbing stops at the top block even if it is still solid; that block is then the
        // answer.
        while (climbY < maxY - 1 && density > SOLID_THRESHOLD) {
            SearchCost.countClimb();
            climbY = Math.min(maxY - 1, climbY + cellHeight);
            density = densityAt(field, x, climbY, z);
        }
        int surface = surfaceHeightFrom(field, x, z, climbY, density, climbY + 1);
        // With an estimate of 64 and a gap of 16, any result below 48 is redone from the top.
        if (surface < estimate - descentSanityGap)
            surface = surfaceHeightFull(field, x, z);
        return surface;
    }

    /**
     * When the uncut surface is not solid in the surface density, searches
     * down from it for the cut surface.
     */
    private int cutSurface(int x, int z, int uncut) {
        // No uncut surface, or an uncut surface block that is also solid in the cut density, is
        // kept unchanged.
        if (uncut < minY || densityAt(surfaceDensity, x, uncut, z) > SOLID_THRESHOLD)
            return uncut;
        // The search restarts on the cell grid strictly below the uncut surface, which is air
        // here: 70 or 72 with cell 8 both give 64.
        int below = Math.floorDiv(uncut, cellHeight) * cellHeight;
        if (below == uncut) below -= cellHeight;
        return surfaceHeightFrom(surfaceDensity, x, z, Math.max(below, minY), Double.NaN, uncut);
    }

    /**
     * Records the column's searched surface against the exact scan, a search
     * over the surface density alone, the full descent, and searches with no
     * margin and with half the margin.
     */
    private void checkSurface(int x, int z, int estimate, int highestEstimate, int surface) {
        // These searches run again on sampled columns and add evaluations on top of the column's
        // own search.
        int exact = exactSurface(x, z);
        int coarseClimb = Math.min(maxY - 1, -Math.floorDiv(-(highestEstimate + margin), cellHeight) * cellHeight);
        // With no uncut density the surface density was already the only one searched, so the
        // result is reused.
        int oldSearch = uncutDensity == null ? surface : seededSurface(surfaceDensity, x, z, coarseClimb, estimate);
        MarginCheck.record(x, z, exact, surface, oldSearch, surfaceHeightFull(surfaceDensity, x, z), searchedSurface(x, z, estimate, highestEstimate, 0), searchedSurface(x, z, estimate, highestEstimate, margin / 2), estimate, highestEstimate);
    }

    /**
     * The column's topmost solid block, found by testing every block from the
     * top down without a search.
     */
    int exactSurface(int x, int z) {
        // One test per block, so the cost grows with the full world height.
        for (int y = maxY - 1; y >= minY; --y) {
            if (isSolid(surfaceDensity, x, y, z)) return y;
        }
        return minY - 1;
    }

    private int estimateAt(int cornerX, int cornerZ) {
        // direct-mapped cache keyed on the corner's position in a 64 by 64 grid
        int slot = (cornerX >> 2 & 63) | (cornerZ >> 2 & 63) << 6;
        if (estimateKnown[slot] && estimateX[slot] == cornerX && estimateZ[slot] == cornerZ)
            return estimates[slot];
        int estimate = preliminaryHeight(cornerX, cornerZ);
        estimateX[slot] = cornerX;
        estimateZ[slot] = cornerZ;
        estimates[slot] = estimate;
        estimateKnown[slot] = true;
        return estimate;
    }

    /**
     * The surface found by descending from the world top, without an estimate.
     */
    public int surfaceHeightFull(int x, int z) {
        return surfaceHeightFull(surfaceDensity, x, z);
    }

    private int surfaceHeightFull(DensityFunction field, int x, int z) {
        // Probe at the coarse step, then restart the cell-by-cell descent one
        // coarse step above the first solid probe.
        int step = coarseStep;
        // When no coarser step is in use, the cell-by-cell descent starts at the top block with
        // air assumed just above it.
        if (step <= cellHeight) return surfaceHeightFrom(field, x, z, maxY - 1, Double.NaN, maxY);
        for (int y = maxY - 1; y > minY; y -= step) {
            if (densityAt(field, x, y, z) > SOLID_THRESHOLD) {
                // The crossing may lie anywhere between the last air probe and this one, so the
                // fine descent restarts a coarse step higher.
                int restart = Math.min(maxY - 1, y + step);
                return this.surfaceHeightFrom(field, x, z, restart, Double.NaN, restart + 1);
            }
            SearchCost.countDescent();
        }
        // minY itself is never probed in the loop, so it is tested alone here.
        return surfaceHeightFrom(field, x, z, minY, Double.NaN, minY + 1);
    }

    /**
     * The descent from the top, but starting on its cell grid at or below
     * {@code ceilingY}; answers minY - 1 when nothing below the start is solid.
     */
    public int surfaceHeightBelow(int x, int z, int ceilingY) {
        int top = maxY - 1;
        int wanted = Math.min(ceilingY, top);
        // Rounds down onto the grid stepping from the top block: top 319, ceiling 300, cell 8
        // gives 319 - 24 = 295.
        int start = Math.max(top - (top - wanted + cellHeight - 1) / cellHeight * cellHeight, minY);
        return surfaceHeightFrom(surfaceDensity, x, z, start, Double.NaN, start + 1);
    }

    /**
     * Descends by the cell height from {@code startY} to the first solid sample
     * and refines the crossing below {@code airAbove}. A {@code startDensity}
     * other than NaN is used as the first sample instead of reading it again.
     */
    private int surfaceHeightFrom(DensityFunction field, int x, int z, int startY, double startDensity, int airAbove) {
        int airY = airAbove;
        int y = startY;
        double airDensity = Double.NaN;
        double known = startDensity;
        while (true) {
            double density = Double.isNaN(known) ? densityAt(field, x, y, z) : known;
            // A given starting density replaces only the first read.
            known = Double.NaN;
            if (density > SOLID_THRESHOLD) {
                int solidY = y;
                // With no air sample read in this call, or air directly above the solid one, there
                // is nothing to interpolate.
                if (SurfaceCrossingCheck.ENABLED && !Double.isNaN(airDensity) && airY - solidY > 1) {
                    SurfaceCrossingCheck.record(solidY, airY, density, airDensity, SOLID_THRESHOLD, binarySearchSurface(field, x, z, solidY, airY));
                }
                if (SeedHeightSampler.SOLVE_CROSSING && !Double.isNaN(airDensity) && airY - solidY > 1)
                    return solvedSurface(solidY, airY, density, airDensity);
                return this.binarySearchSurface(field, x, z, solidY, airY);
            }
            airY = y;
            airDensity = density;
            // Air all the way down to minY means the column has no surface.
            if (y == minY) return minY - 1;
            SearchCost.countDescent();
            // The last step is shortened so minY is always tested.
            y = Math.max(minY, y - cellHeight);
        }
    }

    /**
     * The crossing placed by linear interpolation between the solid and air
     * densities; used when the voxyseedgen.solveCrossing property is set.
     */
    private static int solvedSurface(int solidY, int airY, double solidDensity, double airDensity) {
        // The fraction is how far from the solid sample the density reaches the threshold: 0.6
        // solid and -0.2 air give 0.75, so 64 and 72 give 70.
        double span = solidDensity - airDensity;
        // Densities that do not fall from solid to air give no crossing, and the solid sample is
        // kept.
        if (span <= 0.0) return solidY;
        double fraction = (solidDensity - SeedHeightSampler.SOLID_THRESHOLD) / span;
        return solidY + (int) Math.floor(fraction * (airY - solidY));
    }

    /**
     * The last solid block below a known-air cell.
     */
    private int binarySearchSurface(DensityFunction field, int x, int z, int solidY, int airY) {
        int solid = solidY;
        int air = airY;
        // Keeps solid at a solid block and air at an air block until they touch; with several
        // crossings between them it finds one of them.
        while (air - solid > 1) {
            int mid = solid + (air - solid) / 2;
            if (isSolid(field, x, mid, z)) {
                solid = mid;
            } else {
                air = mid;
            }
        }
        return solid;
    }

    /**
     * The bottom block of the solid run topped by {@code topY}, or minY when the
     * run reaches the floor.
     */
    public int slabBottom(int x, int z, int topY) {
        int solid = topY;
        int y = topY;
        while (y > minY) {
            y = Math.max(minY, y - cellHeight);
            if (!isSolid(surfaceDensity, x, y, z))
                return binarySearchSlabBottom(x, z, y, solid);
            solid = y;
        }
        return minY;
    }

    /**
     * The lowest solid block above a known-air cell.
     */
    private int binarySearchSlabBottom(int x, int z, int airY, int solidY) {
        int air = airY;
        int solid = solidY;
        // Same bisection with air below and solid above, giving the lowest solid block.
        while (solid - air > 1) {
            int mid = air + (solid - air) / 2;
            if (isSolid(surfaceDensity, x, mid, z)) {
                solid = mid;
            } else {
                air = mid;
            }
        }
        return solid;
    }

    /**
     * Whether a cell is solid in the searched density.
     */
    public boolean solidAt(int x, int y, int z) {
        return isSolid(surfaceDensity, x, y, z);
    }

    private double densityAt(DensityFunction field, int x, int y, int z) {
        SearchCost.countEvaluation();
        ++this.evaluations;
        this.ctx.set(x, y, z);
        // Without crossing checks or solving only the sign matters, so the result is plus or minus
        // one.
        if (SeedHeightSampler.NEEDS_EXACT_DENSITY) return field.m_207386_(ctx);
        // only the sign is used, so the compiled solidity test stands in for the value
        return CompiledField.solid(field, ctx) ? 1.0 : -1.0;
    }

    private boolean isSolid(DensityFunction field, int x, int y, int z) {
        // Counted in evaluations but not in SearchCost.
        ++this.evaluations;
        this.ctx.set(x, y, z);
        return CompiledField.solid(field, ctx);
    }

    /**
     * Only "true", in any case, turns this on.
     */
    private static final boolean SOLVE_CROSSING = "true".equalsIgnoreCase(System.getProperty("voxyseedgen.solveCrossing", "false"));
    // the real density value is only needed to check or solve crossings
    private static final boolean NEEDS_EXACT_DENSITY = SurfaceCrossingCheck.ENABLED || SeedHeightSampler.SOLVE_CROSSING;

    public int seaLevel() {
        return this.seaLevel;
    }

    public int minY() {
        return this.minY;
    }

    public int maxY() {
        return this.maxY;
    }

    public int cellHeight() {
        return this.cellHeight;
    }
}
