/*
 * Finds which structure template column, if any, stands at a block column, one terrain section at
 * a time. beginSection must run first. It clears the section's lists, then collects vanilla
 * Overworld pieces by solving each structure set's regions near the section, memoised across
 * threads in a shared Sites. Then it lets the mod structures add their placements. coverAt narrows
 * those lists to the asked column's chunk, reusing that narrowing while queries stay in one chunk.
 * It returns the first template column found, with its base relative to minY. The lists and
 * near-index arrays belong to one instance, while Sites is shared.
 */
package mobius.voxyseedgen.terrain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntSupplier;

import mobius.voxyseedgen.sample.SampleQuality;
import mobius.voxyseedgen.sample.SeedColumnSampler;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

/**
 * The structures standing over one section of terrain, one per thread: the vanilla sites the seed
 * places in the Overworld and the pieces mods lay out, answered column by column as template spans.
 */
public final class StructureCover {
    /** The game lays an ocean monument's lowest block 24 under the sea surface: y 39 for sea level 63. */
    private static final int MONUMENT_DEPTH = 24;
    /** Blocks of street left between a village's centre and its houses. */
    private static final int VILLAGE_GAP = 3;
    /** House slots around a village centre, as unit steps: the four sides, then the four corners. */
    private static final int[][] HOUSE_SLOTS = {
            {1, 0}, {0, 1}, {-1, 0}, {0, -1}, {1, 1}, {-1, 1}, {-1, -1}, {1, -1}};
    /** A style names at most six houses, so hashes 0..5 reach each of them. */
    private static final int STYLE_HOUSES = 6;

    /** One template pasted at an anchor column, with its base relative to minY and its quarter turns. */
    private record Piece(TreeTemplate template, int x, int z, int base, int rotation) {
        /**
         * The shared empty result for regions with no structure, also passed to toArray in
         * village.
         */
        static final Piece[] NONE = new Piece[0];
    }

    /** The pieces of every structure site solved so far, one answer per set and region, shared by every thread. */
    public static final class Sites {
        /** Regions kept before the memo is emptied. */
        private static final int LIMIT = 16 * 1024;

        /**
         * Keys are built by piecesIn, with the set's ordinal and the region coordinates packed
         * into one long.
         */
        private final ConcurrentHashMap<Long, Piece[]> regions = new ConcurrentHashMap<>();

        private Piece[] get(final long key) {
            return this.regions.get(key);
        }

        private void remember(final long key, final Piece[] pieces) {
            // The whole memo is dropped rather than trimmed; later sections solve again.
            if (this.regions.size() >= LIMIT) {
                // Clearing loses only work: piecesIn solves a dropped region again and reaches the
                // same pieces.
                this.regions.clear();
            }
            this.regions.put(key, pieces);
        }
    }

    private final SeedColumnSampler sampler;
    private final long seed;
    private final int minY;
    private final int seaLevel;
    private final Sites sites;
    /**
     * May be null; then every vanilla Overworld set is gathered and no mod placements are
     * collected.
     */
    private final ModStructures.World modStructures;

    // The section: vanilla pieces and mod placements reaching it.
    private final List<Piece> pieces = new ArrayList<>();
    private final List<ModStructures.Placement> placements = new ArrayList<>();

    // The entries reaching the chunk last asked about, as indexes into the two lists.
    private int[] nearPieces = new int[16];
    private int[] nearPlacements = new int[64];
    private int nearPieceCount;
    private int nearPlacementCount;
    /**
     * The packed chunk key of the last narrowing, meaningful only while narrowed is true. clear
     * resets narrowed, so a new section always narrows afresh.
     */
    private long nearChunk;
    private boolean narrowed;

    public StructureCover(final SeedColumnSampler sampler, final long seed, final int minY, final int seaLevel,
            final Sites sites, final ModStructures.World modStructures) {
        this.sampler = sampler;
        this.seed = seed;
        this.minY = minY;
        this.seaLevel = seaLevel;
        this.sites = sites;
        this.modStructures = modStructures;
    }

