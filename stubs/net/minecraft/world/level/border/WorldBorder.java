// Stand-in for Minecraft's WorldBorder: a square border around a centre.
package net.minecraft.world.level.border;

import net.minecraft.world.level.ChunkPos;

/**
 * Nothing here changes the centre or the size; Minecraft's border can be moved and resized.
 */
public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7;

    public double m_61955_() {
        return centerX - size / 2;
    }

    public double m_61956_() {
        return centerZ - size / 2;
    }

    public double m_61957_() {
        return centerX + size / 2;
    }

    public double m_61958_() {
        return centerZ + size / 2;
    }

    /** Whether the chunk lies wholly inside the border. */
    public boolean m_61927_(ChunkPos pos) {
        return pos.m_45604_() >= m_61955_() && pos.m_45604_() + 16 <= m_61957_()
                && pos.m_45605_() >= m_61956_() && pos.m_45605_() + 16 <= m_61958_();
    }
}
