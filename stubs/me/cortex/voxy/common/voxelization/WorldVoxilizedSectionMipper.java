// Stand-in for Voxy's section mipper: each coarser voxel is picked from the eight below it: the
// most opaque non-air one (the upper one on a tie), or, when all are air, the brightest air.
package me.cortex.voxy.common.voxelization;

import me.cortex.voxy.common.world.other.Mapper;

public class WorldVoxilizedSectionMipper {
    public static void mipSection(VoxelizedSection section, Mapper mapper) {
        long[] voxels = section.section;
        for (int lvl = 1; lvl <= 4; lvl++) {
            int side = 16 >> lvl;
            int below = side * 2;
            int from = VoxelizedSection.getBaseIndexForLevel(lvl - 1);
            int to = VoxelizedSection.getBaseIndexForLevel(lvl);
            for (int y = 0; y < side; y++) {
                for (int z = 0; z < side; z++) {
                    for (int x = 0; x < side; x++) {
                        long best = 0;
                        boolean first = true;
                        for (int dy = 1; dy >= 0; dy--) {
                            for (int dz = 0; dz < 2; dz++) {
                                for (int dx = 0; dx < 2; dx++) {
                                    long voxel = voxels[from + ((y * 2 + dy) * below + z * 2 + dz) * below + x * 2 + dx];
                                    if (first || beats(voxel, best, mapper)) {
                                        best = voxel;
                                        first = false;
                                    }
                                }
                            }
                        }
                        voxels[to + (y * side + z) * side + x] = best;
                    }
                }
            }
        }
    }

    private static boolean beats(long voxel, long best, Mapper mapper) {
        if (Mapper.isAir(best)) {
            return !Mapper.isAir(voxel) || Mapper.getLightId(voxel) > Mapper.getLightId(best);
        }
        return !Mapper.isAir(voxel)
                && mapper.getBlockStateOpacity(Mapper.getBlockId(voxel)) > mapper.getBlockStateOpacity(Mapper.getBlockId(best));
    }
}
