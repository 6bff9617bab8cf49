package mobius.voxyseedgen.sample;

import java.util.Arrays;
import java.util.Locale;

import mobius.voxyseedgen.VoxySeedGen;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;

/// Benchmarks `SeedColumnSampler.surfaceHeight` across sampler variants and
/// strides.
///
/// For every stride it logs the fastest of `ROUNDS` rounds per variant, the
/// evaluations and estimates per column, how many surfaces differ from the
/// old variant's, and how many of every `EXACT_EVERY`th column differ from
/// the exact surface. Optionally the new variant is profiled afterwards.
public final class SamplerBench {
    /**
     * Each stride takes every stride-th block along x and z inside a chunk, so all strides here
     * must divide 16. Otherwise `columnsOf` would yield fewer columns than the array it fills.
     */
    private static final int[] STRIDES = {1, 2, 4, 8, 16};
    private static final int ROUNDS = 5;
    private static final int EXACT_EVERY = 8;
    /**
     * Block origins of the measured patches. Each patch spans side times stride blocks along each
     * axis.
     */
    private static final int[][] PATCHES = {
            {-20480, 8192}, {12288, -30720}, {40960, 22528}, {-36864, -14336}};
    /**
     * Used only to warm up, so its columns never feed the timed results.
     */
    private static final int[][] WARM_UP = {{90112, 90112}};
    /// The strides the profile walks, each for `PROFILE_NANOS`.
    private static final int[] PROFILED_STRIDES = {16, 8};
    private static final long PROFILE_NANOS = 10_000_000_000L;
    private static final String PROFILE_THREAD = "VoxySeedGen sampler profile";

    /**
     * Written in `run`'s finally block and never set back to false here. It is volatile so another
     * thread polling `finished()` sees the write.
     */
    private static volatile boolean finished;

    private SamplerBench() {}

    /// Whether the most recent bench run has finished everything, including
    /// the profile.
    public static boolean finished() {
        return finished;
    }

    /// The variants measured against each other.
    private enum Variant {
        OLD("old", false, false),
        COMPILED("compiled", true, false),
        OWN_ESTIMATE("own estimate", false, true),
        NEW("both", true, true),
        REFINED("both, octaves 4 then 8", true, true, 4, 8),
        REFINED_SIX("both, octaves 6", true, true, 6),
        REFINED_EIGHT("both, octaves 8", true, true, 8),
        REFINED_NONE("both, bounds only", true, true, 0);
        final String label;
        final boolean compiled;
        final boolean ownEstimate;
        /// Octave counts per refinement round, handed to `CompiledField.rounds`.
        final int[] rounds;

        /**
         * With no octave counts given, `rounds` is an empty array, not null. `REFINED_NONE` passes
         * an explicit 0 instead, which makes a single round of zero octaves.
         */
        Variant(String label, boolean compiled, boolean ownEstimate, int... rounds) {
            this.label = label;
            this.compiled = compiled;
            this.ownEstimate = ownEstimate;
            this.rounds = rounds;
        }
    }

    /// Runs the measurement, and the profile too when the
    /// `voxyseedgen.benchProfile` property is set; marks the bench finished
    /// either way.
    public static void run(ServerLevel level, int columns) {
        try {
            measure(level, columns);
            if (Boolean.getBoolean("voxyseedgen.benchProfile")) profile(level, columns);
        } catch (RuntimeException | Error failure) {
            VoxySeedGen.LOGGER.error("[bench] failed", failure);
        } finally {
            finished = true;
        }
    }

    /// The noise engine a sampler of either design is assembled from.
    private record World(NoiseGeneratorSettings settings, RandomState randomState, BiomeSource biomes) {
        static World of(ServerLevel level) {
            ChunkGenerator generator = level.m_7726_().m_8481_();
            // Callers take null to mean the dimension cannot be benched.
            if (!(generator instanceof NoiseBasedChunkGenerator noise)) return null;
            return new World(noise.m_224341_().m_203334_(), level.m_7726_().m_214994_(),
                    generator.m_62218_());
        }

        SeedColumnSampler sampler(Variant variant) {
            // This is a static field, so every call overwrites the previous variant's setting.
            // `measure` builds each sampler right before searching with it.
            CompiledField.rounds = variant.rounds;
            SeedColumnSampler sampler = SeedColumnSampler.create(
                    randomState, settings, biomes, null, variant.compiled);
            // Set after `create`, so it applies to this sampler only from here on.
            sampler.terrainHeights().ownEstimateWhenAlone = variant.ownEstimate;
            return sampler;
        }
    }

