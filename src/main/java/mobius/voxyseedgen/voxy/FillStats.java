package mobius.voxyseedgen.voxy;

import java.util.concurrent.atomic.LongAccumulator;
import java.util.concurrent.atomic.LongAdder;

/**
 * What a fill has done, gathered as it goes rather than measured by watching
 * it.
 */
final class FillStats {

    /** The tiles in the selection that were run out on. */
    final LongAdder tiles = new LongAdder();

    /** The columns those tiles asked for. */
    final LongAdder columns = new LongAdder();

    /** The tiles that proved to be void and were drawn not at all. */
    final LongAdder voidTiles = new LongAdder();

    /** The chunks written. */
    final LongAdder chunksWritten = new LongAdder();

    /** The chunks in view, left to the real chunks. */
    final LongAdder chunksSkipped = new LongAdder();

    /** The chunks not written because Voxy already held them. */
    final LongAdder chunksKept = new LongAdder();

    /** The sections actually written. */
    final LongAdder sectionsWritten = new LongAdder();

    /** The held sections closed early to make room for another. */
    final LongAdder crowdedOut = new LongAdder();

    /** Where the sections written fell, per level. */
    final LongAdder[] lodSections = new LongAdder[16];

    /**
     * Every field initializer runs before this body, including those written below it. Each array
     * starts as sixteen nulls and must be filled here.
     */
    FillStats() {
        for (int i = 0; i < lodSections.length; i++) {
            lodSections[i] = new LongAdder();
        }
        for (int i = 0; i < passLevels.length; i++) {
            passLevels[i] = new LongAdder();
            // Max with an identity of 0. The squared distances are never negative, so reset()
            // brings each slot back to a floor of 0.
            passFurthestAt[i] = new LongAccumulator(Math::max, 0);
        }
    }

    /** Time spent on tiles. */
    final LongAdder tileNanos = new LongAdder();

    /** Time spent writing. */
    final LongAdder writeNanos = new LongAdder();

    /** Time spent flood-filling. */
    final LongAdder fillNanos = new LongAdder();

    /** Time spent waiting. */
    final LongAdder waitNanos = new LongAdder();

    /** Of the minutes, the part that was work. */
    final LongAdder cpuNanos = new LongAdder();

    /** One pass, broken open: what it wrote per level, and why it wrote nothing. */
    final LongAdder[] passLevels = new LongAdder[16];
    final LongAdder passNothingOwed = new LongAdder();
    final LongAdder passNothingBuilt = new LongAdder();
    /** What was asked for and held from this pass. */
    final LongAdder askedHeld = new LongAdder();

    /** Asked for but already queued. */
    final LongAdder askedQueued = new LongAdder();

    /** Asked for but outside what can be reached from here. */
    final LongAdder askedOutside = new LongAdder();

    /** Near ones in this pass. */
    final LongAdder passNear = new LongAdder();

    /** How far out the furthest thing written at each level is, squared. */
    final LongAccumulator[] passFurthestAt = new LongAccumulator[16];

    /** Sections serviced from what the pass asked for itself rather than from the plan. */
    final LongAdder passFromRequest = new LongAdder();

    /**
     * Only the per-pass counters start again. The running totals, such as tiles, chunks and the
     * time spent, keep adding up across passes.
     */
    void beginPass() {
        for (LongAdder level : passLevels) {
            level.reset();
        }
        passNothingOwed.reset();
        passNothingBuilt.reset();
        askedHeld.reset();
        askedQueued.reset();
        askedOutside.reset();
        passNear.reset();
        passFromRequest.reset();
        for (LongAccumulator furthest : passFurthestAt) {
            furthest.reset();
        }
    }

    /** A pass as one line of numbers, printed whether it did anything or not. */
    String passReport() {
        // One entry per level that wrote anything, such as "L6:120@<=40ch", where 40 is the square
        // root of a squared furthest of 1600. The named counters follow, and only when they are
        // non-zero.
        StringBuilder out = new StringBuilder();
        for (int level = 0; level <= 15; level++) {
            long written = passLevels[level].sum();
            if (written > 0) {
                // No space goes before the first entry.
                out.append(out.isEmpty() ? "" : " ").append("L").append(level)
                        .append(':').append(written)
                        .append("@<=").append((long) Math.sqrt(passFurthestAt[level].get())).append("ch");
            }
        }
        if (out.isEmpty()) {
            out.append("wrote nothing");
        }
        append(out, "owed-nothing", passNothingOwed.sum());
        append(out, "nothing-built", passNothingBuilt.sum());
        append(out, "asked-held", askedHeld.sum());
        append(out, "asked-queued", askedQueued.sum());
        append(out, "asked-outside", askedOutside.sum());
        append(out, "near", passNear.sum());
        append(out, "from-request", passFromRequest.sum());
        return out.toString();
    }

    /**
     * A zero count is left out of the line entirely.
     */
    private static void append(StringBuilder out, String name, long value) {
        if (value > 0) {
            out.append(' ').append(name).append(':').append(value);
        }
    }
}
