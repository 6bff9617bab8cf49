/*
 * Records each crossing's predicted-versus-bisected error into lock-free atomic counters, so
 * concurrent columns can call record without synchronisation. The running totals are never reset,
 * so each log line summarises every sample since startup.
 */
package mobius.voxyseedgen.sample;

import java.util.concurrent.atomic.AtomicLong;

import mobius.voxyseedgen.VoxySeedGen;

/**
 * Statistics on how close the linear reading of the two densities around a
 * crossing comes to the surface the bisection finds. Enabled with the
 * voxyseedgen.checkCrossing property and logged every {@code REPORT_EVERY}
 * samples.
 */
public final class SurfaceCrossingCheck {
    /**
     * Boolean.getBoolean is true only when the system property equals "true", ignoring case.
     */
    public static final boolean ENABLED = Boolean.getBoolean("voxyseedgen.checkCrossing");
    private static final long REPORT_EVERY = 200_000;
    private static final AtomicLong SAMPLES = new AtomicLong();
    private static final AtomicLong EXACT = new AtomicLong();
    private static final AtomicLong WITHIN_ONE = new AtomicLong();
    private static final AtomicLong TOTAL_ERROR = new AtomicLong();
    private static final AtomicLong WORST_ERROR = new AtomicLong();

    private SurfaceCrossingCheck() {
    }

    public static void record(int solidY, int airY, double solidDensity, double airDensity, double threshold, int searchedSurface) {
        double span = solidDensity - airDensity;
        // A span of zero or less gives no usable line, so that sample is skipped and left out of
        // every count.
        if (span <= 0.0) return;
        double fraction = (solidDensity - threshold) / span;
        // For example, solidY 64, airY 72, densities 0.3 and -0.1 at threshold 0 give fraction
        // 0.75 and predicted 64 + 6 = 70.
        int predicted = solidY + (int) Math.floor(fraction * (airY - solidY));
        int error = Math.abs(predicted - searchedSurface);
        if (error == 0) EXACT.incrementAndGet();
        if (error <= 1) WITHIN_ONE.incrementAndGet();
        TOTAL_ERROR.addAndGet(error);
        WORST_ERROR.accumulateAndGet(error, Math::max);
        long samples = SAMPLES.incrementAndGet();
        // The report fires on every 200,000th sample.
        if (samples % REPORT_EVERY == 0) {
            VoxySeedGen.LOGGER.info("[crossing] {} samples | exact {}% | within 1 block {}% | mean error {} | worst {}", samples, String.format("%.2f", 100.0 * EXACT.get() / samples), String.format("%.2f", 100.0 * WITHIN_ONE.get() / samples), String.format("%.3f", (double) TOTAL_ERROR.get() / samples), WORST_ERROR.get());
        }
    }
}
