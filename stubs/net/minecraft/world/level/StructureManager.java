// Stand-in for Minecraft's StructureManager: a level's view of its structures, handed to structure pieces.
package net.minecraft.world.level;

public class StructureManager {
    /**
     * Minecraft's manager wraps a level and its structure data; this one holds nothing.
     */
    public StructureManager() {
    }
}
