package mobius.voxyseedgen.terrain;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import mobius.voxyseedgen.VoxySeedGen;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.configurations.BlockStateConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.NetherForestVegetationConfig;
import net.minecraft.world.level.levelgen.feature.configurations.RandomFeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.RandomPatchConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.SimpleBlockConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.SimpleRandomFeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;
import net.minecraft.world.level.levelgen.feature.foliageplacers.FoliagePlacer;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;
import net.minecraft.world.level.levelgen.feature.trunkplacers.TrunkPlacer;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;

/**
 * Which trees a biome grows, read from the biome's own feature list rather than named for it,
 * together with the water it places, the features that paint its ground and the plants that
 * cover it.
 */
public final class BiomeTrees {
    /** The vanilla namespace. */
    private static final String VANILLA = "minecraft";
    /** How many nested features are followed before a reference is no longer read. */
    private static final int MAX_DEPTH = 6;
    /** How many samples an average is taken over. */
    private static final int SAMPLES = 2_048;
    /** The widest a canopy is ever drawn, in blocks. */
    private static final float MAX_CANOPY_RADIUS = 8f;
    /** The tallest a canopy is ever drawn, in blocks. */
    private static final int MAX_CANOPY_HEIGHT = 30;

    /** The canopy profile an encoded configuration names through its foliage placer. */
    private static TreeSpecies.Profile profileOf(final JsonObject config) {
        // The whole encoding is searched as text, so a placer named anywhere in it, however deeply
        // nested, decides. Cone is tried before plate, so a configuration naming both is a cone.
        final String written = config.toString();
        if (written.contains("spruce_foliage_placer") || written.contains("pine_foliage_placer")
                || written.contains("mega_pine_foliage_placer")) {
            return TreeSpecies.Profile.CONE;
        }
        if (written.contains("acacia_foliage_placer") || written.contains("dark_oak_foliage_placer")
                || written.contains("cherry_foliage_placer")) {
            return TreeSpecies.Profile.PLATE;
        }
        return TreeSpecies.Profile.BLOB;
    }

    private static final Set<String> CONE_WORDS = Set.of("taiga", "pine", "fir", "spruce", "redwood",
            "conifer", "cedar", "hemlock", "larch", "sequoia", "cypress");
    private static final Set<String> PLATE_WORDS = Set.of("acacia", "palm", "baobab", "savanna");
    private static final Set<String> NARROW_WORDS = Set.of("cypress", "poplar", "aspen", "columnar");

    /** The water features a biome places: icebergs, a frozen top layer and kelp. */
    public record Water(boolean bergs, boolean frozenTop, boolean kelp) {
        /** What a biome with none is given. */
        static final Water NONE = new Water(false, false, false);

        /** Whether the biome places any of them. */
        public boolean any() {
            return this.bergs || this.frozenTop || this.kelp;
        }
    }

    /** Everything a biome's own definition says about what grows in or on it. */
    private record Read(TreeCover.Rule rule, Water water, List<Holder<PlacedFeature>> painting,
                        /** Whether any of the painters is of a mod's own feature type rather than vanilla's. */
                        boolean paintingIsAMods,
                        /** The plants growing there. */
                        FoliageCover.Cover foliage) {
    }

    /** Vanilla feature types that lay ground down; placed by a mod, they paint the ground. */
    private static final Set<String> PAINTS_GROUND = Set.of(
            "minecraft:vegetation_patch", "minecraft:waterlogged_vegetation_patch", "minecraft:disk");

    /** Namespaces of feature types that are never taken as painting the ground. */
    private static final Set<String> NOT_PAINTED = Set.of("terrain_slabs");

    /**
     * Replaced as a whole by read() and never changed in place once published, so a reader sees
     * either the old map or the new one.
     */
    private static volatile Map<ResourceKey<Biome>, Read> read = Map.of();

    /** Kinds of tree drawn as a likeness rather than grown, with the reason why. */
    private static volatile Map<String, String> notGrown = Map.of();

    /** What could not be grown, and why. */
    public static Map<String, String> notGrown() {
        return notGrown;
    }

    private BiomeTrees() {
    }

    public static boolean covers(final Holder<Biome> biome) {
        // A holder with no key counts as not covered.
        return biome.m_203543_().map(read::containsKey).orElse(false);
    }

    /**
     * The density and the kinds of tree this biome grows, or {@code null} for one that grows
     * none or was not read.
     */
    public static TreeCover.Rule ruleFor(final Holder<Biome> biome) {
        // Also null for a vanilla biome kept only for its plants, whose record has no rule.
        final Read entry = biome.m_203543_().map(read::get).orElse(null);
        return entry != null ? entry.rule() : null;
    }

    /** The water this biome places. */
    public static Water waterFor(final Holder<Biome> biome) {
        final Read entry = biome.m_203543_().map(read::get).orElse(null);
        return entry != null ? entry.water() : Water.NONE;
    }

    /** The features that paint this biome's ground; empty for a biome nothing paints. */
    public static List<Holder<PlacedFeature>> paintingFor(final Holder<Biome> biome) {
        final Read entry = biome.m_203543_().map(read::get).orElse(null);
        return entry != null ? entry.painting() : List.of();
    }

    /**
     * What this biome grows on its ground, for {@link mobius.voxyseedgen.terrain.FoliageCover}
     * to put on it.
     */
    public static FoliageCover.Cover foliageFor(final Holder<Biome> biome) {
        final Read entry = biome.m_203543_().map(read::get).orElse(null);
        return entry == null ? null : entry.foliage();
    }

    /**
     * Whether what this biome is painted with includes a mod's own feature type. Biomes with
     * no record count as a mod's.
     */
    public static boolean paintingIsAMods(final Holder<Biome> biome) {
        final Read entry = biome.m_203543_().map(read::get).orElse(null);
        // A biome with no key counts as a mod's too.
        return entry == null || entry.paintingIsAMods();
    }

    /** Reads the given biomes' features and adds what was found to what is already known. */
    public static void read(final RegistryAccess access, final Iterable<Holder<Biome>> biomes,
                            final int minY, final int maxY,
                            final int groundY, final ChunkGenerator generator,
                            final ServerLevel level) {
        final long startedAt = System.nanoTime();
        // A new parser per call, so its caches and counts cover only the biomes of this call.
        final Parser parser = new Parser(access, minY, maxY, groundY,
                new TreeGrower.World(generator, minY, maxY - minY, level));
        // Starts from what earlier calls read, so biomes read before are kept and a biome read
        // again is replaced. A biome skipped below keeps its earlier entry.
        final Map<ResourceKey<Biome>, Read> next = new HashMap<>(BiomeTrees.read);
        int biomeCount = 0;
        int withTrees = 0;
        int withWater = 0;
        int painting = 0;
        int rewritten = 0;
        for (final Holder<Biome> biome : biomes) {
            final var key = biome.m_203543_();
            if (key.isEmpty()) continue;
            // Vanilla is told by the namespace of the biome's key, not by what it places.
            final boolean vanilla = VANILLA.equals(key.get().m_135782_().m_135827_());
            TreeCover.Rule rule;
            try {
                rule = parser.rule(biome);
            } catch (final RuntimeException unreadable) {
                VoxySeedGen.LOGGER.warn("Voxy SeedGen could not read the trees of {}: {}",
                        key.get().m_135782_(), unreadable.toString());
                // An unreadable vanilla biome keeps whatever it had before. A mod's biome is still
                // recorded, with no trees and whatever painting and plants were read before the
                // failure; its water stays NONE, since rule() only sets that once the whole biome
                // was walked.
                if (vanilla) continue;
                rule = null;
            }
            // rule() cleared the plants at its start, so these are only this biome's, even after a
            // failure part way.
            final FoliageCover.Cover cover = FoliageCover.Cover.of(parser.plants);
            if (vanilla) {
                /*
                 * A vanilla biome is kept whole only where a data pack gave it a mod's trees or
                 * painting; otherwise only its plants are kept, if it has any.
                 */
                if (!growsForeignTrees(rule) && parser.painting.isEmpty()) {
                    // Nothing is put, so a record from an earlier read of this biome stays.
                    if (cover == null) continue;
                    // A plants-only record: no rule, no water and no painting, and paintingIsAMods
                    // answers false for it.
                    next.put(key.get(), new Read(null, Water.NONE, List.of(), false, cover));
                    continue;
                }
                rewritten++;
            }
            next.put(key.get(), new Read(rule, parser.water, List.copyOf(parser.painting),
                    parser.paintingIsAMods, cover));
            // Plants-only records are not counted, so a call that finds only those logs no
            // summary.
            biomeCount++;
            if (parser.water.any()) withWater++;
            painting += parser.painting.size();
            if (rule != null) withTrees++;
        }
        read = next;
        // Replaced rather than merged: only the kinds of this call are kept, although the biome
        // map keeps earlier biomes.
        notGrown = Map.copyOf(parser.whyNot);
        reportNotGrown();
        reportFoliage(next);
        if (biomeCount > 0) {
            VoxySeedGen.LOGGER.info("Voxy SeedGen read the trees of {} biomes from their own definitions{}: "
                            + "{} grow trees, {} have ice or kelp of their own, {} features paint the ground; "
                            + "{} kinds of vanilla's, {} with vanilla's placers and {} of their mods' own types "
                            + "among them, {} of those grown; in {} ms",
                    biomeCount,
                    rewritten > 0 ? ", " + rewritten + " of them vanilla's rewritten by a data pack" : "",
                    withTrees, withWater, painting, parser.vanillaKinds.size(),
                    parser.parsedKinds, parser.foreignKinds, parser.grownKinds,
                    (System.nanoTime() - startedAt) / 1_000_000L);
        }
    }

