package mobius.voxyseedgen.terrain;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import mobius.voxyseedgen.VoxySeedGen;
import mobius.voxyseedgen.compat.WorldgenCompat;
import mobius.voxyseedgen.sample.LodNoiseContext;
import mobius.voxyseedgen.sample.SampleQuality;
import mobius.voxyseedgen.sample.SeedColumnSampler;
import mobius.voxyseedgen.sample.TerrainLayers;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.SurfaceRuleData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;

/**
 * The terrain of one dimension of one world, reconstructed from its seed.
 */
public final class SeedTerrain {
    /** The coarsest stride a tile may be built at. */
    public static final int MAX_STRIDE = 32768;
    /** The coarsest stride at which a column still grows a structure. */
    private static final int STRUCTURE_STRIDE_LIMIT = 8;
    /** The coarsest stride at which a brushed column still takes its tree. */
    private static final int PAINT_STRIDE_LIMIT = 4;
    /** The namespace of the Lithosphere mod. */
    private static final String LITHOSPHERE_NAMESPACE = "lithosphere";
    /** Samplers built so far, across every world this process saw. */
    private static final AtomicInteger SAMPLERS_BUILT = new AtomicInteger();

    /** The world's seed. */
    private final long seed;

    /** The bottom of the column. */
    private final int minY;
    /** One past the top. */
    private final int maxY;
    /** True for the dimension the game calls The End. */
    private final boolean floatingTerrain;
    /** True for the Nether, whose terrain is drawn as caves. */
    private final boolean caveTerrain;

    private final OverworldColumns overworld;

    /** The End's default biome. */
    private final Holder<Biome> endBiome;
    /** The End's spikes. */
    private final EndSpikes endSpikes;

    /** One palette per vanilla Nether biome; null outside the Nether. */
    private final NetherColumns.Palette[] netherPalettes;

    /** The placed features whose sites are read per tile. */
    private final FeatureSites.World placedFeatures;

    /** The ice that freezes an open ocean column, drawn the way the game draws it. */
    private final FrozenOceanIce frozenIce;

    /** The seed this world is generated from. */
    public long seed() {
        return seed;
    }

    /** Ice column scratch, per thread. */
    private final ThreadLocal<FrozenOceanIce.Column> iceColumns =
            ThreadLocal.withInitial(FrozenOceanIce.Column::new);

