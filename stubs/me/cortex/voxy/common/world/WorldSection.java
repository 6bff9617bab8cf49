// Stand-in for Voxy's WorldSection: 32x32x32 voxels (index y << 10 | z << 5 | x) of one level,
// and a bit per child section below it that holds something.
package me.cortex.voxy.common.world;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import me.cortex.voxy.common.world.other.Mapper;

public class WorldSection {
    public static final int SECTION_VOLUME = 32 * 32 * 32;
    private static final VarHandle CHILDREN;

    static {
        try {
            CHILDREN = MethodHandles.lookup().findVarHandle(WorldSection.class, "nonEmptyChildren", byte.class);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public final int lvl;
    public final int x;
    public final int y;
    public final int z;
    public final long key;
    final long[] data = new long[SECTION_VOLUME];
    private byte nonEmptyChildren;
    private final WorldEngine engine;
    /** Guarded by the engine. */
    int refs;
    volatile boolean dirty;

    WorldSection(long key, WorldEngine engine) {
        this.key = key;
        this.lvl = WorldEngine.getLevel(key);
        this.x = WorldEngine.getX(key);
        this.y = WorldEngine.getY(key);
        this.z = WorldEngine.getZ(key);
        this.engine = engine;
    }

    public static int getIndex(int x, int y, int z) {
        return (y << 10) | (z << 5) | x;
    }

    /** Which of its parent's eight children a section at these coordinates is. */
    public static int getChildIndex(int x, int y, int z) {
        return (x & 1) | ((z & 1) << 1) | ((y & 1) << 2);
    }

    public long get(int x, int y, int z) {
        return this.data[getIndex(x, y, z)];
    }

    /** Sets a voxel and returns the one it replaced. */
    public long set(int x, int y, int z, long value) {
        int index = getIndex(x, y, z);
        long before = this.data[index];
        this.data[index] = value;
        return before;
    }

    public long[] _unsafeGetRawDataArray() {
        return this.data;
    }

    public byte getNonEmptyChildren() {
        return (byte) CHILDREN.getVolatile(this);
    }

    void setNonEmptyChildren(byte children) {
        CHILDREN.setVolatile(this, children);
    }

    /** Voxels that are not air. */
    public int getNonEmptyBlockCount() {
        int count = 0;
        for (long voxel : this.data) {
            if (!Mapper.isAir(voxel)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sets or clears the child's bit from whether it holds anything. Returns 0 when nothing
     * changed, 1 when the bit changed, 2 when this section went from no children to some or back.
     */
    public int updateEmptyChildState(WorldSection child) {
        boolean holds = child.getNonEmptyChildren() != 0 || child.getNonEmptyBlockCount() > 0;
        byte bit = (byte) (1 << getChildIndex(child.x, child.y, child.z));
        while (true) {
            byte before = this.getNonEmptyChildren();
            byte after = (byte) (holds ? before | bit : before & ~bit);
            if (before == after) {
                return 0;
            }
            if (CHILDREN.compareAndSet(this, before, after)) {
                return (before == 0) != (after == 0) ? 2 : 1;
            }
        }
    }

    public void acquire() {
        synchronized (this.engine) {
            this.refs++;
        }
    }

    public void release() {
        this.engine.release(this);
    }
}
