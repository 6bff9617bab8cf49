package mobius.voxyseedgen.terrain;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import mobius.voxyseedgen.VoxySeedGen;

import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

/**
 * Structure placement: the grid site each structure set picks per region, the
 * biomes it may stand in, and the templates pasted there, read from the structure
 * files under {@code assets/}.
 */
public final class Structures {

    /** Region multipliers that seed the placement draw. */
    private static final long X_MUL = 341873128712L;
    private static final long Z_MUL = 132897987541L;
    /** The 48-bit linear congruential step of java.util.Random. */
    private static final long LCG_MUL = 25214903917L;
    private static final long LCG_ADD = 11L;
    private static final long LCG_MASK = (1L << 48) - 1;

    private enum Spread { LINEAR, TRIANGULAR }

    /**
     * A structure set: how many chunks its grid cells span, how far chunks keep
     * from an edge of their cell, the salt that decorrelates it, the way a site is
     * placed within its cell, and the chance a valid site actually gets the
     * structure.  Only the last is non-one, and only for the pillager outpost.
     */
    public enum Set {
        VILLAGE(34, 8, 10387312, Spread.LINEAR, 1f),
        DESERT_PYRAMID(32, 8, 14357617, Spread.LINEAR, 1f),
        JUNGLE_TEMPLE(32, 8, 14357619, Spread.LINEAR, 1f),
        SWAMP_HUT(32, 8, 14357620, Spread.LINEAR, 1f),
        IGLOO(32, 8, 14357618, Spread.LINEAR, 1f),
        WOODLAND_MANSION(80, 20, 10387319, Spread.TRIANGULAR, 1f),
        OCEAN_MONUMENT(32, 5, 10387313, Spread.TRIANGULAR, 1f),
        PILLAGER_OUTPOST(32, 8, 165745296, Spread.LINEAR, 0.2f),
        END_CITY(20, 11, 10387313, Spread.TRIANGULAR, 1f),
        NETHER_COMPLEX(27, 4, 30084232, Spread.LINEAR, 1f),
        NETHER_FOSSIL(2, 1, 14357921, Spread.LINEAR, 1f);

        final int spacing;
        final int separation;
        final int salt;
        final Spread spread;
        final float frequency;

        Set(int spacing, int separation, int salt, Spread spread, float frequency) {
            this.spacing = spacing;
            this.separation = separation;
            this.salt = salt;
            this.spread = spread;
            this.frequency = frequency;
        }

        /**
         * This is the number of chunk offsets a site may take in its cell. A village gets 34 - 8 =
         * 26, so offsets 0..25.
         */
        int range() {
            return spacing - separation;
        }
    }

    /** The sets placed in the overworld. */
    static final Set[] OVERWORLD = {
            Set.VILLAGE, Set.DESERT_PYRAMID, Set.JUNGLE_TEMPLE, Set.SWAMP_HUT,
            Set.IGLOO, Set.WOODLAND_MANSION, Set.OCEAN_MONUMENT, Set.PILLAGER_OUTPOST };

    /**
     * A set whose file did not load has no entry here, and templateFor returns null for it.
     */
    private static final Map<Set, TreeTemplate[]> TEMPLATES = new EnumMap<>(Set.class);
    /** Village pieces per style name: the centres first, then the houses. */
    private static final Map<String, TreeTemplate[]> VILLAGE_STYLES = new HashMap<>();

    /** The widest reach of any loaded piece. */
    private static int maxRadius;

    private static volatile boolean loaded;

    /** How many chunks an outpost keeps from a village site on either axis. */
    private static final int OUTPOST_VILLAGE_EXCLUSION = 10;

    private Structures() {
    }

    public static int maxRadius() {
        return maxRadius;
    }