    /** Ice position scratch, per thread. */
    private final ThreadLocal<BlockPos.MutableBlockPos> icePositions =
            ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);

    /** Whether the End's islands are not vanilla's, so every End column is marched. */
    private final boolean stackedEnd;
    /** Layers a column can hold. */
    private static final int MAX_LAYERS = 6;
    /** Per-thread layer run scratch, two ints a layer. */
    private final ThreadLocal<int[]> layerRuns = ThreadLocal.withInitial(() -> new int[2 * MAX_LAYERS]);

    /** Structure sites, shared by every thread. */
    private final StructureCover.Sites structureSites = new StructureCover.Sites();
    /** The End's cities, shared by every thread. */
    private final EndFeatures.Cities endCities = new EndFeatures.Cities();
    /** The Nether's complexes, shared by every thread. */
    private final NetherFeatures.Complexes netherComplexes = new NetherFeatures.Complexes();

    /** One sampler per thread. */
    private final ThreadLocal<SeedColumnSampler> samplers;
    /** One column per thread; work queues build in parallel. */
    private final ThreadLocal<ColumnSpans> columns;
    /** One surface palette per thread; a column is painted before the next. */
    private final ThreadLocal<SurfaceBlocks> palettes = ThreadLocal.withInitial(SurfaceBlocks::new);
    /** One canopy per thread. */
    private final ThreadLocal<TreeCover.Canopy> canopies = ThreadLocal.withInitial(TreeCover.Canopy::new);

    /** The base of the structure standing in the current column, per thread. */
    private final ThreadLocal<int[]> structureBases = ThreadLocal.withInitial(() -> new int[1]);

    /** Per-thread scratch for the Nether's columns. */
    private final ThreadLocal<NetherColumns.Profile> netherProfiles =
            ThreadLocal.withInitial(NetherColumns.Profile::new);
    private final ThreadLocal<NetherFeatures.Cover> netherCovers =
            ThreadLocal.withInitial(NetherFeatures.Cover::new);
    private final ThreadLocal<EndFeatures.Cover> endCovers =
            ThreadLocal.withInitial(EndFeatures.Cover::new);

    /** The Overworld's ground reads, per thread. */
    private final ThreadLocal<AnchorGround> grounds;
    /** The structures, per thread. */
    private final ThreadLocal<StructureCover> structureCovers;
    /** The Nether's ground reads, per thread. */
    private final ThreadLocal<NetherGround> netherGrounds;
    /** The End's ground reads, per thread. */
    private final ThreadLocal<EndGround> endGrounds;
    /** Chunks painted by a tree brush, or null. */
    private final PaintedChunks.World painted;

    /** The world's own biomes where a mod adds some, or null where we draw them. */
    private final ThreadLocal<DimensionBiomes> dimensionBiomes;
    /** The Nether's ground reads on the biome path, per thread. */
    private final ThreadLocal<NetherColumns.ReadGround> netherReads =
            ThreadLocal.withInitial(NetherColumns.ReadGround::new);
    /** The tree reads, per thread. Null where {@code dimensionBiomes} is. */
    private final ThreadLocal<NetherFeatures.ReadTrees> netherTrees;
    /** The End's biome reads, per thread. Null where {@code dimensionBiomes} is. */
    private final ThreadLocal<EndColumns.ReadBiome> endReads;
    /** One palette per biome the mods added to the Nether, read once. */
    private final Map<Holder<Biome>, NetherColumns.Palette> readNetherPalettes =
            new ConcurrentHashMap<>();
    /** One biome surface cover per thread. */
    private final ThreadLocal<BiomeSurfaces.Cover> covers = ThreadLocal.withInitial(BiomeSurfaces.Cover::new);
    /** One position per thread for the temperatures ice asks after. */
    private final ThreadLocal<BlockPos.MutableBlockPos> temperaturePositions =
            ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);

    private final BlockState air = Blocks.f_50016_.m_49966_();
    private final BlockState netherrack = Blocks.f_50134_.m_49966_();
    private final BlockState endStone = Blocks.f_50259_.m_49966_();
    private final BlockState obsidian = Blocks.f_50080_.m_49966_();
    private final BlockState lava = Blocks.f_49991_.m_49966_();
    private final BlockState bedrock = Blocks.f_50752_.m_49966_();
    private final BlockState basalt = Blocks.f_50137_.m_49966_();
    private final BlockState fire = Blocks.f_50083_.m_49966_();
    private final BlockState netherBrick = Blocks.f_50197_.m_49966_();

    private SeedTerrain(long seed, RandomState randomState, NoiseGeneratorSettings settings,
            BiomeSource biomeSource, int minY, int maxY, boolean floatingTerrain, boolean caveTerrain,
            Holder<Biome> endBiome, EndSpikes endSpikes, Map<NetherBiomes, Holder<Biome>> netherBiomes,
            Climate.Sampler worldClimate, ModStructures.World modStructures, PaintedChunks.World painted,
            TerrainLayers layers, boolean stackedEnd, boolean compiledDensity, FeatureSites.World placedFeatures,
            FrozenOceanIce frozenIce) {
        this.painted = painted;
        this.placedFeatures = placedFeatures;
        this.frozenIce = frozenIce;
        this.stackedEnd = stackedEnd;
        this.seed = seed;
        this.minY = minY;
        this.maxY = maxY;
        int worldHeight = maxY - minY;
        // Every thread's column is sized to the full world height, fixed when the terrain is
        // built.
        this.columns = ThreadLocal.withInitial(() -> new ColumnSpans(0, 15, worldHeight));
        this.floatingTerrain = floatingTerrain;
        this.caveTerrain = caveTerrain;
        this.endBiome = endBiome;
        this.endSpikes = endSpikes;
        this.overworld = new OverworldColumns(seed, minY, maxY);
        // Palettes are built only for the Nether and indexed by NetherBiomes ordinal. In other
        // dimensions the field stays null and is never read.
        this.netherPalettes = caveTerrain ? netherPalettes(netherBiomes) : null;
        // Samplers are built lazily, the first time a thread asks for one, so their cost is paid
        // on the worker threads rather than here.
        this.samplers = ThreadLocal.withInitial(() -> {
            long startedAt = System.nanoTime();
            SeedColumnSampler sampler = SeedColumnSampler.create(
                    randomState, settings, biomeSource, layers, compiledDensity);
            long ms = (System.nanoTime() - startedAt) / 1_000_000L;
            // Every thread builds its own sampler; log the first and any slow one.
            int built = SAMPLERS_BUILT.incrementAndGet();
            // The counter is process-wide, so "#1" is the first sampler across all worlds. Later
            // samplers are logged only when they take over 200 ms.
            if (built == 1 || ms > 200) {
                VoxySeedGen.LOGGER.debug("Voxy SeedGen built sampler #{} in {}ms "
                                + "(terrain half {}, cave mouths cut after the search: {}, surface search cell {})",
                        built, ms, sampler.hasTerrainDensity() ? "found" : "ABSENT",
                        sampler.hasUncutTerrain() ? "yes" : "no", sampler.preliminaryCellHeight());
            }
            // Only the thread whose sampler is the first built makes this check, so the warning is
            // logged at most once per process. Samplers built later, or for a later world, never
            // warn.
            if (built == 1 && !sampler.hasTerrainDensity()) {
                // The fallback is costly, so it is said once.
                VoxySeedGen.LOGGER.warn("Voxy SeedGen found no cave-free terrain in this world's noise router, "
                        + "neither a terrain/cave split nor a preliminary surface field; terrain is "
                        + "scanned from the world ceiling instead, which costs more per column and draws "
                        + "cave mouths as pits");
            }
            return sampler;
        });
        // These initializers call samplers.get() on the calling thread. Each thread's ground,
        // structure and read objects therefore share that thread's own sampler. palettes is a
        // field initializer, so it is already set when this runs.
        this.grounds = ThreadLocal.withInitial(() -> new AnchorGround(samplers.get(), palettes.get(),
                minY, samplers.get().seaLevel()));
        this.structureCovers = ThreadLocal.withInitial(() -> new StructureCover(samplers.get(),
                seed, minY, samplers.get().seaLevel(), structureSites, modStructures));
        this.netherGrounds = ThreadLocal.withInitial(() -> new NetherGround(samplers.get(), minY, maxY, netherComplexes));
        this.endGrounds = ThreadLocal.withInitial(() -> new EndGround(samplers.get(), minY,
                endCities, stackedEnd));
        // A null worldClimate leaves this field null, and the Nether and End paths then draw
        // biomes from the seed. Readers test the field before calling get().
        this.dimensionBiomes = worldClimate == null ? null
                : ThreadLocal.withInitial(() -> new DimensionBiomes(biomeSource, worldClimate));
        // The ThreadLocal always exists. Only its per-thread value is null, and that happens when
        // dimensionBiomes is null.
        this.netherTrees = ThreadLocal.withInitial(() -> dimensionBiomes == null ? null
                : new NetherFeatures.ReadTrees(netherGrounds.get(), dimensionBiomes.get()));
        this.endReads = ThreadLocal.withInitial(() -> dimensionBiomes == null ? null
                : new EndColumns.ReadBiome(endGrounds.get(), dimensionBiomes.get()));
    }

    /**
     * The ConcurrentHashMap gives one palette per biome holder, shared by every thread. A palette
     * for a mod biome uses netherrack in all three slots.
     */
    private NetherColumns.Palette readNetherPalette(Holder<Biome> biome) {
        return readNetherPalettes.computeIfAbsent(biome,
                b -> new NetherColumns.Palette(netherrack, netherrack, netherrack, b));
    }

    /**
     * Builds from a live world, or stands aside, naming why. A world whose
     * generator is not noise-based is not read.
     */
    public static SeedTerrain createOrNull(ServerLevel level) {
        WorldBasis basis = WorldBasis.of(level);
        if (basis == null) {
            ChunkGenerator generator = level.m_7726_().m_8481_();
            standAside(level.m_46472_(), generator.getClass().getSimpleName()
                    + " is not noise-based");
            return null;
        }
        return createOrNull(basis);
    }

    /**
     * The same, from an already read basis.
     */
    public static SeedTerrain createOrNull(WorldBasis basis) {
        // The templates and feature tables are loaded before anything is decided.
        TreeTemplates.load();
        Structures.load();
        EndFeatures.load();
        NetherFeatures.load();
        NoiseBasedChunkGenerator generator = basis.generator();
        NoiseGeneratorSettings settings = basis.settings();
        LevelHeightAccessor height = LevelHeightAccessor.m_186487_(
                settings.f_64439_().f_158688_(), settings.f_64439_().f_64508_());

        // A mod that changes how the noise loses precision cannot be followed from a seed.
        String farlands = WorldgenCompat.farlandsMod();
        // The checks run in this order and the first that matches returns. Only that one reason is
        // reported to standDown.
        if (farlands != null) {
            standAside(basis.dimension(), farlands + " puts the far lands back by changing how the game's noise loses "
                    + "precision, which cannot be followed from a seed");
            return null;
        }

        // A mod that makes this terrain itself, not from the noise router.
        String foreign = WorldgenCompat.foreignTerrain(generator);
        if (foreign != null) {
            standAside(basis.dimension(),
                    foreign + " makes this terrain itself, not from the noise router");
            return null;
        }

        // A mod that rewrites this Overworld.
        String notDrawn = WorldgenCompat.notDrawn(basis.registries(), basis.dimension());
        if (notDrawn != null) {
            standAside(basis.dimension(), notDrawn + " rewrites this Overworld, and its trees do not come out right");
            return null;
        }

        // A mod that folds this world's space and draws its distant terrain itself.
        String folder = WorldgenCompat.spaceFolder();
        if (folder != null) {
            standAside(basis.dimension(), folder + " folds this world's space and draws its distant terrain itself");
            return null;
        }

        int minY = settings.f_64439_().f_158688_();
        // Lithosphere's stony shore rule, where the mod is loaded.
        boolean lithosphere = WorldgenCompat.worldgenNamespaceLoaded(
                basis.registries(), LITHOSPHERE_NAMESPACE);
        // The setting is passed whether the mod is loaded or not, so each world read sets it
        // afresh. It is set even when a later check stands this dimension aside.
        SurfaceBlocks.useLithosphereShores(lithosphere, settings.f_64444_());
        if (lithosphere) {
            VoxySeedGen.LOGGER.info(
                    "Voxy SeedGen: Lithosphere detected, using its stony shore rule");
        }

        // A mod that overrides this dimension's terrain.
        RandomState randomState = basis.randomState();
        String overridden = WorldgenCompat.overriddenTerrain(
                generator, height, randomState);
        if (overridden != null) {
            standAside(basis.dimension(), overridden);
            return null;
        }

        // Decided before the fold check, which samples through a probe built with it.
        boolean compiledDensity = compiledDensityFor(basis, randomState, settings);

        // A mod that folds space, caught by sampling exact surface heights.
        SeedColumnSampler probe = SeedColumnSampler.create(
                randomState, settings, generator.m_62218_(), null, compiledDensity);
        String folded = WorldgenCompat.foldedSpace(
                generator, height, randomState,
                (x, z) -> probe.surfaceHeight(x, z, SampleQuality.EXACT, 1),
                basis.dimension());
        if (folded != null) {
            standAside(basis.dimension(), folded);
            return null;
        }

        boolean end = basis.isEnd();
        boolean nether = basis.isNether();

        // The rule is null for any dimension other than the three vanilla ones.
        SurfaceRules.RuleSource vanillaRule = basis.isOverworld() ? SurfaceRuleData.m_194807_()
                : nether ? SurfaceRuleData.m_194812_() : end ? SurfaceRuleData.m_194813_() : null;
        // The biomes' surface rules, read once rather than per thread.
        BiomeSurfaces.read(basis.registries(), settings, randomState,
                generator.m_62218_().m_207840_(), minY,
                settings.f_64439_().f_64508_(), vanillaRule);
        // The biomes' trees, between the bottom and the top of the world.
        BiomeTrees.read(basis.registries(), generator.m_62218_().m_207840_(), minY,
                minY + settings.f_64439_().f_64508_(), end ? 64 : settings.f_64444_() + 8,
                generator,
                basis.level());
        // Chunks painted by a tree brush.
        PaintedChunks.World painted = PaintedChunks.read(
                basis, generator,
                generator.m_62218_().m_207840_(),
                minY, settings.f_64439_().f_64508_(), settings.f_64444_(), end);
        // The world's own climate, only for the End or the Nether where a mod
        // adds biomes there.
        Climate.Sampler worldClimate = (end || nether) && DimensionBiomes.hasModdedBiomes(
                generator.m_62218_()) ? randomState.m_224579_() : null;
        if (worldClimate != null) {
            VoxySeedGen.LOGGER.info("Voxy SeedGen asks the world for the biomes of {}: a mod adds biomes there",
                    basis.dimensionName());
        }
        // The structures that mods add.
        ModStructures.World modStructures = ModStructures.read(basis, generator);
        FeatureSites.World placedFeatures = FeatureSites.read(
                generator, generator.m_62218_().m_207840_(),
                basis.seed(), minY, settings.f_64444_(),
                new TreeGrower.World(generator, minY,
                        settings.f_64439_().f_64508_(), basis.level()), basis.dimensionName());

        // The ice the game freezes an open ocean with.
        FrozenOceanIce frozenIce = FrozenOceanIce.read(randomState, settings, basis.seed());

        // Whether the End's islands are vanilla's, or every column must be marched for them.
        long endProbeAt = System.nanoTime();
        StringBuilder endShape = new StringBuilder();
        // Short-circuit: outside the End the probe is not run, and stackedEnd is always false.
        // endShape only collects text for the log line below.
        boolean stackedEnd = end && probe.probeEndNeedsMarching(endShape::append);
        if (end) {
            VoxySeedGen.LOGGER.debug(
                    "Voxy SeedGen: the End's islands {} ({}, probed in {} ms)",
                    stackedEnd ? "are not vanilla's, so every column is marched for them"
                            : "are vanilla's, drawn from its island field", endShape,
                    (System.nanoTime() - endProbeAt) / 1_000_000L);
        }
        TerrainLayers layers = null;
        if (basis.isOverworld()) {
            // Only an Amplified world has its terrain layers probed.
            boolean amplified = generator.m_224341_()
                    .m_203565_(NoiseGeneratorSettings.f_64433_);
            long layersProbeAt = System.nanoTime();
            // Layers stay null for every world except an Amplified Overworld, and the sampler is
            // then built without them.
            layers = amplified ? probe.probeLayers() : null;
            VoxySeedGen.LOGGER.debug("Voxy SeedGen: {} world type, {}{}",
                    amplified ? "Amplified" : "not an Amplified",
                    TerrainLayers.describe(layers),
                    amplified ? " (probed in " + (System.nanoTime() - layersProbeAt) / 1_000_000L + " ms)" : "");
        }
        // maxY is minY plus the height, one past the top. With minY -64 and height 384 it is 320.
        return new SeedTerrain(basis.seed(), randomState, settings,
                generator.m_62218_(), minY, minY + settings.f_64439_().f_64508_(),
                end, nether,
                basis.registries().m_255025_(Registries.f_256952_).m_255043_(Biomes.f_48210_),
                EndSpikes.fromSeed(basis.seed()), netherBiomesOf(basis.registries()),
                worldClimate, modStructures, painted, layers, stackedEnd, compiledDensity, placedFeatures,
                frozenIce);
    }

    /**
     * Whether density functions may be compiled; the system property
     * {@code voxyseedgen.compileDensity} set to {@code false} turns it off.
     */
    private static final boolean COMPILE_DENSITY =
            !"false"
            .equalsIgnoreCase(System.getProperty("voxyseedgen.compileDensity", "true"));

    /**
     * Whether the world's density functions may be sampled compiled: only
     * where compiling is allowed and the compiled form is checked to match.
     */
    private static boolean compiledDensityFor(WorldBasis basis, RandomState randomState,
            NoiseGeneratorSettings settings) {
        if (!COMPILE_DENSITY) {
            VoxySeedGen.LOGGER.info("Voxy SeedGen samples {} from uncompiled density functions, as asked",
                    basis.dimensionName());
            return false;
        }
        long startedAt = System.nanoTime();
        String mismatch;
        try {
            // StackOverflowError is caught as well as runtime exceptions, so a density tree too
            // deep to compile also falls back. Any other Error still propagates.
            mismatch = LodNoiseContext.compiledMismatch(randomState, settings);
        } catch (RuntimeException | StackOverflowError unbuildable) {
            // A compiler failure falls back to uncompiled sampling.
            mismatch = "the compiler failed: " + unbuildable;
        }
        long ms = (System.nanoTime() - startedAt) / 1_000_000L;
        if (mismatch != null) {
            VoxySeedGen.LOGGER.warn("Voxy SeedGen samples {} from uncompiled density functions: "
                    + "compiled, {} (checked in {} ms)", basis.dimensionName(), mismatch, ms);
            return false;
        }
        VoxySeedGen.LOGGER.debug("Voxy SeedGen compiled the density functions of {} (checked in {} ms)",
                basis.dimensionName(), ms);
        return true;
    }

    /**
     * Whether any biome over the tile, grown by the features' reach, may hold
     * one of the placed features' sites. Biomes are sampled every 32 blocks at
     * sea level.
     */
    private boolean mayHoldSites(SeedColumnSampler sampler, FeatureSites.World sites, int originX, int originZ,
            int width) {
        int reach = FeatureSites.reach();
        int seaLevel = sampler.seaLevel();
        int step = 32;
        // The grid runs from reach before the tile to reach past its far edge, both ends included.
        // With width 64 and reach 16, x takes -16, 16, 48 and 80, so there are 16 biome samples in
        // all.
        for (int x = originX - reach; x <= originX + width + reach; x += step) {
            for (int z = originZ - reach; z <= originZ + width + reach; z += step) {
                if (sites.mayHold(sampler.biome(x, seaLevel, z))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Stands this dimension down, naming why. */
    private static void standAside(ResourceKey<Level> dimension,
            String reason) {
        WorldgenCompat.standDown(dimension, reason);
    }

    public int minY() {
        return minY;
    }

    public int maxY() {
        return maxY;
    }

    /**
     * Builds a tile from the seed.
     *
     * @param originX the west edge, a multiple of 16
     * @param originZ the north edge, a multiple of 16
     * @param width the tile's blocks, a multiple of 16
     * @param stride a power of two up to {@link #MAX_STRIDE}
     * @return false where an End section holds nothing and was skipped
     */
    public boolean buildTile(int originX, int originZ, int width, int stride,
            TerrainSettings settings, ColumnSink sink) {
        // OR-ing the three values leaves the low four bits clear only if every one is a multiple
        // of 16. Negative origins pass too: -32 has clear low bits in two's complement and is
        // accepted, while -8 is rejected.
        if (((originX | originZ | width) & 15) != 0) {
            throw new IllegalArgumentException("A tile must cover whole chunks, not "
                    + width + " blocks from " + originX + ", " + originZ);
        }
        // bitCount alone is not enough, because Integer.MIN_VALUE also has exactly one bit set;
        // the stride < 1 test rejects it, along with zero and every other negative value.
        if (stride < 1 || stride > MAX_STRIDE || Integer.bitCount(stride) != 1) {
            throw new IllegalArgumentException(
                    "Stride must be a power of two up to " + MAX_STRIDE + ", not " + stride);
        }

        SeedColumnSampler sampler = samplers.get();
        ColumnSpans column = columns.get();
        StructureCover structures = structureCovers.get();
        int[] structureBase = structureBases.get();

        // Structures are read for the section only at fine strides.
        if (settings.structures() && stride <= STRUCTURE_STRIDE_LIMIT) {
            // Only the Overworld passes true here; the Nether and the End pass false.
            structures.beginSection(originX, originZ, width, !floatingTerrain && !caveTerrain);
        } else {
            structures.clear();
        }

        if (caveTerrain) {
            NetherColumns.Profile profile = netherProfiles.get();
            NetherFeatures.Cover cover = netherCovers.get();
            NetherGround ground = netherGrounds.get();
            DimensionBiomes biomes = this.dimensionBiomes == null ? null : dimensionBiomes.get();
            NetherColumns.ReadGround read = netherReads.get();
            // These two fields are set once per tile on this thread's read. rule and biome are
            // written per column, and a column uses them only when columnRead is set.
            read.blocks = s -> s;
            read.fallback = netherrack;
            NetherFeatures.ReadTrees readTrees = netherTrees.get();
            eachColumn(originX, originZ, width, stride, column, sink, (worldX, worldZ) -> {
                NetherColumns.ReadGround columnRead = null;
                NetherFeatures.ReadTrees columnTrees = null;
                NetherBiomes netherBiome;
                NetherColumns.Palette columnPalette;
                // Without the world's biomes the seed draws a vanilla biome; with
                // them, a vanilla biome keeps its palette and a mod biome is read.
                if (biomes == null) {
                    netherBiome = NetherBiomes.at(sampler, worldX, worldZ);
                    columnPalette = netherPalettes[netherBiome.ordinal()];
                } else {
                    Holder<Biome> biome = biomes.at(worldX, worldZ);
                    BiomeSurfaces.Rule rule = BiomeSurfaces.ruleFor(biome);
                    // A biome with its own surface rule is never keyed as vanilla, even if it is
                    // one. It gets a read palette, its trees read, and paints by its rule.
                    netherBiome = rule == null ? NetherBiomes.of(biome) : null;
                    if (netherBiome != null) {
                        columnPalette = netherPalettes[netherBiome.ordinal()];
                    } else {
                        columnPalette = readNetherPalette(biome);
                        columnTrees = readTrees;
                        // A biome with its own surface rule paints by that rule.
                        if (rule != null) {
                            read.rule = rule;
                            read.biome = biome;
                            columnRead = read;
                        }
                    }
                }
                // The floor is computed only when coverAt asks for it. Integer.MIN_VALUE passes
                // through to mean no floor, and any other value is made relative to minY: floor 40
                // with minY 0 gives 40.
                TreeTemplate.Column standing = structures.isEmpty() ? null
                        : structures.coverAt(worldX, worldZ, () -> {
                            int floor = NetherColumns.floorOf(sampler, profile, worldX, worldZ, minY, maxY);
                            return floor == Integer.MIN_VALUE ? Integer.MIN_VALUE : floor - minY;
                        }, structureBase);
                NetherColumns.build(column, sampler, profile, ground, netherBiome, cover,
                        state -> state, settings, seed, worldX, worldZ, minY, maxY, columnPalette,
                        air, lava, bedrock, basalt, fire, netherBrick, columnRead, columnTrees,
                        standing, standing == null ? 0 : structureBase[0] + minY);
            });
            return true;
        }

        if (floatingTerrain) {
            EndFeatures.Cover cover = endCovers.get();
            EndGround ground = endGrounds.get();
            // A section that holds nothing of the End is skipped before its columns are built.
            if (structures.isEmpty() && EndColumns.sectionIsVoid(sampler, seed, originX, originZ,
                    width, stride, endSpikes, ground, settings.structures(), stackedEnd)) {
                return false;
            }
            DimensionBiomes biomes = this.dimensionBiomes == null ? null : dimensionBiomes.get();
            EndColumns.ReadBiome read = endReads.get();
            eachColumn(originX, originZ, width, stride, column, sink, (worldX, worldZ) -> {
                // The End biome stays, except where the world's biome is read on
                // an island; a biome with its own surface or trees is read too.
                Holder<Biome> columnBiome = endBiome;
                EndColumns.ReadBiome columnRead = null;
                // With stackedEnd the island value is never computed. Otherwise the world's biome
                // is read only where the island value is above this bound, and every other column
                // keeps endBiome.
                if (biomes != null && (stackedEnd || sampler.endIslandValue(worldX, worldZ)
                        > EndGround.VOID_FLOOR)) {
                    Holder<Biome> biome = biomes.at(worldX, worldZ);
                    columnBiome = biome;
                    if (BiomeSurfaces.covers(biome) || BiomeTrees.covers(biome)) {
                        read.biome = biome;
                        read.rule = BiomeSurfaces.ruleFor(biome);
                        columnRead = read;
                    }
                }
                TreeTemplate.Column standing = structures.isEmpty() ? null
                        : structures.coverAt(worldX, worldZ, () -> {
                            int island = sampler.floatingSurfaceHeight(worldX, worldZ);
                            // An island below minY reports no floor, so no structure gets a base
                            // there.
                            return island < minY ? Integer.MIN_VALUE : island - minY;
                        }, structureBase);
                TreeTemplate.Column brushed = paintedAt(sampler, worldX, worldZ, stride, settings);
                EndColumns.build(column, sampler, seed, worldX, worldZ, minY, maxY, endStone, obsidian,
                        air, columnBiome,
                        endSpikes, cover, state -> state, settings, ground, columnRead, stackedEnd,
                        standing, standing == null ? 0 : structureBase[0] + minY, brushed);
            });
            return true;
        }

        SurfaceBlocks palette = palettes.get();
        TreeCover.Canopy canopy = canopies.get();
        AnchorGround ground = grounds.get();
        BiomeSurfaces.Cover cover = covers.get();
        BlockPos.MutableBlockPos temperature = temperaturePositions.get();
        // Layer run scratch, reused for every column.
        int[] runs = layerRuns.get();
        // Which placed-feature sites fall inside the tile, read only with trees
        // on, at fine strides, and where a biome around the tile may hold one.
        FeatureSites.Sites placedSites = placedFeatures != null && settings.trees()
                && stride <= PAINT_STRIDE_LIMIT
                && mayHoldSites(sampler, placedFeatures, originX, originZ, width)
                ? placedFeatures.in(sampler, originX, originZ, width) : null;
        // Canopies are tracked over the tile only at strides finer than a noise cell.
        if (settings.trees() && stride < sampler.cellWidth()) {
            ground.canopies().beginTile(originX, originZ, width);
        } else {
            ground.canopies().endTile();
        }
        // The ice scratch objects are looked up per column, but on one thread they are always the
        // same objects.
        eachColumn(originX, originZ, width, stride, column, sink, (worldX, worldZ) -> overworld.build(
                column, sampler, palette, canopy, ground, structures, structureBase, cover,
                paintedAt(sampler, worldX, worldZ, stride, settings), temperature, runs,
                placedSites, frozenIce, iceColumns.get(), icePositions.get(),
                worldX, worldZ, stride, settings));
        return true;
    }

    /**
     * This column's painted tree, with trees on and at fine strides, or null.
     */
    private TreeTemplate.Column paintedAt(SeedColumnSampler sampler, int worldX, int worldZ,
            int stride, TerrainSettings settings) {
        // Painted trees appear only with trees on, at stride 4 or finer, and where a brush painted
        // something.
        if (painted == null || !settings.trees() || stride > PAINT_STRIDE_LIMIT) {
            return null;
        }
        // The shift and the mask agree for negative coordinates as well. worldX -1 gives chunk -1
        // and local column 15, and worldX 16 gives chunk 1 and local column 0.
        TreeTemplate chunk = painted.at(sampler, worldX >> 4, worldZ >> 4);
        return chunk == null ? null : chunk.columnAt(0, worldX & 15, worldZ & 15);
    }

    /**
     * Walks a tile's columns and hands each to the sink.
     *
     * <p>Up to a chunk's stride the walk is by chunk, and the sink decides
     * whether a chunk is built at all. Past a chunk the columns are walked
     * across the whole tile.
     */
    private static void eachColumn(int originX, int originZ, int width, int stride,
            ColumnSpans column, ColumnSink sink, ColumnBuilder builder) {
        // At strides above 16 a chunk would hold at most its corner column, so the walk switches
        // to stepping across the whole tile. In that mode wantsChunk and chunkFinished are never
        // called.
        if (stride > 16) {
            eachCoarseColumn(originX, originZ, width, stride, column, sink, builder);
            return;
        }

        // The tile is square, width by width. A width of 64 gives 4 by 4 chunks, each gated
        // separately by the sink.
        int chunks = width >> 4;
        for (int chunkOffsetX = 0; chunkOffsetX < chunks; chunkOffsetX++) {
            for (int chunkOffsetZ = 0; chunkOffsetZ < chunks; chunkOffsetZ++) {
                int chunkX = (originX >> 4) + chunkOffsetX;
                int chunkZ = (originZ >> 4) + chunkOffsetZ;
                if (!sink.wantsChunk(chunkX, chunkZ)) {
                    continue;
                }
                // Stride is a power of two no larger than 16 here, so it divides the chunk evenly.
                // At stride 4 each chunk gives the 16 columns at local 0, 4, 8 and 12 on each
                // axis.
                for (int x = 0; x < 16; x += stride) {
                    for (int z = 0; z < 16; z += stride) {
                        int worldX = (chunkX << 4) + x;
                        int worldZ = (chunkZ << 4) + z;
                        // Each thread has one ColumnSpans, and it is cleared before every column.
                        // The sink gets the same object every time, so anything it keeps must be
                        // copied during the call.
                        column.clear();
                        builder.build(worldX, worldZ);
                        sink.column(worldX, worldZ, stride, column);
                    }
                }
                sink.chunkFinished(chunkX, chunkZ);
            }
        }
    }

    /** Strides past a chunk: columns across the whole tile, with no chunk gate. */
    private static void eachCoarseColumn(int originX, int originZ, int width, int stride,
            ColumnSpans column, ColumnSink sink, ColumnBuilder builder) {
        // When stride exceeds width, only the origin column is built. At width 64 and stride 32,
        // columns sit at offsets 0 and 32 on each axis.
        for (int x = 0; x < width; x += stride) {
            for (int z = 0; z < width; z += stride) {
                int worldX = originX + x;
                int worldZ = originZ + z;
                column.clear();
                builder.build(worldX, worldZ);
                sink.column(worldX, worldZ, stride, column);
            }
        }
    }

    /**
     * The sink of built columns.
     */
    public interface ColumnSink {
        /**
         * Whether this chunk should be built; asked once per chunk at strides
         * up to a chunk.
         */
        boolean wantsChunk(int chunkX, int chunkZ);

        /** One built column. */
        void column(int worldX, int worldZ, int stride, ColumnSpans column);

        /**
         * Every column of the chunk has been built.
         *
         * <p>Called only when {@link #wantsChunk} accepted this chunk.
         */
        void chunkFinished(int chunkX, int chunkZ);
    }

    @FunctionalInterface
    private interface ColumnBuilder {
        void build(int worldX, int worldZ);
    }

    /** The vanilla Nether biomes the cave palettes key by. */
    private static Map<NetherBiomes, Holder<Biome>> netherBiomesOf(RegistryAccess registries) {
        HolderLookup.RegistryLookup<Biome> registry = registries.m_255025_(Registries.f_256952_);
        EnumMap<NetherBiomes, Holder<Biome>> byBiome = new EnumMap<>(NetherBiomes.class);
        byBiome.put(NetherBiomes.WASTES, registry.m_255043_(Biomes.f_48209_));
        byBiome.put(NetherBiomes.SOUL_SAND_VALLEY, registry.m_255043_(Biomes.f_48199_));
        byBiome.put(NetherBiomes.CRIMSON_FOREST, registry.m_255043_(Biomes.f_48200_));
        byBiome.put(NetherBiomes.WARPED_FOREST, registry.m_255043_(Biomes.f_48201_));
        byBiome.put(NetherBiomes.BASALT_DELTAS, registry.m_255043_(Biomes.f_48175_));
        return byBiome;
    }

    /** One palette per vanilla Nether biome. */
    private static NetherColumns.Palette[] netherPalettes(Map<NetherBiomes, Holder<Biome>> biomes) {
        BlockState netherrack = Blocks.f_50134_.m_49966_();
        BlockState soulSoil = Blocks.f_50136_.m_49966_();
        BlockState basalt = Blocks.f_50137_.m_49966_();
        BlockState blackstone = Blocks.f_50730_.m_49966_();
        BlockState crimson = Blocks.f_50699_.m_49966_();
        BlockState warped = Blocks.f_50690_.m_49966_();

        // The array is sized by the enum, and each of the five vanilla biomes fills the slot at
        // its ordinal.
        NetherColumns.Palette[] built = new NetherColumns.Palette[NetherBiomes.values().length];
        built[NetherBiomes.WASTES.ordinal()] =
                new NetherColumns.Palette(netherrack, netherrack, netherrack, biomes.get(NetherBiomes.WASTES));
        built[NetherBiomes.SOUL_SAND_VALLEY.ordinal()] =
                new NetherColumns.Palette(soulSoil, soulSoil, netherrack, biomes.get(NetherBiomes.SOUL_SAND_VALLEY));
        built[NetherBiomes.CRIMSON_FOREST.ordinal()] =
                new NetherColumns.Palette(crimson, netherrack, netherrack, biomes.get(NetherBiomes.CRIMSON_FOREST));
        built[NetherBiomes.WARPED_FOREST.ordinal()] =
                new NetherColumns.Palette(warped, netherrack, netherrack, biomes.get(NetherBiomes.WARPED_FOREST));
        built[NetherBiomes.BASALT_DELTAS.ordinal()] =
                new NetherColumns.Palette(basalt, basalt, blackstone, biomes.get(NetherBiomes.BASALT_DELTAS));
        return built;
    }
}
