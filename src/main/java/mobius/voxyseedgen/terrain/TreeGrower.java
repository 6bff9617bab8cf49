package mobius.voxyseedgen.terrain;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import mobius.voxyseedgen.VoxySeedGen;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelSimulatedReader;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;
import net.minecraft.world.level.levelgen.feature.foliageplacers.FoliagePlacer;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecorator;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.ticks.BlackholeTickAccess;
import net.minecraft.world.ticks.TickPriority;

/**
 * Grows trees and other features, and paints placed features and structure
 * pieces, into a small in-memory world instead of a real one.
 *
 * <p>Trees take a direct path through {@link TreeConfiguration}. Everything
 * else is placed into a stand-in {@link WorldGenLevel} that writes into a
 * {@link Space}, and whatever it sets is what is given back.
 */
final class TreeGrower {

    /**
     * What growing or painting a feature placed.
     *
     * @param positions  the positions that were set
     * @param states     the blocks, aligned with {@code positions}
     */
    record Grown(List<BlockPos> positions, List<BlockState> states) {
        /**
         * Emptiness is judged by positions alone; states always has the same length.
         */
        boolean isEmpty() {
            return this.positions.isEmpty();
        }
    }

    // Grounds tried in turn when a feature does not grow on the one it was
    // given.
    private static final BlockState[] GROUNDS = {
            Blocks.f_50440_.m_49966_(),
            Blocks.f_49992_.m_49966_(),
            Blocks.f_220864_.m_49966_(),
            Blocks.f_152544_.m_49966_(),
            Blocks.f_50134_.m_49966_(),
            Blocks.f_50699_.m_49966_(),
            Blocks.f_50690_.m_49966_(),
            Blocks.f_50136_.m_49966_(),
            Blocks.f_50259_.m_49966_(),
            Blocks.f_50127_.m_49966_(),
    };

    /** The shape of the world a stand-in level answers for, with the real
     * level behind it when there is one, or null. */
    record World(ChunkGenerator generator, int minY, int height, ServerLevel level) {}

    // The ground a feature reads: the block at any position and the surface
    // height of any column.
    interface Terrain {
        BlockState at(int x, int y, int z);

        int surface(Heightmap.Types type, int x, int z);
    }

    // Flat ground: the given block below Y 0, air from there up.
    private static Terrain floor(final BlockState ground) {
        return new Terrain() {
            @Override
            public BlockState at(final int x, final int y, final int z) {
                return y < 0 ? ground : Blocks.f_50016_.m_49966_();
            }

            @Override
            public int surface(final Heightmap.Types type, final int x, final int z) {
                // The top of the ground is at Y -1, so the first free block is at Y 0. That is the
                // same height grown starts keeping from.
                return 0;
            }
        };
    }

    // Each failing feature is named once, up to FAILURES_TOLD of them.
    private static final Set<String> FAILURES_LOGGED = ConcurrentHashMap.newKeySet();

    private static final int FAILURES_TOLD = 5;

    private TreeGrower() {}

    /**
     * Grows the feature on a floor of the given ground, in the given world,
     * and gives back the voxels it placed.
     *
     * @param feature the configured feature
     * @param biome   the biome it stands in
     * @param seed    a seed for its random choices
     * @param ground  the block it is tried on first, or null
     * @param world   what its generator and its height are
     * @return the voxels, or null when it never lands on anything
     */
    static Grown grow(final ConfiguredFeature<?, ?> feature, final Holder<Biome> biome,
            final long seed, final BlockState ground, final World world) {
        return grow(feature, biome, seed, ground, world, BlockPos.f_121853_);
    }

