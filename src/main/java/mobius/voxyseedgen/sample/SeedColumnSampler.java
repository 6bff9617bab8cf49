package mobius.voxyseedgen.sample;

import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceSystem;

/// Resolves seed-deterministic terrain/surface data at LOD resolution without using the `ChunkAccess`.
public final class SeedColumnSampler {
    private final SeedHeightSampler terrainHeights;
    private final SeedHeightSampler fullHeights;
    private final LodNoiseContext context;
    /// The context's horizontal cell width.
    private final int cellWidth;
    /// Whether the context currently interpolates. It is only switched when
    /// a query's stride crosses the cell width.
    private boolean interpolating = true;
    private final SurfaceSystem surfaceSystem;
    private final BiomeSource biomeSource;
    private final Climate.Sampler climateSampler;
    private final int seaLevel;
    private final int minY;
    private final int maxY;
    /// Biome cache slots: 64 by 64 quarts horizontally, 4 quarts vertically.
    /// A `null` holder marks an unused slot.
    private static final int BIOME_CACHE_SIZE = 64 * 64 * 4;
    private final int[] biomeQuartX = new int[BIOME_CACHE_SIZE];
    private final int[] biomeQuartY = new int[BIOME_CACHE_SIZE];
    private final int[] biomeQuartZ = new int[BIOME_CACHE_SIZE];
    private final Holder<Biome>[] biomes = new Holder[BIOME_CACHE_SIZE];

    /// The End probe grid: columns per side, and the spacing between them
    /// in blocks, centred on the origin.
    private static final int END_PROBE_GRID = 24;
    private static final int END_PROBE_SPACING = 384;
    /// The share of terrain columns that lie where the island field says
    /// void, or that hold layers, from which on the End needs marching.
    private static final double END_MODEL_TOLERANCE = 0.1;

    /// The End island field value at or below which vanilla's island field
    /// leaves a column void.
    public static final double ISLAND_FLOOR = -0.84375;

    private SeedColumnSampler(LodNoiseContext context, BiomeSource biomeSource, SurfaceSystem surfaceSystem) {
        this.terrainHeights = SeedHeightSampler.of(context, SurfaceDensity.TERRAIN);
        this.fullHeights = SeedHeightSampler.of(context, SurfaceDensity.FULL);
        this.context = context;
        this.cellWidth = context.cellWidth();
        this.surfaceSystem = surfaceSystem;
        this.biomeSource = biomeSource;
        this.climateSampler = context.climateSampler();
        this.seaLevel = context.seaLevel();
        this.minY = terrainHeights.minY();
        this.maxY = terrainHeights.maxY();
    }

    /// A sampler with compiled fields and no terrain layers.
    public static SeedColumnSampler create(RandomState randomState, NoiseGeneratorSettings settings, BiomeSource biomeSource) {
        return create(randomState, settings, biomeSource, null);
    }

    /// As `create`, with the terrain `layers` handed to the terrain sampler
    /// (`TerrainLayers`).
    public static SeedColumnSampler create(RandomState randomState, NoiseGeneratorSettings settings,
                                           BiomeSource biomeSource, TerrainLayers layers) {
        return create(randomState, settings, biomeSource, layers, true);
    }

    public static SeedColumnSampler create(RandomState randomState, NoiseGeneratorSettings settings,
                                           BiomeSource biomeSource, TerrainLayers layers, boolean compiled) {
        SeedColumnSampler sampler = new SeedColumnSampler(LodNoiseContext.create(randomState, settings, compiled),
                biomeSource, randomState.m_224580_());
        sampler.terrainHeights.useLayers(layers);
        return sampler;
    }

