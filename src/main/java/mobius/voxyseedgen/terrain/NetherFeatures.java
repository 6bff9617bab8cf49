/*
 * Decides a single cover per Nether column, for NetherColumns to read. sample clears the cover,
 * then tries a fortress or bastion from the complex sites and then a fossil. After that, when
 * trees are on, it tries biome decoration: template fungi in the two forests, basalt in the
 * deltas, fire in the wastes, none in soul sand valleys, or ReadTrees for biomes without a
 * NetherBiomes value. Complex sites are drawn once per region into a shared concurrent memo.
 * Fossils, basalt and fire are recomputed on every call from hash01, a pure function of seed,
 * position and salt. Templates and fungus rules sit in static volatile fields filled once by
 * load(); before it, bastions and fossils are empty arrays and the fungus rules null.
 */
package mobius.voxyseedgen.terrain;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import mobius.voxyseedgen.VoxySeedGen;
import mobius.voxyseedgen.sample.SeedColumnSampler;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Nether's cover: fortresses and bastions at the complex sites, fossils in the soul sand valleys,
 * and the decoration of the vanilla biomes (huge fungi, basalt columns, fire), one cover per column.
 */
public final class NetherFeatures {
    /** Weights of the complex set's two entries, fortress first. */
    private static final int FORTRESS_WEIGHT = 2;
    private static final int BASTION_WEIGHT = 3;
    /**
     * These are compared with the answer of Structures.weightedPick, which receives the weights in
     * this same order, fortress then bastion.
     */
    private static final int FORTRESS = 0;
    private static final int BASTION = 1;
    /** Absolute Y of a bastion's lowest block; the game starts bastions at y 33. */
    private static final int BASTION_Y = 33;
    /** The block height a site's biome is read at: quart 16, where DimensionBiomes reads. */
    private static final int BIOME_Y = 64;
    /** The most complex sites remembered before the memo is dropped. */
    private static final int COMPLEX_LIMIT = 4096;

    /** Fungi per chunk in the two forests: about one to every 64 columns. */
    private static final double FUNGI_PER_CHUNK = 4.0;

    /** Basalt columns: about one chance in three per 6-block cell, at most 10 blocks tall. */
    private static final int BASALT_CELL = 6;
    private static final double BASALT_CHANCE = 0.35;
    private static final int BASALT_TALLEST = 10;
    /** Fire patches: one chance in two per 16-block cell, a fifth of the columns within 3 blocks. */
    private static final int FIRE_CELL = 16;
    private static final double FIRE_CHANCE = 0.5;
    private static final int FIRE_RADIUS = 3;
    /**
     * Within a patch's radius a column burns only when its own draw is below this, so patches come
     * out ragged rather than as full discs.
     */
    private static final double FIRE_DENSITY = 0.2;

    // Salts of the decoration draws.
    private static final long SALT_BASALT = 0x5DEECE66DL;
    /**
     * Basalt adds 1 to 4 and fire 1 to 3 to its salt for the further draws of a cell. Chance,
     * position, shape and height therefore come from separate draws of the same position.
     */
    private static final long SALT_FIRE = 0x2545F4914F6CDD1DL;
    private static final long SALT_FOSSIL = 0x27BB2EE687B0B0FDL;
    private static final long SALT_BASTION = 0x61C8864680B583EBL;

    /**
     * Guards load() so the templates are read at most once. The volatile fields let threads that
     * never entered load see the arrays it published.
     */
    private static volatile boolean loaded;
    /**
     * Empty arrays rather than null, so pickOf and fossilAt work before load and simply find
     * nothing.
     */
    private static volatile TreeTemplate[] bastions = new TreeTemplate[0];
    private static volatile TreeTemplate[] fossils = new TreeTemplate[0];
    /** The widest reach of any loaded bastion and fossil. */
    private static volatile int bastionRadius;
    private static volatile int fossilRadius;
    /**
     * Null until load runs, and null for good when a stem block, a wart block or every template
     * file of that forest is missing.
     */
    private static volatile TreeCover.Rule crimsonFungi;
    private static volatile TreeCover.Rule warpedFungi;

    private NetherFeatures() {
    }

