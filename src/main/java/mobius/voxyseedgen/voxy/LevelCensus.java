package mobius.voxyseedgen.voxy;

import java.util.concurrent.atomic.AtomicLongArray;

import mobius.voxyseedgen.VoxySeedGen;

/**
 * A count, per LOD level, of what becomes of the sections handed to Voxy: inserted,
 * meshed, reached by the traversal, enqueued, lost to each test, and drawn.
 */
public final class LevelCensus {
    /**
     * Calls with a level outside 0 to 15 are ignored.
     */
    public static final int LEVELS = 16;

    /**
     * These counters grow for the whole run; the traversal arrays below are replaced by each
     * snapshot.
     */
    private static final AtomicLongArray MESHED = new AtomicLongArray(LEVELS);
    private static final AtomicLongArray EMPTY = new AtomicLongArray(LEVELS);
    private static final AtomicLongArray INSERTED = new AtomicLongArray(LEVELS);

    /** Traversal, per level: reached / enqueued / lost to which test. */
    private static final int[] TRAVERSED = new int[LEVELS];
    private static final int[] ENQUEUED = new int[LEVELS];
    private static final int[] FRUSTUM = new int[LEVELS];
    private static final int[] HIZ = new int[LEVELS];
    private static final int[] FAR = new int[LEVELS];
    private static final int[] CHILD = new int[LEVELS];
    /** Sections that reached the draw commands, per level. */
    private static final int[] VISIBLE = new int[LEVELS];
    /** System.currentTimeMillis of the last log line; 0 until the first. */
    private static volatile long saidAt;

    private LevelCensus() {
    }

    public static void inserted(int lodLevel) {
        if (lodLevel >= 0 && lodLevel < LEVELS) {
            INSERTED.incrementAndGet(lodLevel);
        }
    }

    public static void meshed(int lodLevel, boolean empty) {
        if (lodLevel >= 0 && lodLevel < LEVELS) {
            MESHED.incrementAndGet(lodLevel);
            if (empty) EMPTY.incrementAndGet(lodLevel);
        }
    }

    /** Traversal counts in order: reached, enqueued, frustum, hiz, far, child. */
    public static void fromTraversal(int[][] counts) {
        // The TRAVERSED lock guards all seven int arrays, so a log line sees one whole snapshot.
        // Each row must hold at least LEVELS entries, or arraycopy throws.
        synchronized (TRAVERSED) {
            System.arraycopy(counts[0], 0, TRAVERSED, 0, LEVELS);
            System.arraycopy(counts[1], 0, ENQUEUED, 0, LEVELS);
            System.arraycopy(counts[2], 0, FRUSTUM, 0, LEVELS);
            System.arraycopy(counts[3], 0, HIZ, 0, LEVELS);
            System.arraycopy(counts[4], 0, FAR, 0, LEVELS);
            System.arraycopy(counts[5], 0, CHILD, 0, LEVELS);
        }
    }

    public static void fromCommandGen(int[] buckets) {
        synchronized (TRAVERSED) {
            System.arraycopy(buckets, 0, VISIBLE, 0, LEVELS);
        }
    }

    /** Logs the per-level counts at most once per interval. */
    public static void saySometimes(long intervalMs) {
        long now = System.currentTimeMillis();
        // saidAt starts at 0, so the first call logs.
        if (now - saidAt < intervalMs) return;
        saidAt = now;
        StringBuilder line = new StringBuilder("Voxy SeedGen per level, level: traversed -> enqueued -> visible, lost to (frustum/hiz/descended/farcorner), meshed:");
        boolean any = false;
        synchronized (TRAVERSED) {
            for (int level = 0; level < LEVELS; level++) {
                long meshed = MESHED.get(level);
                // Levels neither meshed nor traversed are left out; nothing is logged if every
                // level is.
                if (meshed == 0 && TRAVERSED[level] == 0) continue;
                any = true;
                // Child comes before far here, matching the header order descended/farcorner.
                line.append("  ").append(level).append(": ").append(TRAVERSED[level]).append("->")
                        .append(ENQUEUED[level]).append("->").append(VISIBLE[level]).append(" (")
                        .append(FRUSTUM[level]).append('/').append(HIZ[level]).append('/')
                        .append(CHILD[level]).append('/').append(FAR[level]).append(") ")
                        .append(meshed).append(" empty:").append(EMPTY.get(level))
                        .append(" inserted:").append(INSERTED.get(level));
            }
        }
        if (any) VoxySeedGen.LOGGER.info(line.toString());
    }

}