    /**
     * Where a structure set puts its structure inside one region of its grid, as a
     * chunk packed into a long: X in the low half, Z in the high half.
     */
    public static long siteInRegion(long seed, Set set, int regionX, int regionZ) {
        int range = set.range();
        // Scrambling with LCG_MUL and keeping 48 bits is what Random.setSeed does, so the draws
        // below match a java.util.Random seeded with the same sum.
        long state = ((long) regionX * X_MUL + (long) regionZ * Z_MUL + seed + set.salt) ^ LCG_MUL;
        state &= LCG_MASK;
        long[] cursor = { state };
        int nx, nz;
        if (set.spread == Spread.TRIANGULAR) {
            // Averaging two draws leans toward the middle of the cell. For a mansion, with range
            // 60, each draw is 0..59 and the average is still 0..59, but values near 29 come up
            // most often.
            nx = (nextInt(cursor, range) + nextInt(cursor, range)) / 2;
            // the state the first pair ended on is the state the second starts from
            nz = (nextInt(cursor, range) + nextInt(cursor, range)) / 2;
        } else {
            nx = nextInt(cursor, range);
            nz = nextInt(cursor, range);
        }
        // Village region (-1, 2) with offset (5, 20) gives chunk (-29, 88).
        int chunkX = regionX * set.spacing + nx;
        int chunkZ = regionZ * set.spacing + nz;
        // Integer.toUnsignedLong keeps a negative X out of the high half. Chunk X -1 packs to
        // 0x00000000FFFFFFFF; sign extension would instead have made Z read as -1.
        return Integer.toUnsignedLong(chunkX) | ((long) chunkZ << 32);
    }

    /** java.util.Random's bounded draw, written out so the state can be threaded through by hand. */
    private static int nextInt(long[] state, int bound) {
        int mask = bound - 1;
        // A power-of-two bound takes the top bits instead of a remainder, as Random does. A bound
        // of 1, as NETHER_FOSSIL's range gives, always yields 0.
        if ((bound & mask) == 0) return (int) ((bound * (long) next31(state)) >> 31);
        int bits, value;
        do {
            bits = next31(state);
            value = bits % bound;
        } while (bits - value + mask < 0);
        return value;
    }

    /** One step of the LCG, returning its top 31 bits. */
    private static int next31(long[] state) {
        state[0] = (state[0] * LCG_MUL + LCG_ADD) & LCG_MASK;
        // The state holds 48 bits, and shifting out 17 leaves the top 31, which is never negative.
        return (int) (state[0] >>> 17);
    }

    public static int chunkX(long site) {
        return (int) site;
    }

    public static int chunkZ(long site) {
        // The arithmetic shift brings back the sign of a negative Z.
        return (int) (site >> 32);
    }

