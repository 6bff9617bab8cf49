// Stand-in for Minecraft's LevelHeightAccessor: the vertical extent of a world.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    /** How many blocks tall the world is. */
    int m_141928_();

    /** The lowest block Y. */
    int m_141937_();

    /** One above the highest block Y. */
    default int m_151558_() {
        return m_141937_() + m_141928_();
    }

    static LevelHeightAccessor m_186487_(int minY, int height) {
        return new LevelHeightAccessor() {
            @Override
            public int m_141928_() {
                return height;
            }

            @Override
            public int m_141937_() {
                return minY;
            }
        };
    }
}