    /// End only: scans a sparse grid of exact columns and says whether
    /// enough of the terrain lies where the island field says void, or in
    /// layers, that the surface has to be marched. The counts go to `report`.
    public boolean probeEndNeedsMarching(Consumer<String> report) {
        if (!context.hasTerrainDensity()) return false;
        // Exact per-block values while probing.
        interpolating = false;
        context.setInterpolationEnabled(false);
        // The value is clamped to 1, so a zero cell height cannot stall the loop.
        int step = Math.max(1, cellHeight());
        int floor = minY(), ceiling = maxY() - 1;
        int withTerrain = 0, missedByField = 0, layered = 0;
        for (int i = 0; i < END_PROBE_GRID; i++) {
            for (int j = 0; j < END_PROBE_GRID; j++) {
                int x = (i - END_PROBE_GRID / 2) * END_PROBE_SPACING;
                int z = (j - END_PROBE_GRID / 2) * END_PROBE_SPACING;
                int runs = 0;
                boolean solid = false;
                for (int y = floor; y <= ceiling; y += step) {
                    boolean nowSolid = solidAt(x, y, z);
                    // This counts air-to-solid changes walking upward. Solid at the floor counts
                    // as a run.
                    if (nowSolid && !solid) runs++;
                    solid = nowSolid;
                }
                if (runs == 0) continue;
                withTerrain++;
                if (runs > 1) layered++;
                // The small margin makes values just above the floor count as void too.
                if (endIslandValue(x, z) <= ISLAND_FLOOR + 0.0001) missedByField++;
            }
        }
        // A column that is both layered and void by the field counts twice. With no terrain at all
        // the answer is false.
        boolean marching = withTerrain > 0 && (missedByField + layered) >= withTerrain * END_MODEL_TOLERANCE;
        report.accept(withTerrain + " of " + (END_PROBE_GRID * END_PROBE_GRID)
                + " columns hold terrain, " + missedByField
                + " of them where vanilla's island field says void, " + layered + " in layers");
        return marching;
    }

    /// The terrain layers, probed on exact values, or `null` without a
    /// terrain density.
    public TerrainLayers probeLayers() {
        if (!context.hasTerrainDensity()) return null;
        interpolating = false;
        context.setInterpolationEnabled(false);
        return TerrainLayers.probe(terrainHeights);
    }

    /// Whether the terrain sampler works with layers.
    public boolean layered() {
        return terrainHeights.layered();
    }

    /// Samples a layered column into `runs`, stepping through it by the
    /// stride's layer step.
    public int layeredColumn(int blockX, int blockZ, int stride, int[] runs) {
        interpolateFor(stride);
        return terrainHeights.layeredColumn(blockX, blockZ, layerStep(stride), runs);
    }

    /// The vertical step through a layered column: half the stride's power
    /// of two, rounded down to whole cells, but at least one cell.
    private int layerStep(int stride) {
        int cell = terrainHeights.cellHeight();
        // With a cell height of 8: stride 32 gives reach 16 and step 16, stride 24 gives reach 8
        // and step 8, and stride 4 gives reach 2, which rounds to 0 and is raised to 8.
        int reach = Integer.highestOneBit(Math.max(1, stride)) / 2;
        return Math.max(cell, reach / cell * cell);
    }

    /// The surface height at the given quality; the stride decides the
    /// interpolation and the layer step.
    public int surfaceHeight(int blockX, int blockZ, SampleQuality quality, int stride) {
        interpolateFor(stride);
        // `EXACT` reads the full density, while `DRAFT` and `STANDARD` read the terrain density.
        SeedHeightSampler sampler = quality == SampleQuality.EXACT ? fullHeights : terrainHeights;
        if (quality == SampleQuality.DRAFT) return sampler.preliminaryHeight(blockX, blockZ);
        return sampler.layered() ? sampler.layeredSurface(blockX, blockZ, layerStep(stride))
                : sampler.surfaceHeight(blockX, blockZ, stride > 4);
    }

    /// Interpolates only while the stride is below the cell width, where
    /// neighbouring columns share cell corners.
    private void interpolateFor(int stride) {
        // Strictly below: at a stride equal to the cell width, interpolation is off.
        boolean interp = stride < cellWidth;
        if (interp != interpolating) {
            interpolating = interp;
            context.setInterpolationEnabled(interp);
        }
    }

    /// The exact terrain surface, the reference the bench checks against.
    int exactSurface(int blockX, int blockZ, int stride) {
        interpolateFor(stride);
        return terrainHeights.exactSurface(blockX, blockZ);
    }

