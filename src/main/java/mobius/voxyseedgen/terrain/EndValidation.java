/*
 * Checks the End's terrain against the sampler's terrain at a set of columns. It picks columns at
 * random angles and 400 to 3999 blocks from the origin, and for each it splits the generator's
 * base noise column into inclusive runs of solid blocks. It then compares those runs with the runs
 * that EndColumns.stackedRunsForCheck derives from a SeedColumnSampler built from the same random
 * state and noise settings. Mismatches are tallied by which top run ends higher, the first few are
 * printed in detail, and a summary line follows the loop.
 */
package mobius.voxyseedgen.terrain;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import mobius.voxyseedgen.VoxySeedGen;
import mobius.voxyseedgen.sample.SeedColumnSampler;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Compares the End generator's base noise columns with the sampler's stacked solid runs
 * at random points around spawn, and logs how often they agree.
 */
public final class EndValidation {
    /**
     * Caps the detailed log lines; mismatches past this cap still count toward the summary
     * tallies.
     */
    private static final int SHOWN = 12;

    private EndValidation() {
    }

    /**
     * Returns early when the generator is not noise-based, because the sampler needs its noise
     * settings. A samples value of zero or below draws no columns but still logs the summary.
     */
    public static void run(ServerLevel end, int samples) {
        ChunkGenerator generator = end.m_7726_().m_8481_();
        if (!(generator instanceof NoiseBasedChunkGenerator noise)) {
            VoxySeedGen.LOGGER.info("[endcheck] the End is not noise-based: {}",
                    generator.getClass().getName());
            return;
        }
        RandomState randomState = end.m_7726_().m_214994_();
        NoiseGeneratorSettings settings = noise.m_224341_().m_203334_();
        SeedColumnSampler sampler =
                SeedColumnSampler.create(randomState, settings, generator.m_62218_());
        int minY = sampler.minY();
        int maxY = sampler.maxY();
        // Filled by stackedRunsForCheck with bottom/top pairs, with run r at 2r and 2r+1, so it
        // holds 32 pairs; the call returns the pair count.
        int[] ours = new int[64];
        // A fixed seed makes every call visit the same columns, so results can be compared between
        // runs.
        Random random = new Random(3661L);
        int withTerrain = 0;
        int matching = 0;
        int shown = 0;
        int ourHigher = 0;
        int ourLower = 0;
        for (int i = 0; i < samples; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            int distance = 400 + random.nextInt(3600);
            // The casts truncate toward zero; angle 0 with distance 400 gives (400, 0).
            int x = (int) (Math.cos(angle) * distance);
            int z = (int) (Math.sin(angle) * distance);
            NoiseColumn column = generator.m_214184_(x, z, end, randomState);
            List<int[]> real = new ArrayList<>();
            // MIN_VALUE marks that no run is currently open.
            int runBottom = Integer.MIN_VALUE;
            for (int y = minY; y < maxY; y++) {
                boolean solid = solid(column.m_183556_(y));
                if (solid && runBottom == Integer.MIN_VALUE) {
                    runBottom = y;
                } else if (!solid && runBottom != Integer.MIN_VALUE) {
                    // Bounds are inclusive: solid at 10..14 with air at 15 yields {10, 14}.
                    real.add(new int[] {runBottom, y - 1});
                    runBottom = Integer.MIN_VALUE;
                }
            }
            // A run still open at the top is closed at maxY - 1.
            if (runBottom != Integer.MIN_VALUE) {
                real.add(new int[] {runBottom, maxY - 1});
            }
            int count = EndColumns.stackedRunsForCheck(sampler, x, z, minY, maxY, ours);
            // Columns empty on both sides are skipped and do not count toward withTerrain.
            if (real.isEmpty() && count == 0) {
                continue;
            }
            withTerrain++;
            boolean same = real.size() == count;
            // Runs are paired by index, and each bound gets 2 blocks of slack; real 50..60 against
            // ours 52..58 matches.
            for (int r = 0; same && r < count; r++) {
                same = Math.abs(real.get(r)[0] - ours[2 * r]) <= 2
                        && Math.abs(real.get(r)[1] - ours[2 * r + 1]) <= 2;
            }
            if (same) {
                matching++;
                continue;
            }
            // Tally which side's topmost solid run ends higher.
            int realTop = real.isEmpty() ? Integer.MIN_VALUE : real.get(real.size() - 1)[1];
            // A side with no runs gets MIN_VALUE, so any run on the other side counts as higher;
            // equal tops add to neither tally.
            int ourTop = count == 0 ? Integer.MIN_VALUE : ours[2 * count - 1];
            if (ourTop > realTop) {
                ourHigher++;
            } else if (ourTop < realTop) {
                ourLower++;
            }
            // Because of the post-increment, the first SHOWN (12) mismatches are printed.
            if (shown++ >= SHOWN) {
                continue;
            }
            StringBuilder line = new StringBuilder("[endcheck] ").append(x).append(", ")
                    .append(z).append("  real:");
            for (int[] run : real) {
                line.append(' ').append(run[0]).append("..").append(run[1]);
            }
            line.append("  ours:");
            for (int k = 0; k < count; k++) {
                line.append(' ').append(ours[2 * k]).append("..").append(ours[2 * k + 1]);
            }
            // Our density and the real column at about a dozen heights, ours first.
            line.append("  density:");
            // With minY 0 and maxY 256, the step is 256 / 12 = 21, giving y = 255, 234, ..., 3,
            // which is 13 samples; Math.max keeps very short ranges from looping forever.
            for (int y = maxY - 1; y >= minY; y -= Math.max(1, (maxY - minY) / 12)) {
                line.append(' ').append(y).append('=')
                        .append(sampler.solidAt(x, y, z) ? '#' : '.')
                        .append(solid(column.m_183556_(y)) ? '#' : '.');
            }
            VoxySeedGen.LOGGER.info(line.toString());
        }
        VoxySeedGen.LOGGER.info("[endcheck] {} columns, {} with terrain, {} matching "
                        + "within 2 blocks; of the rest our top is higher in {} and "
                        + "lower in {}; world y {}..{}",
                samples, withTerrain, matching, ourHigher, ourLower, minY, maxY);
    }

    /**
     * The same test feeds both the real run split and the real half of the density printout.
     */
    private static boolean solid(BlockState state) {
        return !state.m_60795_() && state.m_60819_().m_76178_();
    }
}
