// Stand-in for Minecraft's RandomSpreadStructurePlacement: one chunk per square region of "spacing" chunks,
// drawn from the seed, the region and the salt, at least "separation" chunks from the next region's.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int spacing;
    private final int separation;
    private final RandomSpreadType spreadType;

    public RandomSpreadStructurePlacement(int spacing, int separation, RandomSpreadType spreadType, int salt) {
        super(salt);
        if (separation >= spacing) {
            throw new IllegalArgumentException("separation must be below spacing");
        }
        this.spacing = spacing;
        this.separation = separation;
        this.spreadType = spreadType;
    }

    public int m_205003_() {
        return spacing;
    }

    public int separation() {
        return separation;
    }

    public RandomSpreadType spreadType() {
        return spreadType;
    }

    /** The chunk the region holding this chunk picks. */
    public ChunkPos m_227008_(long seed, int chunkX, int chunkZ) {
        int regionX = Math.floorDiv(chunkX, spacing);
        int regionZ = Math.floorDiv(chunkZ, spacing);
        // The salt is multiplied into the seed and fed to RandomSource directly, unlike Minecraft,
        // which adds the salt unmultiplied through a worldgen random, so the chosen chunks differ
        // from the game's.
        RandomSource random = RandomSource.m_216335_(
                seed + regionX * 341873128712L + regionZ * 132897987541L + salt() * 0x9E3779B97F4A7C15L);
        int limit = spacing - separation;
        int x = regionX * spacing + spreadType.evaluate(random, limit);
        int z = regionZ * spacing + spreadType.evaluate(random, limit);
        return new ChunkPos(x, z);
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        ChunkPos picked = m_227008_(state.m_254887_(), chunkX, chunkZ);
        return picked.f_45578_ == chunkX && picked.f_45579_ == chunkZ;
    }
}