    /**
     * Grows the feature on a floor of the given ground, in the given world,
     * and gives back the voxels it placed.
     *
     * @param feature the configured feature
     * @param biome   the biome it stands in
     * @param seed    a seed for its random choices
     * @param ground  the block it is tried on first, or null
     * @param world   what its generator and its height are
     * @param anchor  the position it is placed at
     * @return the voxels, or null when it never lands on anything
     */
    static Grown grow(final ConfiguredFeature<?, ?> feature, final Holder<Biome> biome,
            final long seed, final BlockState ground, final World world, final BlockPos anchor) {
        // Trees skip the ground list. They always grow on the floor growTree builds, and any
        // failure gives null.
        if (feature.f_65377_() == Feature.f_65760_ && feature.f_65378_() instanceof final TreeConfiguration config) {
            try {
                return growTree(config, RandomSource.m_216335_(seed));
            } catch (final RuntimeException | StackOverflowError | LinkageError unsupported) {
                // A tree that cannot be grown here is left out.
                return null;
            }
        }
        // The given ground first, then every other one until something grows.
        if (ground != null && !ground.m_60795_()) {
            final Grown grown =
                    growFeature(feature, biome, ground, RandomSource.m_216335_(seed), world, anchor);
            if (grown != null && !grown.isEmpty()) {
                return grown;
            }
        }
        for (final BlockState other : GROUNDS) {
            // States are compared by identity, so the given ground is not tried a second time when
            // it is one of these.
            if (other != ground) {
                final Grown grown = growFeature(feature, biome, other, RandomSource.m_216335_(seed), world, anchor);
                if (grown != null && !grown.isEmpty()) {
                    return grown;
                }
            }
        }
        // Null here also covers every try throwing or placing nothing.
        return null;
    }

    /**
     * The tree path: runs the configuration's root, trunk, foliage placers and
     * decorators directly against a space over flat ground.
     */
    private static Grown growTree(final TreeConfiguration config, final RandomSource random) {
        final Space space = new Space(floor(Blocks.f_50440_.m_49966_()));
        final LevelSimulatedReader reader = space.reader();

        // The random is drawn in a fixed order: height, foliage height, foliage radius, trunk
        // origin, then roots, trunk, foliage and decorators. Moving any step changes what grows
        // from a given seed.
        final int height = config.f_68190_.m_226153_(random);
        final int foliageHeight = config.f_68189_.m_214116_(random, height, config);
        // The radius is asked for with the height minus the foliage height; for example, height 7
        // and foliage height 3 pass 4.
        final int foliageRadius = config.f_68189_.m_214117_(random, height - foliageHeight);
        final BlockPos origin = BlockPos.f_121853_;
        // Without a root placer, the trunk starts at the origin itself.
        final BlockPos trunkOrigin = config.f_225455_.map(placer -> placer.m_225891_(origin, random)).orElse(origin);

        final Set<BlockPos> roots = new HashSet<>();
        final Set<BlockPos> logs = new HashSet<>();
        final Set<BlockPos> leaves = new HashSet<>();
        final BiConsumer<BlockPos, BlockState> rootSetter = (pos, state) -> {
            roots.add(pos.m_7949_());
            space.set(pos, state);
        };
        final BiConsumer<BlockPos, BlockState> logSetter = (pos, state) -> {
            logs.add(pos.m_7949_());
            space.set(pos, state);
        };
        final FoliagePlacer.FoliageSetter leafSetter = new FoliagePlacer.FoliageSetter() {
            @Override
            public void m_271838_(final BlockPos pos, final BlockState state) {
                leaves.add(pos.m_7949_());
                space.set(pos, state);
            }

            @Override
            public boolean m_271808_(final BlockPos pos) {
                // This answers only from leaves placed through this setter, not from whatever else
                // the space holds.
                return leaves.contains(pos);
            }
        };

        if (config.f_225455_.isPresent()) {
            // Roots that fail to place are dropped; the trunk grows without them.
            try {
                config.f_225455_.get().m_213684_(reader, rootSetter, random, origin, trunkOrigin, config);
            } catch (final RuntimeException rootless) {
                // Blocks the roots already set stay in the space. Only the set handed to the
                // decorators is emptied.
                roots.clear();
            }
        }
        // Foliage is placed once for each attachment the trunk returns, so a trunk that returns
        // none places no leaves.
        for (final FoliagePlacer.FoliageAttachment attachment : config.f_68190_.m_213934_(
                reader, logSetter, random, height, trunkOrigin, config
        )) {
            config.f_68189_.m_271927_(
                    reader, leafSetter, random, config, height, attachment, foliageHeight, foliageRadius
            );
        }
        // Roots alone do not count as a tree, and decorators never run on an empty one.
        if (logs.isEmpty() && leaves.isEmpty()) {
            return null;
        }
        if (!config.f_68187_.isEmpty()) {
            // Decorators write through space::set, so what they add is not counted into logs or
            // leaves.
            final TreeDecorator.Context context =
                    new TreeDecorator.Context(reader, space::set, random, logs, leaves, roots);
            for (final TreeDecorator decorator : config.f_68187_) {
                try {
                    decorator.m_214187_(context);
                } catch (final RuntimeException e) {
                    // A failing decorator is skipped; the rest still run.
                }
            }
        }
        return space.grown();
    }

