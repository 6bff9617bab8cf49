package mobius.voxyseedgen.sample;

import java.util.concurrent.atomic.AtomicLong;

import mobius.voxyseedgen.VoxySeedGen;
import mobius.voxyseedgen.terrain.ColumnProfile;

/// Counts the surface search's work: evaluations per column, descent steps
/// and climb steps. The per-column evaluation count is kept per thread and
/// folded into the shared totals when the column ends, and the averages are
/// logged every `REPORT_EVERY` columns. Does nothing unless
/// `ColumnProfile.ENABLED`.
public final class SearchCost {
    private static final long REPORT_EVERY = 200_000;
    /**
     * A one-element array per thread lets the count be bumped in place without boxing.
     */
    private static final ThreadLocal<int[]> PER_COLUMN = ThreadLocal.withInitial(() -> new int[1]);
    private static final AtomicLong COLUMNS = new AtomicLong();
    private static final AtomicLong EVALUATIONS = new AtomicLong();
    private static final AtomicLong DESCENTS = new AtomicLong();
    private static final AtomicLong CLIMBS = new AtomicLong();
    private static final AtomicLong CLIMBED_COLUMNS = new AtomicLong();

    private SearchCost() {}

    /// One density evaluation by the current thread's current column.
    public static void countEvaluation() {
        // Counts stay per thread until `endColumn`, so other threads' columns never mix into this
        // one.
        if (ColumnProfile.ENABLED) PER_COLUMN.get()[0]++;
    }

    /// One descent step of the search.
    public static void countDescent() {
        if (ColumnProfile.ENABLED) DESCENTS.incrementAndGet();
    }

    /// One climb step of the search.
    public static void countClimb() {
        if (ColumnProfile.ENABLED) CLIMBS.incrementAndGet();
    }

    /// Ends the current thread's column: folds its evaluation count into the
    /// totals and logs a progress line every REPORT_EVERY columns.
    public static void endColumn() {
        if (!ColumnProfile.ENABLED) return;
        int[] perColumn = PER_COLUMN.get();
        EVALUATIONS.addAndGet(perColumn[0]);
        // Cleared after folding, so the thread's next column starts from zero.
        perColumn[0] = 0;
        long columns = COLUMNS.incrementAndGet();
        // `incrementAndGet` hands each value to exactly one thread, so each multiple is logged
        // once. The totals are read one at a time while other threads keep adding, so the logged
        // averages are approximate.
        if (columns % REPORT_EVERY == 0) {
            VoxySeedGen.LOGGER.info("[search] {} columns | {} evaluations each | {} descent steps | {} climb steps",
                    columns,
                    String.format("%.2f", (double) EVALUATIONS.get() / columns),
                    String.format("%.2f", (double) DESCENTS.get() / columns),
                    String.format("%.3f", (double) CLIMBS.get() / columns));
        }
    }
}
