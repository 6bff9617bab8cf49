package mobius.voxyseedgen.voxy;

/**
 * The far plane, in blocks.
 *
 * It starts at {@link #VOXY_OWN}, what Voxy uses on its own, and follows
 * whichever reaches further, the distance or the rings, plus a margin. It
 * never drops below {@link #VOXY_OWN}.
 *
 * {@link #visibleChunks()} is that reach again, in chunks.
 */
public final class FarPlane {

    private FarPlane() {}

    /** The far plane Voxy uses on its own. */
    public static final float VOXY_OWN = 48_000f;

    /** Added past the furthest reach. */
    private static final float MARGIN = 1024f;

    public static float blocks() {
        return blocks;
    }

    /** Whether the plane is currently further out than Voxy's own. */
    public static boolean moved() {
        return blocks > VOXY_OWN;
    }

    private static volatile double fromDistance;
    private static volatile double fromRings;

    private static volatile float blocks = VOXY_OWN;

    /** The player asked for this far. */
    static void admitDistance(double reachBlocks) {
        fromDistance = reachBlocks;
        settle();
    }

    /** The rings we are about to build go this far. */
    static void admitRings(double reachBlocks) {
        fromRings = reachBlocks;
        settle();
    }

    private static void settle() {
        // The higher of the two reaches plus the margin, floored at VOXY_OWN. Distance 60000 and
        // rings 80000 give 81024. With both still 0, 1024 is below the floor, so the plane stays
        // at 48000.
        blocks = (float) Math.max(VOXY_OWN, Math.max(fromDistance, fromRings) + MARGIN);
    }

    /** The plane without its margin, in chunks. */
    static double visibleChunks() {
        // This always subtracts the margin, even when the floor set the plane. 81024 gives 80000 /
        // 16 = 5000 chunks, and 48000 gives 2936.
        return (blocks - MARGIN) / 16.0;
    }
}
