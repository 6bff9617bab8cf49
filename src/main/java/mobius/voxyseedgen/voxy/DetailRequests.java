package mobius.voxyseedgen.voxy;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

/**
 * The positions Voxy has asked for detail at, collected until they are
 * drained.
 */
public final class DetailRequests {
    // The most positions held at once; further ones are dropped.
    private static final int MOST = 65536;
    private static final long[] NONE = new long[0];

    private static final LongOpenHashSet ASKED = new LongOpenHashSet();

    // Whether Voxy has asked for anything at all.
    private static volatile boolean heard;

    private DetailRequests() {}

    /** Records one position Voxy asked detail for. */
    public static void asked(long position) {
        // Set outside the lock. Because the field is volatile, other threads see the change at
        // once.
        heard = true;
        synchronized (ASKED) {
            // Once the set is full, new positions are dropped silently. A position already present
            // takes no extra room.
            if (ASKED.size() < MOST) {
                ASKED.add(position);
            }
        }
    }

    /** Everything collected since the last time it was taken out, then empty. */
    static long[] drain() {
        synchronized (ASKED) {
            if (ASKED.isEmpty()) {
                // Returns a shared empty array when there is nothing. Otherwise each drain returns
                // a new array.
                return NONE;
            }
            long[] positions = ASKED.toLongArray();
            ASKED.clear();
            return positions;
        }
    }

    /** Whether Voxy has been heard from at all, ever. */
    static boolean heardAnything() {
        return heard;
    }

    /** Throws out whatever is waiting. */
    static void forget() {
        synchronized (ASKED) {
            ASKED.clear();
        }
    }
}