    /**
     * Gathers what stands over the square section origin..origin + width - 1: in the Overworld the
     * vanilla sets drawn here, in every dimension the pieces mods lay out.
     */
    public void beginSection(final int originX, final int originZ, final int width, final boolean overworld) {
        // Clearing first also drops the narrowing, since the near indexes point into the lists
        // being replaced.
        this.clear();
        if (overworld) {
            for (final Structures.Set set : Structures.OVERWORLD) {
                // A set a mod builds into is laid out by ModStructures and comes in below.
                if (this.modStructures != null && !this.modStructures.draws(set)) {
                    continue;
                }
                this.gather(set, originX, originZ, width);
            }
        }
        if (this.modStructures != null) {
            // The placements list is handed to collect to be filled for this section.
            this.modStructures.collect(this.sampler, originX, originZ, width, this.placements);
        }
    }

    public void clear() {
        this.pieces.clear();
        this.placements.clear();
        this.narrowed = false;
    }

    public boolean isEmpty() {
        // Also true before any beginSection, and outside the Overworld when no mod placements
        // reach the section.
        return this.pieces.isEmpty() && this.placements.isEmpty();
    }

    /**
     * The structure column standing here over ground whose top block is {@code surface} (relative to
     * minY), or null. Its base, relative to minY, goes to {@code structureBase[0]}.
     */
    public TreeTemplate.Column coverAt(final int worldX, final int worldZ, final int surface,
            final int[] structureBase) {
        // With no floor supplier, find uses surface directly for placements that follow the
        // ground.
        return this.find(worldX, worldZ, surface, null, structureBase);
    }

    /**
     * The same where the ground is costly: {@code floor} gives the top block relative to minY, or
     * {@code Integer.MIN_VALUE} for none, and is asked only when a piece follows the ground here.
     */
    public TreeTemplate.Column coverAt(final int worldX, final int worldZ, final IntSupplier floor,
            final int[] structureBase) {
        // The 0 given as surface is never used, because find reads floor whenever one is given.
        return this.find(worldX, worldZ, 0, floor, structureBase);
    }

    private TreeTemplate.Column find(final int x, final int z, final int surface, final IntSupplier floor,
            final int[] structureBase) {
        // An arithmetic shift puts block -1 in chunk -1 and block 16 in chunk 1.
        this.narrowTo(x >> 4, z >> 4);
        // The first entry with a block here wins; vanilla pieces come before mod placements.
        for (int i = 0; i < this.nearPieceCount; i++) {
            final Piece piece = this.pieces.get(this.nearPieces[i]);
            // The anchor-relative offset and the piece's quarter turns go to the template; a null
            // answer means this piece has no block in this column, so the search goes on.
            final TreeTemplate.Column column = piece.template().columnAt(piece.rotation(), x - piece.x(),
                    z - piece.z());
            if (column != null) {
                // A vanilla piece's base was fixed when its site was solved and does not depend on
                // the ground under this column.
                structureBase[0] = piece.base();
                return column;
            }
        }
        boolean groundRead = false;
        int ground = 0;
        for (int i = 0; i < this.nearPlacementCount; i++) {
            final ModStructures.Placement placement = this.placements.get(this.nearPlacements[i]);
            // A cheap reach test comes before asking the capture for a column.
            if (!placement.covers(x, z)) {
                continue;
            }
            // Mod captures are always asked unturned, at rotation 0, unlike vanilla pieces.
            final TreeTemplate.Column column = placement.capture().columnAt(0, x - placement.x(),
                    z - placement.z());
            if (column == null) {
                continue;
            }
            if (!placement.followsGround()) {
                // A fixed placement's absolute y becomes relative to minY: y 40 with minY -64
                // gives base 104.
                structureBase[0] = placement.y() - this.minY;
                return column;
            }
            // A terrain-matching piece lays its y 0 on the top ground block, as the game's gravity
            // does: a path at y 0 replaces the grass. The floor is read once per column.
            if (!groundRead) {
                ground = floor == null ? surface : floor.getAsInt();
                groundRead = true;
            }
            // Where floor reports no ground, this placement is passed over and later ones are
            // still tried, though only a fixed one can then answer.
            if (ground != Integer.MIN_VALUE) {
                structureBase[0] = ground;
                return column;
            }
        }
        return null;
    }

