// Stand-in for Minecraft's Mirror: flips of a structure template.
package net.minecraft.world.level.block;

public enum Mirror {
    NONE,
    LEFT_RIGHT,
    FRONT_BACK
}
