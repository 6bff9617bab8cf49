// Stand-in for Minecraft's StructurePoolElement: something a template pool can place, with how it meets the ground.
package net.minecraft.world.level.levelgen.structure.pools;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class StructurePoolElement {
    private final StructureTemplatePool.Projection projection;

    protected StructurePoolElement(StructureTemplatePool.Projection projection) {
        this.projection = projection;
    }

    public StructureTemplatePool.Projection m_210539_() {
        return projection;
    }

    /** The box the element fills when placed at the position with the rotation. */
    public abstract BoundingBox boundingBox(StructureTemplateManager templates, BlockPos position, Rotation rotation);

    /** Places the part of the element inside the box; false when it has nothing to place. */
    public abstract boolean place(StructureTemplateManager templates, WorldGenLevel level, BlockPos position,
                                  Rotation rotation, BoundingBox box, RandomSource random);
}
