package mobius.voxyseedgen.voxy;

import java.util.concurrent.ConcurrentHashMap;

/** Which tiles have been written, and at what level. */
final class WrittenTiles {
    /** Size of the patches the tiles are held in, in tiles. */
    private static final int PATCH = 32;

    /** levels[] stores level + 1: 0 means the tile has not been written. */
    private static final byte NOTHING = 0;

    /**
     * Keyed by packed patch coordinates; a patch is made on its first write and never removed
     * here.
     */
    private final ConcurrentHashMap<Long, Patch> patches = new ConcurrentHashMap<>();

    /**
     * Note that a tile has been written, at the level it was written at.
     *
     * The finest (lowest) level seen is kept.
     */
    void wrote(int tileX, int tileZ, int level) {
        // computeIfAbsent gives concurrent writers the same Patch for a key.
        Patch patch = patches.computeIfAbsent(patchOf(tileX, tileZ), key -> new Patch());
        int index = within(tileX, tileZ);

        // The check of the stored level, the held count and the store have to happen together for
        // each patch.
        synchronized (patch) {
            byte held = patch.levels[index];

            if (held == NOTHING) {
                // Counted only on a tile's first write, so held reaches 1024 exactly when every
                // tile is written.
                patch.held++;
            } else if (held - 1 <= level) {
                // Already at this level or finer.
                return;
            }

            // Level must be 0..126: -1 would store NOTHING, and 127 or more wraps the byte
            // negative.
            patch.levels[index] = (byte) (level + 1);
        }
    }

    /** The level a tile was written at, or {@code unwritten} if it was not. */
    int levelOf(int tileX, int tileZ, int unwritten) {
        Patch patch = patches.get(patchOf(tileX, tileZ));

        if (patch == null) {
            return unwritten;
        }

        byte written = patch.levels[within(tileX, tileZ)];

        return written == NOTHING ? unwritten : written - 1;
    }

    /** Whether this tile has been written at any level. */
    boolean holds(int tileX, int tileZ) {
        Patch patch = patches.get(patchOf(tileX, tileZ));

        return patch != null && patch.levels[within(tileX, tileZ)] != NOTHING;
    }

    /** Whether every tile of the patch containing this tile has been written. */
    boolean patchFull(int tileX, int tileZ) {
        Patch patch = patches.get(patchOf(tileX, tileZ));

        return patch != null && patch.held == patch.levels.length;
    }

    private static long patchOf(int tileX, int tileZ) {
        // X goes in the high 32 bits and Z in the low ones, masked so a negative Z leaves X alone.
        // With floorDiv, tile (-1, 40) falls in patch (-1, 1), not (0, 1).
        return ((long) Math.floorDiv(tileX, PATCH) << 32)
                | (Math.floorDiv(tileZ, PATCH) & 0xFFFFFFFFL);
    }

    private static int within(int tileX, int tileZ) {
        // Row-major index from 0 to 1023; for tile (-1, 40), 8 * 32 + 31 = 287.
        return Math.floorMod(tileZ, PATCH) * PATCH + Math.floorMod(tileX, PATCH);
    }

    private static final class Patch {
        private final byte[] levels = new byte[PATCH * PATCH];

        /** How many tiles of the patch have been written. */
        private volatile int held;
    }
}
