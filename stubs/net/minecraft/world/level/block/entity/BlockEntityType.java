// Stand-in for Minecraft's BlockEntityType: a kind of block entity.
package net.minecraft.world.level.block.entity;

public final class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<BlockEntity> f_58912_ = new BlockEntityType<>("furnace");

    private final String name;

    private BlockEntityType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "BlockEntityType{" + name + "}";
    }
}
