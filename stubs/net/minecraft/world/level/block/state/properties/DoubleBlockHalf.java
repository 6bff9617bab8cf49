// Stand-in for Minecraft's DoubleBlockHalf: the half of a two-block plant (LOWER first, so it is the default).
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    LOWER,
    UPPER
}
