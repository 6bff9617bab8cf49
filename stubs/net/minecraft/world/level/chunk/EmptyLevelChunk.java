// Stand-in for Minecraft's EmptyLevelChunk: a chunk of one biome that holds nothing.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public class EmptyLevelChunk extends LevelChunk {
    private final Holder<Biome> biome;

    public EmptyLevelChunk(final Level level, final ChunkPos pos, final Holder<Biome> biome) {
        super(level, pos);
        this.biome = biome;
    }
}
