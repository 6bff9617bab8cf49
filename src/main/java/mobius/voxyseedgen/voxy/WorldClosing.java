package mobius.voxyseedgen.voxy;

import me.cortex.voxy.commonImpl.VoxyCommon;
import me.cortex.voxy.commonImpl.VoxyInstance;

import mobius.voxyseedgen.VoxySeedGen;

/**
 * Lets the mixins report world lifecycle to the Voxy layer.
 *
 * When a world closes, the seed fill is told to stop and is waited for.
 * {@link #closing()} returns once it has let go, or with a warning once the wait
 * runs past {@link #WAIT_NANOS}.
 */
public final class WorldClosing {
    /** 5 s: past this the close stops waiting. */
    private static final long WAIT_NANOS = 5_000_000_000L;

    /** A wait shorter than this is not thought worth saying anything about. */
    private static final long WORTH_SAYING_NANOS = 100_000_000L;

    /**
     * Volatile so a thread polling leaving() sees a lifecycle change without taking a lock.
     */
    private static volatile boolean leaving;

    private WorldClosing() {}

    public static boolean leaving() {
        return leaving;
    }

    public static void opened() {
        leaving = false;
    }

    /** Forget the last world's fill progress. */
    public static void closed() {
        FillProgress.forget();
    }

    /** The world's storage is about to be deleted. */
    public static void leavingForDelete() {
        leaving = true;
    }

    /**
     * Ask for the running fill to stop, and wait briefly for it to let go.
     *
     * The wait is bounded, and logs a warning when it runs out.
     */
    public static void closing() {
        // Set before the fill is asked to stop, so leaving() already reads true while it winds
        // down.
        leaving = true;

        if (!SeedFill.stopForWorldClosing()) {
            // Nothing to wait for.
            return;
        }

        long start = System.nanoTime();
        long deadline = start + WAIT_NANOS;

        // Polls every 10 ms until the fill lets go or 5 s pass.
        while (SeedFill.stillWorking()) {
            if (System.nanoTime() >= deadline) {
                VoxySeedGen.LOGGER.warn(
                        "Voxy SeedGen is still writing after {} ms of a world closing; "
                        + "leaving it to finish on its own, which may hold up saving",
                        WAIT_NANOS / 1_000_000);

                return;
            }

            // Each poll gives Voxy a chance to free idle resources the fill may be waiting on.
            prodVoxy();

            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
                // Keeps the interrupt visible to the caller and stops waiting at once.
                Thread.currentThread().interrupt();

                return;
            }
        }

        // This includes the sleeps, so it is only roughly how long the fill took to let go.
        long took = System.nanoTime() - start;
        if (took >= WORTH_SAYING_NANOS) {
            VoxySeedGen.LOGGER.debug("Voxy SeedGen let go of the world in {} ms", took / 1_000_000);
        }
    }

    /** Lets a running Voxy instance release idle resources while we wait. */
    private static void prodVoxy() {
        try {
            VoxyInstance instance = VoxyCommon.getInstance();

            if (instance != null && instance.isRunning()) {
                instance.cleanIdle();
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Voxy not being there is not a failure to shut down.
        }
    }
}
