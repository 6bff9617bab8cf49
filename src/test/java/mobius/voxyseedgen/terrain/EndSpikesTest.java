/*
 * Tests EndSpikes.fromSeed. pillarTopAt gives a pillar's top for a column, or Integer.MIN_VALUE
 * outside every pillar. mayReach must never exclude a square that holds pillar columns. The tops
 * helper samples a 121 by 121 square centred on the origin, which the tests use to compare whole
 * layouts.
 */
package mobius.voxyseedgen.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The End's obsidian pillars. */
class EndSpikesTest {

    /** pillarTopAt over the square around the End's centre that holds every pillar. */
    private static int[] tops(EndSpikes spikes) {
        int[] tops = new int[121 * 121];
        for (int x = -60; x <= 60; x++) {
            for (int z = -60; z <= 60; z++) {
                // The layout is row-major: x + 60 picks the row of 121 and z + 60 the place in it,
                // so (-60, -60) is index 0 and (60, 60) is 14640.
                tops[(x + 60) * 121 + z + 60] = spikes.pillarTopAt(x, z);
            }
        }
        return tops;
    }

    @Test
    void pillarsStandOnTheirCircleWithExclusiveTops() {
        EndSpikes spikes = EndSpikes.fromSeed(42L);
        // Pillar 0 stands at (42, 0): sizes 0..9 give radius 2..5 and tops 76..103, three apart.
        int top = spikes.pillarTopAt(42, 0);
        assertTrue(top >= 76 && top <= 103 && (top - 76) % 3 == 0, "top " + top);
        // The size is (top - 76) / 3 and the radius is 2 + size / 3; for example, top 91 gives
        // size 5 and radius 3.
        int radius = 2 + (top - 76) / 3 / 3;
        // The disc reaches r squared plus one: (r, 1) is in, (r + 1, 0) is out.
        assertEquals(top, spikes.pillarTopAt(42 + radius, 1));
        assertEquals(top, spikes.pillarTopAt(42 - radius, -1));
        // The column at (r + 1, 0) is out because (r + 1)² = r² + 2r + 1 exceeds r² + 1 for any
        // radius of at least 1.
        assertEquals(Integer.MIN_VALUE, spikes.pillarTopAt(42 + radius + 1, 0));
        // Pillar 5, half a turn on, stands at z -1, not 0.
        assertTrue(spikes.pillarTopAt(-42, -1) >= 76);
        // The centre column and a far column both lie outside every pillar.
        assertEquals(Integer.MIN_VALUE, spikes.pillarTopAt(0, 0));
        assertEquals(Integer.MIN_VALUE, spikes.pillarTopAt(1000, -1000));
        // Every size stands once: ten different tops.
        assertEquals(10, Arrays.stream(tops(spikes)).filter(t -> t != Integer.MIN_VALUE).distinct().count());
    }

    @Test
    void mayReachHoldsForEverySectionAPillarStandsIn() {
        EndSpikes spikes = EndSpikes.fromSeed(42L);
        // This 16-wide section spans x 32 to 47, so it holds pillar 0 at x 42.
        assertTrue(spikes.mayReach(32, -16, 16));
        assertFalse(spikes.mayReach(0, 0, 16));
        assertFalse(spikes.mayReach(1024, 1024, 64));
        for (int sx = -64; sx < 64; sx += 16) {
            for (int sz = -64; sz < 64; sz += 16) {
                boolean holds = false;
                for (int x = sx; x < sx + 16; x++) {
                    for (int z = sz; z < sz + 16; z++) {
                        holds |= spikes.pillarTopAt(x, z) != Integer.MIN_VALUE;
                    }
                }
                // A section with obsidian in it is never skipped.
                assertTrue(!holds || spikes.mayReach(sx, sz, 16), "section " + sx + ", " + sz);
            }
        }
    }

    @Test
    void layoutFollowsTheSeed() {
        assertTrue(Arrays.equals(tops(EndSpikes.fromSeed(42L)), tops(EndSpikes.fromSeed(42L))));
        // Seed 43 must change at least one top somewhere in the square.
        assertNotEquals(Arrays.toString(tops(EndSpikes.fromSeed(42L))), Arrays.toString(tops(EndSpikes.fromSeed(43L))));
    }
}
