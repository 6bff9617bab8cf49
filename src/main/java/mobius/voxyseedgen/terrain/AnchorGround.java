/*
 * Supplies tree placement with surface heights, the water level and per-column tree rules, drawing
 * them from the seed sampler and the surface palette. Heights are stored relative to minY as one
 * above the sampled surface, and rulesAt turns them back into an absolute y to choose the biome,
 * so it depends on surfaceTopAt. Each memo is a direct-mapped array indexed by its own hash of the
 * packed (x, z) key. The placements and canopies objects are created once and handed to every
 * caller.
 */
package mobius.voxyseedgen.terrain;

import mobius.voxyseedgen.sample.SampleQuality;
import mobius.voxyseedgen.sample.SeedColumnSampler;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

/**
 * Tree-cover ground backed by the seed sampler, with per-column memos for the surface height and the
 * tree rule.
 */
public final class AnchorGround implements TreeCover.Ground {
    private final TreeCover.Placements placements = new TreeCover.Placements();
    private final TreeCover.TileCanopies canopies = new TreeCover.TileCanopies();
    private final SeedColumnSampler sampler;
    private final SurfaceBlocks palette;
    private final int minY;
    private final int seaLevel;

    /** Memo size; each memo is direct-mapped, a colliding key overwrites the slot. */
    private static final int SIZE = 1 << 15;
    /**
     * SIZE is a power of two, so masking keeps every slot within 0..32767.
     */
    private static final int MASK = SIZE - 1;

    // Surface memo, heights relative to minY.
    private final long[] keys = new long[SIZE];
    private final int[] heights = new int[SIZE];
    /**
     * Unfilled slots have key 0, which equals the packed key of column (0, 0); this flag keeps
     * them from matching it.
     */
    private final boolean[] known = new boolean[SIZE];

    // Tree rule memo.
    private final long[] ruleKeys = new long[SIZE];
    private final TreeCover.Rule[] rules = new TreeCover.Rule[SIZE];
    private final boolean[] ruleKnown = new boolean[SIZE];

    public AnchorGround(final SeedColumnSampler sampler, final SurfaceBlocks palette, final int minY,
            final int seaLevel) {
        this.sampler = sampler;
        this.palette = palette;
        this.minY = minY;
        this.seaLevel = seaLevel;
    }

    @Override
    public int surfaceTopAt(final int x, final int z) {
        // x fills the high 32 bits and z the low 32, masked so that a negative z does not
        // sign-extend over x; (1, -1) packs to 0x1FFFFFFFF.
        final long key = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
        // The multiply spreads the key's bits, the shift keeps the top 24, and the mask cuts them
        // to 15.
        final int slot = (int) (key * 0x9E3779B97F4A7C15L >>> 40) & MASK;
        if (this.known[slot] && this.keys[slot] == key) {
            return this.heights[slot];
        }
        // Example: a sampled height of 64 with minY -64 stores 64 + 64 + 1 = 129.
        final int top = this.sampler.surfaceHeight(x, z, SampleQuality.STANDARD, 1) - this.minY + 1;
        this.keys[slot] = key;
        this.heights[slot] = top;
        this.known[slot] = true;
        return top;
    }

    @Override
    public int waterTop() {
        // Uses the same minY offset as the heights; sea level 63 with minY -64 gives 127.
        return this.seaLevel - this.minY;
    }

    @Override
    public TreeCover.Placements placements() {
        return this.placements;
    }

    @Override
    public TreeCover.TileCanopies canopies() {
        return this.canopies;
    }

    @Override
    public TreeCover.Rule rulesAt(final int x, final int z) {
        final long key = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
        // A different multiplier than the surface memo, so the two memos don't collide alike.
        final int slot = (int) (key * 0xC2B2AE3D27D4EB4FL >>> 40) & MASK;
        if (this.ruleKnown[slot] && this.ruleKeys[slot] == key) {
            return this.rules[slot];
        }
        // Reverses the offset from surfaceTopAt to recover the absolute sampled height.
        final int ground = surfaceTopAt(x, z) + this.minY - 1;
        // Columns whose ground lies below sea level take their biome at sea level instead of at
        // the ground.
        final Holder<Biome> biome = this.sampler.biome(x, Math.max(ground, this.seaLevel), z);
        final TreeCover.Rule rule = this.palette.surfaceFor(biome).trees();
        this.ruleKeys[slot] = key;
        this.rules[slot] = rule;
        this.ruleKnown[slot] = true;
        return rule;
    }
}
