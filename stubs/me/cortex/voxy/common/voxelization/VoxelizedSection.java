// Stand-in for Voxy's VoxelizedSection: one 16x16x16 chunk section of voxels (index y << 8 | z << 4 | x)
// followed by its mip levels of 8, 4, 2 and 1 voxels a side.
package me.cortex.voxy.common.voxelization;

public class VoxelizedSection {
    public final long[] section = new long[16 * 16 * 16 + 8 * 8 * 8 + 4 * 4 * 4 + 2 * 2 * 2 + 1];
    public int lvl0NonAirCount;
    public int x;
    public int y;
    public int z;

    public static VoxelizedSection createEmpty() {
        return new VoxelizedSection();
    }

    /** Chunk section coordinates. */
    public VoxelizedSection setPosition(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    /** Where mip level {@code lvl} (0 to 4) starts in {@link #section}. */
    public static int getBaseIndexForLevel(int lvl) {
        int base = 0;
        for (int l = 0; l < lvl; l++) {
            int side = 16 >> l;
            base += side * side * side;
        }
        return base;
    }

    public long get(int lvl, int x, int y, int z) {
        int side = 16 >> lvl;
        return this.section[getBaseIndexForLevel(lvl) + (y * side + z) * side + x];
    }
}
