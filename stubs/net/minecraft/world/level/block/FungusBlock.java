// Stand-in for Minecraft's FungusBlock: a Nether fungus, a plant type the mod tests for.
package net.minecraft.world.level.block;

public class FungusBlock extends BushBlock {
    public FungusBlock() {
    }
}
