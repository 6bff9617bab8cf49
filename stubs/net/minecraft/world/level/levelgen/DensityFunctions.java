// Stand-in for Minecraft's DensityFunctions: the node types this mod builds, reads or switches on, each computing its plain formula.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.util.CubicSpline;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.util.Mth;
import net.minecraft.util.ToFloatFunction;

public final class DensityFunctions {
    /** Every node type names the one codec of DensityCodec, which encodes by node type. */
    static final KeyDispatchDataCodec<DensityFunction> KEYED = new KeyDispatchDataCodec<>(DensityCodec.CODEC);

    private DensityFunctions() {
    }

    public static DensityFunction m_208281_(final DensityFunction input) {
        return new Marker(Marker.Type.Interpolated, input);
    }

    public static DensityFunction m_208361_(final DensityFunction input) {
        return new Marker(Marker.Type.FlatCache, input);
    }

    public static DensityFunction m_208373_(final DensityFunction input) {
        return new Marker(Marker.Type.Cache2D, input);
    }

    public static DensityFunction m_208380_(final DensityFunction input) {
        return new Marker(Marker.Type.CacheOnce, input);
    }

    public static DensityFunction m_208387_(final DensityFunction input) {
        return new Marker(Marker.Type.CacheAllInCell, input);
    }

    public static DensityFunction m_208389_(final DensityFunction input) {
        return new BlendDensity(input);
    }

    public static DensityFunction m_208287_(final DensityFunction input, final double minInclusive,
            final double maxExclusive, final DensityFunction whenInRange, final DensityFunction whenOutOfRange) {
        return new RangeChoice(input, minInclusive, maxExclusive, whenInRange, whenOutOfRange);
    }

    public static DensityFunction m_208293_(final DensityFunction a, final DensityFunction b) {
        return TwoArgumentSimpleFunction.m_209073_(TwoArgumentSimpleFunction.Type.ADD, a, b);
    }

    public static DensityFunction m_208363_(final DensityFunction a, final DensityFunction b) {
        return TwoArgumentSimpleFunction.m_209073_(TwoArgumentSimpleFunction.Type.MUL, a, b);
    }

    public static DensityFunction m_208375_(final DensityFunction a, final DensityFunction b) {
        return TwoArgumentSimpleFunction.m_209073_(TwoArgumentSimpleFunction.Type.MIN, a, b);
    }

    public static DensityFunction m_208382_(final DensityFunction a, final DensityFunction b) {
        return TwoArgumentSimpleFunction.m_209073_(TwoArgumentSimpleFunction.Type.MAX, a, b);
    }

    /** Shared by every leaf: nothing to fill but each position, nothing to visit but itself. */
    interface Leaf extends DensityFunction.SimpleFunction {
        @Override
        default KeyDispatchDataCodec<? extends DensityFunction> m_214023_() {
            return KEYED;
        }
    }

    /** Shared by nodes with children: the children are visited first, then the rebuilt node. */
    interface Node extends DensityFunction {
        @Override
        default void m_207362_(final double[] out, final ContextProvider provider) {
            provider.m_207207_(out, this);
        }

        @Override
        default KeyDispatchDataCodec<? extends DensityFunction> m_214023_() {
            return KEYED;
        }
    }

    public record Constant(double f_208607_) implements Leaf {
        @Override
        public double m_207386_(final FunctionContext context) {
            return this.f_208607_;
        }

        @Override
        public double m_207402_() {
            return this.f_208607_;
        }

        @Override
        public double m_207401_() {
            return this.f_208607_;
        }
    }

    /** A reference to a (usually registered) density function. */
    public record HolderHolder(Holder<DensityFunction> f_208636_) implements Node {
        @Override
        public double m_207386_(final FunctionContext context) {
            return this.f_208636_.m_203334_().m_207386_(context);
        }

        @Override
        public DensityFunction m_207456_(final Visitor visitor) {
            return visitor.m_214017_(new HolderHolder(Holder.m_205709_(this.f_208636_.m_203334_().m_207456_(visitor))));
        }