    /**
     * Whether the grid site actually carries the structure: the set's frequency
     * roll, and for outposts the distance to the village sites around them.
     */
    public static boolean carriesStructure(long seed, Set set, int chunkX, int chunkZ) {
        if (set.frequency < 1f) {
            // The int terms widen with their sign before the XOR with the seed. Chunks in the same
            // 16-chunk block share this roll.
            Random rng = new Random(((chunkX >> 4) ^ ((chunkZ >> 4) << 4)) ^ seed);
            // The first int is thrown away, and only the second decides.
            rng.nextInt();
            // For the outpost, (int) (1 / 0.2f) is 5, so one valid site in five keeps its
            // structure.
            if (rng.nextInt((int) (1f / set.frequency)) != 0) return false;
        }
        // An outpost is turned away from near any village site in the surrounding cells.
        if (set == Set.PILLAGER_OUTPOST) {
            // floorDiv sends chunk -1 to region -1 rather than 0.
            int villageX = Math.floorDiv(chunkX, Set.VILLAGE.spacing);
            int villageZ = Math.floorDiv(chunkZ, Set.VILLAGE.spacing);
            // The exclusion of 10 chunks is well under the village spacing of 34, so only the
            // eight neighbouring cells and this one can hold a village close enough.
            for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
                long site = siteInRegion(seed, Set.VILLAGE, villageX + dx, villageZ + dz);
                int vx = Math.abs(chunkX(site) - chunkX);
                int vz = Math.abs(chunkZ(site) - chunkZ);
                // The exclusion is a square and includes its edge: a village 10 chunks off on both
                // axes still blocks the outpost.
                if (vx <= OUTPOST_VILLAGE_EXCLUSION && vz <= OUTPOST_VILLAGE_EXCLUSION) return false;
            }
        }
        return true;
    }

    /** Whether this set may place its structure in the biome. */
    public static boolean allowedIn(Set set, Holder<Biome> biome) {
        return switch (set) {
            case VILLAGE -> biome.m_203565_(Biomes.f_48202_) || biome.m_203565_(Biomes.f_186754_)
                    || biome.m_203565_(Biomes.f_48203_) || biome.m_203565_(Biomes.f_48157_)
                    || biome.m_203565_(Biomes.f_186761_) || biome.m_203565_(Biomes.f_48206_);
            case DESERT_PYRAMID -> biome.m_203565_(Biomes.f_48203_);
            case JUNGLE_TEMPLE -> biome.m_203565_(Biomes.f_48222_) || biome.m_203565_(Biomes.f_48197_);
            case SWAMP_HUT -> biome.m_203565_(Biomes.f_48207_);
            case IGLOO -> biome.m_203565_(Biomes.f_48152_) || biome.m_203565_(Biomes.f_186761_)
                    || biome.m_203565_(Biomes.f_186756_);
            case WOODLAND_MANSION -> biome.m_203565_(Biomes.f_48151_);
            case OCEAN_MONUMENT -> biome.m_203656_(BiomeTags.f_207602_);
            case PILLAGER_OUTPOST -> biome.m_203565_(Biomes.f_48203_) || biome.m_203565_(Biomes.f_48202_)
                    || biome.m_203565_(Biomes.f_48157_) || biome.m_203565_(Biomes.f_186761_)
                    || biome.m_203565_(Biomes.f_48206_) || biome.m_203565_(Biomes.f_186755_)
                    || biome.m_203656_(BiomeTags.f_207606_);
            case END_CITY -> biome.m_203565_(Biomes.f_48164_) || biome.m_203565_(Biomes.f_48163_);
            case NETHER_COMPLEX -> biome.m_203656_(BiomeTags.f_207612_);
            case NETHER_FOSSIL -> biome.m_203565_(Biomes.f_48199_);
        };
    }

    /** An index drawn by weight from a Random seeded with the world seed and the chunk. */
    public static int weightedPick(long seed, int chunkX, int chunkZ, int... counts) {
        int total = 0;
        for (int count : counts) total += count;
        // Empty or all-zero counts make nextInt(0) throw.
        Random rng = new Random(seed);
        long xMul = rng.nextLong();
        long zMul = rng.nextLong();
        // The int chunk coordinates widen to long and the products wrap. rotationAt seeds the same
        // way, so both read the same stream for a chunk.
        rng.setSeed((chunkX * xMul) ^ (chunkZ * zMul) ^ seed);
        int roll = rng.nextInt(total);
        for (int which = 0; which < counts.length; which++) {
            roll -= counts[which];
            if (roll < 0) return which;
        }
        // With no negative count the loop always returns first, because the roll is below the
        // total.
        return counts.length - 1;
    }

    /**
     * The rotation step a structure is pasted at, drawn from a plain {@code Random}
     * seeded with the world seed and the chunk.
     */
    public static int rotationAt(long seed, int chunkX, int chunkZ) {
        Random rng = new Random(seed);
        long xMul = rng.nextLong();
        long zMul = rng.nextLong();
        rng.setSeed((chunkX * xMul) ^ (chunkZ * zMul) ^ seed);
        return rng.nextInt(4);
    }

    /** The piece a site takes in its biome, chosen by the site hash, or null where none is loaded. */
    public static TreeTemplate templateFor(Set set, Holder<Biome> biome, long siteHash) {
        TreeTemplate[] options = set == Set.VILLAGE ? villageStyle(biome) : TEMPLATES.get(set);
        if (options == null || options.length == 0) return null;
        // The low 32 bits of the hash are used, and floorMod keeps the index non-negative for a
        // negative hash.
        return options[Math.floorMod((int) siteHash, options.length)];
    }

    /**
     * A centre piece of the biome's village style, chosen by the site hash; the
     * style's first piece where it has no centre.
     */
    public static TreeTemplate villageCentre(Holder<Biome> biome, long siteHash) {
        TreeTemplate[] style = villageStyle(biome);
        if (style == null) return null;
        int centres = 0;
        for (TreeTemplate piece : style) if (piece.name().contains("_center_")) centres++;
        // The site hash picks among the centres only, in the order they were loaded.
        if (centres == 0) return style[0];
        int wanted = Math.floorMod((int) siteHash, centres);
        for (TreeTemplate piece : style) {
            if (!piece.name().contains("_center_")) continue;
            if (wanted-- == 0) return piece;
        }
        return style[0];
    }

    /** A house piece of the biome's village style, chosen by the hash, or null where it has none. */
    public static TreeTemplate villageHouse(Holder<Biome> biome, long hash) {
        TreeTemplate[] style = villageStyle(biome);
        if (style == null) return null;
        int houses = 0;
        for (TreeTemplate piece : style) if (piece.name().contains("_house_")) houses++;
        // A style without houses yields null rather than falling back to a centre.
        if (houses == 0) return null;
        int wanted = Math.floorMod((int) hash, houses);
        for (TreeTemplate piece : style) {
            if (!piece.name().contains("_house_")) continue;
            if (wanted-- == 0) return piece;
        }
        return null;
    }

    private static TreeTemplate[] villageStyle(Holder<Biome> biome) {
        if (biome.m_203565_(Biomes.f_48203_)) return VILLAGE_STYLES.get("desert");
        if (biome.m_203565_(Biomes.f_48157_)) return VILLAGE_STYLES.get("savanna");
        if (biome.m_203565_(Biomes.f_186761_) || biome.m_203565_(Biomes.f_48152_)) return VILLAGE_STYLES.get("snowy");
        if (biome.m_203565_(Biomes.f_48206_)) return VILLAGE_STYLES.get("taiga");
        // every other biome falls back to the plains pieces
        return VILLAGE_STYLES.get("plains");
    }

    public static synchronized void load() {
        if (loaded) return;
        // This is set before any file is read, so a load that fails partway is not tried again.
        loaded = true;
        define(Set.DESERT_PYRAMID, "desert_pyramid");
        define(Set.JUNGLE_TEMPLE, "jungle_temple");
        define(Set.SWAMP_HUT, "swamp_hut");
        define(Set.WOODLAND_MANSION, "woodland_mansion");
        define(Set.OCEAN_MONUMENT, "ocean_monument");
        define(Set.PILLAGER_OUTPOST, "pillager_outpost");
        define(Set.IGLOO, "igloo");
        // Pieces go in centres first, then houses 1 to 6. A missing file is skipped, so later
        // pieces move up an index.
        for (String style : new String[] { "plains", "desert", "savanna", "snowy", "taiga" }) {
            List<TreeTemplate> pieces = new ArrayList<>();
            load(style + "_center_1", pieces);
            load(style + "_center_2", pieces);
            for (int i = 1; i <= 6; i++) load(style + "_house_" + i, pieces);
            // A style that loaded nothing is left out, and villageStyle then returns null for its
            // biomes.
            if (!pieces.isEmpty()) {
                VILLAGE_STYLES.put(style, pieces.toArray(new TreeTemplate[0]));
            }
        }
        VoxySeedGen.LOGGER.debug("Voxy SeedGen loaded {} structure sets and {} village styles, widest reach {} blocks",
                TEMPLATES.size(), VILLAGE_STYLES.size(), maxRadius);
    }

    private static void define(Set set, String name) {
        List<TreeTemplate> loaded = new ArrayList<>(1);
        load(name, loaded);
        if (!loaded.isEmpty()) TEMPLATES.put(set, loaded.toArray(new TreeTemplate[0]));
    }

    private static void load(String name, List<TreeTemplate> into) {
        String path = "/assets/voxyseedgen/structures/" + name + ".nbt";
        try (InputStream in = Structures.class.getResourceAsStream(path)) {
            // A file that is absent is skipped without a warning.
            if (in == null) return;
            TreeTemplate template = TreeTemplate.load(name, in, TreeTemplate.Anchor.FOOTPRINT);
            into.add(template);
            // The widest reach only grows across loads.
            maxRadius = Math.max(maxRadius, template.maxRadius());
        } catch (Exception e) {
            VoxySeedGen.LOGGER.warn("Voxy SeedGen could not read structure {}: {}", path, e.toString());
        }
    }
}