    /** Logs at debug how much of the ground the biomes cover with plants. */
    private static void reportFoliage(final Map<ResourceKey<Biome>, Read> read) {
        int covered = 0;
        int kinds = 0;
        double coverage = 0;
        for (final Read entry : read.values()) {
            if (entry.foliage() == null) continue;
            covered++;
            // The most plant kinds in any one biome, not a total.
            kinds = Math.max(kinds, entry.foliage().kinds().length);
            coverage += entry.foliage().perColumn();
        }
        if (covered == 0) {
            VoxySeedGen.LOGGER.debug("Voxy SeedGen found no plants to cover this dimension's ground with");
            return;
        }
        final List<Map.Entry<ResourceKey<Biome>, Read>> densest = new ArrayList<>();
        for (final var entry : read.entrySet()) {
            if (entry.getValue().foliage() != null) densest.add(entry);
        }
        // Densest first.
        densest.sort((left, right) -> Double.compare(
                right.getValue().foliage().perColumn(), left.getValue().foliage().perColumn()));
        final StringBuilder most = new StringBuilder();
        for (int i = 0; i < Math.min(5, densest.size()); i++) {
            // The top five, by path only; 0.237 per column is shown as 24%.
            most.append(most.isEmpty() ? "" : ", ").append(densest.get(i).getKey().m_135782_().m_135815_())
                    .append(' ').append(Math.round(100 * densest.get(i).getValue().foliage().perColumn())).append('%');
        }
        // The average is over covered biomes only.
        VoxySeedGen.LOGGER.debug("Voxy SeedGen covers the ground of {} biomes with plants of their own: "
                        + "up to {} plant features in one biome, {}% of columns on average, most in {}",
                covered, kinds, Math.round(100 * coverage / covered), most);
    }

    /** Logs at debug how many kinds of tree were not grown, counted by reason. */
    private static void reportNotGrown() {
        if (notGrown.isEmpty()) return;
        // Reasons that hold numbers, like the too-small one, are counted apart for each distinct
        // text.
        final Map<String, Integer> byReason = new LinkedHashMap<>();
        for (final String reason : notGrown.values()) {
            byReason.merge(reason, 1, Integer::sum);
        }
        final StringBuilder line = new StringBuilder();
        for (final var counted : byReason.entrySet()) {
            line.append(line.isEmpty() ? "" : "; ").append(counted.getValue())
                    .append(' ').append(counted.getKey());
        }
        VoxySeedGen.LOGGER.debug("Voxy SeedGen drew {} kinds of tree as a likeness rather "
                        + "than from their own definition: {}", notGrown.size(), line);
    }

