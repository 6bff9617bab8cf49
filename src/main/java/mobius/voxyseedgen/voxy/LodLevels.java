package mobius.voxyseedgen.voxy;

import me.cortex.voxy.client.config.VoxyConfig;

import net.minecraft.util.Mth;

/**
 * Which LOD level a distance starts at: level N reaches 2^N times as far as level 0, so a
 * distance is looked up against those reaches.
 */
final class LodLevels {
    /** Highest level {@link #levelAt} returns. */
    static final int MAX_LEVEL = 4;
    static final int COARSEST_LEVEL = 15;
    /** WorldSection.WIDTH. */
    private static final int SECTION_BLOCKS = 32;

    /** Voxy's subdivision size, used only when the config fails to load. */
    private static final double DEFAULT_SUBDIVISION = 64;

    private LodLevels() {
    }

    static int levelAt(double distance) {
        return levelAt(distance, ViewDetail.focalPixels());
    }

    /** The level at a stated focal length in pixels. */
    static int levelAt(double distance, double focalPixels) {
        return Mth.m_14045_(rawLevelAt(distance, focalPixels), 0, MAX_LEVEL);
    }

    /** Unclamped. */
    private static int rawLevelAt(double distance, double focalPixels) {
        double lodZeroReach = reachOfLevelZero(focalPixels);
        // No view detail or no subdivision size gives level 0.
        if (lodZeroReach <= 0 || distance <= 0) return 0;
        // Example: reach 100, distance 450: log2 of 4.5 is 2.17, so level 2. Distances inside
        // level 0's reach come out negative.
        return (int) Math.floor(Math.log(distance / lodZeroReach) / Math.log(2.0));
    }

    /** How far Voxy renders, from its section render distance; 0 if the config is unavailable. */
    static double renderReach() {
        try {
            // A render distance of 2 gives 2 * 16 * 32 = 1024 blocks. LinkageError is caught too,
            // so a missing or mismatched config class gives the fallback.
            return VoxyConfig.CONFIG.sectionRenderDistance * 16.0 * SECTION_BLOCKS;
        } catch (RuntimeException | LinkageError ignored) {
            return 0;
        }
    }

    /** Reach of any level, for sizing regions. */
    static double reachOf(int level) {
        // Reach doubles per level: level 3 reaches 8 times as far as level 0.
        return reachOfLevelZero(ViewDetail.focalPixels()) * (1 << Mth.m_14045_(level, 0, MAX_LEVEL));
    }

    /** Reach of level 0 at the current view detail. */
    static double reachOfLevelZero() {
        return reachOfLevelZero(ViewDetail.focalPixels());
    }

    /**
     * Reach of level 0 at the resting view detail, falling back to the current one when
     * there is none. {@code <= 0} when no view exists yet.
     */
    static double restingReachOfLevelZero() {
        double resting = ViewDetail.restingFocalPixels();
        return reachOfLevelZero(resting > 0 ? resting : ViewDetail.focalPixels());
    }

    /** Factor by which level 0's reach is extended beyond the subdivision budget. */
    private static final double SILHOUETTE = 1.5;

    private static double reachOfLevelZero(double focalPixels) {
        double subdivision = subdivisionPixels();
        if (focalPixels <= 0 || subdivision <= 0) return 0;
        // Example: focal 800 px, subdivision 64: 32 * 800 * 1.5 / 64 = 600 blocks.
        return SECTION_BLOCKS * focalPixels * SILHOUETTE / subdivision;
    }

    private static double subdivisionPixels() {
        try {
            return VoxyConfig.CONFIG.subDivisionSize;
        } catch (RuntimeException | LinkageError ignored) {
            return DEFAULT_SUBDIVISION;
        }
    }

}
