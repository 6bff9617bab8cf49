/*
 * Finds where the world's stamped features would land and builds the blocks each one places. read
 * picks, from every biome's per-step feature lists, the placed features whose configured feature
 * is one particular Feature, and keeps each once with its step and its per-step index. World.in
 * walks every chunk within REACH blocks of an area. For each chunk and feature it seeds a
 * WorldgenRandom from the chunk, runs the feature's placement modifiers against a level backed by
 * sampled terrain, and grows the blocks at the first position found. Answers are memoised in two
 * shared maps keyed by chunk and feature index. The terrain and biome lookups are kept per thread
 * and rebuilt whenever a different sampler instance arrives.
 */
package mobius.voxyseedgen.terrain;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Stream;

import mobius.voxyseedgen.VoxySeedGen;
import mobius.voxyseedgen.sample.SeedColumnSampler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;

/**
 * Finds where the world's own iceberg features would be placed, by running their placement
 * modifiers against the sampled terrain, and builds the blocks each one would stamp.
 *
 * <p>Results are memoised per chunk and feature; each memo is cleared once it reaches its
 * entry limit.</p>
 */
public final class FeatureSites {
    /** How far outside the asked area, in blocks, placements are looked for. */
    private static final int REACH = 96;

    static int reach() {
        return REACH;
    }
    /** The most chunks one call may cover; larger areas get no answer. */
    private static final int MAX_CHUNKS = 8192;

    /** Entry counts at which the memos of built sites and of placements are cleared. */
    private static final int GROWN_LIMIT = 4096;
    /**
     * placedIn stores a result for every chunk and feature, including empty ones, so it fills much
     * faster than grown, which is only written for chunks where placement produced positions.
     */
    private static final int PLACEMENT_LIMIT = 262144;

    private FeatureSites() {
    }

    /**
     * A stamped feature with its decoration step and its {@link #index} within that step.
     */
    private record Placed(TreeShape species, PlacedFeature feature, int step, int index) {
    }

    /** Where the game would place a stamped feature, with the blocks it builds. */
    public record Site(int x, int z, TreeShape species, TreeTemplate built) {
    }

    /** The stamped features of one level and the memoised places they go. */
    public static final class World {
        private final long seed;
        private final int minY;
        private final int seaLevel;
        private final List<Placed> placed;

        /**
         * Keys of biomes that list a stamped feature; biomes with no registry key are never added.
         */
        private final Set<ResourceKey<Biome>> holders;
        private final TreeGrower.World world;
        /**
         * The two memos share keys but are cleared independently at different limits, so either
         * may still hold an entry the other has lost.
         */
        private final ConcurrentHashMap<Long, List<Site>> grown = new ConcurrentHashMap<>();
        private final ConcurrentHashMap<Long, List<Site>> placedIn = new ConcurrentHashMap<>();

        /** Per-thread terrain and biome lookups bound to one sampler. */
        private record Bound(SeedColumnSampler sampler, TreeGrower.Terrain terrain,
                Function<BlockPos, Holder<Biome>> biomes) {
        }

        /**
         * Each thread keeps its own Bound, which in() replaces whenever it is called with a
         * different sampler instance.
         */
        private final ThreadLocal<Bound> bound = new ThreadLocal<>();

        /**
         * Species whose placement has already failed, so each failure is logged once per World.
         */
        private final Set<TreeShape> told = ConcurrentHashMap.newKeySet();

        private World(long seed, int minY, int seaLevel, List<Placed> placed,
                TreeGrower.World world, Set<ResourceKey<Biome>> holders) {
            this.seed = seed;
            this.minY = minY;
            this.seaLevel = seaLevel;
            this.placed = placed;
            this.world = world;
            this.holders = holders;
        }

        /** Whether the biome lists any of the stamped features. */
        public boolean mayHold(Holder<Biome> biome) {
            // A biome with no registry key answers false.
            return biome.m_203543_().map(holders::contains).orElse(false);
        }