    /** The one-column shapes a cover may draw: none, one block of lit fire, or a basalt column. */
    public enum Shape { NONE, FIRE, BASALT }

    /**
     * One column's cover, as NetherColumns reads it. All heights are absolute; a fortress cover sets
     * {@code fortress}, {@code base} and {@code shapeTop}.
     */
    public static final class Cover {
        /** A template column standing at {@code base}, or null. */
        public TreeTemplate.Column spans;
        /** Absolute Y of the cover's bottom and of the template's y = 0. */
        public int base;
        /**
         * Set only by complexAt, together with base as the fortress deck bottom and shapeTop from
         * NetherFortressShapes.topAt.
         */
        public NetherFortressShapes.Fortress fortress;
        /** A procedural tree standing here, or null. */
        public TreeCover.Canopy canopy;
        public Shape shape = Shape.NONE;
        /** Exclusive absolute top of a shape or a fortress. */
        public int shapeTop;
        /** The scratch the vanilla fungi are sampled into. */
        private final TreeCover.Canopy fungi = new TreeCover.Canopy();

        /**
         * Only the fields saying which cover is present are reset. base and shapeTop keep old
         * values and mean something only once spans, fortress, canopy or shape is set again.
         */
        public void clear() {
            this.spans = null;
            this.fortress = null;
            this.canopy = null;
            this.shape = Shape.NONE;
        }
    }

    /** A complex site as drawn: a fortress, a bastion template, or neither. */
    private record Complex(NetherFortressShapes.Fortress fortress, TreeTemplate bastion,
                           int x, int z, int rotation) {
        /**
         * Stands for a region without a complex, so the memo holds a non-null answer and the
         * region is not drawn again.
         */
        static final Complex NONE = new Complex(null, null, 0, 0, 0);
    }

    /** The complex sites, drawn once per region and shared by every thread. */
    public static final class Complexes {
        /**
         * Keys pack regionX into the high 32 bits and regionZ, masked, into the low 32 bits, so
         * negative Z cannot overwrite X.
         */
        private final ConcurrentHashMap<Long, Complex> sites = new ConcurrentHashMap<>();

        /** The complex of one region, drawn with the asking thread's sampler the first time. */
        private Complex at(final long seed, final SeedColumnSampler sampler, final int regionX, final int regionZ) {
            final long key = ((long) regionX << 32) ^ (regionZ & 0xFFFFFFFFL);
            final Complex known = this.sites.get(key);
            if (known != null) return known;
            final Complex drawn = draw(seed, sampler, regionX, regionZ);
            // The whole memo is dropped at the limit rather than trimmed; two threads drawing the
            // same region put equal answers.
            if (this.sites.size() >= COMPLEX_LIMIT) {
                // After a clear, regions are simply drawn again when asked; only the work is
                // repeated, never a different answer.
                this.sites.clear();
            }
            this.sites.put(key, drawn);
            return drawn;
        }

        private static Complex draw(final long seed, final SeedColumnSampler sampler,
                                    final int regionX, final int regionZ) {
            final Structures.Set set = Structures.Set.NETHER_COMPLEX;
            // One candidate chunk per region comes back packed in a long, and the next two calls
            // unpack its chunk coordinates.
            final long site = Structures.siteInRegion(seed, set, regionX, regionZ);
            final int chunkX = Structures.chunkX(site);
            final int chunkZ = Structures.chunkZ(site);
            if (!Structures.carriesStructure(seed, set, chunkX, chunkZ)) return Complex.NONE;
            // The site's block position is the centre of its chunk, 8 blocks into each axis. The
            // biome is read there, and a bastion is offset from there.
            final int x = (chunkX << 4) + 8;
            final int z = (chunkZ << 4) + 8;
            final Holder<Biome> biome = sampler.biome(x, BIOME_Y, z);
            // Both stand anywhere in the Nether, except that a bastion never stands in basalt deltas.
            if (!Structures.allowedIn(set, biome)) return Complex.NONE;
            int pick = Structures.weightedPick(seed, chunkX, chunkZ, FORTRESS_WEIGHT, BASTION_WEIGHT);
            // As ModStructures.startAt: an entry the biome rules out is dropped and the draw made
            // again, and with two entries the one left is the fortress.
            if (pick == BASTION && biome.m_203565_(Biomes.f_48175_)) pick = FORTRESS;
            // A fortress's layout comes from seed and chunk alone. Its rotation stays 0 because
            // complexAt reads rotation only for bastions.
            if (pick == FORTRESS) {
                return new Complex(NetherFortressShapes.layout(seed, chunkX, chunkZ), null, x, z, 0);
            }
            // The chunk hash with the bastion salt picks the template, so a site always gets the
            // same one of those loaded.
            final TreeTemplate bastion = pickOf(bastions, seed, chunkX, chunkZ, SALT_BASTION);
            // A bastion whose templates did not load is drawn as nothing, not as a fortress.
            return bastion == null ? Complex.NONE
                : new Complex(null, bastion, x, z, Structures.rotationAt(seed, chunkX, chunkZ));
        }
    }