    /** A stand-in level over the given terrain, for placing into directly. */
    static WorldGenLevel placementLevel(final Terrain terrain, final World world, final RandomSource random,
            final Function<BlockPos, Holder<Biome>> biomes, final long seed) {
        return StandIn.level(new Space(terrain), random, biomes, world, seed);
    }

    /**
     * Grows one placed feature on its own chunk, with the decorator random
     * seeded for its index and step.
     *
     * @return what that feature set, or nothing when it fails
     */
    static Grown growPlaced(final PlacedFeature feature, final int index, final int step,
            final Terrain terrain, final World world, final Function<BlockPos, Holder<Biome>> biomes,
            final long worldSeed, final int chunkX, final int chunkZ) {
        final Space space = new Space(terrain);
        final WorldgenRandom random = new WorldgenRandom(new XoroshiroRandomSource(worldSeed));
        // For chunk 3, -2 the corner is X 48, Z -32. Here it sits at the world's minimum Y, while
        // paint uses Y 0.
        final BlockPos origin = new BlockPos(chunkX << 4, world.minY(), chunkZ << 4);
        // The seed comes from the world seed and the corner's block X and Z. It is then reseeded
        // with index and step, so the draws depend on this feature's slot.
        final long decoration = random.m_64690_(worldSeed, origin.m_123341_(), origin.m_123343_());
        random.m_190064_(decoration, index, step);
        final WorldGenLevel level = StandIn.level(space, random, biomes, world, worldSeed);
        try {
            feature.m_226377_(level, world.generator(), random, origin);
        } catch (final RuntimeException | StackOverflowError | LinkageError unsupported) {
            // Anything the feature set before failing is dropped along with the rest.
            return new Grown(List.of(), List.of());
        }
        return space.painted();
    }

    /**
     * Paints the placed features into a chunk in order, reseeding the
     * decorator random for each feature by its position in that order.
     *
     * @param features the placed features in application order
     * @param terrain  the ground to grow on
     * @param world    the level's shape
     * @param biomes   the biome each position stands in
     * @param seed     the world seed
     * @param chunkX   the chunk's X
     * @param chunkZ   the chunk's Z
     * @return what the features set
     */
    static Grown paint(final List<Holder<PlacedFeature>> features, final Terrain terrain,
            final World world, final Function<BlockPos, Holder<Biome>> biomes, final long seed,
            final int chunkX, final int chunkZ) {
        final Space space = new Space(terrain);
        final WorldgenRandom random = new WorldgenRandom(new XoroshiroRandomSource(seed));
        final BlockPos origin = new BlockPos(chunkX << 4, 0, chunkZ << 4);
        final long decoration = random.m_64690_(seed, origin.m_123341_(), origin.m_123343_());
        final WorldGenLevel level = StandIn.level(space, random, biomes, world, seed);
        int index = 0;
        for (final Holder<PlacedFeature> feature : features) {
            // The random is reseeded before every feature, so each feature's draws depend only on
            // its index, not on how many numbers earlier features used. The step is always 0 here.
            random.m_190064_(decoration, index++, 0);
            try {
                // All features share one space, so a feature that fails keeps whatever it set
                // before failing.
                feature.m_203334_().m_226377_(level, world.generator(), random, origin);
            } catch (final RuntimeException | StackOverflowError | LinkageError unsupported) {
                // A feature that will not place is left out; the others still go in.
                final String id = feature
                        .m_203543_()
                        .map(key -> key.m_135782_().toString())
                        .orElse("a feature");
                // The set is shared by paint, build and growFeature. Once it holds FAILURES_TOLD
                // names, no new name is logged, and a name already held is never logged again.
                if (FAILURES_LOGGED.size() < FAILURES_TOLD && FAILURES_LOGGED.add(id)) {
                    VoxySeedGen.LOGGER.info(
                            "Voxy SeedGen could not paint {} into a chunk in memory ({}); it is left out",
                            id,
                            unsupported
                    );
                }
            }
        }
        return space.painted();
    }

