// The example host standing in for Forge and the game: the stand-in world a seed gives (registries, noise settings, biomes, levels).
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.SurfaceRuleData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.biome.TheEndBiomeSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;
import net.minecraft.world.level.levelgen.feature.foliageplacers.BlobFoliagePlacer;
import net.minecraft.world.level.levelgen.feature.stateproviders.SimpleStateProvider;
import net.minecraft.world.level.levelgen.feature.trunkplacers.StraightTrunkPlacer;
import net.minecraft.world.level.levelgen.placement.CountPlacement;
import net.minecraft.world.level.levelgen.placement.HeightmapPlacement;
import net.minecraft.world.level.levelgen.placement.InSquarePlacement;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/** The game's data (the registries a data pack would fill) and the server levels built from a seed. */
public final class Worlds {
    static final DimensionType OVERWORLD_TYPE = new DimensionType(-64, 384);
    static final DimensionType NETHER_TYPE = new DimensionType(0, 256);
    static final DimensionType END_TYPE = new DimensionType(0, 256);

    /** Blocks the shipped tree and structure templates name that the stand-in Blocks lacks. */
    private static final List<String> TEMPLATE_BLOCKS = List.of("mossy_cobblestone", "spruce_planks",
            "dark_oak_planks", "prismarine", "birch_planks", "oak_planks", "acacia_planks", "purpur_block",
            "chorus_plant", "chorus_flower", "bone_block", "crimson_stem", "nether_wart_block", "warped_stem",
            "warped_wart_block");

