// Stand-in for Minecraft's FeatureConfiguration: what configures a feature.
package net.minecraft.world.level.levelgen.feature.configurations;

/**
 * Lacks Minecraft's NONE constant.
 */
public interface FeatureConfiguration {
}