    /**
     * Keeps the entries whose square reach meets the chunk. Columns come chunk by chunk, so this
     * scans the section's lists once per chunk rather than once per column.
     */
    private void narrowTo(final int chunkX, final int chunkZ) {
        // Chunk X goes in the high 32 bits and chunk Z in the low 32. Masking keeps a negative Z
        // from filling the high half with ones, so chunk (1, -1) keys to 0x00000001FFFFFFFF.
        final long key = ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
        if (this.narrowed && this.nearChunk == key) {
            return;
        }
        this.narrowed = true;
        this.nearChunk = key;
        // Chunk -1 spans blocks -16..-1.
        final int fromX = chunkX << 4;
        final int fromZ = chunkZ << 4;
        final int toX = fromX + 15;
        final int toZ = fromZ + 15;
        this.nearPieceCount = 0;
        for (int i = 0; i < this.pieces.size(); i++) {
            final Piece piece = this.pieces.get(i);
            final int r = piece.template().maxRadius();
            // Each piece is a square of half-width maxRadius around its anchor, tested against the
            // chunk's inclusive bounds. A piece at x 20 with radius 5 spans 15..25, so it meets
            // chunk 0 (blocks 0..15) and chunk 1 (blocks 16..31).
            if (piece.x() + r >= fromX && piece.x() - r <= toX && piece.z() + r >= fromZ && piece.z() - r <= toZ) {
                if (this.nearPieceCount == this.nearPieces.length) {
                    // The arrays are kept across chunks and sections, so they only grow to the
                    // largest count seen.
                    this.nearPieces = Arrays.copyOf(this.nearPieces, this.nearPieceCount * 2);
                }
                this.nearPieces[this.nearPieceCount++] = i;
            }
        }
        this.nearPlacementCount = 0;
        for (int i = 0; i < this.placements.size(); i++) {
            final ModStructures.Placement placement = this.placements.get(i);
            // reaches takes the far edge in, so a width of 15 spans the chunk's 16 columns.
            if (placement.reaches(fromX, fromZ, 15)) {
                if (this.nearPlacementCount == this.nearPlacements.length) {
                    this.nearPlacements = Arrays.copyOf(this.nearPlacements, this.nearPlacementCount * 2);
                }
                this.nearPlacements[this.nearPlacementCount++] = i;
            }
        }
    }

    /** Adds the pieces of one set whose square reach meets the section. */
    private void gather(final Structures.Set set, final int originX, final int originZ, final int width) {
        // A village's houses ring its centre, so it reaches further than any single piece.
        final int reach = set == Structures.Set.VILLAGE
                ? 3 * Structures.maxRadius() + VILLAGE_GAP : Structures.maxRadius();
        // Inclusive last block: origin 0 with width 32 ends at 31. The village reach holds because
        // a house anchor sits at most centre radius + widest house + gap out on each axis, and the
        // house reaches its own radius further, each radius at most maxRadius.
        final int lastX = originX + width - 1;
        final int lastZ = originZ + width - 1;
        // The site's chunk holds its anchor, so the regions of the chunks within reach are enough.
        // >> 4 floors block -1 to chunk -1, and floorDiv chunk -1 to region -1.
        final int fromRegionX = Math.floorDiv((originX - reach) >> 4, set.spacing);
        // With spacing 32, a section over blocks 0..31 and reach 10 spans chunks -1..2, so regions
        // -1..0.
        final int toRegionX = Math.floorDiv((lastX + reach) >> 4, set.spacing);
        final int fromRegionZ = Math.floorDiv((originZ - reach) >> 4, set.spacing);
        final int toRegionZ = Math.floorDiv((lastZ + reach) >> 4, set.spacing);
        for (int regionX = fromRegionX; regionX <= toRegionX; regionX++) {
            for (int regionZ = fromRegionZ; regionZ <= toRegionZ; regionZ++) {
                // Each piece of a site is tested on its own, since a village's houses may miss the
                // section even when the region is in range.
                for (final Piece piece : this.piecesIn(set, regionX, regionZ)) {
                    final int r = piece.template().maxRadius();
                    if (piece.x() + r >= originX && piece.x() - r <= lastX
                            && piece.z() + r >= originZ && piece.z() - r <= lastZ) {
                        // Pieces are added in OVERWORLD set order, which is also the order find
                        // tries them in.
                        this.pieces.add(piece);
                    }
                }
            }
        }
    }

