package mobius.voxyseedgen.terrain;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import mobius.voxyseedgen.VoxySeedGen;
import mobius.voxyseedgen.sample.SeedColumnSampler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Draws, on the distant terrain, structures that mods add, laid out from their own definitions.
 *
 * <p>Only structure sets that hold a mod's structures are read here; the rest are left to the
 * captures.  Pieces built from a readable template are drawn from that template; any other piece
 * is drawn from what it places when it builds itself into a world of its own.</p>
 */
public final class ModStructures {
    private static final String VANILLA = "minecraft";

    /** How far, in blocks, a set's structures are assumed to reach from their chunk until seen to reach further. */
    private static final int DEFAULT_REACH = 80;
    /** The most a set's reach is allowed to grow to. */
    private static final int MAX_REACH = 256;

    /**
     * For a placement of unknown kind every chunk in range is tried, but only when there are at
     * most this many of them.
     */
    private static final int UNKNOWN_PLACEMENT_CHUNKS = 1024;

    /** The most placements gathered for one window. */
    static final int MAX_PLACEMENTS = 8192;

    /** It was looked at and it is nothing. */
    private static final Placement[] NOTHING = new Placement[0];

    private ModStructures() {
    }

    /**
     * One structure piece, where it came to rest, and the footprint it covers.
     *
     * @param capture       what is built
     * @param followsGround whether it settles onto the terrain rather than standing where it was laid out
     * @param minX          the west edge of its footprint
     * @param fromTemplate  whether it was read from a template rather than built
     */
    public record Placement(
            TreeTemplate capture,
            int x, int y, int z,
            boolean followsGround,
            int minX, int maxX, int minZ, int maxZ,
            boolean fromTemplate) {

        /** Whether the column at the given block lies within the footprint. */
        boolean covers(final int blockX, final int blockZ) {
            // Both edges are inclusive, so a footprint from 0 to 15 covers 16 columns.
            return blockX >= this.minX && blockX <= this.maxX
                    && blockZ >= this.minZ && blockZ <= this.maxZ;
        }

        /** Whether a window can show any part of it. */
        boolean reaches(final int originX, final int originZ, final int widthInBlocks) {
            // The window's far edge counts too. With origin 0 and width 32, a footprint starting
            // at block 32 is taken in.
            return this.maxX >= originX && this.minX <= originX + widthInBlocks
                    && this.maxZ >= originZ && this.minZ <= originZ + widthInBlocks;
        }
    }

    /**
     * Vanilla structure sets that the captures draw; a mod building into one of them hands it
     * over to be laid out here.
     */
    private static final Map<String, Structures.Set> SEEDGEN_DRAWS = Map.of(
            "minecraft:villages", Structures.Set.VILLAGE,
            "minecraft:desert_pyramids", Structures.Set.DESERT_PYRAMID,
            "minecraft:jungle_temples", Structures.Set.JUNGLE_TEMPLE,
            "minecraft:swamp_huts", Structures.Set.SWAMP_HUT,
            "minecraft:igloos", Structures.Set.IGLOO,
            "minecraft:woodland_mansions", Structures.Set.WOODLAND_MANSION,
            "minecraft:ocean_monuments", Structures.Set.OCEAN_MONUMENT,
            "minecraft:pillager_outposts", Structures.Set.PILLAGER_OUTPOST,
            "minecraft:end_cities", Structures.Set.END_CITY,
            "minecraft:nether_complexes", Structures.Set.NETHER_COMPLEX);

    /** A structure set that holds a mod's structures. */
    private static final class Set {
        final int index;
        final Holder<StructureSet> holder;
        /** Reach, grown as structures this set places are seen to be. */
        volatile int reach = DEFAULT_REACH;

        Set(final int index, final Holder<StructureSet> holder) {
            this.index = index;
            this.holder = holder;
        }
    }

    /** A read world: found once, used for every window of terrain drawn. */
    public static final class World {
        /** Solved chunks kept before the cache is emptied. */
        private static final int LIMIT = 64 * 1024;

        private final RegistryAccess access;
        private final ChunkGenerator generator;
        private final BiomeSource biomeSource;
        private final RandomState randomState;
        private final StructureTemplateManager templates;
        private final ChunkGeneratorStructureState state;
        private final LevelHeightAccessor height;
        private final ResourceKey<Level> dimension;
        private final long seed;