    private static void measure(ServerLevel level, int columns) {
        World world = World.of(level);
        if (world == null) {
            VoxySeedGen.LOGGER.info("[bench] {} is not noise-based", level.m_46472_().m_135782_());
            return;
        }
        // A compiled field that stops matching vanilla's would not show up
        // as slower, so it is checked against the real one before anything
        // is timed.
        String broken = LodNoiseContext.compiledMismatch(world.randomState(), world.settings());
        VoxySeedGen.LOGGER.info("[bench] compiled fields against vanilla's: {}",
                broken == null ? "no difference" : broken);
        int side = sideFor(columns);
        VoxySeedGen.LOGGER.info("[bench] seed {}, {} columns per stride, {} patches of {} by {}, fastest of {} rounds",
                level.m_7328_(), side * side * PATCHES.length, PATCHES.length, side, side, ROUNDS);
        // Warm up every variant and stride first, or the first variant
        // measured pays for class loading that the others get for free.
        for (int pass = 0; pass < 2; pass++) {
            for (Variant variant : Variant.values()) {
                for (int stride : STRIDES) {
                    search(world.sampler(variant), columnsOf(WARM_UP, side, stride), stride);
                }
            }
        }
        Variant[] variants = Variant.values();
        for (int stride : STRIDES) {
            int[] columnsAt = columnsOf(PATCHES, side, stride);
            int total = columnsAt.length / 2;
            long[] best = new long[variants.length];
            // Starts at MAX_VALUE so the first round's time always replaces it.
            Arrays.fill(best, Long.MAX_VALUE);
            long[] evaluations = new long[variants.length];
            long[] estimates = new long[variants.length];
            int[][] surfacesOf = new int[variants.length][];
            long[] octaves = new long[variants.length];
            String[] settled = new String[variants.length];
            for (int round = 0; round < ROUNDS; round++) {
                for (Variant variant : variants) {
                    SeedColumnSampler sampler = world.sampler(variant);
                    // Reset per run, so the octave and settled counts describe one search.
                    // Evaluations, estimates, octaves, settled lines and surfaces all come from
                    // the last round, while the time is the fastest round's.
                    CompiledField.resetCounts();
                    long started = System.nanoTime();
                    int[] surfaces = search(sampler, columnsAt, stride);
                    best[variant.ordinal()] = Math.min(best[variant.ordinal()], System.nanoTime() - started);
                    evaluations[variant.ordinal()] = sampler.terrainHeights().evaluations;
                    estimates[variant.ordinal()] = sampler.terrainHeights().estimatesTaken;
                    octaves[variant.ordinal()] = CompiledField.octaves;
                    settled[variant.ordinal()] = settledLine();
                    surfacesOf[variant.ordinal()] = surfaces;
                }
            }
            StringBuilder line = new StringBuilder();
            for (Variant variant : variants) {
                int differ = 0;
                // Index 0 is `OLD` because it is declared first, so each variant is compared with
                // `OLD`'s last-round surfaces.
                for (int i = 0; i < total; i++) if (surfacesOf[variant.ordinal()][i] != surfacesOf[0][i]) differ++;
                // Time is per column in microseconds. For example, 2,048,000 ns over 4096 columns
                // is 0.50 us.
                line.append(String.format(Locale.ROOT, " | %s %.2f us, %.2f evaluations, %.2f estimates%s%s%s",
                        variant.label, best[variant.ordinal()] / 1000.0 / total,
                        (double) evaluations[variant.ordinal()] / total,
                        (double) estimates[variant.ordinal()] / total,
                        octaves[variant.ordinal()] == 0 ? "" : String.format(Locale.ROOT, ", %.1f octaves",
                                (double) octaves[variant.ordinal()] / total),
                        settled[variant.ordinal()] == null ? "" : ", settled " + settled[variant.ordinal()],
                        variant == Variant.OLD ? "" : ", " + differ + " differ"));
            }
            // The reference comes from a fresh `OLD` sampler, switched to the same interpolation
            // as the timed runs at this stride.
            SeedColumnSampler exact = world.sampler(Variant.OLD);
            int[] wrong = new int[variants.length];
            int checked = 0;
            // Only every `EXACT_EVERY`th column is checked. For example, 4096 columns give 512
            // checked.
            for (int i = 0; i < total; i += EXACT_EVERY) {
                int surface = exact.exactSurface(columnsAt[2 * i], columnsAt[2 * i + 1], stride);
                checked++;
                for (Variant variant : variants) {
                    if (surfacesOf[variant.ordinal()][i] != surface) wrong[variant.ordinal()]++;
                }
            }
            StringBuilder wrongLine = new StringBuilder();
            for (Variant variant : variants) {
                // The first entry gets no leading comma, which relies on `OLD` being declared
                // first.
                wrongLine.append(variant == Variant.OLD ? "" : ", ").append(variant.label).append(' ')
                        .append(wrong[variant.ordinal()]);
            }
            VoxySeedGen.LOGGER.info("[bench] stride {}{} | wrong of {} checked: {}",
                    stride, line, checked, wrongLine);
        }
        VoxySeedGen.LOGGER.info("[bench] done");
    }