    /**
     * Tree-cover ground for a mod's biomes: the floor from a NetherGround, the trees
     * {@link BiomeTrees} read for the biome there.
     */
    public static final class ReadTrees implements TreeCover.Ground {
        private final NetherGround ground;
        private final DimensionBiomes biomes;
        /**
         * One scratch canopy is reused by every call. A ReadTrees therefore belongs to one thread,
         * and a canopy handed out through a Cover is overwritten by the next sample.
         */
        private final TreeCover.Canopy canopy = new TreeCover.Canopy();

        public ReadTrees(final NetherGround ground, final DimensionBiomes biomes) {
            this.ground = ground;
            this.biomes = biomes;
        }

        @Override
        public int surfaceTopAt(final int x, final int z) {
            return this.ground.surfaceTopAt(x, z);
        }

        @Override
        public int waterTop() {
            // Integer.MIN_VALUE stands for no water level, as the Nether ground has none here.
            return Integer.MIN_VALUE;
        }

        @Override
        public TreeCover.Rule rulesAt(final int x, final int z) {
            return BiomeTrees.ruleFor(this.biomes.at(x, z));
        }

        /** Samples the biome's tree over the column into {@code out}; true when one stands there. */
        private boolean sampleTree(final long seed, final int worldX, final int worldZ, final Cover out) {
            // A template tree is taken over a procedural one. A procedural tree counts only when
            // its leaves span at least one block.
            if (!TreeCover.sample(seed, worldX, worldZ, 0, null, this, this.canopy)) return false;
            if (this.canopy.template != null) {
                out.spans = this.canopy.template;
                out.base = this.canopy.templateBase;
                return true;
            }
            if (this.canopy.species != null && this.canopy.leafTop > this.canopy.leafBottom) {
                out.canopy = this.canopy;
                return true;
            }
            return false;
        }
    }

    /** The fungus mix of a vanilla forest, or null for any other biome and before {@link #load()}. */
    static TreeCover.Rule fungusRule(final NetherBiomes biome) {
        // Reads the volatile fields directly, so the answer is null until load has assigned them.
        if (biome == NetherBiomes.CRIMSON_FOREST) return crimsonFungi;
        if (biome == NetherBiomes.WARPED_FOREST) return warpedFungi;
        return null;
    }

    /**
     * Clears {@code cover} and decides the one cover of the column: a complex or a fossil first (with
     * {@code structures}), then with {@code trees} the decoration of a vanilla {@code biome}, or the
     * trees {@code readTrees} reads for a mod's biome ({@code biome} null). True when one was decided.
     */
    public static boolean sample(final long seed, final SeedColumnSampler sampler, final NetherGround ground,
                                 final NetherBiomes biome, final int worldX, final int worldZ, final Cover cover,
                                 final boolean trees, final boolean structures, final ReadTrees readTrees) {
        // Clearing first keeps an earlier column's cover from lingering when every test below
        // fails.
        cover.clear();
        // The || short-circuits, so fossils are sought only where no complex covers the column,
        // and structures always win over decoration.
        if (structures && (complexAt(seed, sampler, ground, worldX, worldZ, cover)
                || fossilAt(seed, sampler, ground, worldX, worldZ, cover))) {
            return true;
        }
        if (!trees) return false;
        // A null biome marks a biome outside NetherBiomes, decorated only through readTrees;
        // without one it gets nothing.
        if (biome == null) {
            return readTrees != null && readTrees.sampleTree(seed, worldX, worldZ, cover);
        }
        // The switch lists every NetherBiomes value handled here. Soul sand valleys get no
        // decoration because their fossils were already sought above.
        return switch (biome) {
            case CRIMSON_FOREST, WARPED_FOREST -> fungusAt(seed, ground, worldX, worldZ, cover);
            case BASALT_DELTAS -> basaltAt(seed, ground, worldX, worldZ, cover);
            case WASTES -> fireAt(seed, ground, worldX, worldZ, cover);
            case SOUL_SAND_VALLEY -> false;
        };
    }

