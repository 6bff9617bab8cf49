package mobius.voxyseedgen.sample;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import mobius.voxyseedgen.VoxySeedGen;
import mobius.voxyseedgen.terrain.ColumnProfile;

/**
 * Validation of surface estimates against the exact column surface. Counts how often, and by how much, the
 * search and the other variants land wrong on sampled columns.
 *
 * Sampling is on when column profiling is enabled, otherwise opt-in with -Dvoxyseedgen.checkSurface=N (one
 * column in N per thread). Results go to the game log under the prefix "[surface]"; state is static.
 */
public final class MarginCheck {

    /**
     * Set to 64 when profiling is on, whatever the property says. Otherwise the property decides,
     * and 0 or less turns sampling off.
     */
    private static final int SAMPLE_EVERY = ColumnProfile.ENABLED ? 64
        : Integer.getInteger("voxyseedgen.checkSurface", 0);
    private static final long REPORT_EVERY = 1000;
    private static final int LOGGED_IN_FULL = 12;

    // Per-thread column counter, so sampling needs no coordination between workers.
    private static final ThreadLocal<int[]> COUNTER = ThreadLocal.withInitial(() -> new int[1]);
    private static final AtomicLong SAMPLES = new AtomicLong();
    private static final AtomicLong SEARCH_WRONG = new AtomicLong();
    private static final AtomicLong SEARCH_ERROR = new AtomicLong();
    private static final AtomicLong SEARCH_WORST = new AtomicLong();
    private static final AtomicLong OLD_SEARCH_WRONG = new AtomicLong();
    private static final AtomicLong SKY_SCAN_WRONG = new AtomicLong();
    private static final AtomicLong NO_MARGIN_WRONG = new AtomicLong();
    private static final AtomicLong HALF_MARGIN_WRONG = new AtomicLong();
    private static final AtomicInteger LOGGED = new AtomicInteger();

    private MarginCheck() {
    }

    /** True for every SAMPLE_EVERY-th column on this thread; always false when sampling is off. */
    public static boolean sampleThisColumn() {
        if (SAMPLE_EVERY <= 0) {
            return false;
        }
        final int[] counter = COUNTER.get();
        // Counting is per thread, so the columns picked depend on how work is split among threads.
        counter[0]++;
        return counter[0] % SAMPLE_EVERY == 0;
    }

    /**
     * Records one sampled column: the exact surface and each estimate, logging the first few search misses
     * in full and a summary every REPORT_EVERY samples.
     */
    public static void record(
        final int x, final int z, final int exact, final int search, final int oldSearch, final int skyScan,
        final int noMargin, final int halfMargin, final int lowestEstimate, final int highestEstimate
    ) {
        // Only the search gets its error size and worst case recorded; the other variants are just
        // counted as wrong.
        if (search != exact) {
            final int error = Math.abs(search - exact);
            SEARCH_WRONG.incrementAndGet();
            SEARCH_ERROR.addAndGet(error);
            SEARCH_WORST.accumulateAndGet(error, Math::max);
            // getAndIncrement limits full logging to the first LOGGED_IN_FULL misses across all
            // threads.
            if (LOGGED.getAndIncrement() < LOGGED_IN_FULL) {
                VoxySeedGen.LOGGER.info(
                    "[surface] at {}, {}: exact {}, search {}, old search {}, sky scan {}, estimates {} to {}",
                    x, z, exact, search, oldSearch, skyScan, lowestEstimate, highestEstimate
                );
            }
        }
        if (oldSearch != exact) {
            OLD_SEARCH_WRONG.incrementAndGet();
        }
        if (skyScan != exact) {
            SKY_SCAN_WRONG.incrementAndGet();
        }
        if (noMargin != exact) {
            NO_MARGIN_WRONG.incrementAndGet();
        }
        if (halfMargin != exact) {
            HALF_MARGIN_WRONG.incrementAndGet();
        }

        // The thread that brings the total to a multiple of REPORT_EVERY logs the summary.
        final long samples = SAMPLES.incrementAndGet();
        if (samples % REPORT_EVERY == 0) {
            // The mean error is over wrong columns only: 30 blocks of error over 12 misses prints
            // 2.5, and with no misses it prints "-".
            final long wrong = SEARCH_WRONG.get();
            VoxySeedGen.LOGGER.info(
                "[surface] {} checked against the exact surface | wrong: search {} (mean {} blocks, worst {}), old search {}, sky scan {}, no margin {}, half margin {}",
                samples, wrong,
                wrong == 0 ? "-" : String.format("%.1f", (double) SEARCH_ERROR.get() / wrong),
                SEARCH_WORST.get(), OLD_SEARCH_WRONG.get(), SKY_SCAN_WRONG.get(),
                NO_MARGIN_WRONG.get(), HALF_MARGIN_WRONG.get()
            );
        }
    }
}
