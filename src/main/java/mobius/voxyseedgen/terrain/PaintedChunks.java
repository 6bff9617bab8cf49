/*
 * Runs the features that biomes lay over their ground on a ground modelled from the seed sampler,
 * chunk by chunk, and keeps what they place. read gathers the painters of every biome a level may
 * hold, to decide whether the level needs painting at all, and builds a World. World.at looks up a
 * chunk in a shared map or paints it. Painting picks the painters of the biomes at four probe
 * columns, runs TreeGrower.paint over a per-thread Ground, and keeps only the blocks inside the
 * chunk as a TreeTemplate. Ground answers block and heightmap queries from a lazily filled memo of
 * each column's top height and top block.
 */
package mobius.voxyseedgen.terrain;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import mobius.voxyseedgen.VoxySeedGen;
import mobius.voxyseedgen.sample.SampleQuality;
import mobius.voxyseedgen.sample.SeedColumnSampler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/**
 * Chunks painted by the features that biomes lay over their ground, run in memory over stand-in
 * ground read from the seed sampler and kept as one template per chunk.
 */
public final class PaintedChunks {
    /** Painted chunks kept before the memo is emptied. */
    private static final int LIMIT = 4096;
    /** Local columns a chunk's biomes are read at: the middles of its four quarters. */
    private static final int[] BIOME_PROBES = {4, 12};
    /** The stone depth below a top block that a surface rule is asked with. */
    private static final int DEEP_GROUND = 256;

    private static final BlockState AIR = Blocks.f_50016_.m_49966_();
    private static final BlockState WATER = Blocks.f_49990_.m_49966_();
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();
    private static final BlockState END_STONE = Blocks.f_50259_.m_49966_();

    private PaintedChunks() {
    }

    /** The painted chunks of a level, or null where no biome it may hold is painted. */
    static World read(final WorldBasis basis, final ChunkGenerator generator, final Set<Holder<Biome>> possibleBiomes,
            final int minY, final int height, final int seaLevel, final boolean end) {
        int painted = 0;
        int mods = 0;
        // A set, so a feature shared by several biomes counts once in the log.
        final Set<Holder<PlacedFeature>> features = new HashSet<>();
        for (final Holder<Biome> biome : possibleBiomes) {
            final List<Holder<PlacedFeature>> painting = BiomeTrees.paintingFor(biome);
            // Biomes without painters neither count nor keep the level from being painted.
            if (painting.isEmpty()) {
                continue;
            }
            painted++;
            features.addAll(painting);
            if (BiomeTrees.paintingIsAMods(biome)) {
                // mods feeds only the log line.
                mods++;
            }
        }
        if (painted == 0) {
            // null tells the caller that this level needs no painting at all.
            return null;
        }
        VoxySeedGen.LOGGER.info("Voxy SeedGen paints the ground of {} biomes of {} with {} features, in {} of them"
                + " features of a mod's own kind", painted, basis.dimensionName(), features.size(), mods);
        // The gathered features serve only the log; each chunk looks up its own painters again in
        // featuresOf.
        return new World(basis.seed(), minY, seaLevel, end,
                new TreeGrower.World(generator, minY, height, basis.level()));
    }

    /**
     * Stand-in ground on the sea-level model: the sampled surface topped with the biome's block,
     * stone under it, water up to seaLevel - 1, air above.
     */
    static TreeGrower.Terrain terrain(final SeedColumnSampler sampler, final int seaLevel) {
        // Each call makes a fresh Ground with its own memo. Because end is false, it always reads
        // water up to the sea.
        return new Ground(sampler, seaLevel, false);
    }

    /** One level's painters and the chunks they painted, shared by every thread. */
    public static final class World {
        private final long seed;
        private final int minY;
        private final int seaLevel;
        private final boolean end;
        private final TreeGrower.World world;

        /** Painted chunks by packed chunk; {@code nothing} where nothing was painted. */
        private final ConcurrentHashMap<Long, TreeTemplate> chunks = new ConcurrentHashMap<>();
        /** It was painted and holds nothing; never handed out. */
        private final TreeTemplate nothing = TreeTemplate.placed("nothing painted", List.of(), List.of());

        /** Per-thread ground and biome lookups bound to one sampler. */
        private record Bound(SeedColumnSampler sampler, Ground ground, Function<BlockPos, Holder<Biome>> biomes) {
        }

        /**
         * Each thread keeps its own Bound, so no two threads write the same Ground memo through
         * this World.
         */
        private final ThreadLocal<Bound> bound = new ThreadLocal<>();

        private World(final long seed, final int minY, final int seaLevel, final boolean end,
                final TreeGrower.World world) {
            this.seed = seed;
            this.minY = minY;
            this.seaLevel = seaLevel;
            this.end = end;
            this.world = world;
        }

