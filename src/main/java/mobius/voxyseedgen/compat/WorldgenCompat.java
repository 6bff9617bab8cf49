package mobius.voxyseedgen.compat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntBinaryOperator;

import mobius.voxyseedgen.VoxySeedGen;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;

/**
 * Checks whether SeedGen can read a dimension's worldgen, and keeps the
 * reasons it stands aside where it cannot.
 */
public final class WorldgenCompat {

    /** The namespace that never needs naming: it is always installed. */
    private static final String VANILLA_NAMESPACE = "minecraft";

    /**
     * describe lists at most four namespaces, so six print as "a, b, c, d and 2 more".
     */
    private static final int NAMESPACES_LISTED = 4;

    /** Why SeedGen stands aside, per dimension. */
    private static final Map<ResourceKey<Level>, String> STAND_DOWN = new ConcurrentHashMap<>();

    /** Biome sources, by class name, that come with terrain of their own. */
    private static final Map<String, String> OWN_TERRAIN = Map.of(
            "com.github.xandergos.terraindiffusionmc.world.TerrainDiffusionBiomeSource",
            "Terrain Diffusion");

    /** Mods, found by one of their classes, that bring back the far lands. */
    private static final Map<String, String> RESTORES_FARLANDS = Map.of(
            "archives.tater.classicfarlands.ClassicFarlands", "Classic Farlands");

    /** The restorer, if installed. */
    public static String farlandsMod() {
        for (Map.Entry<String, String> mod : RESTORES_FARLANDS.entrySet()) {
            try {
                // Passing false loads the class without initializing it. A LinkageError counts as
                // not installed, just like a missing class.
                Class.forName(mod.getKey(), false, WorldgenCompat.class.getClassLoader());
                return mod.getValue();
            } catch (ClassNotFoundException | LinkageError ignored) {
            }
        }
        return null;
    }

    private static final Map<String, String> FOLDS_SPACE = Map.of(
            "com.toroidalworld.api.v1.ToroidalWorldApi", "Toroidal World");

    /** Worldgen packs, by namespace, whose overworld SeedGen does not draw. */
    private static final Map<String, String> NOT_DRAWN = Map.of(
            "wythers", "William Wythers' Overhauled Overworld");

    /** How far two heights may differ and still count as the same ground. */
    private static final int TOLERANCE = 24;

