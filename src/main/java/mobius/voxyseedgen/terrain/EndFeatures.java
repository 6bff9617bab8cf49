/*
 * Places End decoration and structures from the seed alone, without generating chunks. load()
 * reads city and chorus templates from the bundled resources once; sample() and sampleOverVoid()
 * then fill a per-thread Cover for one column. Cities are tried first: each END_CITY region is
 * solved once into a City from Structures and EndGround and memoised in a Cities map that every
 * thread shares. Chorus plants come from an 8-block cell grid whose hash picks presence, stem
 * column, turn and template. A column asks every region or cell whose widest template could reach
 * it.
 */
package mobius.voxyseedgen.terrain;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import mobius.voxyseedgen.VoxySeedGen;
import mobius.voxyseedgen.sample.SeedColumnSampler;

/**
 * The End's decoration and structures drawn from the seed: chorus plants on the highland islands
 * and End cities, each handed out as template columns.
 */
public final class EndFeatures {

    /** A kind's loaded templates and the widest reach among them. */
    private record Loaded(TreeTemplate[] templates, int radius) {
        /**
         * A shared empty value, so readers need no null check; its zero length makes every query
         * answer false.
         */
        static final Loaded NONE = new Loaded(new TreeTemplate[0], 0);
    }

    private static final int CITY_VARIANTS = 4;
    private static final int CHORUS_VARIANTS = 8;

    /**
     * Each field is replaced whole by load(), so a reader that copies it once sees templates and
     * radius from the same load.
     */
    private static volatile Loaded cityTemplates = Loaded.NONE;
    private static volatile Loaded chorusTemplates = Loaded.NONE;
    private static volatile boolean loaded;

    /** Blocks per END_CITY region: 20 chunks of 16. */
    private static final int REGION_BLOCKS = Structures.Set.END_CITY.spacing << 4;
    /** A city stands only where the four corners of its gate square leave the first free block at least this high. */
    private static final int CITY_MIN_BASE = 60;
    /** The gate square's corners lie this far from the chunk's block (7, 7), turned with the city. */
    private static final int CITY_GATE_SPAN = 5;

    /** Chorus plants are drawn on a grid of 8-block cells, at most one stem a cell. */
    private static final int CHORUS_CELL = 8;
    /** Chance out of 65536 that a cell holds a stem: half, so 2 plants a chunk of 4 cells. */
    private static final int CHORUS_CHANCE = 32768;
    /**
     * Distinct salts keep the chorus and city hashes of the same cell apart.
     */
    private static final long SALT_CHORUS = 0x5DEECE66DL;
    private static final long SALT_CITY = 0x2545F4914F6CDD1DL;

    private EndFeatures() {
    }

    /** The End city sites, one answer per END_CITY region, shared by every thread. */
    public static final class Cities {
        /** Regions kept before the memo is emptied. */
        private static final int LIMIT = 16 * 1024;

        /**
         * Regions are packed into one long key, X in the high half and Z in the low half.
         */
        private final ConcurrentHashMap<Long, City> regions = new ConcurrentHashMap<>();

        City in(final long seed, final SeedColumnSampler sampler, final EndGround ground, final int regionX,
                final int regionZ) {
            // regionZ is masked so a negative Z does not spill into X's half.
            final long key = ((long) regionX << 32) | (regionZ & 0xFFFFFFFFL);
            City city = this.regions.get(key);
            if (city == null) {
                // Two threads may solve the same region at once; both get the same answer.
                city = solve(seed, sampler, ground, regionX, regionZ);
                // The whole memo is dropped rather than trimmed; later calls solve again.
                if (this.regions.size() >= LIMIT) {
                    this.regions.clear();
                }
                // City.NONE is stored too, so a region with no city is not solved again.
                this.regions.put(key, city);
            }
            return city;
        }
    }

    /** A region's city: template anchor column, absolute base, quarter turns; no template where none stands. */
    private record City(int x, int z, int base, int rotation, TreeTemplate template) {
        static final City NONE = new City(0, 0, 0, 0, null);
    }