    /**
     * Runs a builder against a stand-in level over the given terrain.
     *
     * @param builder what places the blocks
     * @param terrain the ground to stand it on
     * @param world   the shape of the level
     * @param biomes  the biome each position stands in
     * @param seed    the world seed
     * @param random  the random the level hands out
     * @param what    what is built, for a line when it will not build
     * @return what the builder set, or nothing when it fails
     */
    static Grown build(final Consumer<WorldGenLevel> builder, final Terrain terrain,
            final World world, final Function<BlockPos, Holder<Biome>> biomes, final long seed,
            final RandomSource random, final String what) {
        final Space space = new Space(terrain);
        try {
            builder.accept(StandIn.level(space, random, biomes, world, seed));
        } catch (final RuntimeException | StackOverflowError | LinkageError unsupported) {
            if (FAILURES_LOGGED.size() < FAILURES_TOLD && FAILURES_LOGGED.add(what)) {
                VoxySeedGen.LOGGER.info(
                        "Voxy SeedGen could not build {} in memory ({}); it is left out",
                        what,
                        unsupported
                );
            }
            // Whatever the builder set before failing is dropped.
            return new Grown(List.of(), List.of());
        }
        return space.painted();
    }

    /**
     * This tries one feature on a flat floor of one ground. It gives null when the feature reports
     * failure or throws; otherwise it gives what was set at or above Y 0.
     */
    private static Grown growFeature(
            final ConfiguredFeature<?, ?> feature,
            final Holder<Biome> biome,
            final BlockState ground,
            final RandomSource random,
            final World world,
            final BlockPos anchor
    ) {
        final Space space = new Space(floor(ground));
        try {
            // This overload hands the feature a seed of 0, which is what SEED then answers.
            final WorldGenLevel level = StandIn.level(space, random, biome, world);
            // A false result throws away whatever the feature set before giving up.
            if (!feature.m_224953_(level, world.generator(), random, anchor)) {
                return null;
            }
        } catch (final RuntimeException | StackOverflowError | LinkageError unsupported) {
            // The feature is named once, with where it failed, and the caller
            // draws it from its definition instead.
            final String id = String.valueOf(BuiltInRegistries.f_256810_.m_7981_(feature.f_65377_()));
            if (FAILURES_LOGGED.size() < FAILURES_TOLD && FAILURES_LOGGED.add(id)) {
                final StackTraceElement at =
                        unsupported.getStackTrace().length > 0 ? unsupported.getStackTrace()[0] : null;
                VoxySeedGen.LOGGER.info(
                        "Voxy SeedGen could not grow a {} in memory ({}{}); it is drawn from its definition instead",
                        id,
                        unsupported,
                        at == null ? "" : " at " + at
                );
            }
            return null;
        }
        return space.grown();
    }

    /** The blocks the growth put, over a terrain it reads through. */
    private static final class Space {

        private final Terrain terrain;

        /**
         * The map is linked, so painted and grown list blocks in the order their positions were
         * first set. Air entries are kept here and dropped only when the result is built.
         */
        private final Long2ObjectLinkedOpenHashMap<BlockState> placed = new Long2ObjectLinkedOpenHashMap<>();

        // The top placed block in each column, so a placement that reads the
        // surface climbs what was placed instead of the ground under it.
        private final Long2IntOpenHashMap tops = new Long2IntOpenHashMap();

        Space(final Terrain terrain) {
            this.terrain = terrain;
            // MIN_VALUE marks a column where nothing has been placed.
            this.tops.defaultReturnValue(Integer.MIN_VALUE);
        }