        @Override
        public double m_207402_() {
            return this.f_208636_.m_203633_() ? this.f_208636_.m_203334_().m_207402_() : Double.NEGATIVE_INFINITY;
        }

        @Override
        public double m_207401_() {
            return this.f_208636_.m_203633_() ? this.f_208636_.m_203334_().m_207401_() : Double.POSITIVE_INFINITY;
        }
    }

    /** A cache or interpolation hint around a function; here it computes the function unchanged. */
    public interface MarkerOrMarked extends Node {
        Marker.Type m_207136_();

        DensityFunction m_207056_();

        @Override
        default double m_207386_(final FunctionContext context) {
            return this.m_207056_().m_207386_(context);
        }

        @Override
        default double m_207402_() {
            return this.m_207056_().m_207402_();
        }

        @Override
        default double m_207401_() {
            return this.m_207056_().m_207401_();
        }
    }

    public record Marker(Type m_207136_, DensityFunction m_207056_) implements MarkerOrMarked {
        @Override
        public DensityFunction m_207456_(final Visitor visitor) {
            return visitor.m_214017_(new Marker(this.m_207136_, this.m_207056_.m_207456_(visitor)));
        }

        public enum Type {
            Interpolated, FlatCache, Cache2D, CacheOnce, CacheAllInCell
        }
    }

    /** Blending with old chunks is not modelled: the density passes through. */
    public record BlendDensity(DensityFunction m_207189_) implements Node {
        @Override
        public double m_207386_(final FunctionContext context) {
            return this.m_207189_.m_207386_(context);
        }

        @Override
        public DensityFunction m_207456_(final Visitor visitor) {
            return visitor.m_214017_(new BlendDensity(this.m_207189_.m_207456_(visitor)));
        }

        @Override
        public double m_207402_() {
            return Double.NEGATIVE_INFINITY;
        }

        @Override
        public double m_207401_() {
            return Double.POSITIVE_INFINITY;
        }
    }

    /** Without blending the alpha is always 1. */
    public enum BlendAlpha implements Leaf {
        INSTANCE;

        @Override
        public double m_207386_(final FunctionContext context) {
            return 1.0;
        }

        @Override
        public double m_207402_() {
            return 1.0;
        }

        @Override
        public double m_207401_() {
            return 1.0;
        }
    }

    /** Without blending the offset is always 0. */
    public enum BlendOffset implements Leaf {
        INSTANCE;

        @Override
        public double m_207386_(final FunctionContext context) {
            return 0.0;
        }

        @Override
        public double m_207402_() {
            return 0.0;
        }

        @Override
        public double m_207401_() {
            return 0.0;
        }
    }

    /** Structure terrain adaptation is not modelled: always 0. */
    public enum BeardifierMarker implements Leaf {
        INSTANCE;

        @Override
        public double m_207386_(final FunctionContext context) {
            return 0.0;
        }

        @Override
        public double m_207402_() {
            return 0.0;
        }

        @Override
        public double m_207401_() {
            return 0.0;
        }
    }

    /** Two inputs combined by add, mul, min or max. */
    public interface TwoArgumentSimpleFunction extends Node {
        Type m_207119_();

        DensityFunction m_207185_();

        DensityFunction m_207190_();

