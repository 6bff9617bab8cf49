// Stand-in for Minecraft's StructurePlacement: which chunks a structure set may start in.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public abstract class StructurePlacement {
    private final int salt;

    protected StructurePlacement(int salt) {
        this.salt = salt;
    }

    public int salt() {
        return salt;
    }

    /** Whether the set may start a structure in this chunk. */
    public boolean m_255071_(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        // Only isPlacementChunk is asked here; Minecraft also applies frequency reduction and the
        // exclusion zone.
        return isPlacementChunk(state, chunkX, chunkZ);
    }

    protected abstract boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ);
}