        BlockState at(final BlockPos pos) {
            final BlockState state = this.placed.get(pos.m_121878_());
            // A placed entry wins even when it is air, so a removed block reads as air even where
            // the terrain has ground.
            if (state != null) {
                return state;
            }
            return this.terrain.at(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        }

        void set(final BlockPos pos, final BlockState state) {
            final long key = pos.m_121878_();
            this.placed.put(key, state);
            if (!state.m_60795_()) {
                // Y is zeroed so that every height in a column shares one key.
                final long column = BlockPos.m_121882_(pos.m_123341_(), 0, pos.m_123343_());
                // Air never raises the top, and nothing here lowers it.
                this.tops.put(column, Math.max(this.tops.get(column), pos.m_123342_()));
            }
        }

        int surface(final Heightmap.Types type, final int x, final int z) {
            final int top = this.tops.get(BlockPos.m_121882_(x, 0, z));
            // For example, with a terrain surface of 0 and a log placed at Y 5, the surface is 6.
            // The guard keeps an untouched column at MIN_VALUE, so the terrain's value stands.
            return Math.max(this.terrain.surface(type, x, z), top == Integer.MIN_VALUE ? Integer.MIN_VALUE : top + 1);
        }

        LevelSimulatedReader reader() {
            return new LevelSimulatedReader() {
                @Override
                public boolean m_7433_(final BlockPos pos, final Predicate<BlockState> test) {
                    return test.test(Space.this.at(pos));
                }

                @Override
                public boolean m_142433_(final BlockPos pos, final Predicate<FluidState> test) {
                    return test.test(Space.this.at(pos).m_60819_());
                }

                @Override
                public <T extends BlockEntity> Optional<T> m_141902_(
                        final BlockPos pos, final BlockEntityType<T> type) {
                    return Optional.empty();
                }

                @Override
                public BlockPos m_5452_(final Heightmap.Types type, final BlockPos pos) {
                    return new BlockPos(
                            pos.m_123341_(),
                            Space.this.surface(type, pos.m_123341_(), pos.m_123343_()),
                            pos.m_123343_()
                    );
                }
            };
        }

        /** Every block that was set, except air. */
        Grown painted() {
            final List<BlockPos> positions = new ArrayList<>();
            final List<BlockState> states = new ArrayList<>();
            for (final var entry : this.placed.long2ObjectEntrySet()) {
                if (entry.getValue().m_60795_()) {
                    continue;
                }
                positions.add(BlockPos.m_122022_(entry.getLongKey()));
                states.add(entry.getValue());
            }
            return new Grown(positions, states);
        }

        // Only what was set at or above Y 0, except air; anything set into the
        // ground below is left out.
        Grown grown() {
            final List<BlockPos> positions = new ArrayList<>();
            final List<BlockState> states = new ArrayList<>();
            for (final var entry : this.placed.long2ObjectEntrySet()) {
                final BlockPos pos = BlockPos.m_122022_(entry.getLongKey());
                // This pairs with floor, whose ground lies wholly below Y 0.
                if (pos.m_123342_() < 0 || entry.getValue().m_60795_()) {
                    continue;
                }
                positions.add(pos);
                states.add(entry.getValue());
            }
            return new Grown(positions, states);
        }
    }

    /**
     * The world a feature is handed: the space it writes into, the biome for
     * any position, a seed, and the real level behind it when there is one.
     * Anything asked for beyond that is answered with an empty value.
     */
    private static final class StandIn implements InvocationHandler {

        // Which of WorldGenLevel's methods is which call, learned once by
        // calling each of them on a proxy while it records the method invoked.
        private static volatile Map<Method, Call> calls;

        private final Space space;
        private final RandomSource random;
        private final Function<BlockPos, Holder<Biome>> biomes;
        private final World world;
        private final long seed;
        // The call being learned; set only while the map above is built.
        private Call learning;

