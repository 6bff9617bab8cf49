// Stand-in for Minecraft's StructureTemplate: a saved block layout (palette, blocks, size) as read from NBT.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class StructureTemplate {
    private final CompoundTag saved;

    /** A template from its saved form: "size", "palette" (or "palettes") and "blocks". */
    public StructureTemplate(CompoundTag saved) {
        this.saved = saved;
    }

    /** Writes the template's saved form into the tag and gives it back. */
    public CompoundTag m_74618_(CompoundTag out) {
        for (String key : saved.m_128431_()) {
            out.m_128365_(key, saved.m_128423_(key));
        }
        return out;
    }

    /** Mirrors a position, then turns it about the pivot. */
    public static BlockPos m_74593_(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.m_123341_();
        int y = pos.m_123342_();
        int z = pos.m_123343_();
        if (mirror == Mirror.LEFT_RIGHT) {
            z = -z;
        } else if (mirror == Mirror.FRONT_BACK) {
            x = -x;
        }
        int dx = x - pivot.m_123341_();
        int dz = z - pivot.m_123343_();
        return switch (rotation) {
            case NONE -> new BlockPos(x, y, z);
            case CLOCKWISE_90 -> new BlockPos(pivot.m_123341_() - dz, y, pivot.m_123343_() + dx);
            case CLOCKWISE_180 -> new BlockPos(pivot.m_123341_() - dx, y, pivot.m_123343_() - dz);
            case COUNTERCLOCKWISE_90 -> new BlockPos(pivot.m_123341_() + dz, y, pivot.m_123343_() - dx);
        };
    }

    /** The box the template fills when placed at the position with the rotation. */
    public BoundingBox boundingBox(BlockPos position, Rotation rotation) {
        ListTag size = saved.m_128437_("size", 3);
        int sx = size.size() == 3 ? size.m_128763_(0) : 1;
        int sy = size.size() == 3 ? size.m_128763_(1) : 1;
        int sz = size.size() == 3 ? size.m_128763_(2) : 1;
        BlockPos a = m_74593_(new BlockPos(0, 0, 0), Mirror.NONE, rotation, BlockPos.f_121853_);
        BlockPos b = m_74593_(new BlockPos(sx - 1, sy - 1, sz - 1), Mirror.NONE, rotation, BlockPos.f_121853_);
        return new BoundingBox(position.m_123341_() + a.m_123341_(), position.m_123342_() + a.m_123342_(),
                position.m_123343_() + a.m_123343_(), position.m_123341_() + b.m_123341_(),
                position.m_123342_() + b.m_123342_(), position.m_123343_() + b.m_123343_());
    }

    /**
     * Sets the template's blocks that fall in the box, each as its block's default state; air and
     * unknown blocks are skipped. False when it set nothing.
     */
    public boolean placeIn(WorldGenLevel level, BlockPos position, Rotation rotation, BoundingBox box) {
        // With several palettes this stub always takes the first; Minecraft picks one per
        // placement through the placement settings.
        ListTag palette = saved.m_128425_("palette", 9)
                ? saved.m_128437_("palette", 10)
                : saved.m_128437_("palettes", 9).m_128744_(0);
        ListTag blocks = saved.m_128437_("blocks", 10);
        boolean placed = false;
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag entry = blocks.m_128728_(i);
            int index = entry.m_128451_("state");
            ListTag at = entry.m_128437_("pos", 3);
            if (index < 0 || index >= palette.size() || at.size() < 3) {
                continue;
            }
            Block block = BuiltInRegistries.f_256975_.m_7745_(
                    new ResourceLocation(palette.m_128728_(index).m_128461_("Name")));
            if (block == null) {
                continue;
            }
            BlockState state = block.m_49966_();
            BlockPos turned = m_74593_(new BlockPos(at.m_128763_(0), at.m_128763_(1), at.m_128763_(2)),
                    Mirror.NONE, rotation, BlockPos.f_121853_);
            BlockPos pos = new BlockPos(position.m_123341_() + turned.m_123341_(),
                    position.m_123342_() + turned.m_123342_(), position.m_123343_() + turned.m_123343_());
            // Air is never set in this stub; Minecraft's template placement writes air blocks too,
            // clearing what was there.
            if (!state.m_60795_() && box.contains(pos.m_123341_(), pos.m_123342_(), pos.m_123343_())) {
                level.m_7731_(pos, state, 2);
                placed = true;
            }
        }
        return placed;
    }
}
