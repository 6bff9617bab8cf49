package mobius.voxyseedgen.terrain;

import mobius.voxyseedgen.VoxySeedGen;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.biome.TheEndBiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * The seed-derived pieces of one world's generation: the dimension, the seed,
 * the registries, the noise generator and its random state.
 *
 * <p>Built either from a running server level or from a seed alone; in the
 * latter case {@code level} is null.
 */
public record WorldBasis(ResourceKey<Level> dimension, long seed,
                         RegistryAccess registries,
                         NoiseBasedChunkGenerator generator, RandomState randomState, ServerLevel level) {

    public String dimensionName() {
        return this.dimension.m_135782_().toString();
    }

    /** The noise settings the generator runs on. */
    public NoiseGeneratorSettings settings() {
        return this.generator.m_224341_().m_203334_();
    }

    public BiomeSource biomeSource() {
        return this.generator.m_62218_();
    }

    public boolean isOverworld() {
        return this.dimension.equals(Level.f_46428_);
    }

    public boolean isNether() {
        return this.dimension.equals(Level.f_46429_);
    }

    public boolean isEnd() {
        return this.dimension.equals(Level.f_46430_);
    }

    /** True when this is built from a running server level. */
    public boolean hosted() {
        return this.level != null;
    }

    /**
     * The server level when there is one, otherwise the client's loaded level,
     * or null when there is neither.
     */
    public Level anyLevel() {
        if (this.level != null) {
            return this.level;
        }
        // Only reached when the basis was built from a seed.
        try {
            Minecraft client = Minecraft.m_91087_();
            return client == null ? null : client.f_91073_;
        } catch (RuntimeException | LinkageError notAClient) {
            return null;
        }
    }

    /** Null when the level does not run on a noise-based generator. */
    public static WorldBasis of(ServerLevel level) {
        ChunkGenerator generator = level.m_7726_().m_8481_();
        // Any other generator kind yields null, so callers must check the result before use.
        if (generator instanceof NoiseBasedChunkGenerator noise) {
            return new WorldBasis(level.m_46472_(), level.m_7328_(),
                    level.m_9598_(), noise, level.m_7726_().m_214994_(),
                    level);
        }
        return null;
    }

    /**
     * The same pieces built from a seed alone: the noise settings named by
     * {@code worldType} come from the client's own worldgen registries, and the
     * biome source is the dimension's defined one or else the vanilla one for
     * that dimension. Null when any of them is missing.
     */
    public static WorldBasis fromSeed(ResourceKey<Level> dimension, long seed, ResourceLocation worldType) {
        // Each missing piece ends in null rather than an exception, so callers test the result
        // only once.
        RegistryAccess.Frozen access = ClientWorldgen.get();
        if (access == null) {
            return null;
        }
        Holder<NoiseGeneratorSettings> settings = access.m_255025_(Registries.f_256932_)
                .m_254902_(ResourceKey.m_135785_(Registries.f_256932_, worldType)).orElse(null);
        if (settings == null) {
            return null;
        }
        BiomeSource biomeSource = biomeSourceFor(dimension, access);
        if (biomeSource == null) {
            return null;
        }
        // The random state comes from the same settings and seed as the generator, so noise
        // sampled through it follows that seed. The level stays null, which makes hosted() false.
        return new WorldBasis(dimension, seed, access,
                new NoiseBasedChunkGenerator(biomeSource, settings),
                RandomState.m_255302_(settings.m_203334_(), access.m_255025_(Registries.f_256865_), seed),
                null);
    }

    private static BiomeSource biomeSourceFor(ResourceKey<Level> dimension, HolderLookup.Provider access) {
        // A biome source the world type defines itself always wins over the fallbacks below.
        BiomeSource defined = definedBiomeSource(dimension);
        if (defined != null) {
            return defined;
        }
        HolderGetter<Biome> biomes = access.m_255025_(Registries.f_256952_);
        // The dimension isEnd tests for gets an End biome source built over the biome registry.
        if (dimension.equals(Level.f_46430_)) {
            return TheEndBiomeSource.m_254978_(biomes);
        }
        // The key isNether tests for gets one preset parameter list. Every other dimension,
        // unknown ones included, gets the other.
        ResourceKey<MultiNoiseBiomeSourceParameterList> list = dimension.equals(Level.f_46429_)
                ? MultiNoiseBiomeSourceParameterLists.f_273830_ : MultiNoiseBiomeSourceParameterLists.f_273878_;
        return MultiNoiseBiomeSource.m_274591_(access.m_255025_(Registries.f_273919_).m_255043_(list));
    }

    /**
     * How the world type itself says it places biomes, read from the client's
     * dimension registry, or null when there is none to read.
     */
    private static BiomeSource definedBiomeSource(ResourceKey<Level> dimension) {
        try {
            Registry<LevelStem> stems = ClientWorldgen.dimensions();
            if (stems == null) {
                return null;
            }
            // Looked up by the dimension key's location, moved into the stem registry.
            LevelStem stem = stems.m_6246_(ResourceKey.m_135785_(Registries.f_256862_, dimension.m_135782_()));
            if (stem == null) {
                return null;
            }
            return stem.f_63976_().m_62218_();
        } catch (RuntimeException | LinkageError unreadable) {
            VoxySeedGen.LOGGER.warn("Voxy SeedGen could not read how {} places its biomes, so the world type's own way is used: {}",
                    dimension.m_135782_(), unreadable.toString());
            return null;
        }
    }

}
