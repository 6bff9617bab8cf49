package mobius.voxyseedgen.voxy;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import me.cortex.voxy.common.world.WorldSection;
import me.cortex.voxy.common.world.other.Mapper;

/**
 * Sets bits in a section's private child-existence mask with an atomic or, through a VarHandle on
 * Voxy's {@code nonEmptyChildren} field, and reports what the mask held before.
 */
public final class SectionChildren {
    private SectionChildren() {}

    private static final VarHandle NON_EMPTY_CHILDREN;

    static {
        try {
            // privateLookupIn is needed because the field is private. If the lookup fails, the
            // class fails to initialise and every later use throws.
            NON_EMPTY_CHILDREN = MethodHandles
                    .privateLookupIn(WorldSection.class, MethodHandles.lookup())
                    .findVarHandle(WorldSection.class, "nonEmptyChildren", byte.class);
        } catch (ReflectiveOperationException moved) {
            throw new ExceptionInInitializerError(moved);
        }
    }

    /** Sets the child's bit on the parent and reports whether it was clear before. */
    public static boolean include(WorldSection parent, int childIndex) {
        // childIndex must be 0..7 to fit the byte mask. Bit 7 gives a negative byte, which the
        // mask tests still handle.
        byte bit = (byte) (1 << childIndex);
        // Atomic, so two threads setting different bits on one parent both keep theirs.
        byte before = (byte) NON_EMPTY_CHILDREN.getAndBitwiseOr(parent, bit);
        return (before & bit) == 0;
    }

    /**
     * Declares a non-leaf child that has no children marked but holds non-air data on its parent.
     * Returns -1 when nothing is declared, otherwise the result of {@link #declare}.
     */
    public static int keepDeclared(WorldSection parent, WorldSection child) {
        if (child.lvl == 0 || child.getNonEmptyChildren() != 0) return -1;
        if (child.getNonEmptyBlockCount() > 0) return declare(parent, child);
        // A zero block count is not taken as proof of emptiness, so the raw voxels are scanned as
        // well.
        for (long voxel : child._unsafeGetRawDataArray()) {
            if (!Mapper.isAir(voxel)) return declare(parent, child);
        }
        return -1;
    }

    /** Sets the child's bit on the parent: 2 when the parent's mask was empty before, 1 when only this bit was new, 0 when it was already set. */
    private static int declare(WorldSection parent, WorldSection child) {
        byte bit = (byte) (1 << WorldSection.getChildIndex(child.x, child.y, child.z));
        byte before = (byte) NON_EMPTY_CHILDREN.getAndBitwiseOr(parent, bit);
        if (before == 0) return 2;
        return (before & bit) == 0 ? 1 : 0;
    }
}
