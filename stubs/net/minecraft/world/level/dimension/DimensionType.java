// Stand-in for Minecraft's DimensionType: a dimension's vertical extent.
package net.minecraft.world.level.dimension;

public record DimensionType(int f_156647_, int f_156648_) {
}