    private Piece[] piecesIn(final Structures.Set set, final int regionX, final int regionZ) {
        // The set sits in the top byte and each region in 28 bits; set 6 at region (-1, 2) keys to
        // 0x06FFFFFFF0000002.
        final long key = ((long) set.ordinal() << 56) | ((regionX & 0xFFFFFFFL) << 28) | (regionZ & 0xFFFFFFFL);
        Piece[] known = this.sites.get(key);
        if (known == null) {
            // Two threads may solve the same region at once; both reach the same answer.
            known = this.solve(set, regionX, regionZ);
            // An empty answer is remembered too, so a region with no structure is not solved
            // again.
            this.sites.remember(key, known);
        }
        return known;
    }

    /**
     * The pieces one region's site carries: none where the draw, the biome or the loaded templates
     * rule it out. The anchor is the middle of the site's chunk.
     */
    private Piece[] solve(final Structures.Set set, final int regionX, final int regionZ) {
        final long site = Structures.siteInRegion(this.seed, set, regionX, regionZ);
        final int chunkX = Structures.chunkX(site);
        final int chunkZ = Structures.chunkZ(site);
        // The draw is checked before any ground or biome is sampled, so regions without a
        // structure cost no terrain reads.
        if (!Structures.carriesStructure(this.seed, set, chunkX, chunkZ)) {
            return Piece.NONE;
        }
        // Chunk 2 anchors at block 40, column 8 of its sixteen.
        final int x = (chunkX << 4) + 8;
        final int z = (chunkZ << 4) + 8;
        final int ground = this.groundAt(x, z);
        // Under water the biome is read at sea level, as AnchorGround reads it.
        final Holder<Biome> biome = this.sampler.biome(x, Math.max(ground, this.seaLevel), z);
        if (!Structures.allowedIn(set, biome)) {
            return Piece.NONE;
        }
        // The set's ordinal, used as salt, gives different sets in the same chunk different
        // template draws.
        final long hash = mix(this.seed, chunkX, chunkZ, set.ordinal());
        // The turn depends only on the seed and the chunk; a village centre takes it, while its
        // houses draw their own.
        final int rotation = Structures.rotationAt(this.seed, chunkX, chunkZ);
        if (set == Structures.Set.VILLAGE) {
            return this.village(biome, x, z, ground, rotation, hash);
        }
        final TreeTemplate template = Structures.templateFor(set, biome, hash);
        if (template == null) {
            return Piece.NONE;
        }
        // A monument ignores the ground: sea level 63 and minY -64 give base 63 - 24 + 64 = 103,
        // which is block 39.
        final int base = set == Structures.Set.OCEAN_MONUMENT
                ? this.seaLevel - MONUMENT_DEPTH - this.minY
                : this.restingOn(x, z, template.maxRadius(), ground);
        return new Piece[] {new Piece(template, x, z, base, rotation)};
    }

