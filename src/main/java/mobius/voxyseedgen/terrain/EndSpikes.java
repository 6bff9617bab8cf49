/*
 * Lays out ten pillars on a circle of radius 42 around the origin from the world seed, then
 * answers column queries against that layout. fromSeed derives a 16-bit key and shuffles the ten
 * sizes with a generator seeded by it. It then places pillar i at the i-th tenth of a turn with
 * size order[i]. The constructor derives reach, the largest axis extent of any pillar, which
 * pillarTopAt uses to reject distant columns before the disc tests. Nothing changes after
 * construction, so one instance serves every thread; mayReach tests square sections against the
 * pillars' bounding squares.
 */
package mobius.voxyseedgen.terrain;

import net.minecraft.util.RandomSource;

/**
 * The End's ten obsidian pillars, laid out once from the world seed and shared by every thread.
 */
public final class EndSpikes {

    /** One pillar: its centre column, its radius and its exclusive obsidian top. */
    private record Spike(int x, int z, int radius, int height) {
        boolean covers(final int worldX, final int worldZ) {
            final long dx = worldX - this.x;
            final long dz = worldZ - this.z;
            // The disc takes one block more than r squared, so a radius-2 pillar also holds
            // (x + 2, z + 1): 4 + 1 = 5 <= 4 + 1.
            return dx * dx + dz * dz <= (long) this.radius * this.radius + 1;
        }
    }

    private static final int COUNT = 10;
    private static final int CIRCLE_RADIUS = 42;
    /**
     * Radius grows by integer division of the size. Sizes 0..2 share radius 2, sizes 3..5 have 3,
     * sizes 6..8 have 4 and size 9 has 5, while height rises 3 per size.
     */
    private static final int BASE_RADIUS = 2;
    private static final int BASE_HEIGHT = 76;
    private static final int HEIGHT_STEP = 3;

    private final Spike[] spikes;
    /** Nothing lies farther than this from the origin on either axis; the cheap reject. */
    private final int reach;

    private EndSpikes(final Spike[] spikes) {
        this.spikes = spikes;
        int reach = 0;
        for (final Spike spike : spikes) {
            // A disc's integer points never lie more than radius from its centre on one axis,
            // since (r + 1)^2 exceeds r^2 + 1. So this bound loses no pillar column; a pillar at
            // (42, 0) with radius 3 gives 45.
            reach = Math.max(reach, Math.max(Math.abs(spike.x()), Math.abs(spike.z())) + spike.radius());
        }
        this.reach = reach;
    }

    /**
     * The pillars of a world. A key of 16 bits drawn from the seed shuffles the sizes 0..9 over the
     * ten places on the circle, so worlds whose keys agree share their pillars.
     */
    public static EndSpikes fromSeed(final long seed) {
        // The mask leaves a non-negative key in 0..65535, which alone seeds the shuffle, so the
        // layout depends on nothing else of the seed.
        final long key = RandomSource.m_216335_(seed).m_188505_() & 0xFFFFL;
        final RandomSource shuffle = RandomSource.m_216335_(key);
        final int[] order = new int[COUNT];
        for (int i = 0; i < COUNT; i++) {
            order[i] = i;
        }
        // Fisher-Yates from the top: the last slot swaps with any of 0..9, the next with 0..8.
        for (int i = COUNT; i > 1; i--) {
            // Each pass settles slot i - 1. Entries are only ever exchanged, so order stays a
            // permutation of 0..9.
            final int j = shuffle.m_188503_(i);
            final int swap = order[i - 1];
            order[i - 1] = order[j];
            order[j] = swap;
        }
        final Spike[] spikes = new Spike[COUNT];
        for (int i = 0; i < COUNT; i++) {
            // The angle runs from -2 pi in steps of a tenth of a turn. It is kept in this form
            // because floor is taken of it: sin(-pi) is a hair below 0, so pillar 5 stands at z -1,
            // not 0.
            final double angle = 2.0 * (-Math.PI + Math.PI / COUNT * i);
            // order is a permutation, so each size from 0 to 9 is used by exactly one place.
            final int size = order[i];
            // Size 0 has radius 2 and height 76; size 9 has radius 5 and height 103.
            spikes[i] = new Spike((int) Math.floor(CIRCLE_RADIUS * Math.cos(angle)),
                    (int) Math.floor(CIRCLE_RADIUS * Math.sin(angle)),
                    BASE_RADIUS + size / 3, BASE_HEIGHT + HEIGHT_STEP * size);
        }
        return new EndSpikes(spikes);
    }

    /**
     * Whether a pillar's bounding square meets the square section starting at the origin. The
     * section spans origin..origin + span - 1: with origin 32 and span 16, a pillar at x 40 with
     * radius 4 (36..44) meets it, one at x 52 (48..56) does not.
     */
    public boolean mayReach(final int originX, final int originZ, final int spanBlocks) {
        for (final Spike spike : this.spikes) {
            // Near edges compare with >= origin and far edges with < origin + span. So a pillar
            // ending on the section's first block counts, and one starting exactly at origin +
            // span does not.
            if (spike.x() + spike.radius() >= originX && spike.x() - spike.radius() < originX + spanBlocks
                    && spike.z() + spike.radius() >= originZ && spike.z() - spike.radius() < originZ + spanBlocks) {
                return true;
            }
        }
        return false;
    }

    /** The exclusive obsidian top of the pillar standing in this column, or {@code Integer.MIN_VALUE}. */
    public int pillarTopAt(final int worldX, final int worldZ) {
        // Columns outside the square of half-width reach return before any of the ten disc tests.
        if (Math.abs(worldX) > this.reach || Math.abs(worldZ) > this.reach) {
            return Integer.MIN_VALUE;
        }
        for (final Spike spike : this.spikes) {
            // Neighbouring places are about 26 blocks apart and radii reach at most 5, so the
            // discs never overlap and the first match is the only one.
            if (spike.covers(worldX, worldZ)) {
                return spike.height();
            }
        }
        return Integer.MIN_VALUE;
    }
}
