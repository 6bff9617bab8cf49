// Stand-in for Minecraft's MushroomBlock: a small mushroom, a plant type the mod tests for.
package net.minecraft.world.level.block;

public class MushroomBlock extends BushBlock {
    public MushroomBlock() {
    }
}
