// Stand-in for Minecraft's RandomSpreadType: how a chunk is drawn inside its region.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.util.RandomSource;

public enum RandomSpreadType {
    /** Any offset equally likely. */
    LINEAR,
    /** The mean of two draws, so offsets near the middle are likelier. */
    TRIANGULAR;

    public int evaluate(RandomSource random, int limit) {
        return this == LINEAR ? random.m_188503_(limit) : (random.m_188503_(limit) + random.m_188503_(limit)) / 2;
    }
}