    /** A fortress or bastion over the column, from every complex region it may reach into. */
    private static boolean complexAt(final long seed, final SeedColumnSampler sampler, final NetherGround ground,
                                     final int worldX, final int worldZ, final Cover cover) {
        // The reach is the wider of the fortress and bastion reaches, so every region whose
        // complex could touch the column is visited.
        final int reach = Math.max(NetherFortressShapes.REACH, bastionRadius);
        final int spacing = Structures.Set.NETHER_COMPLEX.spacing;
        // E.g. block -100 with reach 72 looks at chunks -11..-2, all in region -1 of 27 chunks.
        final int fromX = Math.floorDiv((worldX - reach) >> 4, spacing);
        final int toX = Math.floorDiv((worldX + reach) >> 4, spacing);
        final int fromZ = Math.floorDiv((worldZ - reach) >> 4, spacing);
        final int toZ = Math.floorDiv((worldZ + reach) >> 4, spacing);
        // Regions are walked Z-major and the first complex covering the column decides; any other
        // overlapping complex is ignored.
        for (int regionZ = fromZ; regionZ <= toZ; regionZ++) {
            for (int regionX = fromX; regionX <= toX; regionX++) {
                final Complex complex = ground.complexes().at(seed, sampler, regionX, regionZ);
                if (complex.fortress() != null) {
                    final int top = NetherFortressShapes.topAt(complex.fortress(), worldX, worldZ);
                    // A fortress that misses the column moves on to the next region rather than
                    // returning, since a neighbouring region may still reach it.
                    if (top == Integer.MIN_VALUE) continue;
                    cover.fortress = complex.fortress();
                    cover.base = complex.fortress().deckBottom();
                    cover.shapeTop = top;
                    return true;
                }
                if (complex.bastion() != null) {
                    // The template is asked at the column's offset from the site centre under the
                    // site's rotation. A null column means the template has no blocks there.
                    final TreeTemplate.Column column = complex.bastion().columnAt(complex.rotation(),
                        worldX - complex.x(), worldZ - complex.z());
                    if (column == null) continue;
                    cover.spans = column;
                    // Bastions always start at the fixed height, whatever the floor below them.
                    cover.base = BASTION_Y;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A nether fossil over the column. Every 2-by-2-chunk region has its site in its first chunk; a
     * site in a soul sand valley gets a fossil resting on the floor there.
     */
    private static boolean fossilAt(final long seed, final SeedColumnSampler sampler, final NetherGround ground,
                                    final int worldX, final int worldZ, final Cover cover) {
        final TreeTemplate[] loadedFossils = fossils;
        // With no fossils loaded, the region scan is skipped entirely.
        if (loadedFossils.length == 0) return false;
        final Structures.Set set = Structures.Set.NETHER_FOSSIL;
        final int reach = fossilRadius;
        final int fromX = Math.floorDiv((worldX - reach) >> 4, set.spacing);
        final int toX = Math.floorDiv((worldX + reach) >> 4, set.spacing);
        final int fromZ = Math.floorDiv((worldZ - reach) >> 4, set.spacing);
        final int toZ = Math.floorDiv((worldZ + reach) >> 4, set.spacing);
        for (int regionZ = fromZ; regionZ <= toZ; regionZ++) {
            for (int regionX = fromX; regionX <= toX; regionX++) {
                final long site = Structures.siteInRegion(seed, set, regionX, regionZ);
                final int chunkX = Structures.chunkX(site);
                final int chunkZ = Structures.chunkZ(site);
                final int x = (chunkX << 4) + 8;
                final int z = (chunkZ << 4) + 8;
                // The template is picked before the bounds test because its own radius sets that
                // test.
                final TreeTemplate fossil = pickOf(loadedFossils, seed, chunkX, chunkZ, SALT_FOSSIL);
                // The cheap tests first: the rotation is drawn only within the fossil's square, and
                // the biome and the floor are read only under the fossil.
                if (Math.abs(worldX - x) > fossil.maxRadius() || Math.abs(worldZ - z) > fossil.maxRadius()) continue;
                final TreeTemplate.Column column = fossil.columnAt(Structures.rotationAt(seed, chunkX, chunkZ),
                    worldX - x, worldZ - z);
                if (column == null || !Structures.allowedIn(set, sampler.biome(x, BIOME_Y, z))) continue;
                // The floor is read under the site centre, not under this column, so every column
                // of one fossil rests on the same level.
                final int floor = ground.floorAt(x, z);
                if (floor == Integer.MIN_VALUE) continue;
                cover.spans = column;
                // base is the block above the floor, so template y 0 sits directly on it.
                cover.base = floor + 1;
                return true;
            }
        }
        return false;
    }

    /** A huge fungus over the column, scattered on the forest's floor as trees are. */
    private static boolean fungusAt(final long seed, final NetherGround ground, final int worldX, final int worldZ,
                                    final Cover cover) {
        // The NetherGround itself serves as the tree ground here, while mod biomes go through
        // ReadTrees instead.
        if (!TreeCover.sample(seed, worldX, worldZ, 0, null, ground, cover.fungi)) return false;
        // Only a template result counts; a procedural canopy is never taken here, because every
        // Fungus draws from templates.
        if (cover.fungi.template != null) {
            cover.spans = cover.fungi.template;
            cover.base = cover.fungi.templateBase;
            return true;
        }
        return false;
    }

    /**
     * A basalt column on the floor. Each 6-block cell may hold one, 1 to 10 blocks tall, as a single
     * column or a plus of five whose arms stand one block lower; the tallest reaching the column wins.
     */
    private static boolean basaltAt(final long seed, final NetherGround ground, final int worldX, final int worldZ,
                                    final Cover cover) {
        // floorDiv keeps negative columns in the right cell: x -1 falls in cell -1, not 0.
        final int cellX = Math.floorDiv(worldX, BASALT_CELL);
        final int cellZ = Math.floorDiv(worldZ, BASALT_CELL);
        int height = 0;
        // The centre lies inside its cell and reaches one block, so only the eight neighbouring
        // cells can reach the column.
        for (int gz = cellZ - 1; gz <= cellZ + 1; gz++) {
            for (int gx = cellX - 1; gx <= cellX + 1; gx++) {
                if (hash01(seed, gx, gz, SALT_BASALT) >= BASALT_CHANCE) continue;
                // Each draw is below 1, so the centre lands 0..5 blocks into its cell.
                final int cx = gx * BASALT_CELL + (int) (hash01(seed, gx, gz, SALT_BASALT + 1) * BASALT_CELL);
                final int cz = gz * BASALT_CELL + (int) (hash01(seed, gx, gz, SALT_BASALT + 2) * BASALT_CELL);
                final int distance = Math.abs(worldX - cx) + Math.abs(worldZ - cz);
                final boolean plus = hash01(seed, gx, gz, SALT_BASALT + 3) < 0.3;
                // A single column reaches distance 0 only. A plus also reaches the four columns at
                // distance 1, which is why the Manhattan distance is used.
                if (distance > (plus ? 1 : 0)) continue;
                // Squaring the draw favours short columns: a draw of 0.5 gives 1 + 2 = 3 blocks.
                final double draw = hash01(seed, gx, gz, SALT_BASALT + 4);
                // Subtracting distance lowers the arms by one. A draw of 0.1 gives 1 + (int) 0.1 =
                // 1 at the centre and 0 on the arms, which then stand nowhere.
                height = Math.max(height, 1 + (int) (draw * draw * BASALT_TALLEST) - distance);
            }
        }
        // Zero means no cell reached the column, or only arms of height 0 did.
        if (height <= 0) return false;
        final int floor = ground.floorAt(worldX, worldZ);
        if (floor == Integer.MIN_VALUE) return false;
        cover.shape = Shape.BASALT;
        cover.base = floor + 1;
        // shapeTop is exclusive: height 3 on floor 40 fills 41..43 and gives 44.
        cover.shapeTop = floor + 1 + height;
        return true;
    }

    /** One block of fire on the floor, in patches: a patch per 16-block cell at most. */
    private static boolean fireAt(final long seed, final NetherGround ground, final int worldX, final int worldZ,
                                  final Cover cover) {
        // The per-column density test runs first, so four in five columns return before any of the
        // nine cell draws.
        if (hash01(seed, worldX, worldZ, SALT_FIRE) >= FIRE_DENSITY) return false;
        final int gx = Math.floorDiv(worldX, FIRE_CELL);
        final int gz = Math.floorDiv(worldZ, FIRE_CELL);
        boolean near = false;
        // A patch centre lies inside its cell, so a column 3 blocks from an edge may be reached
        // from the neighbouring cell; the 3 by 3 cells around cover every case.
        for (int dz = -1; dz <= 1 && !near; dz++) {
            for (int dx = -1; dx <= 1 && !near; dx++) {
                final int cx = gx + dx;
                final int cz = gz + dz;
                if (hash01(seed, cx, cz, SALT_FIRE + 1) >= FIRE_CHANCE) continue;
                final int px = cx * FIRE_CELL + (int) (hash01(seed, cx, cz, SALT_FIRE + 2) * FIRE_CELL);
                final int pz = cz * FIRE_CELL + (int) (hash01(seed, cx, cz, SALT_FIRE + 3) * FIRE_CELL);
                final int ox = worldX - px;
                final int oz = worldZ - pz;
                // E.g. a patch centred at (20, 5) reaches (22, 7), as 4 + 4 = 8 <= 9, but not (23,
                // 6), as 9 + 1 = 10.
                near = ox * ox + oz * oz <= FIRE_RADIUS * FIRE_RADIUS;
            }
        }
        if (!near) return false;
        final int floor = ground.floorAt(worldX, worldZ);
        if (floor == Integer.MIN_VALUE) return false;
        cover.shape = Shape.FIRE;
        cover.base = floor + 1;
        // Fire is one block tall: base is the block above the floor and shapeTop the block above
        // that.
        cover.shapeTop = floor + 2;
        return true;
    }

    /** One of the templates, picked by a hash of the chunk, or null when there are none. */
    private static TreeTemplate pickOf(final TreeTemplate[] templates, final long seed, final int chunkX,
                                       final int chunkZ, final long salt) {
        if (templates.length == 0) return null;
        // hash01 is below 1, so the index stays below length; with 4 templates a draw of 0.6 picks
        // index 2.
        return templates[(int) (hash01(seed, chunkX, chunkZ, salt) * templates.length)];
    }

    /** A draw in [0, 1) from the seed, a position and a salt. */
    private static double hash01(final long seed, final int x, final int z, final long salt) {
        // The multiplies spread x and z over all 64 bits before the finaliser mixes them with seed
        // and salt.
        long h = seed ^ salt ^ (x * 0x9E3779B97F4A7C15L) ^ (z * 0xC2B2AE3D27D4EB4FL);
        // The splitmix64 finaliser, so neighbouring positions give unrelated draws.
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        h ^= h >>> 31;
        // The top 53 bits make the double; the largest gives 1 - 2^-53, never 1.
        return (h >>> 11) * 0x1.0p-53;
    }

    // ---- loading -----------------------------------------------------------

    /**
     * Reads the templates under {@code /assets/voxyseedgen/structures/}: {@code bastion_1..4} and
     * {@code nether_fossil_1..14} anchored at their footprint, {@code crimson_fungus_1..3} and
     * {@code warped_fungus_1..3} anchored at the stem.
     */
    public static synchronized void load() {
        if (loaded) return;
        // This is set before any file is read, so a load that fails partway is not tried again.
        loaded = true;
        // One list is reused: the bastions are copied out into their array before it is cleared
        // for the fossils.
        final List<TreeTemplate> read = new ArrayList<>();
        loadAll("bastion", 4, TreeTemplate.Anchor.FOOTPRINT, read);
        // Each array is built in full before it is assigned, so readers see either the empty array
        // or the complete set.
        bastions = read.toArray(new TreeTemplate[0]);
        bastionRadius = widest(bastions);
        read.clear();
        loadAll("nether_fossil", 14, TreeTemplate.Anchor.FOOTPRINT, read);
        fossils = read.toArray(new TreeTemplate[0]);
        fossilRadius = widest(fossils);
        crimsonFungi = fungi("crimson", "crimson_stem", "nether_wart_block");
        warpedFungi = fungi("warped", "warped_stem", "warped_wart_block");
        VoxySeedGen.LOGGER.debug("Voxy SeedGen loaded {} bastions and {} nether fossils, fungi {}",
            bastions.length, fossils.length, crimsonFungi != null && warpedFungi != null ? "ready" : "missing");
    }

    /** The fungus rule of one forest, from its files; null when its blocks or files are missing. */
    private static TreeCover.Rule fungi(final String kind, final String stemId, final String wartId) {
        final List<TreeTemplate> variants = new ArrayList<>();
        loadAll(kind + "_fungus", 3, TreeTemplate.Anchor.TRUNK, variants);
        final BlockState stem = block(stemId);
        final BlockState wart = block(wartId);
        // A null here is what fungusRule later hands out for that forest.
        if (stem == null || wart == null || variants.isEmpty()) return null;
        final TreeTemplate[] array = variants.toArray(new TreeTemplate[0]);
        final double[] cumulative = new double[array.length];
        for (int i = 0; i < array.length; i++) {
            // Equal weights: with three variants, 1/3, 2/3 and 1.
            cumulative[i] = (i + 1) / (double) array.length;
        }
        // The set carries the widest template radius, which Fungus reports as its canopy radius.
        final TreeTemplates.Set set = new TreeTemplates.Set(array, cumulative, widest(array));
        return TreeCover.Rule.single(FUNGI_PER_CHUNK, new Fungus(stem, wart, set));
    }

    /** The default state of a vanilla block, or null where the registry has none by that name. */
    private static BlockState block(final String id) {
        // Every id is looked up in the minecraft namespace only.
        final Block block = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation("minecraft", id));
        if (block == null) return null;
        final BlockState state = block.m_49966_();
        // The game's registry answers an unknown name with air.
        return state.m_60795_() ? null : state;
    }

    private static void loadAll(final String prefix, final int count, final TreeTemplate.Anchor anchor,
                                final List<TreeTemplate> into) {
        for (int i = 1; i <= count; i++) {
            final String name = prefix + "_" + i;
            final String path = "/assets/voxyseedgen/structures/" + name + ".nbt";
            // try-with-resources closes the stream even when TreeTemplate.load throws.
            try (InputStream in = NetherFeatures.class.getResourceAsStream(path)) {
                // A file that is absent is skipped without a warning.
                if (in == null) continue;
                into.add(TreeTemplate.load(name, in, anchor));
            } catch (Exception e) {
                VoxySeedGen.LOGGER.warn("Voxy SeedGen could not read structure {}: {}", path, e.toString());
            }
        }
    }

    private static int widest(final TreeTemplate[] templates) {
        int widest = 0;
        // An empty array gives 0, so complexAt then searches by the fortress reach alone.
        for (final TreeTemplate template : templates) widest = Math.max(widest, template.maxRadius());
        return widest;
    }

    /**
     * A huge fungus: stem and wart blocks, drawn from its templates. Every fungus has templates, so
     * the procedural measures are never read and answer as a tree with no canopy.
     */
    private record Fungus(BlockState log, BlockState leaves, TreeTemplates.Set captures) implements TreeShape {
        /**
         * canopyRadius is the only measure taken from the captures. The rest are constants: a
         * canopy top of -1 below a bottom of 0 gives an empty canopy.
         */
        @Override
        public float canopyRadius() {
            return this.captures.maxRadius();
        }

        @Override
        public int trunkHeightFor(final float variation) {
            return 0;
        }

        @Override
        public float canopyTopAt(final float distance) {
            return -1f;
        }

        @Override
        public float canopyBottomAt(final float distance) {
            return 0f;
        }

        @Override
        public boolean floats() {
            return false;
        }

        @Override
        public int sinkDepth() {
            return 0;
        }
    }
}