    /** One thread's answer for the current column, reused from column to column. */
    public static final class Cover {
        /** The template column standing here, or null. */
        public TreeTemplate.Column spans;
        /** Absolute Y of the template's y 0. */
        public int base;
        /** A read biome's procedural tree standing here, or null. */
        public TreeCover.Canopy canopy;

        /**
         * Resets all three fields, so a column with nothing keeps nothing of the column before.
         */
        public void clear() {
            this.spans = null;
            this.base = 0;
            this.canopy = null;
        }
    }

    public static synchronized void load() {
        // synchronized with the flag makes every later call return at once, while the volatile
        // fields carry the templates to other threads.
        if (loaded) {
            return;
        }
        // Set before any file is read, so a load that fails partway is not tried again.
        loaded = true;
        // Files read from /assets/voxyseedgen/structures/:
        //   end_city_1 .. end_city_4         whole cities, centred on their footprint, based at
        //                                    their lowest block;
        //   chorus_plant_1 .. chorus_plant_8 one plant each, anchored at its stem's lowest block.
        // A missing file is skipped, so fewer variants are drawn.
        cityTemplates = read("end_city_", CITY_VARIANTS, TreeTemplate.Anchor.FOOTPRINT);
        chorusTemplates = read("chorus_plant_", CHORUS_VARIANTS, TreeTemplate.Anchor.TRUNK);
        VoxySeedGen.LOGGER.debug("Voxy SeedGen loaded {} end cities and {} chorus plants",
                cityTemplates.templates().length, chorusTemplates.templates().length);
    }

    private static Loaded read(final String prefix, final int count, final TreeTemplate.Anchor anchor) {
        final List<TreeTemplate> templates = new ArrayList<>(count);
        int radius = 0;
        for (int i = 1; i <= count; i++) {
            final String name = prefix + i;
            final String path = "/assets/voxyseedgen/structures/" + name + ".nbt";
            // A missing resource gives a null stream and is skipped without a warning;
            // try-with-resources closes the stream in every case.
            try (InputStream in = EndFeatures.class.getResourceAsStream(path)) {
                if (in == null) {
                    continue;
                }
                final TreeTemplate template = TreeTemplate.load(name, in, anchor);
                templates.add(template);
                radius = Math.max(radius, template.maxRadius());
            } catch (final Exception e) {
                VoxySeedGen.LOGGER.warn("Voxy SeedGen could not read structure {}: {}", path, e.toString());
            }
        }
        // The widest radius among the variants, so reach tests cover every template.
        return templates.isEmpty() ? Loaded.NONE : new Loaded(templates.toArray(new TreeTemplate[0]), radius);
    }

    /**
     * Fills {@code out} with what stands on the island in this column: a city first, else a chorus
     * plant. True when spans were set. The cover is cleared first, so nothing of the previous
     * column is left over.
     */
    static boolean sample(final long seed, final SeedColumnSampler sampler, final EndGround ground,
            final int worldX, final int worldZ, final Cover out, final boolean trees, final boolean structures) {
        out.clear();
        // && binds before ||, and || short-circuits: chorus is not tried once a city fills the
        // column, and each is skipped when its flag is off.
        return structures && cityAt(seed, sampler, ground, worldX, worldZ, out)
                || trees && chorusAt(seed, sampler, ground, worldX, worldZ, out);
    }

    /** The same over a column with no island: only a city's overhang can stand there. */
    static boolean sampleOverVoid(final long seed, final SeedColumnSampler sampler, final EndGround ground,
            final int worldX, final int worldZ, final Cover out, final boolean structures) {
        out.clear();
        return structures && cityAt(seed, sampler, ground, worldX, worldZ, out);
    }

