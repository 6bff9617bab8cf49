package mobius.voxyseedgen.voxy;

import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.common.world.WorldSection;
import me.cortex.voxy.common.world.other.Mapper;

/**
 * Finds which chunks of a tile Voxy already holds blocks for, as the bits of a
 * 64-bit mask, eight chunks to a row.
 */
final class ExistingChunks {
    private static final int SECTIONS_ACROSS = 4;
    private static final int CHUNK_VOXELS = 16;

    private ExistingChunks() {}

    /**
     * Ors into {@code known} every chunk of the tile that holds a non-air block
     * in Voxy. The 128 tall level-two sections are checked first, and only
     * those with something under them are looked into at level zero. Stops
     * once every chunk is found.
     */
    static long find(WorldEngine engine, int tileX, int tileZ, int minY, int maxY, long known) {
        long found = known;
        // Level-zero sections are 32 blocks tall and level-two slabs are 128, hence the shifts of
        // 5 and 7.
        int lowestSectionY = minY >> 5;
        // maxY is exclusive, so maxY - 1 is the top block.
        int highestSectionY = ((maxY - 1) >> 5);
        for (int slabY = minY >> 7; slabY <= ((maxY - 1) >> 7); slabY++) {
            // -1 means all 64 chunk bits are set.
            if (found == -1L) {
                return found;
            }
            WorldSection slab = engine.acquireIfExists(2, tileX, slabY, tileZ);
            if (slab == null) {
                continue;
            }
            boolean anythingBelow = slab.getNonEmptyChildren() != 0;
            // Released before descending, so only one section is held at a time.
            slab.release();
            if (!anythingBelow) {
                continue;
            }
            // The level-zero sections under this slab, clamped to the range
            // asked about.
            int fromY = Math.max(lowestSectionY, slabY * 4);
            // Each slab spans four level-zero sections.
            int toY = Math.min(highestSectionY, slabY * 4 + 4 - 1);
            for (int sectionY = fromY; sectionY <= toY; sectionY++) {
                if (found == -1L) {
                    return found;
                }
                for (int sectionZ = 0; sectionZ < SECTIONS_ACROSS; sectionZ++) {
                    for (int sectionX = 0; sectionX < SECTIONS_ACROSS; sectionX++) {
                        found = findInSection(engine, tileX, tileZ, sectionX, sectionY, sectionZ, found);
                    }
                }
            }
        }
        return found;
    }

    /** Checks the four chunks one level-zero section covers. */
    private static long findInSection(WorldEngine engine, int tileX, int tileZ,
            int sectionX, int sectionY, int sectionZ, long found) {
        // The section's first chunk bit; its four chunks are two bits in two
        // rows of eight.
        int firstBit = (sectionZ * 2) * 8 + (sectionX * 2);
        // With sectionX 1 and sectionZ 2, firstBit is 34 and the four bits are 34, 35, 42 and 43.
        long allFour = (3L << firstBit) | (3L << (firstBit + 8));
        if ((found & allFour) == allFour) {
            return found;
        }
        // A tile is four sections across, so its level-zero x runs from tileX * 4 to tileX * 4 +
        // 3.
        WorldSection section = engine.acquireIfExists(0, tileX * SECTIONS_ACROSS + sectionX, sectionY, tileZ * SECTIONS_ACROSS + sectionZ);
        if (section == null) {
            return found;
        }
        try {
            long[] voxels = section._unsafeGetRawDataArray();
            // Chunks already found are skipped.
            for (int chunkZ = 0; chunkZ < 2; chunkZ++) {
                for (int chunkX = 0; chunkX < 2; chunkX++) {
                    long bit = 1L << (firstBit + chunkZ * 8 + chunkX);
                    if ((found & bit) != 0L) continue;
                    if (hasBlock(voxels, chunkX * CHUNK_VOXELS, chunkZ * CHUNK_VOXELS)) {
                        found |= bit;
                    }
                }
            }
            return found;
        } finally {
            section.release();
        }
    }

    /** Whether any voxel in a 16 by 16 column of the section is not air. */
    private static boolean hasBlock(long[] voxels, int fromX, int fromZ) {
        for (int y = 0; y < 32; y++) {
            for (int z = fromZ; z < fromZ + CHUNK_VOXELS; z++) {
                // Voxels are laid out as y, then z, then x, 32 of each: the index is y * 1024 + z
                // * 32 + x.
                int row = y << 10 | z << 5;
                for (int x = fromX; x < fromX + CHUNK_VOXELS; x++) {
                    if (!Mapper.isAir(voxels[row | x])) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
