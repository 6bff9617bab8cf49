package mobius.voxyseedgen.terrain;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.Noises;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Where a frozen ocean grows its ice. The pillars are read from the iceberg noises, the biome's melt test
 * and a per-column random, and each column is kept as runs of ice with snow on top.
 */
public final class FrozenOceanIce {
    /** Off when the system property {@code voxyseedgen.frozenOceanIce} is {@code "false"}. */
    public static final boolean ENABLED = !"false".equalsIgnoreCase(System.getProperty("voxyseedgen.frozenOceanIce", "true"));

    private static final double PILLAR_SCALE = 1.28;
    private static final double ROOF_SCALE = 1.17;
    private static final double ROOF_HEIGHT = 1.5;
    private static final double SURFACE_SCALE = 8.25;
    private static final double PILLAR_HEIGHT = 15.0;
    private static final double NOTHING_BELOW = 1.8;

    private static final BlockState PACKED_ICE = Blocks.f_50354_.m_49966_();
    private static final BlockState SNOW_BLOCK = Blocks.f_50127_.m_49966_();

    private final NormalNoise surfaceNoise;
    private final NormalNoise pillarNoise;
    private final NormalNoise pillarRoofNoise;
    private final PositionalRandomFactory columnRandom;
    private final int seaLevel;

    private FrozenOceanIce(NormalNoise surfaceNoise, NormalNoise pillarNoise, NormalNoise pillarRoofNoise,
        PositionalRandomFactory columnRandom, int seaLevel) {
        this.surfaceNoise = surfaceNoise;
        this.pillarNoise = pillarNoise;
        this.pillarRoofNoise = pillarRoofNoise;
        this.columnRandom = columnRandom;
        this.seaLevel = seaLevel;
    }

    /**
     * @return The noises this function is read from, or {@code null} when they cannot be read.
     */
    public static FrozenOceanIce read(RandomState randomState, NoiseGeneratorSettings settings, long seed) {
        try {
            // Any runtime or linkage failure while reading the noises yields null. Callers must
            // take null as no ice.
            return new FrozenOceanIce(randomState.m_224560_(Noises.f_189264_), randomState.m_224560_(Noises.f_189262_), randomState.m_224560_(Noises.f_189263_), settings.m_188893_().m_224687_(seed).m_188582_(), settings.f_64444_());
        } catch (RuntimeException | LinkageError unreadable) {
            return null;
        }
    }

    /**
     * @return Whether a column under this biome can grow ice at all.
     */
    public static boolean carriesIce(Holder<Biome> biome) {
        return biome.m_203565_(Biomes.f_48211_) || biome.m_203565_(Biomes.f_48172_);
    }

    /**
     * One column's ice runs as bottom and exclusive top pairs, bottom first, with the lowest snow block and
     * the highest ice block. Reused between calls.
     */
    public static final class Column {
        /**
         * Room for 16 runs. Runs found after that are dropped by addRun.
         */
        public final int[] runs = new int[32];
        public int runCount;
        /**
         * The sentinels mean no snow and no ice.
         */
        public int snowFrom = Integer.MAX_VALUE;
        public int top = Integer.MIN_VALUE;

        void clear() {
            runCount = 0;
            snowFrom = Integer.MAX_VALUE;
            top = Integer.MIN_VALUE;
        }

        public boolean isEmpty() {
            return runCount == 0;
        }
    }

