package mobius.voxyseedgen.voxy;

import me.cortex.voxy.common.world.WorldEngine;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;

/**
 * Which of Voxy's levels the coarse fill writes, and over which distances.
 */
final class CoarseLevels {
    /** The lowest level the coarse fill writes. */
    static final int FIRST = 5;

    /** The highest level the coarse fill writes. */
    static final int LAST = 15;

    // How many sections across a level's band must be before that level starts.
    private static final int SECTIONS_ACROSS_BAND = 14;

    private CoarseLevels() {}

    /** The square a level draws at, in blocks on a side. */
    static int sectionBlocks(int level) {
        // Level 5 is 1024 blocks on a side, and level 15 is 1,048,576.
        return 32 << level;
    }

    /**
     * Where a level hands over to the one above it: the resting reach of level
     * zero, doubled for every level.
     */
    static double takesOverAt(int level) {
        // Each level reaches twice as far as the one below it.
        return LodLevels.restingReachOfLevelZero() * Math.pow(2.0, level);
    }

    /** Where the coarse fill begins, at seven tenths of Voxy's ring reach. */
    static double beginsAt(int level) {
        return RenderReach.voxyRingBlocks() * 0.7;
    }

    /**
     * The inner and outer distance of every level's band, from {@link #FIRST}
     * to {@link #LAST}. Levels too small to span enough sections at the start
     * get an empty band; the rest each roughly double the one before,
     * snapped to the next level's grid, until the border is reached.
     */
    static double[][] bands(double border) {
        double floor = beginsAt(FIRST);
        // Never below the floor, so no band can run inward.
        double edge = Math.max(border, floor);
        int start = FIRST;
        // A level starts only once 14 of its sections fit inside the floor. Level 5 needs 14,336
        // blocks and level 6 needs 28,672.
        while (start < LAST && CoarseLevels.sectionBlocks(start) * (double) SECTIONS_ACROSS_BAND < floor) {
            start++;
        }
        double[][] out = new double[LAST - FIRST + 1][2];
        // Skipped levels get an empty band at the floor.
        for (int level = FIRST; level < start; level++) {
            out[level - FIRST][0] = floor;
            out[level - FIRST][1] = floor;
        }
        double inner = floor;
        for (int level = start; level <= LAST; level++) {
            // Once a band reaches the edge, every level above it gets an empty band there.
            if (inner >= edge) {
                out[level - FIRST][0] = edge;
                out[level - FIRST][1] = edge;
                continue;
            }
            double outer;
            // The top level always stretches out to the edge.
            if (level == LAST) {
                outer = edge;
            } else {
                // Doubling, snapped to the next level's grid when that stays
                // inside the band.
                outer = Math.min(edge, inner * 2.0);
                double grid = CoarseLevels.sectionBlocks(level + 1);
                // With inner at 20,000 on level 6, doubling gives 40,000. The level 7 grid is
                // 4096, so this snaps to 40,960.
                double snapped = Math.round(outer / grid) * grid;
                if (snapped > inner && snapped < edge) {
                    outer = snapped;
                }
            }
            out[level - FIRST][0] = inner;
            out[level - FIRST][1] = outer;
            inner = outer;
        }
        return out;
    }

    /**
     * How far the world border reaches from the given point along the farther
     * axis, or 0 when no world is open.
     */
    static double reachesTo(double blockX, double blockZ) {
        Minecraft client = Minecraft.m_91087_();
        Level level = client == null ? null : client.f_91073_;
        if (level == null) {
            return 0;
        }
        WorldBorder border = level.m_6857_();
        // On each axis this takes the farther of the border's two lines. A border spanning -1000
        // to 1000, seen from 200, gives 1200.
        double x = Math.max(Math.abs(border.m_61955_() - blockX), Math.abs(border.m_61957_() - blockX));
        double z = Math.max(Math.abs(border.m_61956_() - blockZ), Math.abs(border.m_61958_() - blockZ));
        return Math.max(x, z);
    }

    /**
     * The vertical section range that fits a level's sample grid, or null when
     * there is no world open to read it off.
     */
    static int[] layers(int level) {
        Minecraft client = Minecraft.m_91087_();
        Level world = client == null ? null : client.f_91073_;
        if (world == null) {
            return null;
        }
        int blocks = sectionBlocks(level);
        // floorDiv rounds down, so a bottom of -64 at level 5 lands on section -1, not 0.
        int lowest = Math.floorDiv(world.m_141937_(), blocks);
        int highest = Math.floorDiv(world.m_151558_() - 1, blocks);
        // Clamped to what the section id can hold.
        int from = Math.max(lowest, -128);
        int to = Math.min(highest, 127);
        // Null when the clamp leaves nothing between the two ends.
        return from > to ? null : new int[]{ from, to };
    }

    /**
     * Whether a section id holds this position at this level without losing
     * bits: it reads back as the same level and coordinates.
     */
    static boolean accepts(int level, int x, int y, int z) {
        // Packs and unpacks the id. Any field outside the id's bit range fails the compare.
        long id = WorldEngine.getWorldSectionId(level, x, y, z);
        return WorldEngine.getLevel(id) == level
                && WorldEngine.getX(id) == x
                && WorldEngine.getY(id) == y
                && WorldEngine.getZ(id) == z;
    }
}