        private final List<Set> sets;

        /** Every chunk a structure has been laid out in, and what, if anything, was drawn of it. */
        private final ConcurrentHashMap<Long, Placement[]> solved = new ConcurrentHashMap<>();

        /** What was captured, by template and orientation. */
        private final Map<String, TreeTemplate> captures = new ConcurrentHashMap<>();

        /** Serializes layout. */
        private final Object layout = new Object();
        private final AtomicLong layoutNanos = new AtomicLong();
        private volatile boolean layoutGivenUp;

        /** How long layout may take in all before no more of it is done. */
        private static final long LAYOUT_BUDGET_NANOS = TimeUnit.SECONDS.toNanos(
                Math.max(1, Integer.getInteger("voxyseedgen.structureLayoutSeconds", 20)));

        /** What could not be read or laid out, so that each is reported once. */
        private final java.util.Set<String> unread = Collections.synchronizedSet(new HashSet<>());

        /** The level's structure manager, handed to pieces as they build. */
        private final StructureManager structures;
        /** The world pieces are built into. */
        private final TreeGrower.World treeWorld;

        /** Vanilla sets a mod builds into, laid out here rather than drawn from captures. */
        private final EnumSet<Structures.Set> taken;

        /** Whether the capture draws this one; the rest are laid out here from their definitions. */
        public boolean draws(final Structures.Set set) {
            // A vanilla set that no mod builds into is still drawn from captures.
            return !this.taken.contains(set);
        }

        World(final RegistryAccess access, final ChunkGenerator generator, final BiomeSource biomeSource,
              final RandomState randomState, final StructureTemplateManager templates,
              final ChunkGeneratorStructureState state, final LevelHeightAccessor height,
              final long seed, final List<Set> sets, final StructureManager structures,
              final TreeGrower.World treeWorld, final EnumSet<Structures.Set> taken,
              final ResourceKey<Level> dimension) {
            this.dimension = dimension;
            this.structures = structures;
            this.treeWorld = treeWorld;
            this.taken = taken;
            this.access = access;
            this.generator = generator;
            this.biomeSource = biomeSource;
            this.randomState = randomState;
            this.templates = templates;
            this.state = state;
            this.height = height;
            this.seed = seed;
            this.sets = sets;
        }

