/*
 * Answers TreeCover's ground questions for the Nether from the seed sampler. floorAt marches a
 * column once through NetherColumns.floorOf and keeps the result in a direct-mapped memo, and
 * surfaceTopAt builds on it. rulesAt reads the biome at a fixed height, and placements hands out
 * one kept object. The memo, profile and placements belong to this instance, while the complexes
 * are only passed through.
 */
package mobius.voxyseedgen.terrain;

import mobius.voxyseedgen.sample.SeedColumnSampler;

/**
 * Tree-cover ground of the Nether backed by the seed sampler, with a per-column memo of the floor, and
 * the way to the complexes every thread shares.
 */
public final class NetherGround implements TreeCover.Ground {
    /** The block height the vanilla biome of a tree cell is read at: quart 16, where DimensionBiomes reads. */
    private static final int BIOME_Y = 64;

    /**
     * One Placements object is kept, and every placements() call returns it.
     */
    private final TreeCover.Placements placements = new TreeCover.Placements();
    private final NetherColumns.Profile profile = new NetherColumns.Profile();
    private final SeedColumnSampler sampler;
    private final int minY;
    private final int maxY;
    private final NetherFeatures.Complexes complexes;

    /** Memo size; the memo is direct-mapped, a colliding key overwrites the slot. */
    private static final int SIZE = 1 << 14;
    /**
     * SIZE is a power of two, so masking with SIZE - 1 picks a slot in 0..16383.
     */
    private static final int MASK = SIZE - 1;

    // Floor memo, absolute heights.
    private final long[] keys = new long[SIZE];
    private final int[] floors = new int[SIZE];
    private final boolean[] known = new boolean[SIZE];

    public NetherGround(final SeedColumnSampler sampler, final int minY, final int maxY,
            final NetherFeatures.Complexes complexes) {
        this.sampler = sampler;
        this.minY = minY;
        this.maxY = maxY;
        this.complexes = complexes;
    }

    /** The complexes shared by every thread. */
    public NetherFeatures.Complexes complexes() {
        return this.complexes;
    }

    /**
     * Absolute Y of the column's floor, the top block of the highest solid run under open space, or
     * {@link Integer#MIN_VALUE} where there is none above the lava level.
     */
    public int floorAt(final int x, final int z) {
        // z is masked to 32 bits so a negative z does not sign-extend over x's bits.
        final long key = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
        // The multiply spreads x and z into the high bits; >>> 40 keeps the top 24, and MASK keeps
        // 14 of them.
        final int slot = (int) (key * 0x9E3779B97F4A7C15L >>> 40) & MASK;
        // The flag stops an empty slot, whose key is 0, from matching column (0, 0).
        if (this.known[slot] && this.keys[slot] == key) {
            // A hit also returns a stored Integer.MIN_VALUE, so a column without a floor is not
            // marched again.
            return this.floors[slot];
        }
        // The march uses this ground's own profile, so the column being built keeps its run table.
        final int floor = NetherColumns.floorOf(this.sampler, this.profile, x, z, this.minY, this.maxY);
        // A column that hashes to an occupied slot evicts the column held there, which is marched
        // again the next time it is asked for.
        this.keys[slot] = key;
        this.floors[slot] = floor;
        this.known[slot] = true;
        return floor;
    }

    @Override
    public int surfaceTopAt(final int x, final int z) {
        final int floor = floorAt(x, z);
        // Absolute, one above the floor: a floor at 70 gives 71, where a tree's trunk starts. No
        // floor passes through as NO_GROUND.
        return floor == Integer.MIN_VALUE ? TreeCover.NO_GROUND : floor + 1;
    }

    @Override
    public int waterTop() {
        // The lava sea carries nothing, so no tree floats on it.
        return Integer.MIN_VALUE;
    }

    @Override
    public TreeCover.Placements placements() {
        return this.placements;
    }

    @Override
    public TreeCover.Rule rulesAt(final int x, final int z) {
        // A mod's biome gives null here, so only the two vanilla forests grow fungi through this
        // ground; the mod's own trees are read by NetherFeatures.ReadTrees.
        return NetherFeatures.fungusRule(NetherBiomes.of(this.sampler.biome(x, BIOME_Y, z)));
    }
}