    /**
     * Whether a city's square reach meets the section origin..origin + span - 1. E.g. a city at x
     * 700 with radius 40 reaches 660..740, so the section from 736 is met and the one from 741 is
     * not.
     */
    static boolean cityReaches(final long seed, final SeedColumnSampler sampler, final EndGround ground,
            final int originX, final int originZ, final int spanBlocks) {
        // One read of the volatile field keeps templates and radius from the same load.
        final Loaded kind = cityTemplates;
        if (kind.templates().length == 0) {
            return false;
        }
        // The widest radius widens the section to choose regions; each found city is then tested
        // with its own template's radius.
        final int reach = kind.radius();
        // A city's anchor lies in its own region's blocks, so only regions within reach can matter.
        final int lastX = originX + spanBlocks - 1;
        final int lastZ = originZ + spanBlocks - 1;
        // Example: a 16-block section from 736 with a reach of 40 and 320-block regions asks only
        // region floorDiv(696, 320) = 2 through floorDiv(791, 320) = 2.
        for (int regionX = Math.floorDiv(originX - reach, REGION_BLOCKS);
                regionX <= Math.floorDiv(lastX + reach, REGION_BLOCKS); regionX++) {
            for (int regionZ = Math.floorDiv(originZ - reach, REGION_BLOCKS);
                    regionZ <= Math.floorDiv(lastZ + reach, REGION_BLOCKS); regionZ++) {
                final City city = ground.cities().in(seed, sampler, ground, regionX, regionZ);
                if (city.template() != null) {
                    final int r = city.template().maxRadius();
                    // A square overlap test in both axes against the section's inclusive bounds.
                    if (city.x() + r >= originX && city.x() - r <= lastX
                            && city.z() + r >= originZ && city.z() - r <= lastZ) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean cityAt(final long seed, final SeedColumnSampler sampler, final EndGround ground,
            final int x, final int z, final Cover out) {
        final Loaded kind = cityTemplates;
        if (kind.templates().length == 0) {
            return false;
        }
        final int reach = kind.radius();
        // Regions -1 and 0 meet at x 0: a column at x 10 with a reach of 40 asks both.
        for (int regionX = Math.floorDiv(x - reach, REGION_BLOCKS);
                regionX <= Math.floorDiv(x + reach, REGION_BLOCKS); regionX++) {
            for (int regionZ = Math.floorDiv(z - reach, REGION_BLOCKS);
                    regionZ <= Math.floorDiv(z + reach, REGION_BLOCKS); regionZ++) {
                // Each region's city is memoised, so the many columns near one region share a
                // single solve.
                final City city = ground.cities().in(seed, sampler, ground, regionX, regionZ);
                if (city.template() == null) {
                    continue;
                }
                // Offsets from the city's anchor go to the template at the city's turn; a null
                // column means this city does not cover the spot.
                final TreeTemplate.Column column = city.template().columnAt(city.rotation(), x - city.x(),
                        z - city.z());
                // The first covering city wins, trying regions by regionX and then by regionZ.
                if (column != null) {
                    out.spans = column;
                    out.base = city.base();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The city of one END_CITY region, or NONE. The site's chunk must be a city biome, and the
     * island must carry it: the lowest of the four corners of a 5-block square from the chunk's
     * block (7, 7), turned with the city, must leave its first free block at y 60 or more. That
     * lowest first free block is the city's base. Asked only when city templates are loaded: both
     * callers return early otherwise.
     */
    private static City solve(final long seed, final SeedColumnSampler sampler, final EndGround ground,
            final int regionX, final int regionZ) {
        final TreeTemplate[] templates = cityTemplates.templates();
        // One site per region, with its chunk and its turn drawn from the seed through Structures.
        final long site = Structures.siteInRegion(seed, Structures.Set.END_CITY, regionX, regionZ);
        final int chunkX = Structures.chunkX(site);
        final int chunkZ = Structures.chunkZ(site);
        final int rotation = Structures.rotationAt(seed, chunkX, chunkZ);
        // Turning (5, 5) a quarter at a time gives (-5, 5), (-5, -5), (5, -5), as TreeTemplate turns.
        final int spanX = rotation == 0 || rotation == 3 ? CITY_GATE_SPAN : -CITY_GATE_SPAN;
        final int spanZ = rotation < 2 ? CITY_GATE_SPAN : -CITY_GATE_SPAN;
        // The first corner is the chunk's block (7, 7); the others add spanX, spanZ or both,
        // chosen by the corner's two low bits. Example: rotation 1 gives spans (-5, 5).
        final int cornerX = (chunkX << 4) + 7;
        final int cornerZ = (chunkZ << 4) + 7;
        int lowest = Integer.MAX_VALUE;
        for (int corner = 0; corner < 4; corner++) {
            final int top = ground.surfaceAt(cornerX + ((corner & 1) == 0 ? 0 : spanX),
                    cornerZ + ((corner & 2) == 0 ? 0 : spanZ));
            // A corner over the void sinks the whole gate.
            if (top == Integer.MIN_VALUE) {
                return City.NONE;
            }
            lowest = Math.min(lowest, top);
        }
        // The lowest corner's top plus one: a lowest corner at 59 gives base 60, which just passes
        // CITY_MIN_BASE.
        final int base = lowest + 1;
        // The biome is read at the chunk's block (8, 8) at the base height, and the city is
        // anchored at that same column.
        final int centreX = (chunkX << 4) + 8;
        final int centreZ = (chunkZ << 4) + 8;
        if (base < CITY_MIN_BASE
                || !Structures.allowedIn(Structures.Set.END_CITY, sampler.biome(centreX, base, centreZ))) {
            return City.NONE;
        }
        return new City(centreX, centreZ, base, rotation,
                templates[Math.floorMod((int) mix(seed, chunkX, chunkZ, SALT_CITY), templates.length)]);
    }

    /**
     * The chorus plant reaching this column from a stem on a highland island, if any. Each 8-block
     * cell holds a stem with chance one half, at a column, template and turn drawn from its hash.
     */
    private static boolean chorusAt(final long seed, final SeedColumnSampler sampler, final EndGround ground,
            final int x, final int z, final Cover out) {
        final Loaded kind = chorusTemplates;
        final int variants = kind.templates().length;
        if (variants == 0) {
            return false;
        }
        final int reach = kind.radius();
        // Cells within the widest chorus reach of the column in each axis: with a reach of 3, a
        // column at x 10 asks cells 0 and 1.
        for (int cellX = Math.floorDiv(x - reach, CHORUS_CELL); cellX <= Math.floorDiv(x + reach, CHORUS_CELL);
                cellX++) {
            for (int cellZ = Math.floorDiv(z - reach, CHORUS_CELL); cellZ <= Math.floorDiv(z + reach, CHORUS_CELL);
                    cellZ++) {
                final long hash = mix(seed, cellX, cellZ, SALT_CHORUS);
                // Bits 48..63 decide presence, 0..2 and 3..5 the stem's column in the cell, 6..7
                // the turn, 8..31 the template.
                if ((int) (hash >>> 48) >= CHORUS_CHANCE) {
                    continue;
                }
                // The masks keep the stem inside its cell, 0 to 7 blocks past the cell's first
                // block in each axis.
                final int stemX = cellX * CHORUS_CELL + (int) (hash & (CHORUS_CELL - 1));
                final int stemZ = cellZ * CHORUS_CELL + (int) (hash >>> 3 & (CHORUS_CELL - 1));
                // 24 non-negative bits taken modulo the number of variants.
                final TreeTemplate template = kind.templates()[(int) (hash >>> 8 & 0xFFFFFF) % variants];
                final TreeTemplate.Column column = template.columnAt((int) (hash >>> 6), x - stemX, z - stemZ);
                // The cheap template test comes first; biome and ground are asked only where the
                // plant would cover this column.
                if (column == null || EndBiomes.at(sampler, stemX, stemZ) != EndBiomes.HIGHLANDS) {
                    continue;
                }
                // A stem over the void places nothing; otherwise the plant's base is the block
                // above the ground.
                final int stemTop = ground.surfaceAt(stemX, stemZ);
                if (stemTop != Integer.MIN_VALUE) {
                    out.spans = column;
                    out.base = stemTop + 1;
                    return true;
                }
            }
        }
        return false;
    }

    /** A 64-bit hash of the seed, a cell and a salt, every input bit reaching every output bit. */
    private static long mix(final long seed, final int a, final int b, final long salt) {
        // The seed is mixed with the salt first, the two cell coordinates are spread by two odd
        // multipliers, then three shift, xor and multiply rounds scramble the bits.
        long h = seed ^ salt;
        h += (a * 0x9E3779B97F4A7C15L) ^ (b * 0xC2B2AE3D27D4EB4FL);
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        return h ^ (h >>> 31);
    }
}
