package mobius.voxyseedgen.voxy;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Tracks mesh builds per section position so that a mesh older than one already
 * published for the same position is dropped instead of drawn.
 */
public final class MeshFreshness {
    /** Per position: builds started, the newest published, and builds still running. */
    private static final class Section {
        long started;
        long published;
        int inFlight;
    }

    /** One build of a position, from {@link MeshFreshness#began} to {@link MeshFreshness#finished}. */
    public static final class Build {
        private final long position;
        private final Section section;
        private final long sequence;

        private Build(long position, Section section, long sequence) {
            this.position = position;
            this.section = section;
            this.sequence = sequence;
        }
    }

    private final ConcurrentHashMap<Long, Section> building = new ConcurrentHashMap<>();
    private final LongAdder dropped = new LongAdder();

    /** A build of a position begins; closed by {@link #finished}. */
    public Build began(long position) {
        Build[] issued = new Build[1];
        // compute runs atomically per key, so finished cannot drop the entry between lookup and
        // the inFlight increment.
        this.building.compute(position, (p, section) -> {
            Section s = section != null ? section : new Section();
            synchronized (s) {
                s.inFlight++;
                // Sequences start at 1 for each position entry.
                issued[0] = new Build(position, s, ++s.started);
            }
            return s;
        });
        return issued[0];
    }

    /**
     * Draws the build, or drops it if a newer build of the position was already published;
     * decided and acted on under the same lock.
     */
    public void publish(Build build, Runnable answer, Runnable drop) {
        synchronized (build.section) {
            // A build finishing after a newer one was published is dropped; both callbacks run
            // while the lock is held.
            if (build.sequence < build.section.published) {
                this.dropped.increment();
                drop.run();
            } else {
                answer.run();
                // Set only after answer returns; if answer throws, published is unchanged.
                build.section.published = build.sequence;
            }
        }
    }

    /** Closes the position once its last build has answered or been dropped. */
    public void finished(Build build) {
        this.building.compute(build.position, (p, section) -> {
            // The entry stays until in-flight reaches zero, so it must still be the one this build
            // began with.
            if (section != build.section) {
                throw new IllegalStateException("Mesh build state changed under a build in flight");
            }
            synchronized (section) {
                // Removing the entry at zero restarts the next build's sequence at 1.
                return --section.inFlight == 0 ? null : section;
            }
        });
    }

    public long dropped() {
        return this.dropped.sum();
    }
}
