package mobius.voxyseedgen.terrain;

import mobius.voxyseedgen.sample.SeedColumnSampler;

/**
 * The end's biomes, picked per section from the end island value at the section's centre.
 *
 * <p>A section within 64 sections of the origin is the central island. Elsewhere the value decides:
 * above 0.25 highlands, from -0.0625 midlands, below -0.21875 small islands, and barrens between.</p>
 */
public enum EndBiomes {
    THE_END,
    HIGHLANDS,
    MIDLANDS,
    BARRENS,
    SMALL_ISLANDS;

    //The squared section x plus the squared section z against 64 squared.
    private static final long CENTRE_SECTION_RADIUS_SQUARED = 64L * 64L;

    public static EndBiomes at(SeedColumnSampler sampler, int blockX, int blockZ) {
        int sectionX = blockX >> 4;
        int sectionZ = blockZ >> 4;
        // The bound is inclusive: section (64, 0), blocks 1024 to 1039, is still the central
        // island, and (65, 0) is not.
        if ((long) sectionX * sectionX + (long) sectionZ * sectionZ <= CENTRE_SECTION_RADIUS_SQUARED) {
            return THE_END;
        }
        //The block at the section's centre: section x * 16 + 8.
        double islandValue = sampler.endIslandValue((sectionX * 2 + 1) * 8, (sectionZ * 2 + 1) * 8);
        // A value of exactly 0.25 is midlands, and exactly -0.21875 is barrens.
        if (islandValue > 0.25) {
            return HIGHLANDS;
        } else if (islandValue >= -0.0625) {
            return MIDLANDS;
        } else if (islandValue < -0.21875) {
            return SMALL_ISLANDS;
        }
        return BARRENS;
    }
}
