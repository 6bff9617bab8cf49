// Stand-in for Minecraft's TickPriority: the order scheduled ticks run in.
package net.minecraft.world.ticks;

/**
 * Three levels here; Minecraft's has seven, from EXTREMELY_HIGH to EXTREMELY_LOW.
 */
public enum TickPriority {
    HIGH,
    NORMAL,
    LOW
}
