package mobius.voxyseedgen.sample;

/**
 * The vertical band a layered search scans around a column's preliminary
 * estimate: how far above it a surface may stand and how far below it a gap
 * open to the sky may reach, measured on a sparse grid of probe columns with a
 * safety margin on both.
 */
public record TerrainLayers(int reachUp, int reachDown) {
    private static final int GRID = 16;
    private static final int SPACING = 181;
    private static final int GAP_SAMPLES = 2;
    private static final int CELLS_BELOW = 8;
    private static final int SAFETY_CELLS = 2;

    /**
     * Measures the band over a 16 by 16 grid of probe columns around the origin.
     */
    public static TerrainLayers probe(SeedHeightSampler heights) {
        int step = heights.cellHeight();
        int minY = heights.minY();
        int top = heights.maxY() - 1;
        int seaLevel = heights.seaLevel();
        int up = 0;
        int down = 0;
        for (int i = 0; i < GRID; i++) {
            for (int j = 0; j < GRID; j++) {
                // Probe columns run from -1448 to 1267 on both axes.
                int x = (i - GRID / 2) * SPACING;
                int z = (j - GRID / 2) * SPACING;
                int estimate = heights.preliminaryHeight(x, z);
                // Scanning goes eight cells below the lower of the estimate and sea level.
                int bottom = Math.max(minY, Math.min(estimate, seaLevel) - CELLS_BELOW * step);
                boolean groundSeen = false;
                int afterGround = Integer.MIN_VALUE;
                for (int y = top; y >= bottom; y -= step) {
                    if (heights.solidAt(x, y, z)) {
                        if (!groundSeen) {
                            groundSeen = true;
                            // Only the highest first-ground offset is kept, and up never drops
                            // below zero.
                            up = Math.max(up, y - estimate);
                        } else if (afterGround != Integer.MIN_VALUE && afterGround - y >= GAP_SAMPLES * step && afterGround >= seaLevel) {
                            // only gaps of at least two samples whose top is at or above sea level count,
                            // measured down to the solid floor the gap reaches
                            down = Math.max(down, estimate - y);
                        }
                        // Any solid sample closes the current gap.
                        afterGround = Integer.MIN_VALUE;
                    } else if (groundSeen && afterGround == Integer.MIN_VALUE) {
                        // Records the top air sample of a gap below the first ground.
                        afterGround = y;
                    }
                }
            }
        }
        // Two cells of margin are added to each reach: with up 20 and step 8, reachUp is 36.
        return new TerrainLayers(up + SAFETY_CELLS * step, down + SAFETY_CELLS * step);
    }

    public static String describe(TerrainLayers layers) {
        return layers == null ? "one surface per column" : "layered, islands up to " + layers.reachUp() + " blocks above the surface estimate and gaps down to " + layers.reachDown() + " below it";
    }
}