        // The calls a stand-in level answers, each as its own case in answer.
        private enum Call {
            GET_STATE,
            GET_FLUID,
            SET_STATE,
            SET_STATE_WITH_LIMIT,
            REMOVE,
            DESTROY,
            STATE_AT,
            FLUID_AT,
            EMPTY,
            RANDOM,
            MIN_Y,
            HEIGHT,
            MAX_Y,
            HEIGHTMAP_POS,
            HEIGHTMAP_Y,
            BLOCK_ENTITY,
            TYPED_BLOCK_ENTITY,
            CAN_WRITE,
            CLIENT_SIDE,
            SEED,
            BLOCK_TICKS,
            FLUID_TICKS,
            BIOME,
            TICK,
            CHUNK,
            BIOME_MANAGER,
            NOISE_BIOME,
            REGISTRIES,
            FEATURE_FLAGS,
            DIMENSION,
            SERVER_LEVEL,
            DIFFICULTY,
            SERVER,
            ;
        }

        private final Map<Method, Call> learned = new HashMap<>();

        private StandIn(final Space space, final RandomSource random,
                final Function<BlockPos, Holder<Biome>> biomes, final World world, final long seed) {
            this.space = space;
            this.random = random;
            this.biomes = biomes;
            this.world = world;
            this.seed = seed;
        }

        static WorldGenLevel level(final Space space, final RandomSource random, final Holder<Biome> biome,
                final World world) {
            // With a single biome, the seed is 0.
            return level(space, random, pos -> biome, world, 0L);
        }

        static WorldGenLevel level(final Space space, final RandomSource random,
                final Function<BlockPos, Holder<Biome>> biomes, final World world, final long seed) {
            final StandIn handler = new StandIn(space, random, biomes, world, seed);
            final WorldGenLevel level = (WorldGenLevel) Proxy.newProxyInstance(
                    WorldGenLevel.class.getClassLoader(),
                    new Class<?>[]{WorldGenLevel.class},
                    handler
            );
            // The map is published in one volatile write, and only after recognise has finished.
            // Any other thread therefore sees either null or the whole map. The first level ever
            // made is the one recognise runs through; its own learning field is cleared before it
            // is handed back.
            if (calls == null) {
                synchronized (StandIn.class) {
                    if (calls == null) {
                        calls = handler.recognise(level);
                    }
                }
            }
            return level;
        }

        private Map<Method, Call> recognise(final WorldGenLevel level) {
            final BlockPos pos = BlockPos.f_121853_;
            final BlockState air = Blocks.f_50016_.m_49966_();
            learn(Call.GET_STATE, () -> level.m_8055_(pos));
            learn(Call.GET_FLUID, () -> level.m_6425_(pos));
            learn(Call.SET_STATE, () -> level.m_7731_(pos, air, 3));
            learn(Call.SET_STATE_WITH_LIMIT, () -> level.m_6933_(pos, air, 3, 512));
            learn(Call.REMOVE, () -> level.m_7471_(pos, false));
            learn(Call.DESTROY, () -> level.m_7740_(pos, false, null, 512));
            learn(Call.STATE_AT, () -> level.m_7433_(pos, s -> true));
            learn(Call.FLUID_AT, () -> level.m_142433_(pos, f -> true));
            learn(Call.EMPTY, () -> level.m_46859_(pos));
            learn(Call.RANDOM, level::m_213780_);
            learn(Call.MIN_Y, level::m_141937_);
            learn(Call.HEIGHT, level::m_141928_);
            learn(Call.MAX_Y, level::m_151558_);
            learn(Call.HEIGHTMAP_POS, () -> level.m_5452_(Heightmap.Types.WORLD_SURFACE_WG, pos));
            learn(Call.HEIGHTMAP_Y, () -> level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, 0, 0));
            learn(Call.BLOCK_ENTITY, () -> level.m_7702_(pos));
            learn(Call.TYPED_BLOCK_ENTITY, () -> level.m_141902_(pos, BlockEntityType.f_58912_));
            learn(Call.CAN_WRITE, () -> level.m_180807_(pos));
            learn(Call.CLIENT_SIDE, level::m_5776_);
            learn(Call.SEED, level::m_7328_);
            learn(Call.BLOCK_TICKS, level::m_183326_);
            learn(Call.FLUID_TICKS, level::m_183324_);
            learn(Call.BIOME, () -> level.m_204166_(pos));
            learn(Call.CHUNK, () -> level.m_6522_(0, 0, ChunkStatus.f_62314_, true));
            learn(Call.REGISTRIES, level::m_9598_);
            learn(Call.SERVER_LEVEL, level::m_6018_);
            learn(Call.DIFFICULTY, () -> level.m_6436_(pos));
            learn(Call.SERVER, level::m_7654_);
            learn(Call.FEATURE_FLAGS, level::m_246046_);
            learn(Call.DIMENSION, level::m_6042_);
            learn(Call.BIOME_MANAGER, level::m_7062_);
            learn(Call.NOISE_BIOME, () -> level.m_203675_(0, 0, 0));
            // All four tick scheduling overloads are the same call, and are ignored.
            learn(Call.TICK, () -> level.m_186460_(pos, Blocks.f_50016_, 1));
            learn(Call.TICK, () -> level.m_186464_(pos, Blocks.f_50016_, 1, TickPriority.NORMAL));
            learn(Call.TICK, () -> level.m_186469_(pos, Fluids.f_76193_, 1));
            learn(Call.TICK, () -> level.m_186473_(pos, Fluids.f_76193_, 1, TickPriority.NORMAL));
            // This must be cleared before the level is returned. Otherwise this level would keep
            // recording, and it would answer every call with an empty value.
            this.learning = null;
            return Map.copyOf(this.learned);
        }

