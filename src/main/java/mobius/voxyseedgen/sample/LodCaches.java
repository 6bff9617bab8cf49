package mobius.voxyseedgen.sample;

import java.util.Arrays;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * {@link DensityFunction} wrappers that cache or interpolate the function they
 * wrap.
 *
 * <p>Each wrapper exposes the function it wraps via {@link Wrapping}. None of
 * them is serialisable.
 */
public final class LodCaches {
    /**
     * Holds nested types only.
     */
    private LodCaches() {
    }

    /** Lets callers look through a wrapper to the function it wraps. */
    public interface Wrapping {
        DensityFunction wrapped();
    }

    /**
     * Column cache for functions that only depend on {@code x} and {@code z}.
     *
     * <ul>
     * <li>Columns with {@code (x & 3) == 0} and {@code (z & 3) == 0} go to a
     *     dense 64×64 table indexed by the low six bits of {@code x >> 2} and
     *     {@code z >> 2}.</li>
     * <li>All other columns go to a 256-slot direct-mapped cache indexed by a
     *     hash of {@code x} and {@code z}.</li>
     * </ul>
     */
    public static final class Column2D implements DensityFunction, Wrapping {
        private static final int CORNER_SLOTS = 64 * 64;
        private static final int OTHER_SLOTS = 256;
        private final DensityFunction wrapped;
        private final int[] cornerX = new int[CORNER_SLOTS];
        private final int[] cornerZ = new int[CORNER_SLOTS];
        private final double[] cornerValues = new double[CORNER_SLOTS];
        private final boolean[] cornerKnown = new boolean[CORNER_SLOTS];
        private final int[] otherX = new int[OTHER_SLOTS];
        private final int[] otherZ = new int[OTHER_SLOTS];
        private final double[] otherValues = new double[OTHER_SLOTS];
        private final boolean[] otherKnown = new boolean[OTHER_SLOTS];

