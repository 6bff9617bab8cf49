// Stand-in for Minecraft's LevelChunk: a chunk of a level, with a loaded flag.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private volatile boolean loaded;

    public LevelChunk(final Level level, final ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public void m_8092_(final boolean loaded) {
        this.loaded = loaded;
    }

    /** Block entities are not modelled: nothing to remove. */
    public void m_8113_(final BlockPos pos) {
    }
}