        /** Builds the node; a constant operand of add or mul gives the one-input form. */
        static TwoArgumentSimpleFunction m_209073_(final Type type, final DensityFunction a, final DensityFunction b) {
            // No warning is logged here when min or max joins two inputs whose ranges do not
            // overlap; Minecraft's logs one.
            final double min = switch (type) {
                case ADD -> a.m_207402_() + b.m_207402_();
                case MUL -> productBound(a, b, true);
                case MIN -> Math.min(a.m_207402_(), b.m_207402_());
                case MAX -> Math.max(a.m_207402_(), b.m_207402_());
            };
            final double max = switch (type) {
                case ADD -> a.m_207401_() + b.m_207401_();
                case MUL -> productBound(a, b, false);
                case MIN -> Math.min(a.m_207401_(), b.m_207401_());
                case MAX -> Math.max(a.m_207401_(), b.m_207401_());
            };
            if (type == Type.ADD || type == Type.MUL) {
                final MulOrAdd.Type kind = type == Type.ADD ? MulOrAdd.Type.ADD : MulOrAdd.Type.MUL;
                if (a instanceof Constant constant) {
                    return new MulOrAdd(kind, b, min, max, constant.f_208607_());
                }
                if (b instanceof Constant constant) {
                    return new MulOrAdd(kind, a, min, max, constant.f_208607_());
                }
            }
            return new Ap2(type, a, b, min, max);
        }

        private static double productBound(final DensityFunction a, final DensityFunction b, final boolean low) {
            final double p0 = a.m_207402_() * b.m_207402_();
            final double p1 = a.m_207402_() * b.m_207401_();
            final double p2 = a.m_207401_() * b.m_207402_();
            final double p3 = a.m_207401_() * b.m_207401_();
            return low ? Math.min(Math.min(p0, p1), Math.min(p2, p3)) : Math.max(Math.max(p0, p1), Math.max(p2, p3));
        }

        enum Type {
            ADD, MUL, MIN, MAX
        }
    }

    public record Ap2(TwoArgumentSimpleFunction.Type m_207119_, DensityFunction m_207185_, DensityFunction m_207190_,
            double m_207402_, double m_207401_) implements TwoArgumentSimpleFunction {
        @Override
        public double m_207386_(final FunctionContext context) {
            final double a = this.m_207185_.m_207386_(context);
            return switch (this.m_207119_) {
                case ADD -> a + this.m_207190_.m_207386_(context);
                case MUL -> a == 0.0 ? 0.0 : a * this.m_207190_.m_207386_(context);
                case MIN -> a < this.m_207190_.m_207402_() ? a : Math.min(a, this.m_207190_.m_207386_(context));
                case MAX -> a > this.m_207190_.m_207401_() ? a : Math.max(a, this.m_207190_.m_207386_(context));
            };
        }

        @Override
        public DensityFunction m_207456_(final Visitor visitor) {
            return visitor.m_214017_(TwoArgumentSimpleFunction.m_209073_(this.m_207119_,
                    this.m_207185_.m_207456_(visitor), this.m_207190_.m_207456_(visitor)));
        }
    }

    /** One input with a constant added or multiplied. */
    public record MulOrAdd(Type f_208746_, DensityFunction m_207305_, double m_207402_, double m_207401_,
            double f_208750_) implements TwoArgumentSimpleFunction {
        @Override
        public double m_207386_(final FunctionContext context) {
            final double value = this.m_207305_.m_207386_(context);
            return this.f_208746_ == Type.MUL ? value * this.f_208750_ : value + this.f_208750_;
        }

        @Override
        public TwoArgumentSimpleFunction.Type m_207119_() {
            return this.f_208746_ == Type.MUL ? TwoArgumentSimpleFunction.Type.MUL : TwoArgumentSimpleFunction.Type.ADD;
        }

        @Override
        public DensityFunction m_207185_() {
            return this.m_207305_;
        }

        @Override
        public DensityFunction m_207190_() {
            return new Constant(this.f_208750_);
        }

        @Override
        public DensityFunction m_207456_(final Visitor visitor) {
            return visitor.m_214017_(TwoArgumentSimpleFunction.m_209073_(this.m_207119_(),
                    this.m_207305_.m_207456_(visitor), new Constant(this.f_208750_)));
        }

        public enum Type {
            MUL, ADD
        }
    }

