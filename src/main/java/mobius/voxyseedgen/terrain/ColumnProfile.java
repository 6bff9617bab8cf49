package mobius.voxyseedgen.terrain;

import java.util.concurrent.atomic.AtomicLong;

import mobius.voxyseedgen.VoxySeedGen;

/**
 * A measurement of where the column time goes, run only when asked for.
 *
 * <p>Everything here is off unless {@code -Dvoxyseedgen.profileColumns=true}. The cost of the switch is
 * one boolean per column.</p>
 *
 * <p>This measures three things, sampled on a fraction of the columns:
 *
 * <ul>
 *     <li>{@code surface}: the surface sampling.</li>
 *     <li>{@code biome}: the biome lookup.</li>
 *     <li>{@code rest}: everything else.</li>
 * </ul></p>
 */
public final class ColumnProfile {
    public static final boolean ENABLED = Boolean.getBoolean("voxyseedgen.profileColumns");

    //Measure one column in this many, per thread.
    private static final int SAMPLE_EVERY = Integer.getInteger("voxyseedgen.profileColumnSample", 64);
    /**
     * This counts sampled columns, not all columns. With the defaults a report comes about every
     * 6.4 million columns.
     */
    private static final long REPORT_EVERY = Integer.getInteger("voxyseedgen.profileColumnReport", 100_000);

    private static final AtomicLong COLUMNS = new AtomicLong();
    private static final AtomicLong SURFACE_NANOS = new AtomicLong();
    private static final AtomicLong BIOME_NANOS = new AtomicLong();
    private static final AtomicLong REST_NANOS = new AtomicLong();

    /**
     * One counter per thread, so picking a sample needs no shared write.
     */
    private static final ThreadLocal<int[]> COUNTER = ThreadLocal.withInitial(() -> new int[1]);

    private ColumnProfile() {
    }

    /** Whether this column is one of the measured ones. */
    public static boolean sampleThisColumn() {
        if (!ENABLED) {
            return false;
        }
        int[] counter = COUNTER.get();
        counter[0]++;
        // With the default of 64, a thread measures its 64th, 128th and so on column.
        return counter[0] % SAMPLE_EVERY == 0;
    }

    /** Adds one sampled column's timings and logs the running totals every {@code REPORT_EVERY} columns. */
    public static void record(long surfaceNanos, long biomeNanos, long restNanos) {
        SURFACE_NANOS.addAndGet(surfaceNanos);
        BIOME_NANOS.addAndGet(biomeNanos);
        REST_NANOS.addAndGet(restNanos);
        long columns = COLUMNS.incrementAndGet();
        // Other threads may add between the three reads below, so one report can be off by a few
        // columns.
        if (columns % REPORT_EVERY == 0) {
            long surface = SURFACE_NANOS.get();
            long biome = BIOME_NANOS.get();
            long rest = REST_NANOS.get();
            // At least 1, so a report whose times are all zero does not divide by zero.
            long total = Math.max(1, surface + biome + rest);
            // The times are the mean per sampled column in microseconds: 2,000,000 ns over 1,000
            // columns prints 2.00.
            VoxySeedGen.LOGGER.info(
                    "[column] {} sampled | surface {}% ({}us) | biome {}% ({}us) | rest {}% ({}us)",
                    columns,
                    100 * surface / total, String.format("%.2f", surface / (double) columns / 1000.0),
                    100 * biome / total, String.format("%.2f", biome / (double) columns / 1000.0),
                    100 * rest / total, String.format("%.2f", rest / (double) columns / 1000.0));
        }
    }
}
