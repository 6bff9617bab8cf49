// Stand-in for Minecraft's NetherSproutsBlock: Nether sprouts, a plant type the mod tests for.
package net.minecraft.world.level.block;

public class NetherSproutsBlock extends BushBlock {
    public NetherSproutsBlock() {
    }
}
