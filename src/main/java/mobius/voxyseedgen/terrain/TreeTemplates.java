/*
 * Loads each tree species' models once from bundled NBT resources and turns each variant's weight
 * into a cumulative table scaled to end near 1, kept in a per-species map. Callers run load()
 * first; until then of() returns null and maxRadiusOf() returns 0. A species whose files are all
 * missing or unreadable gets no entry at all. Set.pick then maps a roll in [0, 1) to one variant.
 */
package mobius.voxyseedgen.terrain;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import mobius.voxyseedgen.VoxySeedGen;

/** The loaded tree models, by species, behind a random draw. */
public final class TreeTemplates {
    /** One species' templates with the cumulative weights that pick among them. */
    public record Set(TreeTemplate[] variants, double[] cumulativeWeights, int maxRadius) {
        /**
         * Returns the first variant whose cumulative bound exceeds the roll. For oak's weights
         * {0.1, 1, 1}, the total is 2.1 and the bounds are about {0.048, 0.524, 1.0}, so a roll of
         * 0.3 picks the second variant.
         */
        public TreeTemplate pick(double roll) {
            for (int i = 0; i < cumulativeWeights.length; i++) {
                if (roll < cumulativeWeights[i]) {
                    return variants[i];
                }
            }
            // Reached when the roll is not below the last bound, for example when rounding leaves
            // that bound just under 1.
            return variants[variants.length - 1];
        }
    }

    // How the uncommon variants are weighted against the common one.
    private static final double RARE = 0.1;
    private static final double ISLAND_ONLY = 0.17647058823529413;
    private static final double UNCOMMON = 0.45;

    /**
     * Entries are added only by define during load and are never removed.
     */
    private static final Map<TreeSpecies, Set> SETS = new EnumMap<>(TreeSpecies.class);
    private static volatile boolean loaded;

    private TreeTemplates() {}

    /** Null when no template was loaded for that species. */
    public static Set of(TreeSpecies species) {
        return SETS.get(species);
    }

    /** The widest a tree of this species can reach sideways, or 0 when none was loaded. */
    public static int maxRadiusOf(TreeSpecies species) {
        Set set = SETS.get(species);
        return set == null ? 0 : set.maxRadius;
    }

    public static synchronized void load() {
        if (loaded) {
            return;
        }
        // The flag is set before any template is read, so a later call returns at once even if
        // some files failed.
        loaded = true;
        // Each weights array is indexed by file number minus one; null gives every variant the
        // same weight.
        define(TreeSpecies.OAK, "oak", 3, new double[]{RARE, 1.0, 1.0});
        define(TreeSpecies.BIRCH, "birch", 3, new double[]{1.0, 1.0, RARE});
        define(TreeSpecies.CHERRY, "cherry", 3, null);
        define(TreeSpecies.DARK_OAK, "dark_oak", 2, null);
        define(TreeSpecies.PALE_OAK, "pale_oak", 2, null);
        define(TreeSpecies.ACACIA, "acacia", 3, null);
        define(TreeSpecies.JUNGLE, "jungle_small", 2, null);
        define(TreeSpecies.MEGA_JUNGLE, "jungle_big", 2, null);
        define(TreeSpecies.MANGROVE, "mangrove", 2, null);
        define(TreeSpecies.SPRUCE, "spruce_small", 2, null);
        define(TreeSpecies.MEGA_SPRUCE, "spruce_big", 3, new double[]{1.0, 1.0, RARE});
        define(TreeSpecies.SWAMP_OAK, "swamp_oak", 2, null);
        define(TreeSpecies.ICE_SPIKE, "ice_spike", 3, new double[]{RARE, 1.0, 1.0});
        define(TreeSpecies.RED_MUSHROOM, "red_mushroom", 1, null);
        // Reuses the red_mushroom files, but reads only the first two and gives the second a
        // smaller weight.
        define(TreeSpecies.ISLAND_RED_MUSHROOM, "red_mushroom", 2, new double[]{1.0, ISLAND_ONLY});
        // Anchored at the waterline so the ice rides the sea surface.
        define(TreeSpecies.ICEBERG, "iceberg", 7, new double[]{RARE, 1.0, RARE, 1.0, 1.0, 1.0, UNCOMMON},
                TreeTemplate.Anchor.WATERLINE);
        // Draws from the same iceberg set.
        define(TreeSpecies.BLUE_ICEBERG, "iceberg", 7, new double[]{RARE, 1.0, RARE, 1.0, 1.0, 1.0, UNCOMMON},
                TreeTemplate.Anchor.WATERLINE);
        VoxySeedGen.LOGGER.debug("Voxy SeedGen loaded {} tree templates", SETS.size());
    }

    private static void define(TreeSpecies species, String folder, int count, double[] weights) {
        define(species, folder, count, weights, TreeTemplate.Anchor.TRUNK);
    }

    private static void define(TreeSpecies species, String folder, int count, double[] weights, TreeTemplate.Anchor anchor) {
        List<TreeTemplate> loadedVariants = new ArrayList<>(count);
        List<Double> loadedWeights = new ArrayList<>(count);
        // Reads the files folder_1.nbt through folder_count.nbt in order.
        for (int i = 1; i <= count; i++) {
            String path = "/assets/voxyseedgen/trees/" + folder + "_" + i + ".nbt";
            try (InputStream in = TreeTemplates.class.getResourceAsStream(path)) {
                if (in == null) {
                    VoxySeedGen.LOGGER.warn("Voxy SeedGen missing tree template {}", path);
                    continue;
                }
                loadedVariants.add(TreeTemplate.load(folder + "_" + i, in, anchor));
                // A weight stays paired with its file, so a missing file drops its weight too. If
                // oak_1 is missing, the weights become {1, 1} and the bounds become {0.5, 1.0}.
                loadedWeights.add(weights == null ? 1.0 : weights[i - 1]);
            } catch (Exception unreadable) {
                VoxySeedGen.LOGGER.warn("Voxy SeedGen could not read tree template {}: {}", path, unreadable.toString());
            }
        }
        // Nothing could be read, so the species stays unmapped and lookups see null.
        if (loadedVariants.isEmpty()) {
            return;
        }
        int n = loadedVariants.size();
        double total = 0;
        for (double weight : loadedWeights) total += weight;
        double[] cumulative = new double[n];
        double running = 0;
        int maxRadius = 0;
        for (int i = 0; i < n; i++) {
            // Dividing by the total makes the bounds rise to about 1 whatever scale the weights
            // use.
            running += loadedWeights.get(i) / total;
            cumulative[i] = running;
            // The set's radius is that of its widest variant, so it covers whichever variant pick
            // returns.
            maxRadius = Math.max(maxRadius, loadedVariants.get(i).maxRadius());
        }
        SETS.put(species, new Set(loadedVariants.toArray(TreeTemplate[]::new), cumulative, maxRadius));
    }
}