    /// Walks the patches with the `NEW` variant on its own thread for
    /// `PROFILE_NANOS` per profiled stride while the profiler samples it.
    private static void profile(ServerLevel level, int columns) {
        World world = World.of(level);
        if (world == null) return;
        int side = sideFor(columns);
        // The thread is named so that `BenchProfile.report` can pick this worker's samples by
        // name.
        Thread worker = new Thread(() -> {
            for (int stride : PROFILED_STRIDES) {
                int[] columnsAt = columnsOf(PATCHES, side, stride);
                long until = System.nanoTime() + PROFILE_NANOS;
                while (System.nanoTime() < until) search(world.sampler(Variant.NEW), columnsAt, stride);
            }
        }, PROFILE_THREAD);
        BenchProfile.Session session = BenchProfile.start();
        worker.start();
        try {
            worker.join();
        } catch (InterruptedException interrupted) {
            // This restores the interrupt flag. The report still runs on whatever was sampled so
            // far.
            Thread.currentThread().interrupt();
        }
        BenchProfile.report(session, PROFILE_THREAD);
    }

    /// The share of asks settled in each refinement round and the share
    /// worked out in full, or `null` when nothing was counted.
    private static String settledLine() {
        // The `asked` check keeps the percentages below from dividing by zero.
        if (!CompiledField.COUNTING || CompiledField.asked == 0 || CompiledField.walks == 0) return null;
        StringBuilder line = new StringBuilder();
        long settled = 0;
        for (int round = 0; round < CompiledField.settledAt.length; round++) {
            long count = CompiledField.settledAt[round];
            settled += count;
            // Percentages are integer and truncate: 333 of 1000 asks shows as 33%.
            if (count > 0) line.append(line.isEmpty() ? "" : "/").append(100 * count / CompiledField.asked).append('%');
        }
        // The line says "nothing" when no round settled a single ask.
        line.append(line.isEmpty() ? "nothing" : "").append(", ")
                .append(100 * (CompiledField.asked - settled) / CompiledField.asked)
                .append("% worked out in full");
        return line.toString();
    }

    /// The side of each square patch in columns: a power of two, at least
    /// 16, so that all patches together hold about `columns`.
    private static int sideFor(int columns) {
        // For 10000 columns: 10000 / 4 = 2500, the square root is 50, and the highest power of two
        // is 32. That gives 4 patches of 32 by 32, or 4096 columns. Zero or tiny counts fall back
        // to a side of 16.
        return Math.max(16, Integer.highestOneBit((int) Math.sqrt(Math.max(1, columns / PATCHES.length))));
    }

    /// One standard surface query for every column in `columnsAt`.
    private static int[] search(SeedColumnSampler sampler, int[] columnsAt, int stride) {
        int[] surfaces = new int[columnsAt.length / 2];
        for (int i = 0; i < surfaces.length; i++) {
            surfaces[i] = sampler.surfaceHeight(columnsAt[2 * i], columnsAt[2 * i + 1],
                    SampleQuality.STANDARD, stride);
        }
        return surfaces;
    }

    /// Interleaved x, z pairs of every patch at the given stride, walked in
    /// tiles of at most 128 blocks and chunk by chunk within a tile.
    private static int[] columnsOf(int[][] patches, int side, int stride) {
        // Blocks per patch side. Since side is a power of two of at least 16 and stride divides
        // 16, this is a multiple of 16 and each tile holds whole chunks.
        int blocks = side * stride;
        int tile = Math.min(128, blocks);
        // Each patch contributes (blocks / stride) squared, or side squared, x, z pairs, which
        // fills this array exactly.
        int[] columns = new int[2 * side * side * patches.length];
        int at = 0;
        for (int[] patch : patches) {
            for (int tileX = 0; tileX < blocks; tileX += tile) {
                for (int tileZ = 0; tileZ < blocks; tileZ += tile) {
                    for (int chunkX = tileX; chunkX < tileX + tile; chunkX += 16) {
                        for (int chunkZ = tileZ; chunkZ < tileZ + tile; chunkZ += 16) {
                            for (int x = 0; x < 16; x += stride) {
                                for (int z = 0; z < 16; z += stride) {
                                    columns[at++] = patch[0] + chunkX + x;
                                    columns[at++] = patch[1] + chunkZ + z;
                                }
                            }
                        }
                    }
                }
            }
        }
        return columns;
    }
}