        /**
         * Each step expects its lambda to make one call on the proxy. The empty answer may make
         * the rest of the lambda throw, and that is ignored.
         */
        private void learn(final Call call, final Runnable invoke) {
            this.learning = call;
            try {
                invoke.run();
            } catch (final RuntimeException e) {
                // The method was recorded before the empty answer was used.
            }
        }

        @Override
        @SuppressWarnings("all")
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            // While learning, every call on the proxy is recorded and answered with an empty value
            // before anything else runs. This has to come before the lookup below, because the
            // shared map is still null for the handler that builds it. It also stops a default
            // method from running its body, so each learn step records only the method its lambda
            // called directly.
            if (this.learning != null) {
                // The first method reached for a call is the one that stands for it.
                this.learned.putIfAbsent(method, this.learning);
                return nothing(method.getReturnType());
            }
            // Method objects compare by declaring class, name and parameter types, so the map
            // learned on one proxy serves every later proxy.
            final Call call = calls.get(method);
            if (call != null) {
                return answer(call, args);
            }
            // The methods of Object reach the handler too. Identity answers keep each proxy equal
            // only to itself.
            switch (method.getName()) {
                case "hashCode" -> {
                    return System.identityHashCode(proxy);
                }
                case "equals" -> {
                    return proxy == args[0];
                }
                case "toString" -> {
                    return "SeedGen's stand-in world";
                }
                default -> {
                    // A default method that is not in the map runs its own body through the proxy.
                    // The abstract methods it reaches come back here and are answered from the
                    // map.
                    if (method.isDefault()) {
                        return InvocationHandler.invokeDefault(proxy, method, args);
                    }
                    if (UNANSWERED.add(method.getName())) {
                        // Each unanswered method is named once.
                        VoxySeedGen.LOGGER.info(
                                "Voxy SeedGen's stand-in world has no answer for {}, "
                                        + "so a feature asking for it grows from its parameters instead",
                                method.getName()
                        );
                    }
                    return nothing(method.getReturnType());
                }
            }
        }

