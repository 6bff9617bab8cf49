// Stand-in for Minecraft's BlockEntity: the extra data some blocks carry (none is kept here).
package net.minecraft.world.level.block.entity;

/**
 * Holds no type, position or block state, unlike Minecraft's.
 */
public class BlockEntity {
}
