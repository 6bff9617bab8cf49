// Stand-in for Minecraft's PoolElementStructurePiece: a pool element placed at a position and rotation.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class PoolElementStructurePiece extends StructurePiece {
    private final StructureTemplateManager templates;
    private final StructurePoolElement element;
    private final BlockPos position;
    private final Rotation rotation;

    public PoolElementStructurePiece(StructureTemplateManager templates, StructurePoolElement element,
                                     BlockPos position, Rotation rotation, BoundingBox boundingBox) {
        super(boundingBox);
        this.templates = templates;
        this.element = element;
        this.position = position;
        this.rotation = rotation;
    }

    public StructurePoolElement m_209918_() {
        return element;
    }

    public Rotation m_6830_() {
        return rotation;
    }

    public BlockPos m_72646_() {
        return position;
    }

    @Override
    public void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                          RandomSource random, BoundingBox box, ChunkPos chunk, BlockPos pivot) {
        // The structure manager, generator, chunk and pivot are ignored, unlike Minecraft, which
        // passes the generator, pivot and structure manager on to the element's place.
        element.place(templates, level, position, rotation, box, random);
    }
}
