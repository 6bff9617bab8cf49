// Stand-in for Voxy's WorldUpdater: writes a voxelized chunk section and its mips into the world
// sections of levels 0 to 4, and updates each parent's child bits.
package me.cortex.voxy.common.world;

import me.cortex.voxy.common.voxelization.VoxelizedSection;

public class WorldUpdater {
    public static void insertUpdate(WorldEngine engine, VoxelizedSection section) {
        WorldSection child = null;
        try {
            for (int lvl = 0; lvl <= 4; lvl++) {
                int side = 16 >> lvl;
                int shift = lvl + 1;
                int mask = (1 << shift) - 1;
                int ox = (section.x & mask) * side;
                int oy = (section.y & mask) * side;
                int oz = (section.z & mask) * side;
                WorldSection target = engine.acquire(lvl, section.x >> shift, section.y >> shift, section.z >> shift);
                int base = VoxelizedSection.getBaseIndexForLevel(lvl);
                long[] data = target.data;
                for (int y = 0; y < side; y++) {
                    for (int z = 0; z < side; z++) {
                        System.arraycopy(section.section, base + (y * side + z) * side,
                                data, WorldSection.getIndex(ox, oy + y, oz + z), side);
                    }
                }
                engine.markDirty(target, 1, 0);
                if (child != null) {
                    target.updateEmptyChildState(child);
                    child.release();
                }
                child = target;
            }
        } finally {
            if (child != null) {
                child.release();
            }
        }
    }
}