        /**
         * What the painters put in one chunk, x and z 0..15 at rotation 0 and y relative to minY, or
         * null where they put nothing.
         */
        public TreeTemplate at(final SeedColumnSampler sampler, final int chunkX, final int chunkZ) {
            // chunkZ is masked so a negative Z does not spill into X's half.
            final long key = ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
            // The key is the packed chunk: chunk (-1, 0) gives 0xFFFFFFFF00000000.
            TreeTemplate known = this.chunks.get(key);
            if (known == null) {
                // Two threads may paint the same chunk at once; both get the same blocks.
                final TreeTemplate painted = this.paint(sampler, chunkX, chunkZ);
                known = painted == null ? this.nothing : painted;
                // The whole memo is dropped rather than trimmed; later calls paint again.
                if (this.chunks.size() >= LIMIT) {
                    this.chunks.clear();
                }
                this.chunks.put(key, known);
            }
            return known == this.nothing ? null : known;
        }

        private TreeTemplate paint(final SeedColumnSampler sampler, final int chunkX, final int chunkZ) {
            Bound state = this.bound.get();
            // Rebuilt only when a different sampler comes to this thread.
            if (state == null || state.sampler() != sampler) {
                // The biome lookup reads the sampler at the exact block asked for.
                state = new Bound(sampler, new Ground(sampler, this.seaLevel, this.end),
                        pos -> sampler.biome(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()));
                this.bound.set(state);
            }
            // An empty list means no probe column's biome has painters, and the chunk is then
            // stored as painted empty.
            final List<Holder<PlacedFeature>> features = this.featuresOf(sampler, state.ground(), chunkX, chunkZ);
            if (features.isEmpty()) {
                return null;
            }
            // TreeGrower.paint runs the features against this thread's Ground and biome lookup. It
            // returns positions and states as lists matched by index.
            final TreeGrower.Grown grown = TreeGrower.paint(features, state.ground(), this.world, state.biomes(),
                    this.seed, chunkX, chunkZ);
            // Only the blocks inside the chunk are kept; what spills into a neighbour is left out.
            final List<BlockPos> positions = new ArrayList<>();
            final List<BlockState> states = new ArrayList<>();
            // top is the exclusive top of the world; blocks at or above it, or below minY, are
            // dropped.
            final int top = this.minY + this.world.height();
            for (int i = 0; i < grown.positions().size(); i++) {
                final BlockPos pos = grown.positions().get(i);
                // >> 4 floors: block -1 is in chunk -1, at local column -1 & 15 = 15.
                if (pos.m_123341_() >> 4 != chunkX || pos.m_123343_() >> 4 != chunkZ
                        || pos.m_123342_() < this.minY || pos.m_123342_() >= top) {
                    continue;
                }
                // Positions are stored local: with minY -64, block (-1, 70, 33) in chunk (-1, 2)
                // becomes (15, 134, 1).
                positions.add(new BlockPos(pos.m_123341_() & 15, pos.m_123342_() - this.minY, pos.m_123343_() & 15));
                // Each state is taken at the same index as its position, which keeps the two lists
                // aligned.
                states.add(grown.states().get(i));
            }
            // A chunk whose painted blocks all fell outside it is treated as painted empty.
            return positions.isEmpty() ? null
                    : TreeTemplate.placed("painted chunk " + chunkX + ", " + chunkZ, positions, states);
        }

        /**
         * The painters of the biomes at the middles of the chunk's four quarters, each once, in the
         * order first met. A probe over the End's void reads no biome.
         */
        private List<Holder<PlacedFeature>> featuresOf(final SeedColumnSampler sampler, final Ground ground,
                final int chunkX, final int chunkZ) {
            final List<Holder<PlacedFeature>> features = new ArrayList<>();
            // Both axes use BIOME_PROBES {4, 12}, giving the probes (4, 4), (4, 12), (12, 4) and
            // (12, 12).
            for (final int localX : BIOME_PROBES) {
                for (final int localZ : BIOME_PROBES) {
                    final int x = (chunkX << 4) + localX;
                    final int z = (chunkZ << 4) + localZ;
                    final int top = ground.top(x, z);
                    if (top == Integer.MIN_VALUE) {
                        continue;
                    }
                    // Outside the End, a column under water is read at sea level: a floor at 40
                    // under sea 63 reads the biome at y 63.
                    final int y = this.end ? top : Math.max(top, this.seaLevel);
                    for (final Holder<PlacedFeature> feature : BiomeTrees.paintingFor(sampler.biome(x, y, z))) {
                        // The contains test drops repeats and keeps the order in which painters
                        // were first met; the list holds the painters of at most four biomes.
                        if (!features.contains(feature)) {
                            features.add(feature);
                        }
                    }
                }
            }
            return features;
        }
    }