    /** One input through a fixed curve. */
    public record Mapped(Type f_208654_, DensityFunction m_207305_, double m_207402_, double m_207401_)
            implements Node {
        /** Builds the node with its value range worked out from the input's. */
        public static Mapped m_208671_(final Type type, final DensityFunction input) {
            final double low = type.apply(input.m_207402_());
            final double high = type.apply(input.m_207401_());
            // For abs and square, the lower bound here is the true one. Square of an input in [2,
            // 5] gives [4, 25], and abs of [-3, -1] gives [1, 3]. Minecraft's instead takes max(0,
            // input min) as the lower bound, which gives 2 and 0 for these inputs.
            if (type == Type.ABS || type == Type.SQUARE) {
                final double min = input.m_207402_() <= 0.0 && input.m_207401_() >= 0.0 ? 0.0 : Math.min(low, high);
                return new Mapped(type, input, min, Math.max(low, high));
            }
            return new Mapped(type, input, low, high);
        }

        @Override
        public double m_207386_(final FunctionContext context) {
            return this.f_208654_.apply(this.m_207305_.m_207386_(context));
        }

        @Override
        public DensityFunction m_207456_(final Visitor visitor) {
            return visitor.m_214017_(m_208671_(this.f_208654_, this.m_207305_.m_207456_(visitor)));
        }

        public enum Type {
            ABS, SQUARE, CUBE, HALF_NEGATIVE, QUARTER_NEGATIVE, SQUEEZE;

            double apply(final double v) {
                return switch (this) {
                    case ABS -> Math.abs(v);
                    case SQUARE -> v * v;
                    case CUBE -> v * v * v;
                    case HALF_NEGATIVE -> v > 0.0 ? v : v * 0.5;
                    case QUARTER_NEGATIVE -> v > 0.0 ? v : v * 0.25;
                    case SQUEEZE -> {
                        final double c = Mth.m_14008_(v, -1.0, 1.0);
                        yield c / 2.0 - c * c * c / 24.0;
                    }
                };
            }
        }
    }

    public record Clamp(DensityFunction m_207305_, double m_207402_, double m_207401_) implements Node {
        @Override
        public double m_207386_(final FunctionContext context) {
            return Mth.m_14008_(this.m_207305_.m_207386_(context), this.m_207402_, this.m_207401_);
        }

        @Override
        public DensityFunction m_207456_(final Visitor visitor) {
            return visitor.m_214017_(new Clamp(this.m_207305_.m_207456_(visitor), this.m_207402_, this.m_207401_));
        }
    }

    /** The in-range branch where the input lies in [min, max), the other branch elsewhere. */
    public record RangeChoice(DensityFunction f_208823_, double f_208824_, double f_208825_,
            DensityFunction f_208826_, DensityFunction f_208827_) implements Node {
        @Override
        public double m_207386_(final FunctionContext context) {
            final double value = this.f_208823_.m_207386_(context);
            return value >= this.f_208824_ && value < this.f_208825_
                    ? this.f_208826_.m_207386_(context) : this.f_208827_.m_207386_(context);
        }

        @Override
        public DensityFunction m_207456_(final Visitor visitor) {
            return visitor.m_214017_(new RangeChoice(this.f_208823_.m_207456_(visitor), this.f_208824_,
                    this.f_208825_, this.f_208826_.m_207456_(visitor), this.f_208827_.m_207456_(visitor)));
        }

        @Override
        public double m_207402_() {
            return Math.min(this.f_208826_.m_207402_(), this.f_208827_.m_207402_());
        }

        @Override
        public double m_207401_() {
            return Math.max(this.f_208826_.m_207401_(), this.f_208827_.m_207401_());
        }
    }

    /** Linear from fromValue at fromY to toValue at toY, held flat beyond. */
    public record YClampedGradient(int f_208481_, int f_208482_, double f_208483_, double f_208484_)
            implements Leaf {
        @Override
        public double m_207386_(final FunctionContext context) {
            return Mth.m_144851_(context.m_207114_(), this.f_208481_, this.f_208482_, this.f_208483_, this.f_208484_);
        }

        @Override
        public double m_207402_() {
            return Math.min(this.f_208483_, this.f_208484_);
        }

        @Override
        public double m_207401_() {
            return Math.max(this.f_208483_, this.f_208484_);
        }
    }

