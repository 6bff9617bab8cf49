// Stand-in for Minecraft's ConcentricRingsStructurePlacement: a number of starts on rings around the origin.
// Where the ring chunks fall is worked out by ChunkGeneratorStructureState.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public class ConcentricRingsStructurePlacement extends StructurePlacement {
    private final int distance;
    private final int spread;
    private final int count;

    public ConcentricRingsStructurePlacement(int distance, int spread, int count, int salt) {
        super(salt);
        this.distance = distance;
        this.spread = spread;
        this.count = count;
    }

    /** The distance between rings, in chunks. */
    public int distance() {
        return distance;
    }

    /** How many starts the first ring holds. */
    public int spread() {
        return spread;
    }

    /** How many starts in all. */
    public int count() {
        return count;
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        // Unlike Minecraft, which treats a null ring list as no placement chunk, this calls
        // contains on whatever the state gives.
        return state.m_255182_(this).contains(new ChunkPos(chunkX, chunkZ));
    }
}
