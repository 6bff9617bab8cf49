// Stand-in for Minecraft's AirBlock: empty space.
package net.minecraft.world.level.block;

public class AirBlock extends Block {
    public AirBlock() {
        super(false);
    }

    @Override
    public boolean isAir() {
        return true;
    }
}