    /** A noise at the block position scaled by xzScale and yScale. */
    public record Noise(DensityFunction.NoiseHolder f_208788_, double f_208790_, double f_208789_) implements Node {
        @Override
        public double m_207386_(final FunctionContext context) {
            return this.f_208788_.m_75380_(context.m_207115_() * this.f_208790_, context.m_207114_() * this.f_208789_,
                    context.m_207113_() * this.f_208790_);
        }

        @Override
        public DensityFunction m_207456_(final Visitor visitor) {
            return visitor.m_214017_(new Noise(visitor.m_213918_(this.f_208788_), this.f_208790_, this.f_208789_));
        }

        @Override
        public double m_207402_() {
            return -this.m_207401_();
        }

        @Override
        public double m_207401_() {
            return this.f_208788_.m_224005_();
        }
    }

    /** A noise at the scaled position moved by three shift functions. */
    public record ShiftedNoise(DensityFunction f_208924_, DensityFunction f_208925_, DensityFunction f_208926_,
            double f_208927_, double f_208928_, DensityFunction.NoiseHolder f_208929_) implements Node {
        @Override
        public double m_207386_(final FunctionContext context) {
            final double x = context.m_207115_() * this.f_208927_ + this.f_208924_.m_207386_(context);
            final double y = context.m_207114_() * this.f_208928_ + this.f_208925_.m_207386_(context);
            final double z = context.m_207113_() * this.f_208927_ + this.f_208926_.m_207386_(context);
            return this.f_208929_.m_75380_(x, y, z);
        }

        @Override
        public DensityFunction m_207456_(final Visitor visitor) {
            return visitor.m_214017_(new ShiftedNoise(this.f_208924_.m_207456_(visitor),
                    this.f_208925_.m_207456_(visitor), this.f_208926_.m_207456_(visitor), this.f_208927_,
                    this.f_208928_, visitor.m_213918_(this.f_208929_)));
        }

        @Override
        public double m_207402_() {
            return -this.m_207401_();
        }

        @Override
        public double m_207401_() {
            return this.f_208929_.m_224005_();
        }
    }

    /** A horizontal offset field: four times the noise at a quarter of (x, z). */
    public record ShiftA(DensityFunction.NoiseHolder f_208913_) implements Node {
        @Override
        public double m_207386_(final FunctionContext context) {
            return this.f_208913_.m_75380_(context.m_207115_() * 0.25, 0.0, context.m_207113_() * 0.25) * 4.0;
        }

        @Override
        public DensityFunction m_207456_(final Visitor visitor) {
            return visitor.m_214017_(new ShiftA(visitor.m_213918_(this.f_208913_)));
        }

        @Override
        public double m_207402_() {
            return -this.m_207401_();
        }

        @Override
        public double m_207401_() {
            return this.f_208913_.m_224005_() * 4.0;
        }
    }

    /** Like ShiftA with the axes turned, so the two shifts differ. */
    public record ShiftB(DensityFunction.NoiseHolder f_208913_) implements Node {
        @Override
        public double m_207386_(final FunctionContext context) {
            return this.f_208913_.m_75380_(context.m_207113_() * 0.25, context.m_207115_() * 0.25, 0.0) * 4.0;
        }

        @Override
        public DensityFunction m_207456_(final Visitor visitor) {
            return visitor.m_214017_(new ShiftB(visitor.m_213918_(this.f_208913_)));
        }

        @Override
        public double m_207402_() {
            return -this.m_207401_();
        }

        @Override
        public double m_207401_() {
            return this.f_208913_.m_224005_() * 4.0;
        }
    }

    /** A cubic spline whose coordinates are density functions. */
    public record Spline(CubicSpline<Point, Coordinate> f_211702_) implements Node {
        @Override
        public double m_207386_(final FunctionContext context) {
            return this.f_211702_.m_184235_(new Point(context));
        }