    /// The terrain sampler, whose counters the bench reads.
    SeedHeightSampler terrainHeights() {
        return terrainHeights;
    }

    /// The badlands clay band block vanilla's surface system has at this
    /// position.
    public BlockState clayBand(int blockX, int blockY, int blockZ) {
        return surfaceSystem.m_189930_(blockX, blockY, blockZ);
    }

    public boolean hasTerrainDensity() {
        return context.hasTerrainDensity();
    }

    /// Whether the context has an uncut terrain density.
    public boolean hasUncutTerrain() {
        return context.uncutTerrainDensity() != null;
    }

    /// The cell height of the preliminary (`DRAFT`) surface.
    public int preliminaryCellHeight() {
        return context.preliminaryCellHeight();
    }

    /// The surface height at the given quality, without a stride.
    public int surfaceHeight(int blockX, int blockZ, SampleQuality quality) {
        // This overload does not touch interpolation, so it uses whatever mode the last stride
        // query left. It also ignores layers.
        return switch (quality) {
            case DRAFT -> terrainHeights.preliminaryHeight(blockX, blockZ);
            case STANDARD -> terrainHeights.surfaceHeight(blockX, blockZ);
            case EXACT -> fullHeights.surfaceHeight(blockX, blockZ);
        };
    }

    /// Vanilla's End island field at this column.
    public double endIslandValue(int blockX, int blockZ) {
        return context.islandValueAt(blockX, blockZ);
    }

    /// The topmost surface of the full density at this column.
    public int floatingSurfaceHeight(int blockX, int blockZ) {
        return fullHeights.surfaceHeightFull(blockX, blockZ);
    }

    /// The topmost surface of the full density below `ceilingY`.
    public int floatingSurfaceHeight(int blockX, int blockZ, int ceilingY) {
        return fullHeights.surfaceHeightBelow(blockX, blockZ, ceilingY);
    }

    /// The bottom of the slab whose top is at `topY`.
    public int slabBottom(int blockX, int blockZ, int topY) {
        return fullHeights.slabBottom(blockX, blockZ, topY);
    }

    /// The two nether climate noises.
    public double netherTemperature(int blockX, int blockZ) {
        return context.netherTemperature(blockX, blockZ);
    }

    public double netherHumidity(int blockX, int blockZ) {
        return context.netherHumidity(blockX, blockZ);
    }

    /// Whether the full density is solid at this block.
    public boolean solidAt(int blockX, int blockY, int blockZ) {
        return fullHeights.solidAt(blockX, blockY, blockZ);
    }

    /// The full sampler's cell height.
    public int cellHeight() {
        return fullHeights.cellHeight();
    }

    public int cellWidth() {
        return cellWidth;
    }

    /// The noise biome at this block, cached by quart position.
    public Holder<Biome> biome(int blockX, int blockY, int blockZ) {
        int quartX = blockX >> 2;
        int quartY = blockY >> 2;
        int quartZ = blockZ >> 2;
        // Bits 0-5 hold quart x, bits 6-11 quart z and bits 12-13 quart y. Masking wraps
        // negatives, so quart x -1 lands in column 63.
        int slot = (quartX & 63) | ((quartZ & 63) << 6) | ((quartY & 3) << 12);
        Holder<Biome> cached = biomes[slot];
        // The null check comes first because empty slots have zero coordinates, which would
        // otherwise match quart (0, 0, 0).
        if (cached != null && biomeQuartX[slot] == quartX && biomeQuartZ[slot] == quartZ
                && biomeQuartY[slot] == quartY) return cached;
        Holder<Biome> biome = biomeSource.m_203407_(quartX, quartY, quartZ, climateSampler);
        biomeQuartX[slot] = quartX;
        biomeQuartY[slot] = quartY;
        biomeQuartZ[slot] = quartZ;
        biomes[slot] = biome;
        return biome;
    }

    public int seaLevel() {
        return seaLevel;
    }

    public int minY() {
        return minY;
    }

    public int maxY() {
        return maxY;
    }
}