        private Object answer(final Call call, final Object[] args) {
            return switch (call) {
                case GET_STATE -> this.space.at((BlockPos) args[0]);
                case GET_FLUID -> this.space.at((BlockPos) args[0]).m_60819_();
                // Every write reports success. Air is recorded too, so it hides the terrain at
                // that position.
                case SET_STATE, SET_STATE_WITH_LIMIT -> {
                    this.space.set((BlockPos) args[0], (BlockState) args[1]);
                    yield true;
                }
                case REMOVE, DESTROY -> {
                    this.space.set((BlockPos) args[0], Blocks.f_50016_.m_49966_());
                    yield true;
                }
                case STATE_AT -> ((Predicate<BlockState>) args[1]).test(this.space.at((BlockPos) args[0]));
                case FLUID_AT -> ((Predicate<FluidState>) args[1])
                        .test(this.space.at((BlockPos) args[0]).m_60819_());
                case EMPTY -> this.space.at((BlockPos) args[0]).m_60795_();
                case RANDOM -> this.random;
                case MIN_Y -> this.world.minY();
                case HEIGHT -> this.world.height();
                // With a minimum Y of -64 and a height of 384, this gives 320, one above the highest
                // usable block, as the game's own build limit is.
                case MAX_Y -> this.world.minY() + this.world.height();
                case HEIGHTMAP_POS -> {
                    // The position is the second argument because the heightmap type comes first.
                    final BlockPos pos = (BlockPos) args[1];
                    yield new BlockPos(
                            pos.m_123341_(),
                            this.space.surface((Heightmap.Types) args[0], pos.m_123341_(), pos.m_123343_()),
                            pos.m_123343_()
                    );
                }
                case HEIGHTMAP_Y -> this.space.surface(
                        (Heightmap.Types) args[0], (Integer) args[1], (Integer) args[2]);
                case BLOCK_ENTITY -> null;
                case TYPED_BLOCK_ENTITY -> Optional.empty();
                case CAN_WRITE -> true;
                case CLIENT_SIDE -> false;
                case SEED -> this.seed;
                // Scheduled ticks go to a tick access that keeps nothing.
                case BLOCK_TICKS, FLUID_TICKS -> BlackholeTickAccess.m_193145_();
                case BIOME -> this.biomes.apply((BlockPos) args[0]);
                case TICK -> null;
                // An empty chunk of the real level when there is one, otherwise none.
                case CHUNK -> this.world.level() == null
                        ? null
                        : new StandInChunk(
                                this.world.level(),
                                new ChunkPos((Integer) args[0], (Integer) args[1]),
                                this.biomes.apply(new BlockPos((Integer) args[0] << 4, 0, (Integer) args[1] << 4))
                        );
                case BIOME_MANAGER -> new BiomeManager(
                        (x, y, z) -> this.biomes.apply(new BlockPos(
                                QuartPos.m_175402_(x), QuartPos.m_175402_(y), QuartPos.m_175402_(z))),
                        this.seed
                );
                case NOISE_BIOME -> this.biomes.apply(new BlockPos(
                        QuartPos.m_175402_((Integer) args[0]),
                        QuartPos.m_175402_((Integer) args[1]),
                        QuartPos.m_175402_((Integer) args[2])
                ));
                // Without a real level, registries, dimension and server all answer null.
                case REGISTRIES -> this.world.level() == null ? null : this.world.level().m_9598_();
                case FEATURE_FLAGS -> this.world.level() == null
                        ? FeatureFlags.f_244332_
                        : this.world.level().m_246046_();
                case DIMENSION -> this.world.level() == null ? null : this.world.level().m_6042_();
                case SERVER_LEVEL -> this.world.level();
                // Normal difficulty, with no time or moon factor.
                case DIFFICULTY -> new DifficultyInstance(Difficulty.NORMAL, 0L, 0L, 0.0F);
                case SERVER -> this.world.level() == null ? null : this.world.level().m_7654_();
            };
        }

        /** An empty chunk that holds nothing, whatever is placed into it. */
        private static final class StandInChunk extends EmptyLevelChunk {

            StandInChunk(final Level level, final ChunkPos pos, final Holder<Biome> biome) {
                super(level, pos, biome);
            }

            @Override
            public void m_8113_(final BlockPos pos) {
                // Ignored; this chunk holds nothing.
            }
        }

        // Methods already reported as unanswered, so each is logged once.
        private static final Set<String> UNANSWERED = ConcurrentHashMap.newKeySet();

        private static Object nothing(final Class<?> type) {
            // A proxy method with a primitive return type cannot return null without a
            // NullPointerException, so each primitive gets its zero. int falls through to the last
            // line, and void and reference types get null.
            if (!type.isPrimitive() || type == void.class) {
                return null;
            }
            if (type == boolean.class) {
                return false;
            }
            if (type == long.class) {
                return 0L;
            }
            if (type == float.class) {
                return 0.0F;
            }
            if (type == double.class) {
                return 0.0D;
            }
            if (type == char.class) {
                return '\0';
            }
            if (type == byte.class) {
                return (byte) 0;
            }
            if (type == short.class) {
                return (short) 0;
            }
            return 0;
        }
    }
}