        public Column2D(final DensityFunction wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public DensityFunction wrapped() {
            return this.wrapped;
        }

        @Override
        public double m_207386_(final FunctionContext ctx) {
            final int x = ctx.m_207115_();
            final int z = ctx.m_207113_();

            // 4-aligned columns use the dense corner table; all others use the
            // hashed table. Both check the stored key before returning a hit.
            if (((x | z) & 3) == 0) {
                // The slot comes from the low 6 bits of x >> 2 and z >> 2. Example: x 260, z -8
                // gives 1 | (62 << 6) = 3969. Columns 256 blocks apart share a slot, which is why
                // the stored key is compared.
                final int slot = ((x >> 2) & 63) | (((z >> 2) & 63) << 6);
                // A hit needs the known flag because the key arrays start at 0 and would otherwise
                // match column (0, 0) with no stored value.
                if (this.cornerKnown[slot] && this.cornerX[slot] == x && this.cornerZ[slot] == z) {
                    return this.cornerValues[slot];
                }
                final double value = this.wrapped.m_207386_(ctx);
                this.cornerX[slot] = x;
                this.cornerZ[slot] = z;
                this.cornerValues[slot] = value;
                this.cornerKnown[slot] = true;
                return value;
            }

            final int hash = x * -1640531535 + z * -2048144777;
            // The mask equals a modulo only because OTHER_SLOTS is a power of two.
            final int slot = (hash ^ (hash >>> 16)) & (OTHER_SLOTS - 1);
            if (this.otherKnown[slot] && this.otherX[slot] == x && this.otherZ[slot] == z) {
                return this.otherValues[slot];
            }
            final double value = this.wrapped.m_207386_(ctx);
            this.otherX[slot] = x;
            this.otherZ[slot] = z;
            this.otherValues[slot] = value;
            this.otherKnown[slot] = true;
            return value;
        }

        @Override
        public void m_207362_(final double[] out, final ContextProvider provider) {
            provider.m_207207_(out, this);
        }

        @Override
        public DensityFunction m_207456_(final Visitor visitor) {
            // The visited copy starts with empty caches around the visited child.
            return visitor.m_214017_(new Column2D(this.wrapped.m_207456_(visitor)));
        }

        @Override
        public double m_207402_() {
            return this.wrapped.m_207402_();
        }

        @Override
        public double m_207401_() {
            return this.wrapped.m_207401_();
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() {
            throw new UnsupportedOperationException("Voxy SeedGen density wrappers are not serialisable");
        }
    }

    /**
     * Table of corner values, one level per cell-height step between
     * {@code minY} and {@code minY + height}, direct-mapped by cell column.
     * A column that takes over a slot clears the slot's known bits.
     */
    static final class CornerTable {
        /** Up to this many levels columns use a 64×64 table, above it 32×32. */
        private static final int FULL_WIDTH_LEVELS = 64;

        private final int lowestCellY;
        private final int levels;
        private final int columnBits;
        private final int columnMask;
        /** Slot tag = {@code cellX << 32 | cellZ}. */
        private final long[] columnKeys;
        /** Number of 64-bit words of known bits per slot. */
        private final int knownWords;
        /** One bit per level and slot, set once that value is stored. */
        private final long[] known;
        /** Allocated on first store, indexed {@code slot * levels + level}. */
        private double[] values;

        CornerTable(final int cellHeight, final int minY, final int height) {
            this.lowestCellY = Math.floorDiv(minY, cellHeight);
            // A negative height counts as 0, which still leaves two levels.
            final int top = Math.floorDiv(minY + Math.max(0, height), cellHeight);
            // Levels cover cellY from lowestCellY through top + 1, so the upper corner of the
            // topmost cell, read at cellY + 1, still has a level. Example: cellHeight 8, minY -64,
            // height 384 gives lowestCellY -8, top 40, levels 50.
            this.levels = top - this.lowestCellY + 2;
            // 50 levels keep 6 bits, so 4096 slots and 4096 * 50 doubles once values is allocated.
            // 65 levels drop to 5 bits, so 1024 slots, which keeps the values array from growing
            // with both width and depth.
            this.columnBits = this.levels <= FULL_WIDTH_LEVELS ? 6 : 5;
            this.columnMask = (1 << this.columnBits) - 1;
            this.columnKeys = new long[1 << (this.columnBits * 2)];
            this.knownWords = (this.levels + 63) >>> 6;
            this.known = new long[this.columnKeys.length * this.knownWords];
        }

        /** Level index of {@code cellY}, or -1 if outside the table's span. */
        int level(final int cellY) {
            final int level = cellY - this.lowestCellY;
            return level >= 0 && level < this.levels ? level : -1;
        }

        /** Claims (clearing on ownership change) the slot of a column. */
        int slot(final int cellX, final int cellZ) {
            final int slot = ((cellZ & this.columnMask) << this.columnBits) | (cellX & this.columnMask);
            // cellZ is masked to 32 unsigned bits so a negative cellZ does not sign-extend over
            // cellX. A fresh table's key 0 matches column (0, 0), which is consistent because
            // every known bit starts clear.
            final long key = ((long) cellX << 32) | (cellZ & 0xFFFFFFFFL);
            // Only the known bits are cleared on takeover. Old values stay in the array but are
            // never read until their bit is set again.
            if (this.columnKeys[slot] != key) {
                this.columnKeys[slot] = key;
                if (this.knownWords == 1) {
                    this.known[slot] = 0L;
                } else {
                    // Clears just this slot's words, from slot * knownWords up to but not
                    // including the next slot's words.
                    Arrays.fill(this.known, slot * this.knownWords,
                            (slot + 1) * this.knownWords, 0L);
                }
            }
            return slot;
        }

        /** Active slot of a column, or -1. Read-only. */
        int peek(final int cellX, final int cellZ) {
            final int slot = ((cellZ & this.columnMask) << this.columnBits) | (cellX & this.columnMask);
            return this.columnKeys[slot] == (((long) cellX << 32) | (cellZ & 0xFFFFFFFFL)) ? slot : -1;
        }

        boolean known(final int slot, final int level) {
            // Java masks a long shift count to its low 6 bits, so 1L << level picks the bit within
            // the word chosen by level >>> 6.
            return (this.known[slot * this.knownWords + (level >>> 6)] & (1L << level)) != 0L;
        }

        double get(final int slot, final int level) {
            return this.values[slot * this.levels + level];
        }

        void put(final int slot, final int level, final double value) {
            // Allocated on first store only, so a table that never stores costs only keys and
            // known bits.
            if (this.values == null) {
                this.values = new double[this.columnKeys.length * this.levels];
            }
            this.values[slot * this.levels + level] = value;
            this.known[slot * this.knownWords + (level >>> 6)] |= 1L << level;
        }
    }

    /**
     * Evaluates a density subtree only at the corners of every
     * {@code cellWidth x cellHeight x cellWidth} cell and trilinearly
     * interpolates between them.
     *
     * <p>Corner values are memoised in a {@link CornerTable} shared with every
     * sibling created through {@link #withWrapped}. While disabled, the wrapped
     * function is evaluated directly.</p>
     */
    public static final class CellInterpolated implements DensityFunction, Wrapping {
        private final DensityFunction wrapped;
        private final int cellWidth;
        private final int cellHeight;
        private final int minY;
        private final int height;
        private final CornerTable corners;
        /** Reused context for corner evaluations. */
        private final MutableFunctionContext probe = new MutableFunctionContext();

        /** Only the owner's flag is read. */
        private boolean enabled = true;

        /** The instance owning the shared {@link CornerTable} and flag. */
        private final CellInterpolated owner;

        public CellInterpolated(final DensityFunction wrapped, final int cellWidth, final int cellHeight,
                                final int minY, final int height) {
            this.wrapped = wrapped;
            // Non-positive sizes become 1, so the floorDiv calls never divide by zero.
            this.cellWidth = Math.max(1, cellWidth);
            this.cellHeight = Math.max(1, cellHeight);
            this.minY = minY;
            this.height = height;
            this.corners = new CornerTable(this.cellHeight, minY, height);
            this.owner = this;
        }

        private CellInterpolated(final DensityFunction wrapped, final CellInterpolated owner) {
            this.wrapped = wrapped;
            this.cellWidth = owner.cellWidth;
            this.cellHeight = owner.cellHeight;
            this.minY = owner.minY;
            this.height = owner.height;
            // Siblings share one table, so a corner stored through any of them is returned to all,
            // whatever function each wraps.
            this.corners = owner.corners;
            this.owner = owner;
        }

        /**
         * A sibling wrapping {@code replacement} that shares the owner's
         * corner table and enabled flag.
         */
        CellInterpolated withWrapped(final DensityFunction replacement) {
            // Passes this.owner, not this, so a sibling of a sibling still points at the original
            // owner.
            return new CellInterpolated(replacement, this.owner);
        }

        @Override
        public DensityFunction wrapped() {
            return this.wrapped;
        }

        /**
         * Enables or disables interpolation on every instance sharing this
         * owner.
         */
        public void setEnabled(final boolean enabled) {
            // Writes the owner's flag, so toggling from any sibling affects all of them.
            this.owner.enabled = enabled;
        }

        boolean interpolating() {
            return this.owner.enabled;
        }

        @Override
        public double m_207386_(final FunctionContext ctx) {
            if (!this.owner.enabled) {
                return this.wrapped.m_207386_(ctx);
            }
            final int x = ctx.m_207115_();
            final int y = ctx.m_207114_();
            final int z = ctx.m_207113_();
            final int cellX = Math.floorDiv(x, this.cellWidth);
            final int cellY = Math.floorDiv(y, this.cellHeight);
            final int cellZ = Math.floorDiv(z, this.cellWidth);
            // floorDiv keeps dx, dy and dz in [0, cell size) even for negative coordinates.
            // Example: x -1 with width 4 gives cellX -1 and dx 3.
            final int dx = x - cellX * this.cellWidth;
            final int dy = y - cellY * this.cellHeight;
            final int dz = z - cellZ * this.cellWidth;

            // Corners on the far side are skipped when the position lies on the near face.
            final double c000 = this.corner(cellX, cellY, cellZ);
            final double c001 = dz == 0 ? c000 : this.corner(cellX, cellY, cellZ + 1);
            final double c100 = dx == 0 ? c000 : this.corner(cellX + 1, cellY, cellZ);
            final double c101 = dx == 0 ? c001
                : dz == 0 ? c100 : this.corner(cellX + 1, cellY, cellZ + 1);

            final double fx = dx / (double) this.cellWidth;
            final double fz = dz / (double) this.cellWidth;
            // A position on a cell's lower face needs only the four lower corners.
            if (dy == 0) {
                return lerp(fx, lerp(fz, c000, c001), lerp(fz, c100, c101));
            }
            final double c010 = this.corner(cellX, cellY + 1, cellZ);
            final double c011 = dz == 0 ? c010 : this.corner(cellX, cellY + 1, cellZ + 1);
            final double c110 = dx == 0 ? c010 : this.corner(cellX + 1, cellY + 1, cellZ);
            final double c111 = dx == 0 ? c011
                : dz == 0 ? c110 : this.corner(cellX + 1, cellY + 1, cellZ + 1);

            final double fy = dy / (double) this.cellHeight;
            return lerp(fx,
                lerp(fy, lerp(fz, c000, c001), lerp(fz, c010, c011)),
                lerp(fy, lerp(fz, c100, c101), lerp(fz, c110, c111)));
        }

        private double corner(final int cellX, final int cellY, final int cellZ) {
            final int level = this.corners.level(cellY);
            // Corners outside the table's vertical span are evaluated every time and never stored.
            if (level < 0) {
                return this.evaluate(cellX, cellY, cellZ);
            }
            final int slot = this.corners.slot(cellX, cellZ);
            if (this.corners.known(slot, level)) {
                return this.corners.get(slot, level);
            }
            final double value = this.evaluate(cellX, cellY, cellZ);
            this.corners.put(slot, level, value);
            return value;
        }

        private double evaluate(final int cellX, final int cellY, final int cellZ) {
            // A corner is evaluated at its exact block position. Example: cell (-1, 2, 3) with
            // width 4 and height 8 gives (-4, 16, 12).
            this.probe.set(cellX * this.cellWidth, cellY * this.cellHeight, cellZ * this.cellWidth);
            return this.wrapped.m_207386_(this.probe);
        }

        private static double lerp(final double t, final double a, final double b) {
            return a + t * (b - a);
        }

        @Override
        public void m_207362_(final double[] out, final ContextProvider provider) {
            provider.m_207207_(out, this);
        }

        @Override
        public DensityFunction m_207456_(final Visitor visitor) {
            // The result is a new owner with its own empty table and its flag set to true. It
            // shares no corners or flag with this instance.
            return visitor.m_214017_(new CellInterpolated(
                this.wrapped.m_207456_(visitor), this.cellWidth, this.cellHeight, this.minY, this.height));
        }

        @Override
        public double m_207402_() {
            return this.wrapped.m_207402_();
        }

        @Override
        public double m_207401_() {
            return this.wrapped.m_207401_();
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() {
            throw new UnsupportedOperationException("Voxy SeedGen density wrappers are not serialisable");
        }
    }

    /**
     * Memoises the wrapped function at exact cell-corner positions in a
     * {@link CornerTable}; every other position is evaluated directly.
     */
    public static final class CornerMemo implements DensityFunction, Wrapping {
        private final DensityFunction wrapped;
        private final int cellWidth;
        private final int cellHeight;
        private final int minY;
        private final int height;
        private final CornerTable corners;

        public CornerMemo(final DensityFunction wrapped, final int cellWidth, final int cellHeight,
                          final int minY, final int height) {
            this.wrapped = wrapped;
            this.cellWidth = Math.max(1, cellWidth);
            this.cellHeight = Math.max(1, cellHeight);
            this.minY = minY;
            this.height = height;
            this.corners = new CornerTable(this.cellHeight, minY, height);
        }

        private CornerMemo(final DensityFunction wrapped, final CornerMemo shared) {
            this.wrapped = wrapped;
            this.cellWidth = shared.cellWidth;
            this.cellHeight = shared.cellHeight;
            this.minY = shared.minY;
            this.height = shared.height;
            this.corners = shared.corners;
        }

        /** A sibling wrapping {@code replacement} over the same corner table. */
        CornerMemo withWrapped(final DensityFunction replacement) {
            return new CornerMemo(replacement, this);
        }

        /**
         * A corner value this cache already holds, or {@code NaN}; never
         * evaluates, never writes.
         */
        double knownValue(final FunctionContext ctx) {
            final int x = ctx.m_207115_();
            final int y = ctx.m_207114_();
            final int z = ctx.m_207113_();
            final int cellX = Math.floorDiv(x, this.cellWidth);
            final int cellY = Math.floorDiv(y, this.cellHeight);
            final int cellZ = Math.floorDiv(z, this.cellWidth);
            // Only exact cell-corner positions can be held.
            if (x == cellX * this.cellWidth && y == cellY * this.cellHeight
                && z == cellZ * this.cellWidth) {
                final int level = this.corners.level(cellY);
                if (level < 0) {
                    return Double.NaN;
                }
                // peek leaves slot ownership alone, so a lookup never evicts another column's
                // corners.
                final int slot = this.corners.peek(cellX, cellZ);
                // A stored NaN reads the same as a miss.
                return slot >= 0 && this.corners.known(slot, level)
                    ? this.corners.get(slot, level) : Double.NaN;
            }
            return Double.NaN;
        }

        @Override
        public DensityFunction wrapped() {
            return this.wrapped;
        }

        @Override
        public double m_207386_(final FunctionContext ctx) {
            final int x = ctx.m_207115_();
            final int y = ctx.m_207114_();
            final int z = ctx.m_207113_();
            final int cellX = Math.floorDiv(x, this.cellWidth);
            final int cellY = Math.floorDiv(y, this.cellHeight);
            final int cellZ = Math.floorDiv(z, this.cellWidth);
            // Level -1 means either not a corner or outside the vertical span. Both cases go
            // straight to the wrapped function without caching.
            final int level = x == cellX * this.cellWidth && y == cellY * this.cellHeight
                && z == cellZ * this.cellWidth ? this.corners.level(cellY) : -1;
            if (level < 0) {
                return this.wrapped.m_207386_(ctx);
            }
            final int slot = this.corners.slot(cellX, cellZ);
            if (this.corners.known(slot, level)) {
                return this.corners.get(slot, level);
            }
            final double value = this.wrapped.m_207386_(ctx);
            this.corners.put(slot, level, value);
            return value;
        }

        @Override
        public void m_207362_(final double[] out, final ContextProvider provider) {
            provider.m_207207_(out, this);
        }

        @Override
        public DensityFunction m_207456_(final Visitor visitor) {
            return visitor.m_214017_(new CornerMemo(
                this.wrapped.m_207456_(visitor), this.cellWidth, this.cellHeight, this.minY, this.height));
        }

        @Override
        public double m_207402_() {
            return this.wrapped.m_207402_();
        }

        @Override
        public double m_207401_() {
            return this.wrapped.m_207401_();
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() {
            throw new UnsupportedOperationException("Voxy SeedGen density wrappers are not serialisable");
        }
    }

    /**
     * Single-entry cache: repeated queries of the last evaluated position
     * return the stored value.
     */
    public static final class LastValue implements DensityFunction, Wrapping {
        private final DensityFunction wrapped;
        private int lastX;
        private int lastY;
        private int lastZ;
        private double lastValue;
        private boolean valid;

        public LastValue(final DensityFunction wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public DensityFunction wrapped() {
            return this.wrapped;
        }

        @Override
        public double m_207386_(final FunctionContext ctx) {
            final int x = ctx.m_207115_();
            final int y = ctx.m_207114_();
            final int z = ctx.m_207113_();
            // valid is needed because the fields start at 0, so position (0, 0, 0) would otherwise
            // hit before any evaluation.
            if (this.valid && x == this.lastX && y == this.lastY && z == this.lastZ) {
                return this.lastValue;
            }
            this.lastX = x;
            this.lastY = y;
            this.lastZ = z;
            this.valid = true;
            this.lastValue = this.wrapped.m_207386_(ctx);
            return this.lastValue;
        }

        @Override
        public void m_207362_(final double[] out, final ContextProvider provider) {
            provider.m_207207_(out, this);
        }

        @Override
        public DensityFunction m_207456_(final Visitor visitor) {
            return visitor.m_214017_(new LastValue(this.wrapped.m_207456_(visitor)));
        }

        @Override
        public double m_207402_() {
            return this.wrapped.m_207402_();
        }

        @Override
        public double m_207401_() {
            return this.wrapped.m_207401_();
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() {
            throw new UnsupportedOperationException("Voxy SeedGen density wrappers are not serialisable");
        }
    }

    /** Pass-through marker wrapper; evaluates the wrapped function unchanged. */
    public record SharedCorners(DensityFunction wrapped) implements DensityFunction, Wrapping {
        @Override
        public double m_207386_(final FunctionContext ctx) {
            return this.wrapped.m_207386_(ctx);
        }

        @Override
        public void m_207362_(final double[] out, final ContextProvider provider) {
            provider.m_207207_(out, this);
        }

        @Override
        public DensityFunction m_207456_(final Visitor visitor) {
            return visitor.m_214017_(new SharedCorners(this.wrapped.m_207456_(visitor)));
        }

        @Override
        public double m_207402_() {
            return this.wrapped.m_207402_();
        }

        @Override
        public double m_207401_() {
            return this.wrapped.m_207401_();
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() {
            throw new UnsupportedOperationException("Voxy SeedGen density wrappers are not serialisable");
        }
    }
}
