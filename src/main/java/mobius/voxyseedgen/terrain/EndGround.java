/*
 * Answers the topmost island block of an End column through a memo placed in front of the seed
 * sampler. surfaceAt hashes the column to a slot and returns the stored height when the key
 * matches. Otherwise it calls find and overwrites the slot, so each instance holds mutable state
 * and belongs to one thread. In stacked mode find scans the whole column; otherwise it first
 * rejects void columns by their island value, then scans down from a ceiling derived from that
 * value. Any answer below minY becomes Integer.MIN_VALUE, and the cities object is only held and
 * handed out.
 */
package mobius.voxyseedgen.terrain;

import mobius.voxyseedgen.sample.SeedColumnSampler;

/**
 * The End's island ground backed by the seed sampler, one per thread, with a per-column memo of
 * the topmost island block.
 */
public final class EndGround {
    /** Island values at or below this are void; the same bound as EndColumns' void test. */
    static final double VOID_FLOOR = -0.84365;

    /** Memo size; the memo is direct-mapped, a colliding key overwrites the slot. */
    private static final int SIZE = 1 << 15;
    /**
     * SIZE is a power of two, so this mask keeps the low 15 bits and yields slots 0..32767.
     */
    private static final int MASK = SIZE - 1;

    private final SeedColumnSampler sampler;
    private final int minY;
    private final EndFeatures.Cities cities;
    /**
     * When true, find scans the full column and skips the island-value void test entirely.
     */
    private final boolean stacked;

    // Surface memo, absolute heights.
    private final long[] keys = new long[SIZE];
    /**
     * Integer.MIN_VALUE is stored here like any other height, so void columns are memoised too and
     * are not sampled again.
     */
    private final int[] heights = new int[SIZE];
    private final boolean[] known = new boolean[SIZE];

    public EndGround(final SeedColumnSampler sampler, final int minY, final EndFeatures.Cities cities,
            final boolean stacked) {
        this.sampler = sampler;
        this.minY = minY;
        this.cities = cities;
        this.stacked = stacked;
    }

    /** The End's cities, shared by every thread's ground. */
    public EndFeatures.Cities cities() {
        return this.cities;
    }

    /**
     * The absolute Y of the topmost island block in this column, or {@code Integer.MIN_VALUE} where
     * there is none. E.g. an island topping out at y 61 answers 61, so a plant on it starts at 62.
     */
    public int surfaceAt(final int x, final int z) {
        // z is masked to 32 bits so a negative z does not sign-extend over x's bits.
        final long key = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
        // The multiply spreads x and z into the high bits; >>> 40 keeps the top 24, MASK 15 of them.
        final int slot = (int) (key * 0x9E3779B97F4A7C15L >>> 40) & MASK;
        // The flag stops an empty slot, whose key is 0, from matching column (0, 0).
        if (this.known[slot] && this.keys[slot] == key) {
            return this.heights[slot];
        }
        // An occupied slot is simply replaced. A later query for the evicted column calls find
        // again and gets the same answer, because find depends only on x, z and the final fields.
        final int top = this.find(x, z);
        this.keys[slot] = key;
        this.heights[slot] = top;
        this.known[slot] = true;
        return top;
    }

    private int find(final int x, final int z) {
        final int top;
        if (this.stacked) {
            // Islands not shaped by the island field: the topmost surface of the whole column.
            top = this.sampler.floatingSurfaceHeight(x, z);
        } else {
            final double value = this.sampler.endIslandValue(x, z);
            if (value <= VOID_FLOOR) {
                return Integer.MIN_VALUE;
            }
            // The search starts under the highest top this island value allows, as EndColumns does.
            top = this.sampler.floatingSurfaceHeight(x, z, EndColumns.scanCeilingFor(value));
        }
        // The sampler answers minY - 1 when nothing is solid; with minY 0 that is -1, no ground.
        return top < this.minY ? Integer.MIN_VALUE : top;
    }
}
