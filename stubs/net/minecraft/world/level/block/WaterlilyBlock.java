// Stand-in for Minecraft's WaterlilyBlock: a lily pad, a plant type the mod tests for.
package net.minecraft.world.level.block;

public class WaterlilyBlock extends BushBlock {
    public WaterlilyBlock() {
    }
}
