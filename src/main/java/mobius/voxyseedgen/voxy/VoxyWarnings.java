package mobius.voxyseedgen.voxy;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/**
 * Rate-limits a few of Voxy's repetitive warnings: each kind is logged at most once a minute, with a
 * count of the copies held back since. Other messages pass through untouched.
 */
public final class VoxyWarnings {
    private VoxyWarnings() {}

    /**
     * One minute in nanoseconds, on the System.nanoTime clock.
     */
    private static final long APART = 60_000_000_000L;

    private static final class Held {
        /**
         * NEVER lets the first copy of each kind log at once.
         */
        private static final long NEVER = Long.MIN_VALUE;

        private final String start;
        private final AtomicLong due = new AtomicLong(NEVER);
        private final LongAdder since = new LongAdder();

        private Held(String start) {
            this.start = start;
        }

        /** The text to log, or null while this kind of warning is inside its minute. */
        private String instead(String text, long now) {
            long due = this.due.get();
            // now - due >= 0 rather than now >= due stays correct if nanoTime wraps.
            boolean ready = due == NEVER || now - due >= 0;
            // Only the thread whose compareAndSet wins logs. A racing thread that loses is counted
            // as held back.
            if (ready && this.due.compareAndSet(due, now + APART)) {
                long behind = since.sumThenReset();
                return behind == 0 ? text : text + " (and " + behind + " more like it)";
            }
            since.increment();
            return null;
        }
    }

    private static final Held[] HELD = {
            new Held("Not creating a leaf request with existence mask of 0 at pos"),
            new Held("Request result with child existence of 0, for child pos"),
            new Held("Inner node child existence is changing to 0, this is mild bad"),
            new Held("section raced to save queue, we lost"),
            new Held("section raced to into save queue, we lost"),
            new Held("Tried processing a node that already has a request in flight:"),
    };

    /** True when the message should be dropped; otherwise its text may be replaced with one that counts the held-back copies. */
    public static boolean held(Object[] message) {
        // Only a String first argument is matched; anything else passes through.
        if (message.length == 0 || !(message[0] instanceof String text)) return false;
        for (Held held : HELD) {
            // Matched by prefix; the first match wins.
            if (text.startsWith(held.start)) {
                String instead = held.instead(text, System.nanoTime());
                if (instead == null) return true;
                // Replaced in place, so the caller logs the counted text.
                message[0] = instead;
                return false;
            }
        }
        return false;
    }
}