    /**
     * The ground painters read, with a per-column memo of the top block and its state. On the
     * sea-level model the top comes from the surface sampler; in the End it is the topmost surface
     * of the full density, with end stone under it and no water.
     */
    private static final class Ground implements TreeGrower.Terrain {
        /** Memo size; the memo is direct-mapped, a colliding key overwrites the slot. */
        private static final int SIZE = 1 << 12;
        private static final int MASK = SIZE - 1;

        private final SeedColumnSampler sampler;
        private final int seaLevel;
        private final boolean end;

        // Top memo, absolute heights; Integer.MIN_VALUE where an End column is void.
        private final long[] keys = new long[SIZE];
        private final int[] tops = new int[SIZE];
        private final BlockState[] topStates = new BlockState[SIZE];
        private final boolean[] known = new boolean[SIZE];

        Ground(final SeedColumnSampler sampler, final int seaLevel, final boolean end) {
            this.sampler = sampler;
            this.seaLevel = seaLevel;
            this.end = end;
        }

        @Override
        public BlockState at(final int x, final int y, final int z) {
            // slot fills the memo for this column first, so tops and topStates hold it after this
            // line.
            final int slot = this.slot(x, z);
            final int top = this.tops[slot];
            // A void End column has top MIN_VALUE, so every y takes this branch and reads air.
            if (y > top) {
                // With sea level 63 water fills up to y 62; the End has no sea.
                return !this.end && y < this.seaLevel ? WATER : AIR;
            }
            if (y == top) {
                return this.topStates[slot];
            }
            // Everything under the top block reads as one solid block.
            return this.end ? END_STONE : STONE;
        }

        @Override
        public int surface(final Heightmap.Types type, final int x, final int z) {
            final int top = this.tops[this.slot(x, z)];
            // A void End column's first free block is the bottom of the world.
            if (top == Integer.MIN_VALUE) {
                return this.sampler.minY();
            }
            // The ocean floor maps skip fluids; the others stop on the water, so a floor at 40
            // under sea level 63 answers 41 for OCEAN_FLOOR and 63 for WORLD_SURFACE.
            final boolean fluids = type != Heightmap.Types.OCEAN_FLOOR && type != Heightmap.Types.OCEAN_FLOOR_WG;
            return fluids && !this.end ? Math.max(top + 1, this.seaLevel) : top + 1;
        }

        /** The absolute Y of the column's top block, or Integer.MIN_VALUE over the End's void. */
        int top(final int x, final int z) {
            // As in at and surface, the memo is filled first when it does not hold the column.
            return this.tops[this.slot(x, z)];
        }

        /** The memo slot holding this column, filled first if it holds another. */
        private int slot(final int x, final int z) {
            // z is masked so a negative z does not sign-extend over x's bits.
            final long key = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
            // This uses the same hash as NetherGround's floor memo; MASK keeps 12 of the product's
            // top 24 bits.
            final int slot = (int) (key * 0x9E3779B97F4A7C15L >>> 40) & MASK;
            // The flag stops an empty slot, whose key is 0, from matching column (0, 0).
            if (this.known[slot] && this.keys[slot] == key) {
                return slot;
            }
            int top;
            if (this.end) {
                top = this.sampler.floatingSurfaceHeight(x, z);
                // The sampler answers minY - 1 where nothing is solid.
                if (top < this.sampler.minY()) {
                    // MIN_VALUE marks the void so that at, surface and featuresOf can test for it.
                    top = Integer.MIN_VALUE;
                }
            } else {
                // On the sea-level model every column has a top, so there is no void case.
                top = this.sampler.surfaceHeight(x, z, SampleQuality.STANDARD, 1);
            }
            this.keys[slot] = key;
            this.tops[slot] = top;
            // The top block's state is worked out once per memo fill, not on every at call.
            this.topStates[slot] = top == Integer.MIN_VALUE ? AIR : this.topState(x, top, z);
            this.known[slot] = true;
            return slot;
        }

        /**
         * The top block: the biome's read surface rule where it has one, else the hand table's top,
         * or end stone in the End.
         */
        private BlockState topState(final int x, final int top, final int z) {
            // The biome is read where featuresOf reads it: at the top, or at sea level when the
            // top is under water.
            final Holder<Biome> biome = this.sampler.biome(x, this.end ? top : Math.max(top, this.seaLevel), z);
            final BiomeSurfaces.Rule rule = BiomeSurfaces.ruleFor(biome);
            if (rule != null) {
                // Under water the rule sees the sea's surface as its fluid height, as the game's does.
                // The ground is taken as deep, as BiomeTrees reads it.
                final int waterHeight = !this.end && top + 1 < this.seaLevel ? this.seaLevel : Integer.MIN_VALUE;
                final BlockState ruled = rule.blockAt(biome, x, top, z, 1, DEEP_GROUND, waterHeight);
                // A rule that answers null here falls back as if the biome had no rule.
                if (ruled != null) {
                    return ruled;
                }
            }
            return this.end ? END_STONE : SurfaceBlocks.tableTop(biome);
        }
    }
}