        /** Whether one of the stamped features stands for this species. */
        public boolean draws(TreeShape species) {
            for (Placed candidate : placed) {
                if (candidate.species() == species) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The sites over a square block area of the width given, or {@code null} when the
         * area spans more than {@link #MAX_CHUNKS} chunks.
         */
        public Sites in(SeedColumnSampler sampler, int originX, int originZ, int widthInBlocks) {
            // The shift floors, so negative origins round down; originX -1 gives (-97) >> 4 = -7.
            int fromChunkX = (originX - REACH) >> 4;
            int fromChunkZ = (originZ - REACH) >> 4;
            int toChunkX = (originX + widthInBlocks + REACH) >> 4;
            int toChunkZ = (originZ + widthInBlocks + REACH) >> 4;
            // The product is computed as a long so wide areas cannot overflow before the check.
            // Width 0 at origin 0 covers chunks -6..6, which is 13 x 13 = 169 chunks.
            long chunks = (long) (toChunkX - fromChunkX + 1) * (toChunkZ - fromChunkZ + 1);
            if (chunks > MAX_CHUNKS) {
                return null;
            }
            List<Site> found = new ArrayList<>();
            // Reuse this thread's lookups while the sampler stays the same.
            Bound state = bound.get();
            // Compared by identity, so an equal but distinct sampler still rebuilds the lookups.
            if (state == null || state.sampler() != sampler) {
                state = new Bound(sampler,
                        new FrozenSurface(PaintedChunks.terrain(sampler, seaLevel), sampler,
                                new SurfaceBlocks(), seed,
                                seaLevel),
                        biomesAsTheGameAsks(sampler, seed));
                bound.set(state);
            }
            // The placement level and contexts are only built once a chunk is not remembered.
            WorldgenRandom random = null;
            PlacementContext[] contexts = null;
            for (int chunkX = fromChunkX; chunkX <= toChunkX; chunkX++) {
                for (int chunkZ = fromChunkZ; chunkZ <= toChunkZ; chunkZ++) {
                    // Holds this chunk's decoration seed. MIN_VALUE means it has not been
                    // computed, and it is computed only when some feature of the chunk is missing
                    // from placedIn.
                    long decorated = Long.MIN_VALUE;
                    for (int i = 0; i < placed.size(); i++) {
                        Placed candidate = placed.get(i);
                        long key = key(chunkX, chunkZ, candidate.index());
                        List<Site> known = placedIn.get(key);
                        if (known == null) {
                            if (contexts == null) {
                                // Created once per call. Before each placement it is given
                                // decorated, the feature's index and its step, so the result
                                // depends on those values rather than on earlier use of the
                                // random.
                                random = new WorldgenRandom(
                                        new net.minecraft.world.level.levelgen.XoroshiroRandomSource(seed));
                                WorldGenLevel level = level(sampler, random);
                                // One context per feature, indexed like placed, so contexts[i]
                                // belongs to candidate i.
                                contexts = new PlacementContext[placed.size()];
                                for (int c = 0; c < contexts.length; c++) {
                                    contexts[c] = new PlacementContext(level, world.generator(),
                                            Optional.of(placed.get(c).feature()));
                                }
                            }
                            if (decorated == Long.MIN_VALUE) {
                                decorated = random.m_64690_(seed, chunkX << 4, chunkZ << 4);
                            }
                            random.m_190064_(decorated, candidate.index(), candidate.step());
                            List<Site> here = new ArrayList<>();
                            place(contexts[i], random, candidate, chunkX, chunkZ, here);
                            // Empty results are stored too, as the shared List.of(), so chunks
                            // with nothing skip placement on later calls.
                            known = here.isEmpty() ? List.of() : here;
                            remember(placedIn, key, known, PLACEMENT_LIMIT);
                        }
                        found.addAll(known);
                    }
                }
            }
            // An empty area returns the shared Sites.NONE.
            return found.isEmpty() ? Sites.NONE : new Sites(found);
        }

        private void place(PlacementContext context, WorldgenRandom random, Placed candidate,
                int chunkX, int chunkZ, List<Site> into) {
            try {
                // Placement starts from the chunk's corner at minY, and each modifier maps every
                // position to zero or more positions.
                Stream<BlockPos> positions = Stream.of(new BlockPos(chunkX << 4, minY, chunkZ << 4));
                for (PlacementModifier modifier : candidate.feature().f_191776_()) {
                    positions = positions.flatMap(pos -> modifier.m_213676_(context, random, pos));
                }
                // toList runs the lazy stream, so a modifier failure is raised here, inside the
                // try.
                List<BlockPos> hits = positions.toList();
                if (hits.isEmpty()) {
                    return;
                }
                for (Site site : built(candidate, chunkX, chunkZ, hits)) {
                    into.add(site);
                }
            } catch (RuntimeException | StackOverflowError | LinkageError unanswerable) {
                // Reported once per species.
                if (told.add(candidate.species())) {
                    VoxySeedGen.LOGGER.info(
                            "Voxy SeedGen could not ask where {} goes, so those are scattered"
                            + " as before ({})", candidate.species(), unanswerable.toString());
                }
            }
        }

        private static long key(int chunkX, int chunkZ, int index) {
            // X goes in the high 32 bits and Z in the low 32, masked so a negative Z cannot fill
            // the high bits; the packed value is then multiplied by 31 and the index added. Chunk
            // (1, 2) with index 3 gives (4294967298 * 31) + 3 = 133143986241.
            return ((long) chunkX << 32 | (chunkZ & 0xffffffffL)) * 31 + index;
        }

        /** Drops every memoised answer when the collection reaches its limit. */
        private static void remember(ConcurrentHashMap<Long, List<Site>> memo, long key,
                List<Site> sites, int limit) {
            // The whole memo is cleared once it holds limit entries, and then the new answer is
            // stored.
            if (memo.size() >= limit) {
                memo.clear();
            }
            memo.put(key, sites);
        }

        private List<Site> built(Placed candidate, int chunkX, int chunkZ, List<BlockPos> hits) {
            long key = key(chunkX, chunkZ, candidate.index());
            // placedIn has just missed for this key, but grown may still hold the built sites
            // because it is cleared separately.
            List<Site> known = grown.get(key);
            if (known != null) {
                return known;
            }
            // in() has already set this thread's Bound before place() gets here.
            Bound state = bound.get();
            TreeGrower.Grown blocks = TreeGrower.growPlaced(candidate.feature(), candidate.index(),
                    candidate.step(), state.terrain(), world, state.biomes(), seed, chunkX,
                    chunkZ);
            List<Site> sites = new ArrayList<>(hits.size());
            // Only the first placement position is used as the anchor, so each chunk and feature
            // yields at most one Site. Grown blocks are stored relative to the anchor in X and Z
            // and relative to minY in Y. An empty grow is memoised as an empty list.
            if (!blocks.positions().isEmpty()) {
                BlockPos anchor = hits.get(0);
                List<BlockPos> relative = new ArrayList<>(blocks.positions().size());
                for (BlockPos pos : blocks.positions()) {
                    relative.add(new BlockPos(pos.m_123341_() - anchor.m_123341_(),
                            pos.m_123342_() - minY, pos.m_123343_() - anchor.m_123343_()));
                }
                sites.add(new Site(anchor.m_123341_(), anchor.m_123343_(), candidate.species(),
                        TreeTemplate.placed("iceberg", relative, blocks.states())));
            }
            remember(grown, key, sites, GROWN_LIMIT);
            return sites;
        }



        private WorldGenLevel level(SeedColumnSampler sampler, WorldgenRandom random) {
            // This level reads biomes straight from the sampler, unlike the BiomeManager lookup
            // kept in Bound.
            return TreeGrower.placementLevel(
                    PaintedChunks.terrain(sampler, seaLevel), world, random,
                    pos -> sampler.biome(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()), seed);
        }
    }

    /**
     * Biome lookup through the game's own {@code BiomeManager}, seeded from the world and
     * reading the sampler at quarter resolution.
     */
    private static Function<BlockPos, Holder<Biome>> biomesAsTheGameAsks(
            SeedColumnSampler sampler, long seed) {
        // The BiomeManager source receives quart coordinates and multiplies them by 4 before
        // asking the sampler, which takes block coordinates. Quart (1, 16, -2) reads block (4, 64,
        // -8). The second argument is a value BiomeManager derives from the world seed.
        net.minecraft.world.level.biome.BiomeManager manager =
                new net.minecraft.world.level.biome.BiomeManager(
                        (quartX, quartY, quartZ) -> sampler.biome(quartX << 2, quartY << 2, quartZ << 2),
                        net.minecraft.world.level.biome.BiomeManager.m_47877_(seed));
        return manager::m_204214_;
    }

    /** Terrain that reads ice at sea level wherever the biome's surface can freeze. */
    private static final class FrozenSurface implements TreeGrower.Terrain {
        private static final net.minecraft.world.level.block.state.BlockState ICE =
                net.minecraft.world.level.block.Blocks.f_50126_.m_49966_();
        private final TreeGrower.Terrain inner;
        private final SeedColumnSampler sampler;
        private final SurfaceBlocks palette;
        private final long seed;
        private final int seaLevel;

        FrozenSurface(TreeGrower.Terrain inner, SeedColumnSampler sampler,
                SurfaceBlocks palette, long seed, int seaLevel) {
            this.inner = inner;
            this.sampler = sampler;
            this.palette = palette;
            this.seed = seed;
            this.seaLevel = seaLevel;
        }

        @Override
        public net.minecraft.world.level.block.state.BlockState at(int x, int y, int z) {
            // Only the single sea-level layer is replaced, and only where the biome's surface has
            // a frozen chance above zero; every other height passes through.
            if (y == seaLevel && frozen(x, z)) {
                return ICE;
            }
            return inner.at(x, y, z);
        }

        @Override
        public int surface(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
            // Heightmap queries pass straight through, so the ice layer never changes the reported
            // surface height.
            return inner.surface(type, x, z);
        }

        private boolean frozen(int x, int z) {
            return palette.surfaceFor(sampler.biome(x, seaLevel, z)).frozenChance() > 0.0f;
        }
    }

    /** The sites over an area, held as parallel arrays. */
    public static final class Sites {
        static final Sites NONE = new Sites(List.of());
        private final int[] x;
        private final int[] z;
        private final TreeShape[] species;
        private final TreeTemplate[] built;

        /**
         * Copies the list into parallel arrays, so index i of each accessor describes the same
         * site.
         */
        Sites(List<Site> sites) {
            x = new int[sites.size()];
            z = new int[sites.size()];
            species = new TreeShape[sites.size()];
            built = new TreeTemplate[sites.size()];
            for (int i = 0; i < sites.size(); i++) {
                Site site = sites.get(i);
                x[i] = site.x();
                z[i] = site.z();
                species[i] = site.species();
                built[i] = site.built();
            }
        }

        public boolean isEmpty() {
            return x.length == 0;
        }

        public int count() {
            return x.length;
        }

        public int x(int index) {
            return x[index];
        }

        public int z(int index) {
            return z[index];
        }

        public TreeShape species(int index) {
            return species[index];
        }

        public TreeTemplate built(int index) {
            return built[index];
        }
    }

    /**
     * Passes read a biome collection taken from the generator, with the dimension's location
     * string used only as a log label.
     */
    public static World forLevel(net.minecraft.world.level.chunk.ChunkGenerator generator,
            net.minecraft.server.level.ServerLevel level, long seed, int minY, int height, int seaLevel) {
        return read(generator, generator.m_62218_().m_207840_(), seed, minY, seaLevel,
                new TreeGrower.World(generator, minY, height, level),
                level.m_46472_().m_135782_().toString());
    }

    /**
     * Returns null in three cases: the per-step field cannot be found, it cannot be read, or no
     * biome lists a stamped feature.
     */
    public static World read(net.minecraft.world.level.chunk.ChunkGenerator generator,
            Iterable<Holder<Biome>> biomes, long seed,
            int minY, int seaLevel, TreeGrower.World world, String dimension) {
        List<Holder<Biome>> all = new ArrayList<>();
        for (var biome : biomes) {
            all.add(biome);
        }
        List<net.minecraft.world.level.biome.FeatureSorter.StepFeatureData> perStep;
        try {
            java.lang.reflect.Field field = null;
            // Looks for a Supplier-typed field whose name contains featuresPerStep; when no field
            // name matches, the method gives up with null.
            for (java.lang.reflect.Field candidate : net.minecraft.world.level.chunk.ChunkGenerator.class.getDeclaredFields()) {
                if (java.util.function.Supplier.class.isAssignableFrom(candidate.getType())
                        && candidate.getName().contains("featuresPerStep")) {
                    field = candidate;
                    break;
                }
            }
            if (field == null) {
                return null;
            }
            field.setAccessible(true);
            perStep = ((java.util.function.Supplier<List<
                    net.minecraft.world.level.biome.FeatureSorter.StepFeatureData>>) field.get(generator)).get();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unreadable) {
            return null;
        }
        List<Placed> placed = new ArrayList<>();
        Set<ResourceKey<Biome>> holders = new HashSet<>();
        for (Holder<Biome> biome : all) {
            List<net.minecraft.core.HolderSet<PlacedFeature>> steps =
                    biome.m_203334_().m_47536_().m_47818_();
            // Steps beyond either list are skipped, so a biome with more steps than the
            // generator's data never indexes past perStep.
            for (int step = 0; step < steps.size() && step < perStep.size(); step++) {
                for (Holder<PlacedFeature> holder : steps.get(step)) {
                    TreeShape species = stamped(holder.m_203334_());
                    if (species == null) {
                        continue;
                    }
                    // The biome is recorded even when the feature was already kept from another
                    // biome.
                    biome.m_203543_().ifPresent(holders::add);
                    if (known(placed, holder.m_203334_())) {
                        // Each feature is kept once, whichever biomes list it.
                        continue;
                    }
                    // The index comes from this step's feature data, and in() uses it together
                    // with the step when seeding each placement run.
                    int index = perStep.get(step).f_220625_().applyAsInt(holder.m_203334_());
                    placed.add(new Placed(species, holder.m_203334_(), step, index));
                }
            }
        }
        if (placed.isEmpty()) {
            return null;
        }
        VoxySeedGen.LOGGER.debug(
                "Voxy SeedGen places {} of {}'s features where the world puts them rather than scattering them",
                placed.size(), dimension);
        return new World(seed, minY, seaLevel, placed, world, holders);
    }

    /**
     * Compares by identity rather than equality.
     */
    private static boolean known(List<Placed> placed, PlacedFeature feature) {
        for (Placed candidate : placed) {
            if (candidate.feature() == feature) {
                return true;
            }
        }
        return false;
    }

    private static TreeShape stamped(PlacedFeature placed) {
        var configured = placed.f_191775_().m_203334_();
        // Any other feature type is not stamped here.
        if (configured.f_65377_() != net.minecraft.world.level.levelgen.feature.Feature.f_65779_) {
            return null;
        }
        // A block-state config whose state is one particular block marks the blue variant;
        // everything else of this feature type is a plain iceberg.
        if (configured.f_65378_() instanceof net.minecraft.world.level.levelgen.feature.configurations.BlockStateConfiguration ice
                && ice.f_67547_.m_60713_(net.minecraft.world.level.block.Blocks.f_50568_)) {
            return TreeSpecies.BLUE_ICEBERG;
        }
        return TreeSpecies.ICEBERG;
    }
}
