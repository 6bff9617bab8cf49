package mobius.voxyseedgen.terrain;

import java.util.Arrays;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A column's vertical runs, as parallel arrays: bottom, top, block state, biome and light.
 *
 * <p>A run that continues the previous one with the same state, biome and light is merged into it.
 * {@link #clear()} reuses every array.</p>
 */
public final class ColumnSpans {
    private static final int INITIAL_CAPACITY = 32;

    private final int defaultBlockLight;
    private final int defaultSkyLight;
    /**
     * The exclusive top bound for every run.
     */
    private final int ceiling;

    private int[] bottoms = new int[INITIAL_CAPACITY];
    private int[] tops = new int[INITIAL_CAPACITY];
    private BlockState[] states = new BlockState[INITIAL_CAPACITY];
    @SuppressWarnings("unchecked")
    private Holder<Biome>[] biomes = (Holder<Biome>[]) new Holder[INITIAL_CAPACITY];
    private byte[] lights = new byte[INITIAL_CAPACITY];
    private int count;

    /** {@code worldHeight} is the ceiling that every run's top is clipped to. */
    public ColumnSpans(int blockLight, int skyLight, int worldHeight) {
        this.defaultBlockLight = blockLight;
        this.defaultSkyLight = skyLight;
        this.ceiling = worldHeight;
    }

    /** A run in the default light. */
    public void add(int bottomY, int topY, BlockState state, Holder<Biome> biome) {
        add(bottomY, topY, state, biome, this.defaultBlockLight, this.defaultSkyLight);
    }

    /** A run that overrides the sky light. */
    public void add(int bottomY, int topY, BlockState state, Holder<Biome> biome, int skyLight) {
        add(bottomY, topY, state, biome, this.defaultBlockLight, skyLight);
    }

    /** A run with both light fields overridden. */
    public void add(int bottomY, int topY, BlockState state, Holder<Biome> biome, int blockLight, int skyLight) {
        // Clipping comes first, so a run crossing the ceiling keeps its part below it.
        if (topY > this.ceiling) {
            topY = this.ceiling;
        }
        if (topY <= bottomY) {
            //An empty run, or one wholly at or above the ceiling, is dropped; an inverted run below the
            //ceiling is an error.
            if (topY < bottomY && bottomY < this.ceiling) {
                throw new IllegalStateException("Voxy SeedGen built an inverted span [" + bottomY + ", " + topY + ")");
            }
            return;
        }
        // Block light goes in the high nibble. Block 15 and sky 15 give 0xFF, stored as byte -1
        // and read back by light() as 255.
        byte light = (byte) ((blockLight << 4) | skyLight);
        int last = this.count - 1;
        // A merge needs the same state and biome instances, compared by reference, and a run that
        // starts exactly where the last one ended.
        if (last >= 0 && this.tops[last] == bottomY
                && this.states[last] == state && this.biomes[last] == biome && this.lights[last] == light) {
            this.tops[last] = topY;
            return;
        }
        // Full arrays double in size: 32, 64, 128 and on.
        if (this.count == this.bottoms.length) {
            this.grow();
        }
        this.bottoms[this.count] = bottomY;
        this.tops[this.count] = topY;
        this.states[this.count] = state;
        this.biomes[this.count] = biome;
        this.lights[this.count] = light;
        this.count++;
    }

    public void clear() {
        // The arrays and their old entries are kept; only runs below count are ever read.
        this.count = 0;
    }

    public int count() {
        return this.count;
    }

    public int bottom(int index) {
        return this.bottoms[index];
    }

    public int top(int index) {
        return this.tops[index];
    }

    public BlockState state(int index) {
        return this.states[index];
    }

    public Holder<Biome> biome(int index) {
        return this.biomes[index];
    }

    /** The run's combined light: block light in the high nibble, sky light in the low one. */
    public int light(int index) {
        return this.lights[index] & 0xFF;
    }

    /**
     * All five arrays grow together, so an index stays valid in each of them.
     */
    private void grow() {
        int size = this.bottoms.length * 2;
        this.bottoms = Arrays.copyOf(this.bottoms, size);
        this.tops = Arrays.copyOf(this.tops, size);
        this.states = Arrays.copyOf(this.states, size);
        this.biomes = Arrays.copyOf(this.biomes, size);
        this.lights = Arrays.copyOf(this.lights, size);
    }

    @SuppressWarnings("unchecked")
    private static Holder<Biome>[] newBiomes(int size) {
        return (Holder<Biome>[]) new Holder[size];
    }
}