    /** The pack from {@link #NOT_DRAWN} installed for the overworld, or null. */
    public static String notDrawn(RegistryAccess access, ResourceKey<Level> dimension) {
        // Only the overworld is checked; every other dimension gets null.
        if (!Level.f_46428_.equals(dimension)) {
            return null;
        }
        for (Map.Entry<String, String> pack : NOT_DRAWN.entrySet()) {
            try {
                String where = namespaceFoundIn(access, pack.getKey());
                if (where == null) {
                    continue;
                }
                VoxySeedGen.LOGGER.info(
                        "Voxy SeedGen: {} is installed, found under {}", pack.getValue(), where);
                return pack.getValue();
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        return null;
    }

    /** The path of the first worldgen registry with an entry in the namespace, or null. */
    private static String namespaceFoundIn(RegistryAccess access, String namespace) {
        // The six registries are searched in this order, and the path of the first one holding an
        // entry in the namespace is returned.
        for (ResourceKey<? extends Registry<?>> which : List.<ResourceKey<? extends Registry<?>>>of(
                Registries.f_256952_, Registries.f_256988_, Registries.f_256911_,
                Registries.f_256932_, Registries.f_257040_, Registries.f_256865_)) {
            Optional<? extends HolderLookup.RegistryLookup<?>> registry = access.m_254861_(which);
            if (registry.isEmpty()) {
                continue;
            }
            boolean here = registry.get().m_255209_()
                    .anyMatch(key -> namespace.equals(key.m_135782_().m_135827_()));
            if (here) {
                return which.m_135782_().m_135815_();
            }
        }
        return null;
    }

    /** Test columns near the origin. */
    private static final int[][] NEAR = buildNear();

    private static final double NEAR_AGREEMENT_NEEDED = 0.85;

    /** Thirty-two columns spread out from near the origin. */
    private static int[][] buildNear() {
        // Fixed steps make the same 32 columns every run. The first two are (112, -208) and then
        // (1031, -969), because the first step adds 919 to x and -761 to z.
        int[][] near = new int[32][2];
        int x = 112;
        int z = -208;
        for (int i = 0; i < near.length; i++) {
            near[i][0] = x;
            near[i][1] = z;
            x += (i % 2 == 0 ? 919 : -613) * (1 + i % 5);
            z += (i % 3 == 0 ? -761 : 1097) * (1 + i % 4);
        }
        return near;
    }

    /** Test columns far from the origin. */
    private static final int[][] FAR = {
            {262144, 131072},
            {-393216, 262144},
            {1048576, -524288},
            {-1572864, -786432},
            {4194304, 2097152},
            {-6291456, 3145728},
            {12582912, -8388608},
            {-25165824, 16777216},
    };

    private WorldgenCompat() {
    }

    /**
     * The name of what makes this dimension's terrain when SeedGen cannot read
     * it as noise, or null.
     */
    public static String foreignTerrain(ChunkGenerator generator) {
        // The biome source is checked first, so a noise generator whose biome source brings its
        // own terrain still counts as foreign.
        String byBiomeSource = OWN_TERRAIN.get(generator.m_62218_().getClass().getName());
        if (byBiomeSource != null) {
            return byBiomeSource;
        }
        if (!(generator instanceof NoiseBasedChunkGenerator)) {
            return generator.getClass().getSimpleName();
        }
        return null;
    }

    /**
     * For a subclass of the noise generator, why its terrain is not the noise
     * it publishes, or null when its heights match a plain noise generator.
     */
    public static String overriddenTerrain(ChunkGenerator generator, LevelHeightAccessor height,
                                           RandomState randomState) {
        // Only strict subclasses are compared. The plain noise generator and non-noise generators
        // return null here; foreignTerrain handles the latter.
        if (!(generator instanceof NoiseBasedChunkGenerator noiseGenerator)
                || generator.getClass() == NoiseBasedChunkGenerator.class) {
            return null;
        }
        try {
            // A plain noise generator with this world's biome source and settings.
            NoiseBasedChunkGenerator rebuilt = new NoiseBasedChunkGenerator(
                    noiseGenerator.m_62218_(), noiseGenerator.m_224341_());
            int agreed = 0;
            int asked = 0;
            for (int[][] places : new int[][][] {NEAR, FAR}) {
                for (int[] at : places) {
                    asked++;
                    int theirs = generator.m_214096_(at[0], at[1],
                            Heightmap.Types.OCEAN_FLOOR_WG, height, randomState);
                    int inTheRouter = rebuilt.m_214096_(at[0], at[1],
                            Heightmap.Types.OCEAN_FLOOR_WG, height, randomState);
                    if (Math.abs(theirs - inTheRouter) <= TOLERANCE) {
                        agreed++;
                    }
                }
            }
            // There are 32 near and 8 far columns, 40 in all. At most one may differ by more than
            // 24 blocks, so 39 of 40 still reads the terrain.
            if (agreed >= asked - 1) {
                VoxySeedGen.LOGGER.info(
                        "Voxy SeedGen: {} is a generator of its own, and its terrain is "
                                + "in the noise it publishes ({} of {} test columns). Reading it.",
                        generator.getClass().getSimpleName(), agreed, asked);
                return null;
            }
            return generator.getClass().getSimpleName()
                    + " makes this dimension's terrain in its own code, not in the noise it"
                    + " publishes: " + agreed + " of " + asked + " test columns match that noise.";
        } catch (RuntimeException | LinkageError unanswerable) {
            return generator.getClass().getSimpleName()
                    + " could not be compared with the noise it publishes: " + unanswerable;
        }
    }

    /** The mod that folds space, if installed. */
    public static String spaceFolder() {
        for (Map.Entry<String, String> folder : FOLDS_SPACE.entrySet()) {
            try {
                Class.forName(folder.getKey(), false, WorldgenCompat.class.getClassLoader());
                return folder.getValue();
            } catch (ClassNotFoundException | LinkageError ignored) {
            }
        }
        return null;
    }

    /**
     * Why the overworld's ground is not where SeedGen reads it, or null when
     * it is.
     */
    public static String foldedSpace(ChunkGenerator generator, LevelHeightAccessor height,
                                     RandomState randomState, IntBinaryOperator ours,
                                     ResourceKey<Level> dimension) {
        if (!Level.f_46428_.equals(dimension)) {
            return null;
        }

        int agreedNear = 0;
        for (int[] at : NEAR) {
            if (agrees(generator, height, randomState, ours, at[0], at[1])) {
                agreedNear++;
            }
        }
        // ceil(32 * 0.85) = ceil(27.2) = 28, so at least 28 of the 32 near columns must match.
        if (agreedNear < (int) Math.ceil(NEAR.length * NEAR_AGREEMENT_NEEDED)) {
            return "this world's ground is not the ground its noise describes - " + agreedNear
                    + " of " + NEAR.length
                    + " test columns match what SeedGen reads, so something other than the noise"
                    + " this mod reads builds this terrain";
        }

        // Far columns are only checked once the near ones agree. Ground that is wrong everywhere
        // has already returned the near-check reason.
        int differedFar = 0;
        for (int[] at : FAR) {
            if (!agrees(generator, height, randomState, ours, at[0], at[1])) {
                differedFar++;
            }
        }
        // With eight far columns, five or fewer differing returns null. Six or more mark a folded
        // or repeating world.
        if (differedFar < FAR.length - 2) {
            return null;
        }

        return "this world's ground is not where its coordinates say. It matches what SeedGen"
                + " reads near the middle and " + differedFar + " of " + FAR.length
                + " places far out do not, which is a world that folds or repeats.";
    }

    private static boolean agrees(ChunkGenerator generator, LevelHeightAccessor height,
                                  RandomState randomState, IntBinaryOperator ours, int x, int z) {
        // gapAt returns zero when the generator throws, so a column the world cannot answer counts
        // as agreeing. A failing generator therefore passes the near check and never counts as
        // differing far out.
        return gapAt(generator, height, randomState, ours, x, z) <= TOLERANCE;
    }

    /**
     * How far the world's height at a column is from SeedGen's; zero when the
     * world cannot answer.
     */
    private static int gapAt(ChunkGenerator generator, LevelHeightAccessor height,
                              RandomState randomState, IntBinaryOperator ours, int x, int z) {
        // Both checks compare the OCEAN_FLOOR_WG heightmap, within TOLERANCE of 24 blocks.
        try {
            int theirs = generator.m_214096_(x, z, Heightmap.Types.OCEAN_FLOOR_WG,
                    height, randomState);
            return Math.abs(theirs - ours.applyAsInt(x, z));
        } catch (RuntimeException | LinkageError unanswerable) {
            return 0;
        }
    }

    /**
     * The namespaces, other than vanilla's, of the biomes this dimension's
     * biome source can produce.
     */
    public static List<String> unpaintableBiomeSources(ChunkGenerator generator) {
        // The LinkedHashSet drops repeated namespaces and keeps first-seen order. Biomes whose
        // holder gives no key are skipped.
        Set<String> namespaces = new LinkedHashSet<>();
        for (Holder<Biome> biome : generator.m_62218_().m_207840_()) {
            biome.m_203543_()
                    .map(key -> key.m_135782_().m_135827_())
                    .filter(namespace -> !VANILLA_NAMESPACE.equals(namespace))
                    .ifPresent(namespaces::add);
        }
        return new ArrayList<>(namespaces);
    }

    /** What this dimension uses that is not vanilla: biomes and terrain blocks, by namespace. */
    public static List<String> unsupportedContent(ChunkGenerator generator) {
        // An empty list means no non-vanilla biomes or terrain blocks were found.
        List<String> reasons = new ArrayList<>();

        List<String> biomes = unpaintableBiomeSources(generator);
        if (!biomes.isEmpty()) {
            reasons.add("biomes from " + describe(biomes));
        }
        List<String> blocks = moddedTerrainBlocks(generator);
        if (!blocks.isEmpty()) {
            reasons.add("terrain blocks from " + describe(blocks));
        }
        return reasons;
    }

    private static List<String> moddedTerrainBlocks(ChunkGenerator generator) {
        Set<String> namespaces = new LinkedHashSet<>();
        if (generator instanceof NoiseBasedChunkGenerator noiseGenerator) {
            NoiseGeneratorSettings settings = noiseGenerator.m_224341_().m_203334_();
            // These two block states from the settings are checked by their block registry id.
            addIfModded(namespaces, settings.f_64440_());
            addIfModded(namespaces, settings.f_64441_());

            // Encoded only to find the block names the surface rule places.
            SurfaceRules.RuleSource.f_189682_.encodeStart(JsonOps.INSTANCE, settings.f_188871_())
                    .resultOrPartial(problem -> VoxySeedGen.LOGGER.warn(
                            "Could not read this world's surface rule: {}", problem))
                    .ifPresent(encoded -> collectBlockNames(encoded, namespaces));

            return new ArrayList<>(namespaces);
        }
        return new ArrayList<>(namespaces);
    }

    /** Block states only ever appear in the surface rule by their name. */
    private static void collectBlockNames(JsonElement node, Set<String> namespaces) {
        // Any object with a string "Name" field, at any depth, counts as a block name. Names that
        // give no id are skipped.
        if (node instanceof JsonObject object) {
            JsonElement name = object.get("Name");
            if (name != null && name.isJsonPrimitive()) {
                ResourceLocation id = ResourceLocation.m_135820_(name.getAsString());
                if (id != null && !VANILLA_NAMESPACE.equals(id.m_135827_())) {
                    namespaces.add(id.m_135827_());
                }
            }
            for (Map.Entry<String, JsonElement> child : object.entrySet()) {
                collectBlockNames(child.getValue(), namespaces);
            }
        } else if (node instanceof JsonArray array) {
            for (JsonElement child : array) {
                collectBlockNames(child, namespaces);
            }
        }
    }

    private static void addIfModded(Set<String> namespaces, BlockState state) {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        if (!VANILLA_NAMESPACE.equals(id.m_135827_())) {
            namespaces.add(id.m_135827_());
        }
    }

    /** A one-line description of the generator for reports. */
    public static String describeGenerator(ChunkGenerator generator) {
        // The y range prints as minimum..minimum plus height, so -64 and 384 print as "y
        // -64..320".
        StringBuilder out = new StringBuilder(generator.getClass().getSimpleName())
                .append(" / ").append(generator.m_62218_().getClass().getSimpleName())
                .append(", ").append(generator.m_62218_().m_207840_().size()).append(" biomes");
        if (generator instanceof NoiseBasedChunkGenerator noiseGenerator) {
            NoiseGeneratorSettings settings = noiseGenerator.m_224341_().m_203334_();
            NoiseSettings noise = settings.f_64439_();
            out.append(", y ").append(noise.f_158688_())
                    .append("..").append(noise.f_158688_() + noise.f_64508_())
                    .append(", sea level ").append(settings.f_64444_())
                    .append(", cell ").append(noise.m_189213_()).append("x")
                    .append(noise.m_189212_());
        }
        return out.toString();
    }

    /** True when an entry of this worldgen registry is in the namespace. */
    public static boolean worldgenNamespaceLoaded(RegistryAccess access, String namespace) {
        // Only this one registry is searched, unlike namespaceFoundIn, which searches six.
        for (ResourceLocation id : access.m_175515_(Registries.f_257040_).m_6566_()) {
            if (namespace.equals(id.m_135827_())) {
                return true;
            }
        }
        return false;
    }

    public static String describe(List<String> namespaces) {
        if (namespaces.size() <= NAMESPACES_LISTED) {
            return String.join(", ", namespaces);
        }
        return String.join(", ", namespaces.subList(0, NAMESPACES_LISTED))
                + " and " + (namespaces.size() - NAMESPACES_LISTED) + " more";
    }

    /** Records why SeedGen stands aside in a dimension, logging it only when the reason changes. */
    public static void standDown(ResourceKey<Level> dimension, String reason) {
        // put returns the previous reason, so an unchanged reason is stored again but not logged.
        // A new or changed reason is logged. The reason must not be null, since equals is called
        // on it and the map rejects null values.
        if (reason.equals(STAND_DOWN.put(dimension, reason))) {
            return;
        }
        VoxySeedGen.LOGGER.info("SeedGen is standing aside in {}: {}",
                dimension.m_135782_(), reason);
    }

    public static void clearStandDown(ResourceKey<Level> dimension) {
        // After clearing, the next standDown for this dimension logs again, even with the same
        // reason.
        STAND_DOWN.remove(dimension);
    }

    /** The distinct reasons SeedGen currently stands aside. */
    public static List<String> standDownReasons() {
        // The set drops reasons shared by several dimensions. The list is a copy, so callers may
        // change it, and its order follows the map's iteration.
        return new ArrayList<>(new LinkedHashSet<>(STAND_DOWN.values()));
    }

}