        /**
         * Adds the structures touching a window to out.
         *
         * <p>Only the chunks a set may place a structure in are walked, widened by the set's reach
         * so that a structure reaching into the window from outside it is found too.</p>
         */
        void collect(final SeedColumnSampler sampler, final int originX, final int originZ,
                     final int widthInBlocks, final List<Placement> out) {
            for (final Set set : this.sets) {
                final int reach = set.reach;
                // Shifting right by 4 floors negative blocks too: block -1 is in chunk -1, not
                // chunk 0.
                final int minChunkX = (originX - reach) >> 4;
                final int maxChunkX = (originX + widthInBlocks + reach) >> 4;
                final int minChunkZ = (originZ - reach) >> 4;
                final int maxChunkZ = (originZ + widthInBlocks + reach) >> 4;

                final StructurePlacement placement = set.holder.m_203334_().f_210004_();
                if (placement instanceof RandomSpreadStructurePlacement spread) {
                    // A spacing below 1 is raised to 1 so the division cannot be by zero.
                    final int spacing = Math.max(1, spread.m_205003_());
                    // floorDiv keeps negative chunks in the right region. With spacing 32, chunk
                    // -40 is in region -2.
                    final int minRegionX = Math.floorDiv(minChunkX, spacing);
                    final int maxRegionX = Math.floorDiv(maxChunkX, spacing);
                    final int minRegionZ = Math.floorDiv(minChunkZ, spacing);
                    final int maxRegionZ = Math.floorDiv(maxChunkZ, spacing);
                    for (int regionZ = minRegionZ; regionZ <= maxRegionZ; regionZ++) {
                        for (int regionX = minRegionX; regionX <= maxRegionX; regionX++) {
                            // Only one chunk is asked for in each region, from the region's first
                            // chunk.
                            final ChunkPos chunk = spread.m_227008_(this.seed,
                                    regionX * spacing, regionZ * spacing);
                            this.consider(sampler, set, chunk.f_45578_, chunk.f_45579_,
                                    originX, originZ, widthInBlocks, out);
                        }
                    }
                } else if (placement instanceof ConcentricRingsStructurePlacement rings) {
                    for (final ChunkPos chunk : this.state.m_255182_(rings)) {
                        if (chunk.f_45578_ < minChunkX || chunk.f_45578_ > maxChunkX
                                || chunk.f_45579_ < minChunkZ || chunk.f_45579_ > maxChunkZ) {
                            continue;
                        }
                        this.consider(sampler, set, chunk.f_45578_, chunk.f_45579_,
                                originX, originZ, widthInBlocks, out);
                    }
                } else if ((long) (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1)
                        <= UNKNOWN_PLACEMENT_CHUNKS) {
                    for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                            this.consider(sampler, set, chunkX, chunkZ,
                                    originX, originZ, widthInBlocks, out);
                        }
                    }
                }
            }
        }

        /** Adds the part of a chunk's structure that falls in the window. */
        private void consider(final SeedColumnSampler sampler, final Set set,
                              final int chunkX, final int chunkZ,
                              final int originX, final int originZ,
                              final int widthInBlocks, final List<Placement> out) {
            // The cap is checked once per chunk, so one chunk's pieces can carry out past
            // MAX_PLACEMENTS.
            if (out.size() >= MAX_PLACEMENTS) {
                return;
            }
            final long key = key(set.index, chunkX, chunkZ);
            Placement[] solved = this.solved.get(key);
            if (solved == null) {
                // Once layout is given up, an unsolved chunk is skipped without taking the lock,
                // and it draws nothing.
                if (this.layoutGivenUp) {
                    return;
                }
                // The cache is checked again under the lock so two threads missing the same chunk
                // lay it out only once; layout itself runs one chunk at a time.
                synchronized (this.layout) {
                    solved = this.solved.get(key);
                    if (solved == null) {
                        final long start = System.nanoTime();
                        solved = this.solve(sampler, set, new ChunkPos(chunkX, chunkZ));
                        // Only time spent inside the lock counts. It adds up over every chunk, and
                        // once the budget is spent no chunk is ever laid out again for this world.
                        final long spent = this.layoutNanos.addAndGet(System.nanoTime() - start);
                        if (spent > LAYOUT_BUDGET_NANOS && !this.layoutGivenUp) {
                            this.layoutGivenUp = true;
                            VoxySeedGen.LOGGER.warn("Voxy SeedGen has laid out this world's structures for {} seconds and distant terrain was waiting on it, so it will not lay out any more of them. The ones already found are still drawn, and the terrain is drawn without the rest. Raise it with -Dvoxyseedgen.structureLayoutSeconds to wait longer.",
                                    spent / 1_000_000_000L);
                        }
                        // A failed layout is not cached, so the chunk is tried again in a later
                        // window and spends more of the budget. An empty result is cached as
                        // NOTHING and never redone.
                        if (solved != null) {
                            // The cache is emptied all at once rather than trimmed, so every chunk
                            // is laid out afresh after 65536 of them.
                            if (this.solved.size() >= LIMIT) {
                                this.solved.clear();
                            }
                            this.solved.put(key, solved);
                        }
                    }
                }
            }
            if (solved == null) {
                // Laying it out failed; nothing is drawn for it.
                return;
            }
            for (final Placement placement : solved) {
                if (placement.reaches(originX, originZ, widthInBlocks)) {
                    out.add(placement);
                }
            }
        }

        private static long key(final int set, final int chunkX, final int chunkZ) {
            // Keys keep the set index in the top 8 bits and each chunk coordinate in 28 bits, so
            // they stay distinct only while the index is below 256 and chunks lie within 28 bits.
            // For set 2 at chunk (-1, 3), -1 masks to 0xFFFFFFF, giving 0x02FFFFFFF0000003.
            return ((long) set << 56) | ((chunkX & 0xFFFFFFFL) << 28) | (chunkZ & 0xFFFFFFFL);
        }

        /**
         * Lays out what the set places in one chunk; {@code null} when laying it out failed.
         */
        private Placement[] solve(final SeedColumnSampler sampler, final Set set, final ChunkPos chunk) {
            final StructurePlacement placement = set.holder.m_203334_().f_210004_();
            try {
                // A chunk that the placement rules out is cached as empty rather than as failed.
                if (!placement.m_255071_(this.state, chunk.f_45578_, chunk.f_45579_)) {
                    return NOTHING;
                }
            } catch (final RuntimeException unplaceable) {
                // A placement that cannot be checked is reported once and skipped.
                this.once(placement.getClass().getSimpleName(), unplaceable);
                return null;
            }
            final StructureStart start;
            try {
                start = this.startAt(set, chunk);
            } catch (final RuntimeException unbuildable) {
                // One structure's failure is reported once and does not take the window down with it.
                this.once(set.holder.m_203543_()
                        .map(key -> key.m_135782_().toString())
                        .orElse("a structure set"), unbuildable);
                return null;
            }
            if (start == null) {
                return NOTHING;
            }
            final List<Placement> pieces = new ArrayList<>();
            int reach = set.reach;
            for (final StructurePiece piece : start.m_73602_()) {
                final Placement drawn = this.drawn(sampler, piece);
                if (drawn == null) {
                    continue;
                }
                pieces.add(drawn);
                // Reach is how far any edge of a drawn footprint lies from the chunk's block
                // coordinates, capped at MAX_REACH. An edge 100 blocks out makes it 100; one 300
                // blocks out makes it 256.
                final int corner = Math.max(
                        Math.max(chunk.m_45604_() - drawn.minX(), drawn.maxX() - chunk.m_45604_()),
                        Math.max(chunk.m_45605_() - drawn.minZ(), drawn.maxZ() - chunk.m_45605_()));
                reach = Math.max(reach, Math.min(MAX_REACH, corner));
            }
            // Reach only ever grows. It is written here under the layout lock and read in collect
            // without it, so a window collected before it grew may miss a structure reaching in
            // from farther away.
            if (reach > set.reach) {
                set.reach = reach;
            }
            return pieces.isEmpty() ? NOTHING : pieces.toArray(NOTHING);
        }

        /** Lays out the one of the set that the seed gave the chunk; nothing where none of them would go. */
        private StructureStart startAt(final Set set, final ChunkPos chunk) {
            final List<StructureSet.StructureSelectionEntry> entries =
                    new ArrayList<>(set.holder.m_203334_().f_210003_());
            // A lone entry is laid out without drawing from the random at all.
            if (entries.size() == 1) {
                return this.generate(entries.get(0), chunk);
            }
            // Chosen by weight from a random seeded by the world seed and the chunk.
            final WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
            random.m_190068_(this.seed, chunk.f_45578_, chunk.f_45579_);
            int total = 0;
            for (final StructureSet.StructureSelectionEntry e : entries) {
                total += e.f_210027_();
            }
            // With weights 3 and 1 the total is 4. A draw of 0 to 2 picks the first entry and 3
            // picks the second. An entry that places nothing is dropped, its weight is taken off
            // the total, and the draw is made again. A total of zero places nothing.
            while (!entries.isEmpty() && total > 0) {
                int draw = random.m_188503_(total);
                int index = 0;
                for (final StructureSet.StructureSelectionEntry e : entries) {
                    draw -= e.f_210027_();
                    if (draw < 0) {
                        break;
                    }
                    index++;
                }
                // This keeps the index inside the list should the draw run past the last entry.
                index = Math.min(index, entries.size() - 1);
                final StructureSet.StructureSelectionEntry entry = entries.get(index);
                final StructureStart start = this.generate(entry, chunk);
                // The first entry that yields a start wins, and the rest are not tried.
                if (start != null) {
                    return start;
                }
                entries.remove(index);
                total -= entry.f_210027_();
            }
            return null;
        }

        private StructureStart generate(final StructureSet.StructureSelectionEntry entry, final ChunkPos chunk) {
            final Structure structure = entry.f_210026_().m_203334_();
            final Predicate<Holder<Biome>> inBiome = structure.m_226559_()::m_203333_;
            final StructureStart start = structure.m_226596_(
                    this.access, this.generator, this.biomeSource, this.randomState,
                    this.templates, this.seed, chunk, 0, this.height, inBiome);
            // A start that fails m_73603_ counts as no structure in this chunk.
            return start.m_73603_() ? start : null;
        }

        /**
         * Draws one piece: from its template where it is a single pool element whose template can
         * be read, and otherwise by having it build itself.
         */
        private Placement drawn(final SeedColumnSampler sampler, final StructurePiece piece) {
            // Only a single pool element with a readable template is drawn from that template.
            // Every other piece, and a template that places nothing, falls through to being built.
            if (piece instanceof PoolElementStructurePiece pool
                    && pool.m_209918_() instanceof SinglePoolElement element) {
                final ResourceLocation name = this.templateOf(element);
                final TreeTemplate capture = name == null ? null : this.capture(name, pool.m_6830_());
                if (capture != null) {
                    final BlockPos at = pool.m_72646_();
                    final BoundingBox box = pool.m_73547_();
                    final boolean followsGround =
                            element.m_210539_() == StructureTemplatePool.Projection.TERRAIN_MATCHING;
                    return new Placement(capture, at.m_123341_(), at.m_123342_(), at.m_123343_(),
                            followsGround,
                            box.m_162395_(), box.m_162399_(), box.m_162398_(), box.m_162401_(), true);
                }
            }
            return this.built(sampler, piece);
        }

        /**
         * Lays out a piece by asking it to build itself into a world of its own and keeping what
         * went where.
         */
        private Placement built(final SeedColumnSampler sampler, final StructurePiece piece) {
            final BoundingBox box = piece.m_73547_();
            // The chunk passed to the piece is the one holding the box's west-north corner.
            final ChunkPos chunk = new ChunkPos(box.m_162395_() >> 4, box.m_162398_() >> 4);
            final BlockPos corner = new BlockPos(box.m_162395_(), box.m_162396_(), box.m_162398_());
            // Seeded from the world seed and the piece's corner, so a piece is built alike each time.
            final RandomSource random =
                    RandomSource.m_216335_(this.seed
                            ^ (box.m_162395_() * 341873128712L + box.m_162398_() * 132897987541L));
            final String what = piece.getClass().getSimpleName();

            final TreeGrower.Grown blocks = TreeGrower.build(
                    level -> piece.m_213694_(level, this.structures, this.generator, random,
                            box, chunk, corner),
                    // The terrain the piece builds on.
                    PaintedChunks.terrain(sampler, this.generator.m_6337_()),
                    this.treeWorld,
                    // Biomes as the sampler has them.
                    pos -> sampler.biome(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()),
                    this.seed, random,
                    what);
            // A piece that placed nothing is logged once for each class name and is left out of
            // the drawing.
            if (blocks.isEmpty()) {
                // Reported once for each kind of piece.
                if (this.unread.add(what)) {
                    VoxySeedGen.LOGGER.info("Voxy SeedGen draws no {}: it placed nothing in a world of its own", what);
                }
                return null;
            }
            // Positions are kept relative to the box's corner and the lowest block placed.
            int lowest = Integer.MAX_VALUE;
            for (final BlockPos pos : blocks.positions()) {
                lowest = Math.min(lowest, pos.m_123342_());
            }
            final List<BlockPos> positions = new ArrayList<>(blocks.positions().size());
            for (final BlockPos pos : blocks.positions()) {
                positions.add(new BlockPos(
                        pos.m_123341_() - box.m_162395_(),
                        pos.m_123342_() - lowest,
                        pos.m_123343_() - box.m_162398_()));
            }
            return new Placement(TreeTemplate.placed(what, positions, blocks.states()),
                    box.m_162395_(), lowest, box.m_162398_(),
                    false,
                    box.m_162395_(), box.m_162399_(), box.m_162398_(), box.m_162401_(), false);
        }

        /** The template a piece is built from; {@code null} where none can be read out. */
        private ResourceLocation templateOf(final SinglePoolElement element) {
            // The template's name is read back from the element's own JSON encoding, under the
            // "location" key.
            final JsonElement json = SinglePoolElement.f_210410_
                    .encodeStart(RegistryOps.m_255058_(JsonOps.INSTANCE, this.access), element)
                    .result().orElse(null);
            // An element that will not encode is recorded as unread but not logged.
            if (json == null || !json.isJsonObject()) {
                this.unread.add("single_pool_element");
                return null;
            }
            final JsonElement name = json.getAsJsonObject().get("location");
            return name == null || !name.isJsonPrimitive()
                    ? null
                    : ResourceLocation.m_135820_(name.getAsString());
        }

        /**
         * The template at one orientation; {@code null} when there is no template of that name or
         * it places nothing.
         */
        private TreeTemplate capture(final ResourceLocation name, final Rotation rotation) {
            // Captures are kept per template and rotation, because the rotation changes the
            // positions read out.
            final String key = name + "#" + rotation.ordinal();
            final TreeTemplate known = this.captures.get(key);
            if (known != null) {
                return known;
            }
            final StructureTemplate template = this.templates.m_230407_(name).orElse(null);
            // A missing template is recorded as unread and the piece falls back to being built.
            if (template == null) {
                this.unread.add(name.toString());
                return null;
            }
            final List<BlockPos> positions = new ArrayList<>();
            final List<BlockState> states = new ArrayList<>();
            read(template, rotation, positions, states);
            // A template that places nothing is not cached, so it is read again each time it comes
            // up.
            if (positions.isEmpty()) {
                return null;
            }
            final TreeTemplate capture = TreeTemplate.placed(name.toString(), positions, states);
            this.captures.put(key, capture);
            return capture;
        }

        /** Reports a failure once for each thing that failed. */
        private void once(final String what, final RuntimeException problem) {
            // Each name is reported once for the world's lifetime, so a failure that repeats in
            // later windows stays quiet.
            if (this.unread.add(what)) {
                VoxySeedGen.LOGGER.warn("Voxy SeedGen could not lay out {}: {}", what, problem.toString());
            }
        }

        /** What this world could not read or lay out. */
        public java.util.Set<String> unread() {
            // This is the live synchronized set, so iterating it needs a lock on the set itself.
            return this.unread;
        }
    }

    /**
     * Reads out what a template places, at one orientation, into positions and states.
     *
     * <p>Air, structure voids and structure blocks are left out; a jigsaw block becomes the block
     * it names as its final state.</p>
     */
    private static void read(final StructureTemplate template, final Rotation rotation,
                             final List<BlockPos> positions, final List<BlockState> states) {
        final CompoundTag saved = template.m_74618_(new CompoundTag());
        // NBT tag types: 3 is an int, 9 a list, 10 a compound.
        final ListTag palette = saved.m_128425_("palette", 9)
                ? saved.m_128437_("palette", 10)
                : saved.m_128437_("palettes", 9).m_128744_(0);
        final ListTag blocks = saved.m_128437_("blocks", 10);

        final BlockState[] baked = new BlockState[palette.size()];
        for (int i = 0; i < baked.length; i++) {
            baked[i] = TreeTemplate.BlockStates.parse(palette.m_128728_(i));
        }
        for (int i = 0; i < blocks.size(); i++) {
            final CompoundTag entry = blocks.m_128728_(i);
            if (entry.m_128456_()) {
                continue;
            }
            final int index = entry.m_128425_("state", 3) ? entry.m_128451_("state") : -1;
            // An entry with no state, or a state outside the palette, is skipped.
            if (index < 0 || index >= baked.length) {
                continue;
            }
            BlockState state = baked[index];
            // A jigsaw block is not what it sat there as: it names what the join becomes.
            if (isJigsaw(state)) {
                state = finalState(entry);
            }
            // Air, structure voids and structure blocks are dropped after a jigsaw has been
            // swapped for its final state, so a jigsaw whose final state is air draws nothing.
            if (state == null || state.m_60795_() || isIgnored(state)) {
                continue;
            }
            final ListTag pos = entry.m_128437_("pos", 3);
            if (pos.size() < 3) {
                continue;
            }
            // The position and the state are both rotated, so a directional block faces as placed.
            final BlockPos turned = StructureTemplate.m_74593_(
                    new BlockPos(pos.m_128763_(0), pos.m_128763_(1), pos.m_128763_(2)),
                    Mirror.NONE, rotation, BlockPos.f_121853_);
            positions.add(turned);
            states.add(state.m_60717_(rotation));
        }
    }

    private static BlockState finalState(final CompoundTag entry) {
        final CompoundTag nbt = entry.m_128469_("nbt");
        String name = nbt.m_128461_("final_state");
        // Properties in brackets are cut off, so "minecraft:stone[axis=y]" becomes
        // "minecraft:stone" and the block takes its default state. A name that starts with '[' is
        // kept as it is.
        final int properties = name.indexOf('[');
        if (properties > 0) {
            name = name.substring(0, properties);
        }
        // A jigsaw with no final state names nothing and is skipped.
        if (name.isEmpty()) {
            return null;
        }
        final CompoundTag block = new CompoundTag();
        block.m_128359_("Name", name);
        return TreeTemplate.BlockStates.parse(block);
    }

    private static boolean isJigsaw(final BlockState state) {
        return is(state, "jigsaw");
    }

    /** Blocks in a template that are not drawn. */
    private static boolean isIgnored(final BlockState state) {
        return is(state, "structure_void") || is(state, "structure_block");
    }

    private static boolean is(final BlockState state, final String path) {
        final ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        // Only blocks in the minecraft namespace match. A mod's block with the same path does not.
        return id != null && VANILLA.equals(id.m_135827_()) && path.equals(id.m_135815_());
    }

    private static String namespace(final StructureSet.StructureSelectionEntry entry) {
        // An entry whose structure has no key counts as vanilla.
        return entry.f_210026_().m_203543_()
                .map(key -> key.m_135782_().m_135827_())
                .orElse(VANILLA);
    }

    private static String name(final StructureSet.StructureSelectionEntry entry) {
        return entry.f_210026_().m_203543_()
                .map(key -> key.m_135782_().toString())
                .orElse("a structure");
    }

    /**
     * Finds the structure sets mods have added to; {@code null} for none.
     */
    public static World read(final WorldBasis basis, final ChunkGenerator generator) {
        final ServerLevel level = basis.level();
        // Without a server level no sets are read and nothing is drawn here.
        if (level == null) {
            // Structures are read only from a server level.
            return null;
        }
        final ChunkGeneratorStructureState state = level.m_7726_().m_255415_();

        final List<Set> sets = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        final EnumSet<Structures.Set> taken = EnumSet.noneOf(Structures.Set.class);
        for (final Holder<StructureSet> holder : state.m_255252_()) {
            boolean mods = false;
            for (final StructureSet.StructureSelectionEntry entry : holder.m_203334_().f_210003_()) {
                // One entry from a mod is enough for the whole set, vanilla entries included, to
                // be laid out here.
                mods |= !VANILLA.equals(namespace(entry));
            }
            if (!mods) {
                continue;
            }
            // Indexes are handed out in order from 0, which keeps them dense for the chunk keys.
            sets.add(new Set(sets.size(), holder));
            // An unkeyed set is still read, but it is not named in the log and cannot take over a
            // vanilla set.
            holder.m_203543_().ifPresent(key -> {
                names.add(key.m_135782_().toString());
                // A vanilla set a mod builds into is laid out here instead of drawn from captures.
                final Structures.Set own = SEEDGEN_DRAWS.get(key.m_135782_().toString());
                if (own != null) {
                    taken.add(own);
                }
            });
        }
        if (sets.isEmpty()) {
            return null;
        }
        if (!taken.isEmpty()) {
            VoxySeedGen.LOGGER.info("Voxy SeedGen draws {} from their definitions rather than from its own captures: a mod builds into them",
                    taken);
        }
        VoxySeedGen.LOGGER.info("Voxy SeedGen reads {} structure sets of mods in {} from their own definitions: {}",
                sets.size(), level.m_46472_().m_135782_(), names);
        return new World(level.m_9598_(), generator, generator.m_62218_(),
                level.m_7726_().m_214994_(), level.m_215082_(),
                state, level, state.m_254887_(), sets,
                level.m_215010_(),
                new TreeGrower.World(generator, level.m_141937_(), level.m_141928_(), level),
                taken, level.m_46472_());
    }
}
