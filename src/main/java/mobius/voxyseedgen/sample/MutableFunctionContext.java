/*
 * Holds one mutable block position that density functions read through the three interface
 * getters, so a sampler can move it with set() rather than allocate a context for every point it
 * evaluates.
 */
package mobius.voxyseedgen.sample;

import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * A reusable block position for density evaluation; not thread-safe, so each thread or call keeps its own.
 */
final class MutableFunctionContext implements DensityFunction.FunctionContext {

    private int x;
    private int y;
    private int z;

    /** Moves the context to the given block position. */
    void set(final int x, final int y, final int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public int m_207115_() {
        return this.x;
    }

    @Override
    public int m_207114_() {
        return this.y;
    }

    @Override
    public int m_207113_() {
        return this.z;
    }
}
