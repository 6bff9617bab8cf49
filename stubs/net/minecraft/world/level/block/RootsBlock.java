// Stand-in for Minecraft's RootsBlock: Nether roots, a plant type the mod tests for.
package net.minecraft.world.level.block;

public class RootsBlock extends BushBlock {
    public RootsBlock() {
    }
}