    /**
     * A village: its centre piece, and houses in the eight slots around it, each slot filled three
     * times in four, each house on its own ground and left out where that ground is under water.
     * Slots lie centre radius + widest house + the street gap apart, so a centre of radius 6 with
     * houses of radius 5 puts them 14 blocks out.
     */
    private Piece[] village(final Holder<Biome> biome, final int x, final int z, final int ground,
            final int rotation, final long hash) {
        // A biome with no centre template gets no village at all, houses included.
        final TreeTemplate centre = Structures.villageCentre(biome, hash);
        if (centre == null) {
            return Piece.NONE;
        }
        final List<Piece> built = new ArrayList<>();
        built.add(new Piece(centre, x, z, this.restingOn(x, z, centre.maxRadius(), ground), rotation));
        int widest = 0;
        // The widest of all the style's houses is taken, not only the drawn ones, so slot spacing
        // never depends on which houses appear.
        for (int i = 0; i < STYLE_HOUSES; i++) {
            final TreeTemplate house = Structures.villageHouse(biome, i);
            if (house != null) {
                widest = Math.max(widest, house.maxRadius());
            }
        }
        final int step = centre.maxRadius() + widest + VILLAGE_GAP;
        // Hashed again, so the houses do not follow the bits that chose the centre.
        final long draws = mix(this.seed, x, z, hash);
        for (int slot = 0; slot < HOUSE_SLOTS.length; slot++) {
            // Each slot takes its own 8 bits: 2 for presence, 2 for the turn, 4 for the house.
            final int bits = (int) (draws >>> (slot * 8)) & 0xFF;
            // Presence bits 00 leave the slot empty, one value in four.
            if ((bits & 3) == 0) {
                continue;
            }
            // Bits 4..7 pick the house; where the style has none for that index, the slot stays
            // empty.
            final TreeTemplate house = Structures.villageHouse(biome, bits >>> 4);
            if (house == null) {
                continue;
            }
            final int houseX = x + HOUSE_SLOTS[slot][0] * step;
            final int houseZ = z + HOUSE_SLOTS[slot][1] * step;
            final int houseGround = this.groundAt(houseX, houseZ);
            // A top block at 61 with sea level 63 drops the house; at 62 the house is kept.
            if (houseGround + 1 < this.seaLevel) {
                continue;
            }
            // Each house turns by bits 2..3 of its slot, apart from the centre's rotation.
            built.add(new Piece(house, houseX, houseZ,
                    this.restingOn(houseX, houseZ, house.maxRadius(), houseGround), bits >>> 2 & 3));
        }
        // Given the empty NONE array, toArray allocates a Piece[] of the right size.
        return built.toArray(Piece.NONE);
    }

    /**
     * The base, relative to minY, of a piece resting on the lowest of five grounds: its anchor's
     * and four points half its radius out, so no side of it floats. With minY -64 and a lowest top
     * block at 70 it is 135, the first free block.
     */
    private int restingOn(final int x, final int z, final int radius, final int ground) {
        // Integer halving: radius 1 gives 0, so a small piece reads only its anchor's ground.
        final int half = radius / 2;
        int lowest = ground;
        if (half > 0) {
            lowest = Math.min(lowest, this.groundAt(x - half, z - half));
            lowest = Math.min(lowest, this.groundAt(x + half, z - half));
            lowest = Math.min(lowest, this.groundAt(x - half, z + half));
            lowest = Math.min(lowest, this.groundAt(x + half, z + half));
        }
        return lowest + 1 - this.minY;
    }

    /** The absolute Y of the top ground block. */
    private int groundAt(final int x, final int z) {
        // Every anchor and resting probe goes through this one call, so all of them share one
        // sampling quality.
        return this.sampler.surfaceHeight(x, z, SampleQuality.STANDARD, 1);
    }

    /** A 64-bit hash of the seed, a chunk and a salt, every input bit reaching every output bit. */
    private static long mix(final long seed, final int a, final int b, final long salt) {
        // Each input is spread by its own multiplier before the three shift-and-multiply rounds.
        // Village passes block coordinates and the centre's hash here.
        long h = seed ^ (salt * 0x632BE59BD9B4E019L);
        h += (a * 0x9E3779B97F4A7C15L) ^ (b * 0xC2B2AE3D27D4EB4FL);
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        return h ^ (h >>> 31);
    }
}