        @Override
        public DensityFunction m_207456_(final Visitor visitor) {
            return visitor.m_214017_(new Spline(this.f_211702_.m_211578_(coordinate -> coordinate.visit(visitor))));
        }

        @Override
        public double m_207402_() {
            return this.f_211702_.m_183538_();
        }

        @Override
        public double m_207401_() {
            return this.f_211702_.m_183537_();
        }

        public record Point(FunctionContext f_224126_) {
        }

        public record Coordinate(Holder<DensityFunction> f_224122_) implements ToFloatFunction<Point> {
            @Override
            public float m_183321_(final Point point) {
                return (float) this.f_224122_.m_203334_().m_207386_(point.f_224126_());
            }

            @Override
            public float m_183538_() {
                return this.f_224122_.m_203633_() ? (float) this.f_224122_.m_203334_().m_207402_() : Float.NEGATIVE_INFINITY;
            }

            @Override
            public float m_183537_() {
                return this.f_224122_.m_203633_() ? (float) this.f_224122_.m_203334_().m_207401_() : Float.POSITIVE_INFINITY;
            }

            Coordinate visit(final Visitor visitor) {
                return new Coordinate(Holder.m_205709_(this.f_224122_.m_203334_().m_207456_(visitor)));
            }
        }
    }

    /**
     * The End's island field, a plain one of this stand-in: a main island of radius about 1000 blocks around the
     * origin and, beyond 1300 blocks, scattered round islands on a 64-block grid chosen by the seed.
     */
    public static final class EndIslandDensityFunction implements Leaf {
        private final long seed;

        public EndIslandDensityFunction(final long seed) {
            this.seed = seed;
        }

        @Override
        public double m_207386_(final FunctionContext context) {
            // The cell here uses floorDiv; Minecraft's divides with plain integer division, which
            // truncates toward zero. Block x = -1 therefore falls in cell -1 here but in cell 0 in
            // Minecraft.
            return (this.height(Math.floorDiv(context.m_207115_(), 8), Math.floorDiv(context.m_207113_(), 8)) - 8.0) / 128.0;
        }

        /** Island height in [-100, 80] at a cell of 8 blocks. */
        private double height(final int cellX, final int cellZ) {
            double best = 100.0 - Math.sqrt((double) cellX * cellX + (double) cellZ * cellZ) * 8.0 / 10.0;
            final int gridX = Math.floorDiv(cellX, 8);
            final int gridZ = Math.floorDiv(cellZ, 8);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    final long gx = gridX + dx;
                    final long gz = gridZ + dz;
                    if (gx * gx + gz * gz <= 20L * 20L) {
                        continue; // the gap around the main island
                    }
                    // Islands here are chosen by a hash of the seed and the grid cell; Minecraft's
                    // End chooses them with simplex noise seeded from the level seed.
                    final long hash = mix(this.seed ^ (gx * 341873128712L + gz * 132897987541L));
                    if ((hash & 7) != 0) {
                        continue; // one grid cell in eight holds an island
                    }
                    final double centreX = gx * 8 + 4 + ((hash >>> 8) & 3) - 1.5;
                    final double centreZ = gz * 8 + 4 + ((hash >>> 16) & 3) - 1.5;
                    final double size = 9.0 + ((hash >>> 24) & 15);
                    final double ddx = cellX - centreX;
                    final double ddz = cellZ - centreZ;
                    best = Math.max(best, 100.0 - Math.sqrt(ddx * ddx + ddz * ddz) * size);
                }
            }
            return Mth.m_14008_(best, -100.0, 80.0);
        }

        private static long mix(long z) {
            z = (z ^ (z >>> 33)) * 0xFF51AFD7ED558CCDL;
            z = (z ^ (z >>> 33)) * 0xC4CEB9FE1A85EC53L;
            return z ^ (z >>> 33);
        }

        @Override
        public double m_207402_() {
            return -0.84375;
        }

        @Override
        public double m_207401_() {
            return 0.5625;
        }
    }
}
