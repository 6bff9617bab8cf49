/*
 * When started with the probe property set to true, and at most once per given interval, logs the
 * camera position, the six frustum planes, how many planned ring sections per level survive
 * frustum culling, and a coverage check of the rooted sections. saySometimes is the entry point:
 * it reads the plan from CoarseRings, counts kept sections through culled, then calls coverage,
 * which samples block positions and asks covered whether a rooted section stands over each. The
 * shared saidAt timestamp does the throttling. probe does the same corner test as culled for a
 * single section, but logs every plane's distance.
 */
package mobius.voxyseedgen.voxy;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import me.cortex.voxy.client.core.rendering.Viewport;
import me.cortex.voxy.common.world.WorldEngine;

import mobius.voxyseedgen.VoxySeedGen;

import org.joml.Vector4f;

/**
 * Logs how much of the planned rings the frustum keeps in view, and whether
 * the rooted sections cover the band boundaries.
 *
 * Only runs with {@code -Dvoxyseedgen.probe=true}.
 */
public final class FrustumProbe {

    /**
     * Read once when the class loads; any value other than exactly "true", including an absent
     * property, leaves the probe off.
     */
    public static final boolean ENABLED =
            System.getProperty("voxyseedgen.probe", "false").equals("true");

    /**
     * Milliseconds of the last report; it starts at zero, so the first call that finds planes and
     * a plan reports at once.
     */
    private static volatile long saidAt;

    private FrustumProbe() {}

    public static void saySometimes(Viewport<?> viewport, long everyMs) {
        if (!ENABLED) {
            return;
        }
        long now = System.currentTimeMillis();
        // Example: with everyMs 5000, a call 3000 ms after the last report returns without
        // logging.
        if (now - saidAt < everyMs) {
            return;
        }
        Vector4f[] planes = viewport.frustumPlanes;
        long[] plan = CoarseRings.plan();
        // Checked before saidAt is set, so a missing frustum or empty plan does not use up the
        // interval and the next call tries again; six planes are required because all six are
        // logged.
        if (planes == null || planes.length < 6 || plan.length == 0) {
            return;
        }
        saidAt = now;
        VoxySeedGen.LOGGER.info("Voxy SeedGen frustum probe: camera section {},{},{} inner {},{},{}",
                viewport.section.x, viewport.section.y, viewport.section.z,
                viewport.innerTranslation.x, viewport.innerTranslation.y, viewport.innerTranslation.z);
        for (int p = 0; p < 6; p++) {
            VoxySeedGen.LOGGER.info("Voxy SeedGen frustum probe: plane {} = ({}, {}, {}) w {}",
                    p, planes[p].x, planes[p].y, planes[p].z, planes[p].w);
        }

        int[] total = new int[16];
        int[] pass = new int[16];
        for (long entry : plan) {
            // Levels outside 0 to 15 are skipped, since the per-level arrays hold sixteen slots.
            int level = WorldEngine.getLevel(entry);
            if (level < 0 || level >= 16) {
                continue;
            }
            total[level]++;
            boolean culled = culled(planes, viewport, entry, level);
            if (!culled) {
                pass[level]++;
            }
        }
        // Its log lines come out before the summary line built below.
        coverage(plan);

        StringBuilder line = new StringBuilder("Voxy SeedGen frustum probe, level: in view/planned:");
        for (int level = 0; level < 16; level++) {
            // Only levels with planned sections appear, for example "  5: 120/300".
            if (total[level] == 0) {
                continue;
            }
            line.append("  ").append(level).append(": ")
                    .append(pass[level]).append('/').append(total[level]);
        }
        VoxySeedGen.LOGGER.info(line.toString());
    }