    /**
     * Where the ice stands in one column.
     *
     * @param seabedY The top of the column's seabed; water fills the column above it up to sea level.
     * @param floorY The lowest height tested for ice.
     */
    public void at(int x, int z, int seabedY, int floorY, Holder<Biome> biome, BlockPos.MutableBlockPos pos, Column out) {
        out.clear();

        double amplitude = Math.min(Math.abs(surfaceNoise.m_75380_(x, 0.0, z) * SURFACE_SCALE), pillarNoise.m_75380_(x * PILLAR_SCALE, 0.0, z * PILLAR_SCALE) * PILLAR_HEIGHT);
        // A negative pillar noise makes the amplitude negative, so such columns also stop here.
        if (amplitude <= NOTHING_BELOW) {
            return;
        }

        double roofNoise = Math.abs(pillarRoofNoise.m_75380_(x * ROOF_SCALE, 0.0, z * ROOF_SCALE) * ROOF_HEIGHT);
        // Amplitude 3 gives 10.8. A roof noise of 0.5 gives ceil(20) + 14 = 34, so the top is 10.8
        // above sea level.
        double topY = Math.min(amplitude * amplitude * 1.2, Math.ceil(roofNoise * 40.0) + 14.0);
        if (biome.m_203334_().m_198908_(pos.m_122178_(x, seaLevel, z))) {
            topY -= 2.0;
        }

        double top = 0.0;
        double bottom = 0.0;
        if (topY > 2.0) {
            // With sea level 63 and topY 10.8, the keel reaches down to 45.2 and the pillar up to
            // 73.8.
            bottom = seaLevel - topY - 7.0;
            // When topY is 2 or less, bottom stays 0, which the keel test below reads as no keel.
            top = topY + seaLevel;
        }

        // The column's own random decides the snow cap and which blocks of the pillar are left out, drawn
        // in a fixed order from the top down.
        RandomSource random = columnRandom.m_213715_(x, 0, z);
        // Snow depth is 2 to 5, and the snow line is 18 to 27 above sea level. These two draws
        // must come before the loop's draws.
        int snowDepth = 2 + random.m_188503_(4);
        int snowAbove = seaLevel + 18 + random.m_188503_(10);

        int snowPlaced = 0;
        int from = Math.max(seabedY, (int) top + 1);
        int runBottom = Integer.MIN_VALUE;
        int runTop = Integer.MIN_VALUE;
        boolean above;
        boolean below;
        for (int y = from; y >= floorY; y--) {
            above = y >= seaLevel;
            // The keel never reaches into the seabed or below it.
            below = y <= seaLevel && y > seabedY;

            // From sea level up the pillar rises to its top; below it the keel reaches down into the water.
            if (((above && y < (int) top && random.m_188500_() > 0.01)
                || (below && y > (int) bottom && y < seaLevel && bottom != 0.0 && random.m_188500_() > 0.15))) {
                // The highest blocks above the snow line become snow.
                if (snowPlaced <= snowDepth && y > snowAbove) {
                    // The test is <=, so up to snowDepth + 1 blocks become snow, e.g. 3 when the
                    // depth is 2.
                    snowPlaced++;
                    out.snowFrom = Math.min(out.snowFrom, y);
                }
                out.top = Math.max(out.top, y);

                // Runs are built from the top down, with an exclusive top one above the first
                // block. A gap closes the run, and the current height begins the next one.
                if (runBottom == Integer.MIN_VALUE) {
                    runTop = y + 1;
                    runBottom = y;
                } else if (y == runBottom - 1) {
                    runBottom = y;
                } else {
                    runBottom = addRun(out, runBottom, runTop, y);
                    runTop = y + 1;
                }
            }
        }

        // Flushes the last open run; its next bottom is never used.
        if (runBottom != Integer.MIN_VALUE) {
            addRun(out, runBottom, runTop, Integer.MIN_VALUE);
        }

        // Runs were recorded top first. This puts them bottom first, as Column promises.
        reverse(out);
    }

    /**
     * The column as spans of packed ice and snow, or {@code null} when it holds no ice.
     *
     * @param seabedY The top of the column's seabed; no ice is read below it.
     * @param minY The height the spans are measured from.
     */
    public TreeTemplate.Column columnAt(int x, int z, int seabedY, int minY, Holder<Biome> biome, BlockPos.MutableBlockPos pos, Column scratch) {
        at(x, z, seabedY, seabedY, biome, pos, scratch);
        if (scratch.isEmpty()) {
            return null;
        }

        List<TreeTemplate.Span> spans = new ArrayList<>(scratch.runCount);
        for (int index = 0; index + 1 < scratch.runCount; index += 2) {
            int bottom = scratch.runs[index];
            int topOfRun = scratch.runs[index + 1];
            // Packed under, snow on top, and a run that stands wholly above the snow fence is all snow.
            int snowFrom = Math.max(bottom, Math.min(topOfRun, scratch.snowFrom));
            if (snowFrom > bottom) {
                spans.add(new TreeTemplate.Span(bottom - minY, snowFrom - minY, PACKED_ICE));
            }
            if (topOfRun > snowFrom) {
                spans.add(new TreeTemplate.Span(snowFrom - minY, topOfRun - minY, SNOW_BLOCK));
            }
        }
        if (spans.isEmpty()) {
            return null;
        }

        // The height is exclusive, one above the highest ice block.
        return new TreeTemplate.Column(spans.toArray(new TreeTemplate.Span[0]), scratch.top + 1 - minY);
    }

    /** Records a finished run, if there is room, and returns the bottom of the next one. */
    private static int addRun(Column out, int bottom, int top, int nextBottom) {
        if (out.runCount + 2 <= out.runs.length) {
            out.runs[out.runCount++] = bottom;
            out.runs[out.runCount++] = top;
        }

        return nextBottom;
    }

    private static void reverse(Column out) {
        // runCount is always even, so j always starts on the last bottom-and-top pair.
        for (int i = 0, j = out.runCount - 2; i < j; i += 2, j -= 2) {
            int bottom = out.runs[i];
            int topOfRun = out.runs[i + 1];

            out.runs[i] = out.runs[j];
            out.runs[i + 1] = out.runs[j + 1];

            out.runs[j] = bottom;
            out.runs[j + 1] = topOfRun;
        }
    }
}