    final MappedRegistry<NormalNoise.NoiseParameters> noises = new MappedRegistry<>(Registries.f_256865_);
    final MappedRegistry<DensityFunction> densities = new MappedRegistry<>(Registries.f_257040_);
    final MappedRegistry<NoiseGeneratorSettings> settings = new MappedRegistry<>(Registries.f_256932_);
    final MappedRegistry<ConfiguredFeature<?, ?>> configured = new MappedRegistry<>(Registries.f_256911_);
    final MappedRegistry<PlacedFeature> placed = new MappedRegistry<>(Registries.f_256988_);
    public final MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.f_256952_);
    final MappedRegistry<MultiNoiseBiomeSourceParameterList> presets = new MappedRegistry<>(Registries.f_273919_);
    final MappedRegistry<LevelStem> stems = new MappedRegistry<>(Registries.f_256862_);
    public final MappedRegistry<Structure> structures = new MappedRegistry<>(ResourceKey.m_135788_(new ResourceLocation("worldgen/structure")));
    public final MappedRegistry<StructureSet> structureSets = new MappedRegistry<>(ResourceKey.m_135788_(new ResourceLocation("worldgen/structure_set")));
    /** The hut's template. */
    private static final ResourceLocation HUT = new ResourceLocation("example", "hut");

    /** Every registry above, as the server (and, synced, a client level) sees them. */
    public final RegistryAccess.Frozen access;

    public Worlds() {
        for (String name : TEMPLATE_BLOCKS) {
            if (BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(name)) == null) {
                BuiltInRegistries.f_256975_.register(new ResourceLocation(name), new Block());
            }
        }

        // Noises: a lowest octave and octave amplitudes.
        Holder<NormalNoise.NoiseParameters> terrain = noise("terrain", new NormalNoise.NoiseParameters(-8, 1.0, 0.5, 0.25));
        Holder<NormalNoise.NoiseParameters> temperature = noise("temperature", new NormalNoise.NoiseParameters(-10, 1.0, 0.5));
        Holder<NormalNoise.NoiseParameters> vegetation = noise("vegetation", new NormalNoise.NoiseParameters(-9, 1.0, 0.5));
        // The surface rules' own noises.
        noise("surface", new NormalNoise.NoiseParameters(-6, 1.0, 1.0, 1.0));
        noise("surface_secondary", new NormalNoise.NoiseParameters(-6, 1.0, 1.0, 0.0, 1.0));
        Holder<NormalNoise.NoiseParameters> caves = noise("nether_caves", new NormalNoise.NoiseParameters(-6, 1.0, 0.5));

        // A tree the mod's tree reader understands: a straight trunk under a blob of leaves.
        Holder<ConfiguredFeature<?, ?>> oak = configured.register(new ResourceLocation("example", "grove_oak"),
                new ConfiguredFeature<>(Feature.f_65760_, new TreeConfiguration(
                        new SimpleStateProvider(Blocks.f_49999_.m_49966_()), new StraightTrunkPlacer(5, 2, 0),
                        new SimpleStateProvider(Blocks.f_50050_.m_49966_()),
                        new BlobFoliagePlacer(new IntProvider.ConstantInt(2), new IntProvider.ConstantInt(0), 3),
                        Optional.empty(), List.of())));
        Holder<PlacedFeature> oaks = placed.register(new ResourceLocation("example", "grove_oaks"),
                new PlacedFeature(oak, List.of(new CountPlacement(new IntProvider.ConstantInt(6)),
                        new InSquarePlacement(), new HeightmapPlacement(Heightmap.Types.WORLD_SURFACE_WG))));

        // Biomes. example:grove grows the tree; example:red_flats gets a surface rule branch of its own.
        Holder<Biome> plains = biome(Biomes.f_48202_, 0.8f, null);
        Holder<Biome> desert = biome(Biomes.f_48203_, 2.0f, null);
        Holder<Biome> grove = biome(key("example", "grove"), 0.6f, oaks);
        Holder<Biome> redFlats = biome(key("example", "red_flats"), 1.2f, null);
        Holder<Biome> wastes = biome(Biomes.f_48209_, 2.0f, null);
        Holder<Biome> soulValley = biome(Biomes.f_48199_, 2.0f, null);
        Holder<Biome> crimson = biome(Biomes.f_48200_, 2.0f, null);
        Holder<Biome> warped = biome(Biomes.f_48201_, 2.0f, null);
        Holder<Biome> deltas = biome(Biomes.f_48175_, 2.0f, null);
        biome(Biomes.f_48210_, 0.5f, null);
        biome(Biomes.f_48164_, 0.5f, null);
        biome(Biomes.f_48163_, 0.5f, null);
        // The nether's biomes carry the tag its fortresses and bastions are allowed in.
        biomes.m_203652_(Map.of(BiomeTags.f_207612_, List.of(wastes, soulValley, crimson, warped, deltas)));

        // A structure set of a mod's own: one hut on a jigsaw start, about one in every 8 by 8 chunks of plains and grove.
        Holder<Structure> hut = structures.register(new ResourceLocation("example", "hut"), new JigsawStructure(
                HolderSet.m_205800_(List.of(plains, grove)), Holder.m_205709_(new StructureTemplatePool(
                        List.of(new SinglePoolElement(HUT, StructureTemplatePool.Projection.RIGID)), List.of(1))), 64));
        structureSets.register(new ResourceLocation("example", "huts"), new StructureSet(
                List.of(new StructureSet.StructureSelectionEntry(hut, 1)),
                new RandomSpreadStructurePlacement(8, 3, RandomSpreadType.LINEAR, 20571)));

        // Biome presets: temperature and vegetation pick among the biomes.
        Holder<MultiNoiseBiomeSourceParameterList> overworldBiomes = presets.register(
                MultiNoiseBiomeSourceParameterLists.f_273878_, new MultiNoiseBiomeSourceParameterList(
                        new Climate.ParameterList<>(List.of(
                                Map.entry(climate(-1, 0, -1, 0), plains),
                                Map.entry(climate(-1, 0, 0, 1), grove),
                                Map.entry(climate(0, 1, -1, 0), desert),
                                Map.entry(climate(0, 1, 0, 1), redFlats)))));
        Holder<MultiNoiseBiomeSourceParameterList> netherBiomes = presets.register(
                MultiNoiseBiomeSourceParameterLists.f_273830_, new MultiNoiseBiomeSourceParameterList(
                        new Climate.ParameterList<>(List.of(
                                Map.entry(climate(-0.1f, 0.1f, -0.1f, 0.1f), deltas),
                                Map.entry(climate(-1, 0, -1, 0), wastes),
                                Map.entry(climate(-1, 0, 0, 1), soulValley),
                                Map.entry(climate(0, 1, -1, 0), crimson),
                                Map.entry(climate(0, 1, 0, 1), warped)))));

        // Overworld: solid below a surface near y 64 that the terrain noise raises and lowers by up to 40 blocks.
        DensityFunction hills = DensityFunctions.m_208293_(
                new DensityFunctions.YClampedGradient(-64, 192, 2.0, -2.0),
                DensityFunctions.m_208363_(new DensityFunctions.Constant(1.25),
                        new DensityFunctions.Noise(new DensityFunction.NoiseHolder(terrain), 1.0, 0.0)));
        DensityFunction overworldDensity = densities.register(new ResourceLocation("overworld/final_density"), hills)
                .m_203334_();
        // Its surface rule: vanilla's, with one branch of the world's own for example:red_flats.
        SurfaceRules.RuleSource overworldRule = new SurfaceRules.SequenceRuleSource(List.of(
                new SurfaceRules.TestRuleSource(new SurfaceRules.BiomeConditionSource(List.of(redFlats.m_203543_().get())),
                        new SurfaceRules.TestRuleSource(new SurfaceRules.StoneDepthCheck(0, true, 0, false),
                                new SurfaceRules.BlockRuleSource(Blocks.f_49993_.m_49966_()))),
                SurfaceRuleData.m_194807_()));
        Holder<NoiseGeneratorSettings> overworld = settings.register(new ResourceLocation("overworld"),
                new NoiseGeneratorSettings(new NoiseSettings(-64, 384, 1, 2), Blocks.f_50069_.m_49966_(),
                        Blocks.f_49990_.m_49966_(),
                        router(noiseOf(temperature), noiseOf(vegetation), overworldDensity, overworldDensity),
                        overworldRule, List.of(), 63, false));

        // Nether: a cave noise carves netherrack between a floor and a roof.
        DensityFunction netherDensity = DensityFunctions.m_208293_(
                DensityFunctions.m_208382_(new DensityFunctions.YClampedGradient(0, 32, 1.0, -1.0),
                        new DensityFunctions.YClampedGradient(96, 128, -1.0, 1.0)),
                new DensityFunctions.Noise(new DensityFunction.NoiseHolder(caves), 1.0, 1.0));
        Holder<NoiseGeneratorSettings> nether = settings.register(new ResourceLocation("nether"),
                new NoiseGeneratorSettings(new NoiseSettings(0, 128, 1, 2), Blocks.f_50134_.m_49966_(),
                        Blocks.f_49991_.m_49966_(),
                        router(noiseOf(temperature), noiseOf(vegetation), netherDensity, netherDensity),
                        SurfaceRuleData.m_194812_(), List.of(), 32, false));

        // End: the island field, kept in the erosion slot where the End's biome source reads it, as a thin layer near y 64.
        DensityFunction islands = new DensityFunctions.EndIslandDensityFunction(0L);
        DensityFunction endDensity = DensityFunctions.m_208293_(islands,
                DensityFunctions.m_208375_(new DensityFunctions.YClampedGradient(40, 64, -1.0, 0.0),
                        new DensityFunctions.YClampedGradient(64, 80, 0.0, -1.0)));
        Holder<NoiseGeneratorSettings> end = settings.register(new ResourceLocation("end"),
                new NoiseGeneratorSettings(new NoiseSettings(0, 128, 2, 1), Blocks.f_50259_.m_49966_(),
                        Blocks.f_50016_.m_49966_(),
                        new NoiseRouter(zero(), zero(), zero(), islands, zero(), zero(), endDensity, endDensity),
                        SurfaceRuleData.m_194813_(), List.of(), 0, false));

        // Dimensions: each with its type and its generator.
        stem(Level.f_46428_, OVERWORLD_TYPE, new NoiseBasedChunkGenerator(MultiNoiseBiomeSource.m_274591_(overworldBiomes), overworld));
        stem(Level.f_46429_, NETHER_TYPE, new NoiseBasedChunkGenerator(MultiNoiseBiomeSource.m_274591_(netherBiomes), nether));
        stem(Level.f_46430_, END_TYPE, new NoiseBasedChunkGenerator(TheEndBiomeSource.m_254978_(biomes), end));

        access = new RegistryAccess.ImmutableRegistryAccess(List.<Registry<?>>of(noises, densities, settings,
                configured, placed, biomes, presets, stems));
    }

    /** The server's levels: one per dimension, each over its stem's generator and seeded by the world's seed. */
    public void addLevels(MinecraftServer server, long seed) throws java.io.IOException {
        // The hut's blocks: the swamp hut template shipped with the mod, as a mod's data would hold one.
        try (var in = Worlds.class.getResourceAsStream("/assets/voxyseedgen/structures/swamp_hut.nbt")) {
            server.structureTemplates().register(HUT, new StructureTemplate(NbtIo.m_128939_(in)));
        }
        for (var entry : stems.m_6579_()) {
            ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, entry.getKey().m_135782_());
            LevelStem stem = entry.getValue();
            NoiseBasedChunkGenerator generator = (NoiseBasedChunkGenerator) stem.f_63976_();
            RandomState random = RandomState.m_255302_(generator.m_224341_().m_203334_(), access.m_255025_(Registries.f_256865_), seed);
            List<Holder<StructureSet>> sets = new ArrayList<>();
            if (dimension.equals(Level.f_46428_)) structureSets.m_203611_().forEach(sets::add);
            ServerLevel level = new ServerLevel(server, dimension, stem.f_63975_().m_203334_(), access, seed, generator, random,
                    new ChunkGeneratorStructureState(seed, sets));
            // Chunks asked for are made at once; chunks here hold no blocks, so there is nothing to generate.
            level.m_7726_().setChunkMaker(pos -> new LevelChunk(level, pos));
            server.addLevel(level);
        }
    }

    static DimensionType typeOf(ResourceKey<Level> dimension) {
        return dimension.equals(Level.f_46429_) ? NETHER_TYPE : dimension.equals(Level.f_46430_) ? END_TYPE : OVERWORLD_TYPE;
    }

    private Holder<NormalNoise.NoiseParameters> noise(String name, NormalNoise.NoiseParameters parameters) {
        return noises.register(new ResourceLocation(name), parameters);
    }

    private Holder<Biome> biome(ResourceKey<Biome> key, float temperature, Holder<PlacedFeature> trees) {
        List<HolderSet<PlacedFeature>> steps = new ArrayList<>();
        for (int step = 0; step < 11; step++) {
            // Step 9 is vegetal decoration, where trees grow.
            steps.add(HolderSet.m_205800_(step == 9 && trees != null ? List.of(trees) : List.of()));
        }
        return biomes.register(key, new Biome(new Biome.ClimateSettings(true, temperature, 0.5f),
                new BiomeGenerationSettings(steps)));
    }

    private void stem(ResourceKey<Level> dimension, DimensionType type, NoiseBasedChunkGenerator generator) {
        stems.register(dimension.m_135782_(), new LevelStem(Holder.m_205709_(type), generator));
    }

    private static ResourceKey<Biome> key(String namespace, String path) {
        return ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation(namespace, path));
    }

    /** A climate region over temperature and vegetation; the other four values are free. */
    private static Climate.ParameterPoint climate(float tMin, float tMax, float vMin, float vMax) {
        Climate.Parameter any = Climate.Parameter.m_186820_(-1, 1);
        return new Climate.ParameterPoint(Climate.Parameter.m_186820_(tMin, tMax), Climate.Parameter.m_186820_(vMin, vMax),
                any, any, any, any, 0L);
    }

    private static DensityFunction noiseOf(Holder<NormalNoise.NoiseParameters> noise) {
        return new DensityFunctions.Noise(new DensityFunction.NoiseHolder(noise), 1.0, 0.0);
    }

    private static DensityFunction zero() {
        return new DensityFunctions.Constant(0.0);
    }

    private static NoiseRouter router(DensityFunction temperature, DensityFunction vegetation, DensityFunction initial,
            DensityFunction finalDensity) {
        return new NoiseRouter(temperature, vegetation, zero(), zero(), zero(), zero(), initial, finalDensity);
    }
}