    /**
     * Whether the rooted sections of the plan stand over every sampled point
     * outside Voxy's own ring, both swept across the outside and along each
     * band boundary. Logs the count of misses and the first few of them.
     */
    private static void coverage(long[] plan) {
        // Only sections that CoarseRings.worthRooting accepts count as standing over a point.
        LongOpenHashSet rooted = new LongOpenHashSet(plan.length);
        for (long id : plan) {
            if (CoarseRings.worthRooting(id)) {
                rooted.add(id);
            }
        }

        double reach = CoarseRings.reachBlocks();
        // With no positive reach there is nothing to sample, and no coverage line is logged.
        if (reach <= 0) {
            return;
        }

        double[][] bands = CoarseLevels.bands(CoarseRings.reachBlocks());
        int misses = 0;
        int samples = 0;
        StringBuilder first = new StringBuilder();

        /*
         * Every point between Voxy's own ring and the reach, in both axes and
         * all four quadrants, at a few fractions across.
         */
        for (double frac = 0.0; frac <= 1.0; frac += 0.25) {
            // The distance grows by 2% per step. Starting at 60% of Voxy's ring ensures that even
            // the diagonal samples (frac 1, about 1.41 times away) begin inside the ring, so the
            // first points just outside it are sampled; the points still inside are dropped below.
            for (double away = RenderReach.voxyRingBlocks() * 0.6; away < reach; away *= 1.02) {
                for (int quad = 0; quad < 4; quad++) {
                    // Quadrants 0 and 1 take positive x, quadrants 0 and 2 take positive z; the
                    // swap loop then mirrors each point across the diagonal.
                    long bx = (long) (away * (quad < 2 ? 1 : -1));
                    long bz = (long) (away * frac * (quad % 2 == 0 ? 1 : -1));
                    for (int swap = 0; swap < 2; swap++) {
                        long wx = swap == 0 ? bx : bz;
                        long wz = swap == 0 ? bz : bx;
                        if (Math.sqrt((double) wx * wx + (double) wz * wz) <= RenderReach.voxyRingBlocks()) {
                            continue;
                        }
                        samples++;
                        if (!covered(rooted, wx, wz)) {
                            misses++;
                            // The cap is checked before appending, so the text may run somewhat
                            // past 400 characters, but it stops growing after that.
                            if (first.length() < 400) {
                                first.append(" [").append(wx).append(',').append(wz).append(']');
                                // For each early miss, ask why levels 5 to 7 at y 0 and -1 were
                                // not rooted; a section's coordinate is the block shifted right by
                                // level plus 5, so block 100000 at level 5 is section 97.
                                for (int l = 5; l <= 7; l++) {
                                    int shift = l + 5;
                                    for (int y = 0; y >= -1; y--) {
                                        first.append(" L").append(l).append("y").append(y).append("=")
                                                .append(CoarseRings.whyNotRooted(WorldEngine.getWorldSectionId(
                                                        l, (int) (wx >> shift), y, (int) (wz >> shift))));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        /*
         * ...and along the square around every band boundary, a few
         * half-sections either side of it.
         */
        for (int b = 0; b < bands.length; b++) {
            int level = CoarseLevels.FIRST + b;
            // An empty or inverted band has no boundary to check.
            if (bands[b][1] <= bands[b][0]) {
                continue;
            }
            for (int edge = 0; edge < 2; edge++) {
                double r = edge == 0 ? bands[b][0] : bands[b][1];
                for (double off = -1.5; off <= 1.5; off += 0.5) {
                    // Seven rings per edge, from 1.5 sections inside the boundary to 1.5 outside
                    // in half-section steps.
                    long ring = (long) (r + off * CoarseLevels.sectionBlocks(level));
                    if (ring <= 0 || ring > reach) {
                        continue;
                    }
                    // Samples lie at least 1024 blocks apart along an edge, and half a section
                    // apart for larger sections.
                    long step = Math.max(1024, CoarseLevels.sectionBlocks(level) / 2);
                    for (long t = -ring; t <= ring; t += step) {
                        for (int side = 0; side < 4; side++) {
                            // Sides 0 and 1 are the edges at x equal to plus and minus ring, sides
                            // 2 and 3 those at z; t walks along the edge, so the corners lie
                            // further out than ring.
                            long wx = side == 0 ? ring : side == 1 ? -ring : t;
                            long wz = side == 0 || side == 1 ? t : side == 2 ? ring : -ring;
                            double euclid = Math.sqrt((double) wx * wx + (double) wz * wz);
                            if (euclid <= RenderReach.voxyRingBlocks()) {
                                continue;
                            }
                            samples++;
                            if (!covered(rooted, wx, wz)) {
                                misses++;
                                if (first.length() < 160) {
                                    first.append(" [").append(wx).append(',').append(wz).append("]@L").append(level);
                                }
                            }
                        }
                    }
                }
            }
        }

        if (misses == 0) {
            VoxySeedGen.LOGGER.info("Voxy SeedGen coverage: all {} samples along every band boundary have a rooted section over them", samples);
        } else {
            VoxySeedGen.LOGGER.warn("Voxy SeedGen coverage: {} of {} samples along the band boundaries have NO rooted section:{}",
                    misses, samples, first);
        }
    }

    /** Whether anything the rings build stands over a block, at any level. */
    private static boolean covered(LongOpenHashSet rooted, long wx, long wz) {
        // Levels 5 to 15 at section y 0 and -1 are tried. The arithmetic shift floors negative
        // blocks, so block -1 falls in section -1 rather than 0.
        for (int level = 5; level <= 15; level++) {
            int shift = level + 5;
            int sx = (int) (wx >> shift);
            int sz = (int) (wz >> shift);
            for (int sy = 0; sy >= -1; sy--) {
                if (rooted.contains(WorldEngine.getWorldSectionId(level, sx, sy, sz))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether a section lies wholly behind any of the first five frustum planes. */
    private static boolean culled(Vector4f[] planes, Viewport<?> viewport, long entry, int level) {
        // Section coordinates are scaled by the level into level-0 sections, made relative to the
        // camera section, and turned into blocks by the shift of 5; innerTranslation then places
        // the box's minimum corner relative to the camera.
        int ox = ((WorldEngine.getX(entry) << level) - viewport.section.x) << 5;
        int oy = ((WorldEngine.getY(entry) << level) - viewport.section.y) << 5;
        int oz = ((WorldEngine.getZ(entry) << level) - viewport.section.z) << 5;
        float x = ox - viewport.innerTranslation.x;
        float y = oy - viewport.innerTranslation.y;
        float z = oz - viewport.innerTranslation.z;
        float size = 32 << level;
        for (int p = 0; p < 5; p++) {
            Vector4f plane = planes[p];
            // For each plane, take the box corner furthest along the plane's normal. If even that
            // corner gives a negative distance, the whole box lies behind the plane. Only planes 0
            // to 4 are tested.
            float d = plane.x * (x + (plane.x < 0 ? 0 : size))
                    + plane.y * (y + (plane.y < 0 ? 0 : size))
                    + plane.z * (z + (plane.z < 0 ? 0 : size))
                    + plane.w;
            if (d < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the same camera-relative box as culled, so its distances match the decision culled
     * would make.
     */
    private static void probe(Vector4f[] planes, Viewport<?> viewport, long entry, int level) {
        int ox = ((WorldEngine.getX(entry) << level) - viewport.section.x) << 5;
        int oy = ((WorldEngine.getY(entry) << level) - viewport.section.y) << 5;
        int oz = ((WorldEngine.getZ(entry) << level) - viewport.section.z) << 5;
        float x = ox - viewport.innerTranslation.x;
        float y = oy - viewport.innerTranslation.y;
        float z = oz - viewport.innerTranslation.z;
        float size = 32 << level;
        StringBuilder line = new StringBuilder();
        int culledBy = -1;
        for (int p = 0; p < 6; p++) {
            Vector4f plane = planes[p];
            float cx = x + (plane.x < 0 ? 0 : size);
            float cy = y + (plane.y < 0 ? 0 : size);
            float cz = z + (plane.z < 0 ? 0 : size);
            float d = plane.x * cx + plane.y * cy + plane.z * cz + plane.w;
            line.append(' ').append(p).append(':').append(String.format("%.0f", d));
            // Records the first of planes 0 to 4 that puts the box behind; plane 5 is logged but
            // never culls.
            if (d < 0 && p < 5 && culledBy < 0) {
                culledBy = p;
            }
        }
        VoxySeedGen.LOGGER.info("Voxy SeedGen frustum probe: level {} at [{},{},{}] base [{},{},{}] size {} -> {}{}",
                level, WorldEngine.getX(entry), WorldEngine.getY(entry), WorldEngine.getZ(entry),
                (long) x, (long) y, (long) z, (long) size,
                culledBy < 0 ? "kept" : "CULLED by plane " + culledBy, line);
    }
}
