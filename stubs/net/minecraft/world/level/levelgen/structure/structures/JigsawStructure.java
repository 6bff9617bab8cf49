// Stand-in for Minecraft's JigsawStructure: here just one element drawn from its start pool, placed at
// the start chunk's corner at a fixed height with a random rotation (no jigsaw joining).
package net.minecraft.world.level.levelgen.structure.structures;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

public class JigsawStructure extends Structure {
    private final Holder<StructureTemplatePool> startPool;
    private final int startHeight;

    public JigsawStructure(HolderSet<Biome> biomes, Holder<StructureTemplatePool> startPool, int startHeight) {
        super(biomes);
        this.startPool = startPool;
        this.startHeight = startHeight;
    }

    @Override
    protected List<StructurePiece> layOut(GenerationContext context) {
        // This stub seeds its own random from the seed and chunk coordinates, so draws and
        // rotations differ from Minecraft, which uses the context's random.
        RandomSource random = RandomSource.m_216335_(context.seed()
                ^ (context.chunkPos().f_45578_ * 341873128712L + context.chunkPos().f_45579_ * 132897987541L));
        StructurePoolElement element = startPool.m_203334_().getRandomTemplate(random);
        if (element == null) {
            return List.of();
        }
        Rotation rotation = Rotation.values()[random.m_188503_(Rotation.values().length)];
        BlockPos at = new BlockPos(context.chunkPos().m_45604_(), startHeight, context.chunkPos().m_45605_());
        return List.of(new PoolElementStructurePiece(context.structureTemplateManager(), element, at, rotation,
                element.boundingBox(context.structureTemplateManager(), at, rotation)));
    }
}
