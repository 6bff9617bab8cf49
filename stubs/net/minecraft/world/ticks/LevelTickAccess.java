// Stand-in for Minecraft's LevelTickAccess: where scheduled block or fluid ticks go.
package net.minecraft.world.ticks;

/**
 * Empty, unlike Minecraft's, which declares scheduling methods.
 */
public interface LevelTickAccess<T> {
}