    /** Whether the rule grows any tree named in a namespace other than vanilla's. */
    private static boolean growsForeignTrees(final TreeCover.Rule rule) {
        if (rule == null) return false;
        for (final TreeShape tree : rule.species()) {
            // Only trees read from a configuration can count. Named species never do, and an
            // inline tree's name has no namespace, so it never counts.
            if (tree instanceof ParsedTree parsed
                    && parsed.name().contains(":") && !parsed.name().startsWith("minecraft:")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads one biome at a time, following selectors and containers down to the trees they
     * place and keeping what each feature was read as across biomes.
     */
    private static final class Parser {
        private final RegistryOps<JsonElement> ops;
        private final int minY;
        private final int maxY;
        /**
         * A fixed seed, so means and picks come out the same on every run. The one source is
         * shared by every draw in this parser, so a value also depends on how many draws were
         * taken before it.
         */
        private final RandomSource random = RandomSource.m_216335_(1592622821L);
        /**
         * Keyed by identity, so a feature reached from many biomes or selectors is read and grown
         * once per call. Empty answers are cached too.
         */
        private final Map<ConfiguredFeature<?, ?>, List<Weighted>> shapes = new IdentityHashMap<>();
        /** Why each kind of tree was not grown, keyed by its name. */
        private final Map<String, String> whyNot = new LinkedHashMap<>();
        /** Containers whose members were read as a selection of their own. */
        private final Set<Object> containers =
                Collections.newSetFromMap(new IdentityHashMap<>());
        /** What plants each configured feature places, or {@code null}. */
        private final Map<ConfiguredFeature<?, ?>, Patch> patches = new IdentityHashMap<>();
        /** What grows on this biome's ground. */
        private final List<FoliageCover.Kind> plants = new ArrayList<>();
        /** Where each placed feature lands in a chunk, and how often. */
        private final Map<PlacedFeature, Placement> placements = new IdentityHashMap<>();
        /** The vanilla kinds reached, for the count the log reports. */
        final Set<TreeSpecies> vanillaKinds = EnumSet.noneOf(TreeSpecies.class);
        /** The water the biome places. */
        Water water = Water.NONE;
        /** The features that paint this biome's ground. */
        final List<Holder<PlacedFeature>> painting = new ArrayList<>();
        /** Whether any of the painters are a mod's rather than vanilla's. */
        boolean paintingIsAMods;
        /** Kinds of tree read from a tree configuration. */
        int parsedKinds;
        /** Kinds of tree of a mod's own feature type. */
        int foreignKinds;
        /** Kinds of tree grown into templates. */
        int grownKinds;
        /**
         * The biome being read, passed to every growth.
         */
        private Holder<Biome> biome;
        /** The block the biome's surface has at the ground height, or {@code null}. */
        private BlockState ground;
        /** Where the ground is read at. */
        private final int groundY;
        /** The world each tree is grown in. */
        private final TreeGrower.World world;
        /** How many variants of each tree are grown. */
        private static final int GROWN_VARIANTS = 3;

        /**
         * A grown tree shorter than this is only drawn when it has both logs and leaves.
         */
        private static final int TALL = 3;

        /** The registry name of a configured feature's type. */
        private static String typeOf(final Holder<ConfiguredFeature<?, ?>> holder) {
            return String.valueOf(BuiltInRegistries.f_256810_.m_7981_(holder.m_203334_().f_65377_()));
        }

        Parser(final RegistryAccess access, final int minY, final int maxY,
               final int groundY, final TreeGrower.World world) {
            this.ops = RegistryOps.m_255058_(JsonOps.INSTANCE, access);
            this.minY = minY;
            this.maxY = maxY;
            this.groundY = groundY;
            this.world = world;
        }

        /** A weight reached at one tree, flattened out of whatever containers held it. */
        private record Weighted(TreeShape shape, double chance) {
        }

        /** Where a placed feature puts trees in a chunk, and how high they can stand. */
        private record Placement(/** Positions the modifiers let through, per chunk. */
                                 double perChunk,
                                 /** The range the placement can land in, relative to the level's floor. */
                                 int lowest, int highest) {
        }

        // ---------- the biome ----------

        /**
         * Reads the trees, water, painting features and plants a biome places. Returns
         * {@code null} when it grows no trees.
         */
        TreeCover.Rule rule(final Holder<Biome> biome) {
            // Per-biome state is reset first; the caches are kept across biomes.
            this.biome = biome;
            this.water = Water.NONE;
            this.painting.clear();
            this.paintingIsAMods = false;
            this.plants.clear();
            final var surface = BiomeSurfaces.ruleFor(biome);
            // The ground is read at one column, (0, groundY, 0), and offered to every growth in
            // this biome.
            this.ground = surface == null ? null
                    : surface.blockAt(biome, 0, this.groundY, 0, 1, 256, Integer.MIN_VALUE);
            final var kinds = new ArrayList<TreeShape>();
            final var rates = new ArrayList<Double>();
            final var lowest = new ArrayList<Integer>();
            final var highest = new ArrayList<Integer>();
            boolean bergs = false;
            boolean frozenTop = false;
            boolean kelp = false;
            // Every generation step is walked in order, and each feature in it is read for water,
            // trees, painting and plants.
            for (final var step : biome.m_203334_().m_47536_().m_47818_()) {
                for (final var placed : step) {
                    // The water flags are set by type alone; the feature then goes on to be read
                    // like any other.
                    switch (typeOf(placed.m_203334_().f_191775_())) {
                        case "minecraft:freeze_top_layer" -> frozenTop = true;
                        case "minecraft:kelp" -> kelp = true;
                        default -> {
                        }
                    }
                    final var grown = this.shapes(placed.m_203334_().f_191775_(), 0);
                    // A container whose members grow no tree is empty here as well. Only a mod's
                    // containers are recorded, and those are skipped below rather than taken as
                    // painting or plants.
                    if (grown.isEmpty()) {
                        // No tree: a container already read, a painter, or plants.
                        if (this.containers.contains(placed.m_203334_().f_191775_().m_203334_())) continue;
                        final String laid = typeOf(placed.m_203334_().f_191775_());
                        final int namespaceEnds = laid.indexOf(':');
                        // Types whose namespace is in NOT_PAINTED are neither painting nor read
                        // for plants.
                        if (namespaceEnds > 0 && NOT_PAINTED.contains(laid.substring(0, namespaceEnds))) continue;
                        // A placed feature with no key counts as a mod's.
                        final boolean mods = placed.m_203543_()
                                .map(key -> !VANILLA.equals(key.m_135782_().m_135827_())).orElse(true);
                        if (!laid.startsWith("minecraft:") || (mods && PAINTS_GROUND.contains(laid))) {
                            // A mod's own type, or a vanilla ground-laying type a mod places, paints the ground.
                            this.painting.add(placed);
                            // Only a mod's own type marks the painting as a mod's; a vanilla
                            // ground-laying type that a mod places paints the ground without
                            // marking it.
                            this.paintingIsAMods |= !laid.startsWith("minecraft:");
                            continue;
                        }
                        // Anything else of vanilla's is read for the plants it places.
                        final Patch patch = this.plantsOf(placed);
                        // Plants are read only from vanilla types, and only when their placement
                        // passes the checks in readPlants.
                        if (patch != null) {
                            final double perChunk = this.placements.computeIfAbsent(
                                    placed.m_203334_(), this::placement).perChunk();
                            final var kind = this.kindOf(patch, perChunk);
                            if (kind != null) this.plants.add(kind);
                        }
                        continue;
                    }
                    // Cached by the placed feature's identity, so shared placements are read once.
                    final var placement = this.placements.computeIfAbsent(placed.m_203334_(), this::placement);
                    // A placement read at zero or below drops every tree it holds.
                    if (placement.perChunk() <= 0) continue;
                    for (final var tree : grown) {
                        bergs |= tree.shape().floats();
                        kinds.add(tree.shape());
                        // The biome-wide rate of this kind: 10 per chunk times a 0.1 chance in a
                        // selector gives 1 per chunk.
                        rates.add(placement.perChunk() * tree.chance());
                        lowest.add(placement.lowest());
                        highest.add(placement.highest());
                    }
                }
            }
            // Set before the early returns, so a biome with no trees still keeps its water.
            this.water = new Water(bergs, frozenTop, kelp);
            if (kinds.isEmpty()) return null;
            double total = 0;
            final double[] weights = new double[rates.size()];
            for (int i = 0; i < weights.length; i++) {
                weights[i] = rates.get(i);
                total += weights[i];
            }
            // Null when the rates sum to zero or less, as well as when no tree was found.
            if (total <= 0) return null;
            return TreeCover.Rule.of(total, kinds.toArray(new TreeShape[0]), weights,
                    lowest.stream().mapToInt(Integer::intValue).toArray(),
                    highest.stream().mapToInt(Integer::intValue).toArray());
        }

        // ---------- placement modifiers ----------

        /**
         * Reads a placed feature's modifiers from their encoded form into a rate per chunk and
         * the height band it lands in. Modifiers not handled here leave the rate as it is.
         */
        private Placement placement(final PlacedFeature feature) {
            // Starts at one per chunk; each handled modifier multiplies or divides it in list
            // order.
            double perChunk = 1;
            // Once placed on the surface, a later height range no longer decides the height.
            boolean onSurface = false;
            // The absolute range the placement can land in.
            int[] band = null;
            for (final PlacementModifier modifier : feature.f_191776_()) {
                // A modifier that cannot be encoded is skipped and leaves the rate as it is.
                final JsonObject json = this.encode(PlacementModifier.f_191842_, modifier);
                if (json == null) continue;
                switch (string(json, "type")) {
                    case "minecraft:count", "minecraft:count_on_every_layer" -> perChunk *= this.mean(json.get("count"), 1);
                    // A chance of 3 gives a third; zero or a negative chance counts as one.
                    case "minecraft:rarity_filter" -> perChunk /= Math.max(1, integer(json, "chance", 1));
                    case "minecraft:noise_based_count" -> perChunk *= this.noiseBasedCount(json);
                    case "minecraft:noise_threshold_count" -> perChunk *= this.noiseThresholdCount(json);
                    case "minecraft:heightmap", "minecraft:environment_scan" -> onSurface = true;
                    case "minecraft:height_range" -> {
                        // Only a height range listed after a surface placement is ignored; one
                        // listed before it still sets the band.
                        if (!onSurface) band = this.band(json.get("height"));
                    }
                    default -> {
                    }
                }
            }
            // With no band every height is open and the rate is not spread.
            if (band == null) return new Placement(perChunk, Integer.MIN_VALUE, Integer.MAX_VALUE);
            // The rate is spread evenly over every height of the band.
            final double hit = perChunk / Math.max(1, band[1] - band[0] + 1);
            // 4 per chunk over a band of 0 to 63 gives 64 heights and 0.0625 per height. The band
            // is stored relative to the floor: with minY -64, 0 to 63 becomes 64 to 127.
            return new Placement(hit, band[0] - this.minY, band[1] - this.minY);
        }

        /** Averages a noise-based count over fixed sample points. */
        private double noiseBasedCount(final JsonObject json) {
            final double ratio = number(json, "noise_to_count_ratio", 0);
            // Floored just above zero, so the division below never divides by zero or flips sign.
            final double factor = Math.max(1e-6, number(json, "noise_factor", 1));
            final double offset = number(json, "noise_offset", 0);
            double sum = 0;
            for (int i = 0; i < SAMPLES; i++) {
                final double noise = Biome.f_47433_.m_75449_(
                        sampleX(i) / factor, sampleZ(i) / factor, false);
                // A negative count is clamped to zero.
                sum += Math.max(0, Math.ceil((noise + offset) * ratio));
            }
            // The same 2048 points on every call, so the average repeats exactly.
            return sum / SAMPLES;
        }

        /** Averages a count that is one value below a noise level and another above it. */
        private double noiseThresholdCount(final JsonObject json) {
            final double level = number(json, "noise_level", 0);
            final double below = number(json, "below_noise", 0);
            final double above = number(json, "above_noise", 0);
            double sum = 0;
            for (int i = 0; i < SAMPLES; i++) {
                // A fixed scale of 200 blocks; no scale is read from the encoding.
                final double noise = Biome.f_47433_.m_75449_(
                        sampleX(i) / 200.0, sampleZ(i) / 200.0, false);
                sum += noise < level ? below : above;
            }
            return sum / SAMPLES;
        }

        /** Spreads the sample points over a wide area. */
        private static double sampleX(final int i) {
            // Ranges from -100000 to 100002.
            return i * 7919L % 200_003L - 100_000;
        }

        /** The other axis of {@link #sampleX}, with a different multiplier. */
        private static double sampleZ(final int i) {
            return i * 104_729L % 200_003L - 100_000;
        }

        /** Reads a height provider into the absolute band it spans. */
        private int[] band(final JsonElement json) {
            if (json == null || !json.isJsonObject()) return null;
            final JsonObject provider = json.getAsJsonObject();
            // A constant height gives a band one block high.
            if (provider.has("value")) {
                final int value = this.anchor(provider.get("value"));
                return new int[]{value, value};
            }
            if (provider.has("min_inclusive") && provider.has("max_inclusive")) {
                final int low = this.anchor(provider.get("min_inclusive"));
                final int high = this.anchor(provider.get("max_inclusive"));
                // Ends given the wrong way round are swapped.
                return new int[]{Math.min(low, high), Math.max(low, high)};
            }
            // Any other kind of height provider gives no band, and so no height limit.
            return null;
        }

        private int anchor(final JsonElement json) {
            // A missing or unreadable anchor is taken as the floor.
            if (json == null || !json.isJsonObject()) return this.minY;
            final JsonObject anchor = json.getAsJsonObject();
            if (anchor.has("absolute")) return anchor.get("absolute").getAsInt();
            if (anchor.has("above_bottom")) return this.minY + anchor.get("above_bottom").getAsInt();
            // Counted down from maxY - 1, so maxY is exclusive: with maxY 320, below_top 0 gives
            // 319.
            if (anchor.has("below_top")) return this.maxY - 1 - anchor.get("below_top").getAsInt();
            return this.minY;
        }

        // ---------- containers ----------

        /** The trees a configured feature places, following at most {@link #MAX_DEPTH} references. */
        private List<Weighted> shapes(final Holder<ConfiguredFeature<?, ?>> holder, final int depth) {
            // Depths 0 to 6 are read, so at most seven levels of nesting; anything deeper, or a
            // cycle, ends with no trees. This return comes before the cache, so a miss at depth is
            // not stored.
            if (depth > MAX_DEPTH) return List.of();
            final var key = holder.m_203543_();
            // A vanilla tree is named rather than parsed.
            if (key.isPresent() && VANILLA.equals(key.get().m_135782_().m_135827_())) {
                // Checked before the cache, so vanillaKinds is filled each time a vanilla tree is
                // reached. A vanilla key missing from the table is read by its type below.
                final TreeSpecies species = VANILLA_TREES.get(key.get().m_135782_().m_135815_());
                if (species != null) {
                    this.vanillaKinds.add(species);
                    return List.of(new Weighted(species, 1.0));
                }
            }
            final var feature = holder.m_203334_();
            final var cached = this.shapes.get(feature);
            if (cached != null) return cached;
            final String name = key.map(k -> k.m_135782_().toString()).orElse("an inline tree");
            final String type = String.valueOf(BuiltInRegistries.f_256810_.m_7981_(feature.f_65377_()));
            final List<Weighted> shapes = switch (type) {
                case "minecraft:tree" -> this.tree(name, feature, (TreeConfiguration) feature.f_65378_());
                case "minecraft:random_selector" ->
                        this.selector((RandomFeatureConfiguration) feature.f_65378_(), depth);
                case "minecraft:simple_random_selector" ->
                        this.uniform(((SimpleRandomFeatureConfiguration) feature.f_65378_()).f_68090_, depth);
                case "minecraft:iceberg" -> {
                    // Blue ice makes a blue iceberg.
                    final TreeSpecies berg = feature.f_65378_() instanceof BlockStateConfiguration ice
                            && ice.f_67547_.m_60713_(Blocks.f_50568_)
                            ? TreeSpecies.BLUE_ICEBERG : TreeSpecies.ICEBERG;
                    this.vanillaKinds.add(berg);
                    yield List.of(new Weighted(berg, 1.0));
                }
                case "minecraft:huge_red_mushroom" -> List.of(new Weighted(TreeSpecies.RED_MUSHROOM, 1.0));
                case "minecraft:huge_brown_mushroom" -> List.of(new Weighted(TreeSpecies.BROWN_MUSHROOM, 1.0));
                // No tree configuration to read, so these are only grown.
                case "minecraft:huge_fungus", "minecraft:chorus_plant" ->
                        this.grownOnly(name, feature);
                default -> {
                    // Cached as empty like every other answer.
                    if (type.startsWith("minecraft:")) {
                        // Any other vanilla type grows no tree.
                        yield List.of();
                    }
                    /*
                     * A mod's own type: a container is followed into what it holds, anything
                     * else is grown or read as a tree of its own.
                     */
                    final var members = this.contents(feature, depth);
                    if (members != null) {
                        // Recorded so rule() skips an empty container rather than taking it as
                        // painting or plants.
                        this.containers.add(feature);
                        yield members;
                    }
                    yield this.foreign(name, type, feature);
                }
            };
            // Empty answers are cached too, so a feature that grew nothing is not grown again.
            this.shapes.put(feature, shapes);
            return shapes;
        }

        /** The vanilla configured features that are known species, by path. */
        private static final Map<String, TreeSpecies> VANILLA_TREES = Map.ofEntries(
                Map.entry("oak", TreeSpecies.OAK),
                Map.entry("oak_bees_0002", TreeSpecies.OAK),
                Map.entry("oak_bees_002", TreeSpecies.OAK),
                Map.entry("oak_bees_005", TreeSpecies.OAK),
                Map.entry("fancy_oak", TreeSpecies.OAK),
                Map.entry("fancy_oak_bees", TreeSpecies.OAK),
                Map.entry("fancy_oak_bees_0002", TreeSpecies.OAK),
                Map.entry("fancy_oak_bees_002", TreeSpecies.OAK),
                Map.entry("fancy_oak_bees_005", TreeSpecies.OAK),
                Map.entry("birch", TreeSpecies.BIRCH),
                Map.entry("birch_bees_0002", TreeSpecies.BIRCH),
                Map.entry("birch_bees_002", TreeSpecies.BIRCH),
                Map.entry("birch_bees_005", TreeSpecies.BIRCH),
                Map.entry("super_birch_bees", TreeSpecies.BIRCH),
                Map.entry("super_birch_bees_0002", TreeSpecies.BIRCH),
                Map.entry("spruce", TreeSpecies.SPRUCE),
                Map.entry("pine", TreeSpecies.SPRUCE),
                Map.entry("mega_spruce", TreeSpecies.MEGA_SPRUCE),
                Map.entry("mega_pine", TreeSpecies.MEGA_SPRUCE),
                Map.entry("jungle_tree", TreeSpecies.JUNGLE),
                Map.entry("jungle_tree_no_vine", TreeSpecies.JUNGLE),
                Map.entry("mega_jungle_tree", TreeSpecies.MEGA_JUNGLE),
                Map.entry("jungle_bush", TreeSpecies.JUNGLE_BUSH),
                Map.entry("acacia", TreeSpecies.ACACIA),
                Map.entry("dark_oak", TreeSpecies.DARK_OAK),
                Map.entry("cherry", TreeSpecies.CHERRY),
                Map.entry("cherry_bees_005", TreeSpecies.CHERRY),
                Map.entry("mangrove", TreeSpecies.MANGROVE),
                Map.entry("tall_mangrove", TreeSpecies.MANGROVE),
                Map.entry("swamp_oak", TreeSpecies.SWAMP_OAK),
                Map.entry("huge_red_mushroom", TreeSpecies.RED_MUSHROOM),
                Map.entry("huge_brown_mushroom", TreeSpecies.BROWN_MUSHROOM));

        /**
         * A random selector: each entry takes its chance of what is left, and the default
         * takes the rest.
         */
        private List<Weighted> selector(final RandomFeatureConfiguration config, final int depth) {
            final var out = new ArrayList<Weighted>();
            double remaining = 1;
            for (final var entry : config.f_67882_) {
                // Each entry takes its chance of what the earlier entries left: chances of 0.5 and
                // 0.5 with a default give 0.5, 0.25 and 0.25.
                final double chance = remaining * entry.f_191173_;
                for (final var tree : this.shapes(entry.f_191172_.m_203334_().f_191775_(), depth + 1)) {
                    out.add(new Weighted(tree.shape(), tree.chance() * chance));
                }
                remaining *= 1 - entry.f_191173_;
            }
            // The default takes what is left. The chances sum to one only when every branch holds
            // trees.
            for (final var tree : this.shapes(config.f_67883_.m_203334_().f_191775_(), depth + 1)) {
                out.add(new Weighted(tree.shape(), tree.chance() * remaining));
            }
            return out;
        }

        /** A list with one weight shared between however many it names. */
        private List<Weighted> uniform(final HolderSet<PlacedFeature> features, final int depth) {
            final var out = new ArrayList<Weighted>();
            // Each member gets 1/count of the weight, 0.25 each for four. An empty set never
            // enters the loop, so nothing divides by zero.
            final int count = features.m_203632_();
            for (final var placed : features) {
                for (final var tree : this.shapes(placed.m_203334_().f_191775_(), depth + 1)) {
                    out.add(new Weighted(tree.shape(), tree.chance() / count));
                }
            }
            return out;
        }

        // ---------- a tree ----------

        /**
         * Reads a tree configuration's blocks and placers into a fitted shape, then grows the
         * tree and, where that works, draws it from what was grown.
         */
        private List<Weighted> tree(final String name, final ConfiguredFeature<?, ?> feature,
                                    final TreeConfiguration config) {
            // The most common of 32 draws.
            final BlockState log = this.state(config.f_68185_);
            final BlockState leaves = this.state(config.f_161213_);
            final JsonObject trunk = this.encode(TrunkPlacer.f_70262_, config.f_68190_);
            final JsonObject foliage = this.encode(FoliagePlacer.f_68519_, config.f_68189_);
            // A tree with any part unreadable gives nothing, and that empty answer is cached.
            if (log == null || leaves == null || trunk == null || foliage == null) {
                return List.of();
            }
            final int base = integer(trunk, "base_height", 4);
            final int varies = integer(trunk, "height_rand_a", 0) + integer(trunk, "height_rand_b", 0);
            // Half of both random parts is added: base 5 with 2 and 0 gives 6.
            final double height = base + varies / 2.0;
            final double radius = this.mean(foliage.get("radius"), 2);
            final String trunkType = string(trunk, "type");
            TreeSpecies.Profile profile;
            double canopyRadius;
            double canopySpan;
            // The canopy is read from the foliage placer first, then adjusted for the trunk placer.
            switch (string(foliage, "type")) {
                case "minecraft:acacia_foliage_placer" -> {
                    profile = TreeSpecies.Profile.PLATE;
                    canopyRadius = radius + 1;
                    canopySpan = 2;
                }
                case "minecraft:spruce_foliage_placer" -> {
                    profile = TreeSpecies.Profile.CONE;
                    canopyRadius = radius + 1;
                    // The height less the placer's mean trunk height, at least 3: height 7.5 with
                    // a trunk height of 1 gives 6.5.
                    canopySpan = Math.max(3, height - this.mean(foliage.get("trunk_height"), 1));
                }
                case "minecraft:pine_foliage_placer" -> {
                    profile = TreeSpecies.Profile.CONE;
                    canopyRadius = radius + 0.5;
                    canopySpan = this.mean(foliage.get("height"), 3);
                }
                case "minecraft:mega_pine_foliage_placer" -> {
                    profile = TreeSpecies.Profile.CONE;
                    canopyRadius = radius + 2.5;
                    canopySpan = this.mean(foliage.get("crown_height"), 13);
                }
                case "minecraft:fancy_foliage_placer" -> {
                    profile = TreeSpecies.Profile.BLOB;
                    canopyRadius = radius + 2.5;
                    canopySpan = this.mean(foliage.get("height"), 4) + 2;
                }
                case "minecraft:dark_oak_foliage_placer" -> {
                    profile = TreeSpecies.Profile.BLOB;
                    canopyRadius = radius + 2;
                    canopySpan = 4;
                }
                case "minecraft:random_spread_foliage_placer" -> {
                    profile = TreeSpecies.Profile.BLOB;
                    canopyRadius = radius;
                    canopySpan = this.mean(foliage.get("foliage_height"), 3) + 1;
                }
                case "minecraft:cherry_foliage_placer" -> {
                    profile = TreeSpecies.Profile.BLOB;
                    canopyRadius = radius + 1;
                    canopySpan = this.mean(foliage.get("height"), 5);
                }
                default -> {
                    // Any other placer is taken as a blob, sized by whichever height field it has.
                    profile = TreeSpecies.Profile.BLOB;
                    canopyRadius = radius + 0.5;
                    double span = 3;
                    if (foliage.has("height")) span = this.mean(foliage.get("height"), 3);
                    else if (foliage.has("foliage_height")) span = this.mean(foliage.get("foliage_height"), 3);
                    else if (foliage.has("crown_height")) span = this.mean(foliage.get("crown_height"), 3);
                    canopySpan = span + 1;
                }
            }
            // Trunk placers only widen or lengthen the canopy, through max, but two of them
            // replace the profile.
            switch (trunkType) {
                case "minecraft:fancy_trunk_placer" -> {
                    canopySpan = Math.max(canopySpan, height * 0.55);
                    canopyRadius = Math.max(canopyRadius, radius + 2.5);
                }
                case "minecraft:upwards_branching_trunk_placer" -> {
                    canopySpan = Math.max(canopySpan, height * 0.45);
                }
                case "minecraft:dark_oak_trunk_placer" -> {
                    profile = TreeSpecies.Profile.PLATE;
                    canopyRadius = Math.max(canopyRadius, radius + 2);
                    canopySpan = Math.max(canopySpan, 3);
                }
                case "minecraft:cherry_trunk_placer" -> {
                    profile = TreeSpecies.Profile.PLATE;
                    canopyRadius = Math.max(canopyRadius, radius + 1);
                }
                case "minecraft:giant_trunk_placer" -> {
                    canopyRadius = Math.max(canopyRadius, radius + 1.5);
                }
                case "minecraft:mega_jungle_trunk_placer" -> {
                    canopyRadius = Math.max(canopyRadius, radius + 1.5);
                    canopySpan = Math.max(canopySpan, height * 0.4);
                }
                default -> {
                }
            }
            final ParsedTree parsed = fitted(name, log, leaves, base, varies,
                    profile, canopyRadius, canopySpan);
            this.parsedKinds++;
            // The fitted shape is kept either way and is joined to the grown templates when
            // growing works. parsedKinds counts it whether it grew or not.
            final var grown = this.grow(name, feature, Accept.ANYTHING);
            return List.of(new Weighted(grown != null
                    ? parsed.grownInto(grown.captures())
                    : parsed, 1));
        }

        /**
         * Builds a tree from a trunk height and a canopy. A blob's canopy height is scaled
         * down from its span; the canopy is clipped to {@link #MAX_CANOPY_RADIUS} and
         * {@link #MAX_CANOPY_HEIGHT}.
         */
        private static ParsedTree fitted(final String name, final BlockState log, final BlockState leaves,
                                         final double lowest, final int varies, final TreeSpecies.Profile profile,
                                         final double canopyRadius, final double canopySpan) {
            // A blob's span of 4 gives round(5 / 1.4) = 4 blocks of canopy; a cone's span of 6.5
            // gives 7.
            final int canopyHeight = profile == TreeSpecies.Profile.BLOB
                    ? (int) Math.round(Math.max(2, (canopySpan + 1) / 1.4))
                    : (int) Math.round(Math.max(1, canopySpan));
            // The bare trunk is what the lowest height leaves below the canopy, never under one:
            // lowest 5 and canopy 4 give 2. It is taken from the canopy height before that is
            // clipped.
            final int bareTrunk = (int) Math.round(Math.max(1, lowest + 1 - canopyHeight));
            return new ParsedTree(name, log, leaves, bareTrunk, varies,
                    (float) Math.min(MAX_CANOPY_RADIUS, canopyRadius),
                    Math.min(MAX_CANOPY_HEIGHT, canopyHeight), profile, null);
        }

        // ---------- grown trees ----------

        /** What a grown feature must be to be drawn. */
        private enum Accept {
            /** Anything it grows. */
            ANYTHING,
            /** Only something with both logs and leaves, or at least {@link #TALL} blocks tall. */
            TREE_OR_TALL
        }

        /** A spot far from the first, to grow a feature again and see whether where it stands changes it. */
        private static final BlockPos FAR = new BlockPos(16_384, 0, 16_384);

        /**
         * Whether the feature grows differently when moved far away: nothing there, a different
         * number of blocks, or blocks at different places relative to their lowest corner.
         */
        private boolean positional(final ConfiguredFeature<?, ?> feature, final long seed,
                                   final TreeGrower.Grown here) {
            // Same seed and ground; only the spot moves.
            final var far = TreeGrower.grow(feature, this.biome, seed, this.ground, this.world, FAR);
            // Nothing grown far away counts as changing with where it stands.
            if (far == null || far.isEmpty()) return true;
            if (far.positions().size() != here.positions().size()) return true;
            // The lowest corner takes each axis's minimum on its own, so it need not be a block
            // either growth placed.
            final BlockPos hereAt = lowestOf(here.positions());
            final BlockPos farAt = lowestOf(far.positions());
            for (int i = 0; i < here.positions().size(); i++) {
                // Blocks are compared index by index, so two growths of the same shape match only
                // when the grower lists their blocks in the same order.
                if (!here.positions().get(i).m_121996_(hereAt).equals(far.positions().get(i).m_121996_(farAt))) {
                    return true;
                }
            }
            return false;
        }

        private static BlockPos lowestOf(final List<BlockPos> positions) {
            int x = Integer.MAX_VALUE;
            int y = Integer.MAX_VALUE;
            int z = Integer.MAX_VALUE;
            for (final BlockPos at : positions) {
                x = Math.min(x, at.m_123341_());
                y = Math.min(y, at.m_123342_());
                z = Math.min(z, at.m_123343_());
            }
            return new BlockPos(x, y, z);
        }

        /** The templates a feature was grown into, and its most common log and leaves. */
        private record Grown(TreeTemplates.Set captures, BlockState log, BlockState leaves) {
        }

        /** What a plant feature places, how many columns one patch covers, and how wide it is. */
        private record Patch(BlockStateProvider provider, double columns, int side) {
        }

        /** Placement modifiers that depend on the world, so the plants they place are not read. */
        private static final Set<String> UNPLACEABLE = Set.of("minecraft:block_predicate_filter",
                "minecraft:surface_water_depth_filter", "minecraft:water_depth_threshold",
                "minecraft:environment_scan", "minecraft:carving_mask", "minecraft:random_offset",
                "minecraft:surface_relative_threshold_filter");

        /**
         * A patch placed so often it overlaps itself is scattered evenly; otherwise it is drawn
         * as separate patches.
         */
        private FoliageCover.Kind kindOf(final Patch patch, final double perChunk) {
            if (perChunk <= 0 || patch.columns() <= 0) return null;
            final double side = Math.max(1, patch.side());
            final double area = side * side;
            // The patches' area per chunk of 16 × 16 = 256 columns: side 7 placed 10 times gives
            // 10 × 49 / 256, about 1.9, so it is scattered.
            final double patchesPerCell = perChunk * area / 256.0;
            if (patchesPerCell >= 1) {
                // Coverage is the columns landed per chunk over 256, capped at one: 20 columns
                // placed 10 times gives about 0.78.
                return FoliageCover.Kind.scattered(patch.provider(),
                        Math.min(1, patch.columns() * perChunk / 256.0));
            }
            // Otherwise each patch keeps its own fill: 20 columns over 49 gives about 0.41.
            return FoliageCover.Kind.patched(patch.provider(), (int) side, patchesPerCell,
                    Math.min(1, patch.columns() / area));
        }

        /** The columns a nether vegetation patch covers, from its spread. */
        private Patch netherPlants(final NetherForestVegetationConfig config) {
            // Both values are floored at one, so the division below never divides by zero.
            final int width = Math.max(1, config.f_191259_);
            final int height = Math.max(1, config.f_191260_);
            final double spread = triangularSpread(width);
            final double area = spread * spread;
            final double landing = (double) width * width / height;
            // The expected number of distinct columns hit when landings fall evenly over the area;
            // an area of one column covers at most that column.
            final double columns = area <= 1 ? Math.min(1, landing)
                    : area * (1 - Math.pow(1 - 1 / area, landing));
            // The side spans the full reach of the difference: width 8 gives 15.
            return new Patch(config.f_67540_, columns, 2 * (width - 1) + 1);
        }

        /** The effective width of the difference of two uniform draws of the given width. */
        private static double triangularSpread(final int width) {
            double squares = 0;
            for (int d = -(width - 1); d <= width - 1; d++) {
                final double chance = (width - Math.abs(d)) / ((double) width * width);
                squares += chance * chance;
            }
            // The effective number of offsets, one over the sum of squared chances: width 1 gives
            // 1, and width 2 gives 16 / 6, about 2.67.
            return 1 / squares;
        }

        /** The plants a placed feature puts down, cached by its configured feature. */
        private Patch plantsOf(final Holder<PlacedFeature> placed) {
            final ConfiguredFeature<?, ?> feature = placed.m_203334_().f_191775_().m_203334_();
            // containsKey rather than get, because null is a cached answer too: a feature found to
            // place no plants is not read again. The first placed feature to reach a configured
            // feature decides, through its own modifiers, what is cached for every other placement
            // of it.
            if (this.patches.containsKey(feature)) return this.patches.get(feature);
            final Patch found = this.readPlants(placed);
            this.patches.put(feature, found);
            return found;
        }

        private Patch readPlants(final Holder<PlacedFeature> placed) {
            for (final PlacementModifier modifier : placed.m_203334_().f_191776_()) {
                // Any world-dependent modifier rules the plants out before the configuration is
                // looked at.
                final String kind = String.valueOf(BuiltInRegistries.f_256986_.m_7981_(modifier.m_183327_()));
                if (UNPLACEABLE.contains(kind)) return null;
            }
            final FeatureConfiguration config = placed.m_203334_().f_191775_().m_203334_().f_65378_();
            if (config instanceof NetherForestVegetationConfig nether) return this.netherPlants(nether);
            // Only a random patch of a single block is read.
            if (!(config instanceof RandomPatchConfiguration patch)) return null;
            if (!(patch.f_191304_().m_203334_().f_191775_().m_203334_().f_65378_()
                    instanceof SimpleBlockConfiguration single)) {
                return null;
            }
            final BlockStateProvider provider = single.f_68069_();
            // Only plants that stand on the ground in at least one of a few draws are kept.
            final RandomSource random = RandomSource.m_216335_(0L);
            boolean plants = false;
            for (int i = 0; i < 8 && !plants; i++) {
                // Reset with its own seed for each draw, so the check repeats exactly and takes
                // nothing from the shared source. Each draw is at a different column, for
                // providers that vary by position.
                random.m_188584_(i * -7046029254386353131L);
                plants = FoliageCover.standsOnGround(provider.m_213972_(random,
                        new BlockPos(i * 977, this.groundY, i * 1289)));
            }
            if (!plants) return null;
            // A value of 3 gives a reach of 7 and an area of 49.
            final double reach = 2.0 * patch.f_191302_() + 1;
            final double area = reach * reach;
            // 96 over 2 × 3 + 1 gives about 13.7 landings.
            final double landing = patch.f_67907_() / (2.0 * patch.f_191303_() + 1);
            // 13.7 landings on 49 columns cover about 12 of them.
            final double columns = area <= 1 ? Math.min(1, landing)
                    : area * (1 - Math.pow(1 - 1 / area, landing));
            return new Patch(provider, columns, (int) reach);
        }

        /**
         * Grows a feature a few times and keeps what it placed as templates, or returns
         * {@code null} when it places nothing that can be drawn.
         */
        private Grown grow(final String name, final ConfiguredFeature<?, ?> feature, final Accept accept) {
            final var variants = new ArrayList<TreeTemplate>();
            final var logs = new HashMap<BlockState, Integer>();
            final var leaves = new HashMap<BlockState, Integer>();
            final var all = new HashMap<BlockState, Integer>();
            int maxRadius = 0;
            for (int i = 0; i < GROWN_VARIANTS; i++) {
                // Seeded from the name and the variant's index, so a kind grows the same variants
                // every run.
                final long variant = name.hashCode() * 0x9E3779B97F4A7C15L + i;
                final var tree = TreeGrower.grow(feature, this.biome, variant, this.ground, this.world);
                // A try that grows nothing is skipped rather than failing the feature.
                if (tree == null || tree.isEmpty()) continue;
                int logCount = 0;
                int leafCount = 0;
                int height = 0;
                for (int b = 0; b < tree.states().size(); b++) {
                    final BlockState state = tree.states().get(b);
                    // Counted by block, whatever its properties.
                    final BlockState plain = state.m_60734_().m_49966_();
                    // Counted by the block's default state, so states differing only in properties
                    // count as one.
                    all.merge(plain, 1, Integer::sum);
                    // The highest y among the positions, plus one.
                    height = Math.max(height, tree.positions().get(b).m_123342_() + 1);
                    if (state.m_204336_(BlockTags.f_13106_)) {
                        logs.merge(plain, 1, Integer::sum);
                        logCount++;
                    } else if (state.m_204336_(BlockTags.f_13035_)) {
                        leaves.merge(plain, 1, Integer::sum);
                        leafCount++;
                    }
                }
                // The far-away test runs only on the first variant that grows anything, and only
                // when that variant does not stand as a tree. Once one variant is kept, later ones
                // are taken without it.
                final boolean stands = logCount > 0 && leafCount > 0 && height >= TALL;
                // Something with no trunk and canopy that changes with where it stands paints ground.
                if (variants.isEmpty() && !stands && this.positional(feature, variant, tree)) {
                    this.whyNot.put(name, "grew something with no trunk and canopy that differs "
                            + "with where it stands, so it paints ground");
                    return null;
                }
                // This is checked on every variant, so one small variant turns the whole feature
                // away even after earlier ones were kept.
                if (accept == Accept.TREE_OR_TALL && (logCount == 0 || leafCount == 0) && height < TALL) {
                    this.whyNot.put(name, "grew " + height + " blocks tall with " + logCount
                            + " logs and " + leafCount + " leaves, too small to draw");
                    return null;
                }
                final var template = TreeTemplate.grown(name + " #" + (i + 1),
                        tree.positions(), tree.states());
                variants.add(template);
                maxRadius = Math.max(maxRadius, template.maxRadius());
            }
            if (variants.isEmpty()) {
                this.whyNot.put(name, "placed nothing on any ground it was offered");
                return null;
            }
            // The variants are picked between uniformly.
            final double[] cumulative = new double[variants.size()];
            // Equal steps: three variants give 1/3, 2/3 and 1.
            for (int i = 0; i < cumulative.length; i++) cumulative[i] = (i + 1) / (double) cumulative.length;
            // Counted for every feature grown, trees read from a configuration included.
            this.grownKinds++;
            final BlockState most = mostOf(all);
            final BlockState log = mostOf(logs);
            final BlockState leaf = mostOf(leaves);
            // Without logs or leaves, the most common block stands in for either, so something
            // grown with neither is still drawn with its own blocks.
            return new Grown(new TreeTemplates.Set(variants.toArray(new TreeTemplate[0]),
                    cumulative, maxRadius),
                    log != null ? log : most, leaf != null ? leaf : most);
        }

        /** A feature with nothing to read, drawn only from what it grows. */
        private List<Weighted> grownOnly(final String name, final ConfiguredFeature<?, ?> feature) {
            final var grown = this.grow(name, feature, Accept.ANYTHING);
            if (grown == null) return List.of();
            // Placeholder sizes; the grown templates are what is drawn.
            final ParsedTree plant = new ParsedTree(name, grown.log(), grown.leaves(),
                    1, 0, 1, 1, TreeSpecies.Profile.BLOB, null);
            return List.of(new Weighted(plant.grownInto(grown.captures()), 1));
        }

        /** The block there was most of, or {@code null} when there was none. */
        private static BlockState mostOf(final Map<BlockState, Integer> counts) {
            BlockState most = null;
            int mostCount = 0;
            for (final var entry : counts.entrySet()) {
                // Strictly greater, so a tie keeps whichever came first in the map's iteration
                // order.
                if (entry.getValue() > mostCount) {
                    most = entry.getKey();
                    mostCount = entry.getValue();
                }
            }
            return most;
        }

        /**
         * The trees a mod's container feature holds, weighted by the entries' weights, or
         * {@code null} when its configuration names no nested feature.
         */
        private List<Weighted> contents(final ConfiguredFeature<?, ?> feature, final int depth) {
            final JsonObject json = this.encode(ConfiguredFeature.f_65373_, feature);
            // A configuration with no object under "config" is not a container.
            if (json == null || !(json.get("config") instanceof JsonObject config)) return null;
            final var entries = new ArrayList<JsonObject>();
            if (config.get("features") instanceof JsonArray listed) {
                for (final JsonElement element : listed) {
                    if (element instanceof JsonObject entry) entries.add(entry);
                }
            } else if (config.has("feature")) {
                // A single "feature" makes the configuration its own entry.
                entries.add(config);
            }
            // Null only when no entry was found; entries that all fail to parse still make a
            // container, holding no trees.
            if (entries.isEmpty()) return null;
            double total = 0;
            for (final JsonObject entry : entries) total += this.weightOf(entry);
            final var out = new ArrayList<Weighted>();
            for (final JsonObject entry : entries) {
                // An entry may wrap its feature under "data", with its weight beside it.
                final JsonObject held = entry.get("data") instanceof JsonObject wrapped ? wrapped : entry;
                // A child that fails to parse is skipped, but its weight stays in the total read
                // above, so the shares of the others then add up to less than one.
                final Holder<ConfiguredFeature<?, ?>> child = ConfiguredFeature.f_65374_
                        .parse(this.ops, held.get("feature")).result().orElse(null);
                if (child == null) continue;
                // Weights of 3 and 1 give 0.75 and 0.25; when every weight is zero the entries
                // share equally.
                final double share = total > 0 ? this.weightOf(entry) / total : 1.0 / entries.size();
                for (final var tree : this.shapes(child, depth + 1)) {
                    out.add(new Weighted(tree.shape(), tree.chance() * share));
                }
            }
            return out;
        }

        /** An entry's numeric weight, or one when it has none. */
        private double weightOf(final JsonObject entry) {
            final JsonElement weight = entry.get("weight");
            if (weight instanceof JsonPrimitive number && number.isNumber()) {
                // A negative weight counts as zero.
                return Math.max(0, number.getAsDouble());
            }
            return 1.0;
        }

        /**
         * A mod's own feature type: drawn from what it grows, or else fitted to the blocks and
         * heights its encoded configuration names.
         */
        private List<Weighted> foreign(final String name, final String type,
                                       final ConfiguredFeature<?, ?> feature) {
            // Growing is tried first. A failure there is noted in whyNot even when the fit below
            // is used, so notGrown lists fitted kinds as well.
            final var grown = this.grow(name, feature, Accept.TREE_OR_TALL);
            if (grown != null) {
                this.foreignKinds++;
                final ParsedTree tree = new ParsedTree(name, grown.log(), grown.leaves(),
                        1, 0, 1, 1, TreeSpecies.Profile.BLOB, null);
                return List.of(new Weighted(tree.grownInto(grown.captures()), 1));
            }
            final JsonObject json = this.encode(ConfiguredFeature.f_65373_, feature);
            if (json == null || !(json.get("config") instanceof JsonObject config)) return List.of();
            final var blocks = new ArrayList<Named>();
            this.collectBlocks(config, "", blocks);
            final BlockState log = pick(blocks, state -> state.m_204336_(BlockTags.f_13106_),
                    "trunk", "log", "stem");
            final BlockState leaves = pick(blocks, state -> state.m_204336_(BlockTags.f_13035_),
                    "foliage", "leaves", "leaf");
            // Without both a log and leaves there is nothing to fit.
            if (log == null || leaves == null) return List.of();
            final JsonElement min = field(config, "min_height");
            final JsonElement max = field(config, "max_height");
            final JsonElement base = field(config, "base_height");
            final double lowest;
            final double tallest;
            if (min == null && max == null) {
                if (base != null) {
                    lowest = this.mean(base, 5);
                    // Here both random parts are added to the tallest in full.
                    tallest = lowest + this.mean(field(config, "height_rand_a"), 0)
                            + this.mean(field(config, "height_rand_b"), 0);
                } else {
                    // Otherwise a single height field, if there is one.
                    lowest = this.mean(field(config, "height", "trunk_height"), 5);
                    tallest = lowest;
                }
            } else {
                // With only a max, the lowest falls back to it; min 8 and max 12 give a lowest of
                // 8 and a tallest of 12.
                lowest = this.mean(min, this.mean(max, 5));
                // The tallest never falls below the lowest.
                tallest = Math.max(lowest, this.mean(max, lowest));
            }
            // The midpoint: 8 and 12 give 10.
            final double height = (lowest + tallest) / 2;
            final var profile = profileOf(config);
            double canopyRadius;
            double canopySpan;
            switch (profile) {
                case CONE -> {
                    // A height of 10 gives a cone 2.5 wide and 7 deep, a plate 4 wide and 2 deep,
                    // and a blob 3.5 wide and 4.5 deep.
                    canopyRadius = 1 + height * 0.15;
                    canopySpan = Math.max(3, height * 0.7);
                }
                case PLATE -> {
                    canopyRadius = 2 + height * 0.2;
                    canopySpan = 2;
                }
                default -> {
                    canopyRadius = 1.5 + height * 0.2;
                    canopySpan = Math.max(3, height * 0.45);
                }
            }
            final JsonElement radius = field(config, "max_leaves_radius",
                    "leaves_radius", "foliage_radius", "radius");
            // The fallback is the estimate less one, so a field that is not an int provider leaves
            // the estimate unchanged once one is added back.
            if (radius != null) canopyRadius = this.mean(radius, canopyRadius - 1) + 1;
            final JsonElement span = field(config, "foliage_height", "leaf_layers", "crown_height");
            // As with the radius, an unreadable field leaves the span as estimated.
            if (span != null) canopySpan = this.mean(span, canopySpan - 1) + 1;
            // A trunk two or more wide gets a wider canopy.
            if (this.mean(field(config, "trunk_width"), 1) >= 2) canopyRadius += 1.5;
            this.foreignKinds++;
            // The spread between lowest and tallest, rounded, becomes the variation.
            return List.of(new Weighted(fitted(name, log, leaves, lowest,
                    (int) Math.round(tallest - lowest), profile, canopyRadius, canopySpan), 1));
        }

        /** A block found in an encoded configuration, with where it was found. */
        private record Named(/** The path of keys it was found under. */
                             String path, BlockState state) {
        }

        /**
         * Finds every block state in an encoded configuration: any object with a {@code Name}
         * is parsed as one.
         */
        private void collectBlocks(final JsonElement json, final String path, final List<Named> out) {
            if (json.isJsonArray()) {
                // Array elements keep their parent's path.
                for (final JsonElement element : json.getAsJsonArray()) this.collectBlocks(element, path, out);
            } else if (json.isJsonObject()) {
                final JsonObject object = json.getAsJsonObject();
                // An object with a primitive Name is parsed as a block state and not searched
                // further; one that fails to parse is dropped.
                if (object.get("Name") instanceof JsonPrimitive) {
                    BlockState.f_61039_.parse(this.ops, object)
                            .result().ifPresent(state -> out.add(new Named(path, state)));
                } else {
                    for (final var entry : object.entrySet()) {
                        this.collectBlocks(entry.getValue(), path + "/" + entry.getKey(), out);
                    }
                }
            }
        }

        /**
         * The first block passing the test whose path holds a preferred word, or else the
         * first passing at all.
         */
        private static BlockState pick(final List<Named> blocks, final Predicate<BlockState> test,
                                       final String... preferred) {
            BlockState first = null;
            for (final Named named : blocks) {
                if (!test.test(named.state())) continue;
                for (final String word : preferred) {
                    // Words match anywhere in the path. The first block whose path holds any of
                    // them wins, whatever the order of the words.
                    if (named.path().contains(word)) return named.state();
                }
                if (first == null) first = named.state();
            }
            return first;
        }

        /** Finds the first of the named fields, breadth-first through the configuration. */
        private static JsonElement field(final JsonObject config, final String... names) {
            final var queue = new ArrayDeque<JsonObject>();
            queue.add(config);
            while (!queue.isEmpty()) {
                final JsonObject object = queue.poll();
                // Within one object the names are tried in the order given, and an object nearer
                // the top wins over a deeper one.
                for (final String name : names) {
                    if (object.has(name)) return object.get(name);
                }
                for (final var entry : object.entrySet()) {
                    final JsonElement value = entry.getValue();
                    // Arrays nested directly in arrays are not searched.
                    if (value.isJsonObject()) queue.add(value.getAsJsonObject());
                    else if (value.isJsonArray()) {
                        for (final JsonElement element : value.getAsJsonArray()) {
                            if (element.isJsonObject()) queue.add(element.getAsJsonObject());
                        }
                    }
                }
            }
            return null;
        }

        private static Set<String> words(final String id) {
            final Set<String> words = new HashSet<>();
            for (final String word : id.toLowerCase(Locale.ROOT).split("[^a-z]+")) {
                if (!word.isEmpty()) words.add(word);
            }
            return words;
        }

        /** Whether any of the wanted words is among the given ones. */
        private static boolean anyOf(final Set<String> words, final Set<String> wanted) {
            for (final String word : wanted) {
                if (words.contains(word)) return true;
            }
            return false;
        }

        /** What a provider gives, read as its most common answer over a few draws. */
        private BlockState state(final BlockStateProvider provider) {
            final var seen = new HashMap<BlockState, Integer>();
            BlockState best = null;
            int bestCount = 0;
            // 32 draws at the origin; a tie keeps the state that reached the top count first.
            for (int i = 0; i < 32; i++) {
                final BlockState state;
                try {
                    state = provider.m_213972_(this.random, BlockPos.f_121853_);
                } catch (final RuntimeException unusable) {
                    // What was read before it failed is still an answer.
                    break;
                }
                final int count = seen.merge(state, 1, Integer::sum);
                if (count > bestCount) {
                    best = state;
                    bestCount = count;
                }
            }
            // Null only when the very first draw failed.
            return best;
        }

        private <T> JsonObject encode(final Codec<T> codec, final T value) {
            // Null when encoding fails or gives something other than an object.
            return codec.encodeStart(this.ops, value).result()
                    .filter(JsonElement::isJsonObject).map(JsonElement::getAsJsonObject).orElse(null);
        }

        /** The average of an int provider over many samples, or the fallback when it is not one. */
        private double mean(final JsonElement json, final double fallback) {
            if (json == null) return fallback;
            // 2048 draws from the shared source.
            return IntProvider.f_146531_.parse(this.ops, json).result().map(provider -> {
                double sum = 0;
                for (int i = 0; i < SAMPLES; i++) sum += provider.m_214085_(this.random);
                return sum / SAMPLES;
            }).orElse(fallback);
        }

        private static String string(final JsonObject json, final String name) {
            final JsonElement value = json.get(name);
            // When the field is missing or not a primitive, the switches on type fall to their
            // default.
            return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
        }

        private static int integer(final JsonObject json, final String name, final int fallback) {
            final JsonElement value = json.get(name);
            // A primitive that is not a number throws here, and read() catches that for the whole
            // biome.
            return value != null && value.isJsonPrimitive() ? value.getAsInt() : fallback;
        }

        private static double number(final JsonObject json, final String name, final double fallback) {
            final JsonElement value = json.get(name);
            // As with integer, a primitive that is not a number throws.
            return value != null && value.isJsonPrimitive() ? value.getAsDouble() : fallback;
        }

    }
}
