/*
 * Rebuilds a density function as a tree of Node objects that can give an exact value and also an
 * interval that holds that value at each refinement round. solid runs the rounds in order and asks
 * the root node to bound itself into one reused Range. Each composite node bounds its children
 * through boundOf and combines their intervals. Blended noise widens its interval to cover the
 * octaves it has not sampled yet. Once an interval lies clear of zero, the sign is decided;
 * otherwise the exact value is computed. Nodes keep mutable per-position state between calls, and
 * the static counters change only when voxyseedgen.countOctaves is set.
 */
package mobius.voxyseedgen.sample;

import java.util.Arrays;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.synth.BlendedNoise;
import net.minecraft.world.level.levelgen.synth.ImprovedNoise;
import net.minecraft.world.level.levelgen.synth.PerlinNoise;

/**
 * A terrain {@link DensityFunction} rebuilt from nodes that can also bound their value, so the question "is this point
 * solid" can often be settled from a coarse interval before the exact value is computed.
 */
final class CompiledField {
	/*
	 * A reusable interval rather than an array, so the recursion allocates nothing.
	 */
	static final class Range {
		/**
		 * Together with high, this holds the result of one bound call. A later boundOf call into
		 * the same Range overwrites it, so callers such as Add and Mul copy both ends into locals
		 * first.
		 */
		double low;
		double high;

		/**
		 * Collapses the interval to a single point, used wherever a node's exact value is already
		 * known.
		 */
		void at(final double value) {
			this.low = value;
			this.high = value;
		}

		void set(final double low, final double high) {
			this.low = low;
			this.high = high;
		}
	}

	/**
	 * The number of octaves sampled in each refinement round, read from {@code voxyseedgen.refine} as a comma-separated
	 * list; {@code off} disables refinement.
	 */
	static int[] rounds = rounds();
	/**
	 * Margin around zero. solid decides from a bound only when the whole interval is above +1e-12
	 * or below -1e-12, so an interval touching zero goes on to the next round.
	 */
	private static final double DECIDED = 1e-12;
	/**
	 * Read once at class initialisation; when false, every counter increment below is skipped.
	 */
	static final boolean COUNTING = Boolean.getBoolean("voxyseedgen.countOctaves");
	static long asked;
	static long octaves;
	static long walks;
	/**
	 * Histogram of the round at which solid settled; rounds 7 and later all land in the last slot
	 * because of the Math.min in solid.
	 */
	static final long[] settledAt = new long[8];

	/**
	 * Zeroes the three counters and every histogram slot, so a new measurement starts from
	 * nothing.
	 */
	static void resetCounts() {
		asked = 0;
		octaves = 0;
		walks = 0;
		Arrays.fill(settledAt, 0);
	}

	/**
	 * Parses voxyseedgen.refine, which defaults to "6", a single round of six octaves. "off", in
	 * any letter case, yields an empty schedule, so solid then always evaluates exactly. Each
	 * comma-separated entry is trimmed and parsed, and a non-numeric entry throws
	 * NumberFormatException during class initialisation. For example, "4, 10" gives {4, 10}: round
	 * 0 bounds with the four coarsest octaves and round 1 with the ten coarsest.
	 */
	private static int[] rounds() {
		final String setting = System.getProperty("voxyseedgen.refine", "6");
		if ("off".equalsIgnoreCase(setting)) return new int[0];
		final String[] parts = setting.split(",");
		final int[] octaves = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			octaves[i] = Integer.parseInt(parts[i].trim());
		}
		return octaves;
	}

	private CompiledField() {
	}

	/**
	 * Whether the field is positive at {@code ctx}, settling it from bounds where the field is a compiled node.
	 */
	static boolean solid(final DensityFunction field, final DensityFunction.FunctionContext ctx) {
		// A function that is not a Node has no bound, so its sign comes from the exact value; a
		// value of exactly zero counts as not solid.
		return field instanceof Node node ? node.solid(ctx) : field.m_207386_(ctx) > 0.0D;
	}

	/**
	 * Bounds the function at {@code ctx} for the given round; functions that cannot refine give their exact value.
	 */
	static void boundOf(final DensityFunction function, final DensityFunction.FunctionContext ctx, final int round, final Range out) {
		// A Node that is not refinable also takes the else branch, so its bound is a single point.
		if (function instanceof Node node && node.refinable) {
			node.bound(ctx, round, out);
		} else {
			out.at(function.m_207386_(ctx));
		}
	}

	/**
	 * The composite constructors use this, so a composite is refinable when any child is a
	 * refinable Node.
	 */
	static boolean refinable(final DensityFunction function) {
		return function instanceof Node node && node.refinable;
	}

	/**
	 * A compiled density function that can also bound its value over successive refinement rounds.
	 */
	abstract static class Node implements DensityFunction {
		/**
		 * When false, solid skips bounding entirely and boundOf treats the node as a point.
		 */
		final boolean refinable;
		private final double minValue;
		private final double maxValue;
		/**
		 * Created on the first refining call to solid and reused by every later call on this node.
		 */
		private Range scratch;
		/**
		 * Switched only through setRefining. Switching it off makes solid evaluate exactly, even
		 * for a refinable node.
		 */
		private boolean refining = true;

		Node(final DensityFunction original, final boolean refinable) {
			// Copies the original's m_207402_ and m_207401_ results, so the compiled node reports
			// the same limits through its own overrides.
			this(original.m_207402_(), original.m_207401_(), refinable);
		}

		Node(final double minValue, final double maxValue, final boolean refinable) {
			this.minValue = minValue;
			this.maxValue = maxValue;
			this.refinable = refinable;
		}

		/**
		 * The default bound is the exact point. Composite nodes override it to combine their
		 * children's bounds.
		 */
		void bound(final FunctionContext ctx, final int round, final Range out) {
			out.at(this.m_207386_(ctx));
		}

		/**
		 * Has no effect when the function is not a Node.
		 */
		static void setRefining(final DensityFunction field, final boolean refining) {
			if (field instanceof Node node) node.refining = refining;
		}

		final boolean solid(final FunctionContext ctx) {
			// The schedule is read once into a local, so reassigning the static rounds during a
			// call does not change this walk.
			final int[] schedule = rounds;
			if (COUNTING) {
				asked++;
			}
			// Fast path: no bounding when the node cannot refine, refining is switched off, or the
			// schedule is empty.
			if (!this.refinable || !this.refining || schedule.length == 0) return this.m_207386_(ctx) > 0.0D;
			Range range = this.scratch;
			if (range == null) {
				range = this.scratch = new Range();
			}
			// Each round bounds the whole tree again. Blended keeps the octaves it has already
			// computed for the same position, so later rounds only add finer ones.
			for (int round = 0; round < schedule.length; round++) {
				this.bound(ctx, round, range);
				if (COUNTING) {
					walks++;
				}
				// Decided once the interval is wholly above DECIDED (solid) or wholly below
				// -DECIDED (not solid). For example, [0.3, 0.9] returns true at once, while [-0.1,
				// 0.2] goes on to the next round.
				if (range.low > DECIDED || range.high < -DECIDED) {
					if (COUNTING) {
						settledAt[Math.min(round, settledAt.length - 1)]++;
					}
					return range.low > DECIDED;
				}
			}
			// No round settled the sign, so the exact value decides, exactly as on the fast path.
			return this.m_207386_(ctx) > 0.0D;
		}

		@Override
		public void m_207362_(final double[] output, final ContextProvider provider) {
			provider.m_207207_(output, this);
		}

		@Override
		public DensityFunction m_207456_(final Visitor visitor) {
			return visitor.m_214017_(this);
		}

		@Override
		public double m_207402_() {
			return this.minValue;
		}

		@Override
		public double m_207401_() {
			return this.maxValue;
		}

		@Override
		public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() {
			// Requesting a codec always throws, so a compiled tree cannot be encoded.
			throw new UnsupportedOperationException("Voxy SeedGen's compiled density functions are not serialisable");
		}
	}

	static final class Constant extends Node {
		private final double value;

		Constant(final double value) {
			// The min and max are both the value, and the node is not refinable, so boundOf gives
			// it a point interval.
			super(value, value, false);
			this.value = value;
		}

		@Override
		public double m_207386_(final FunctionContext ctx) {
			return this.value;
		}
	}

	static final class Gradient extends Node {
		private final double fromY;
		private final double toY;
		private final double fromValue;
		private final double toValue;

		Gradient(final DensityFunctions.YClampedGradient gradient) {
			// Not refinable; the value depends only on the block Y coordinate and is always
			// evaluated exactly.
			super(gradient, false);
			this.fromY = gradient.f_208481_();
			this.toY = gradient.f_208482_();
			this.fromValue = gradient.f_208483_();
			this.toValue = gradient.f_208484_();
		}

		@Override
		public double m_207386_(final FunctionContext ctx) {
			return Mth.m_144851_(ctx.m_207114_(), this.fromY, this.toY, this.fromValue, this.toValue);
		}
	}

	static final class Add extends Node {
		private final DensityFunction first;
		private final DensityFunction second;

		Add(final DensityFunction first, final DensityFunction second, final DensityFunction original) {
			// Refinable when either input is.
			super(original, refinable(first) || refinable(second));
			this.first = first;
			this.second = second;
		}

		@Override
		public double m_207386_(final FunctionContext ctx) {
			final double value = this.first.m_207386_(ctx);
			return value + this.second.m_207386_(ctx);
		}

		@Override
		void bound(final FunctionContext ctx, final int round, final Range out) {
			// The first input's ends must be saved before the second call reuses out. For example,
			// [1, 2] + [-3, 0.5] gives [-2, 2.5].
			boundOf(this.first, ctx, round, out);
			final double a0 = out.low;
			final double a1 = out.high;
			boundOf(this.second, ctx, round, out);
			out.set(a0 + out.low, a1 + out.high);
		}
	}

	/**
	 * A zero left side skips the right side entirely.
	 */
	static final class Mul extends Node {
		private final DensityFunction first;
		private final DensityFunction second;

		Mul(final DensityFunction first, final DensityFunction second, final DensityFunction original) {
			super(original, refinable(first) || refinable(second));
			this.first = first;
			this.second = second;
		}

		@Override
		public double m_207386_(final FunctionContext ctx) {
			final double value = this.first.m_207386_(ctx);
			// A first factor of zero returns 0 without evaluating the second input, even where
			// that input would be infinite.
			return value == 0.0D ? 0.0D : value * this.second.m_207386_(ctx);
		}

		@Override
		void bound(final FunctionContext ctx, final int round, final Range out) {
			boundOf(this.first, ctx, round, out);
			final double a0 = out.low;
			final double a1 = out.high;
			// Matches the exact path: a first factor bounded to exactly zero never bounds the
			// second input.
			if (a0 == 0.0D && a1 == 0.0D) {
				out.at(0.0D);
				return;
			}
			boundOf(this.second, ctx, round, out);
			final double b0 = out.low;
			final double b1 = out.high;
			// Signs can flip, so the product's ends are the extremes of the four corner products.
			// For example, [-1, 2] times [3, 4] gives corners -3, -4, 6 and 8, so the result is
			// [-4, 8].
			final double p0 = a0 * b0;
			final double p1 = a0 * b1;
			final double p2 = a1 * b0;
			final double p3 = a1 * b1;
			final double lo = Math.min(Math.min(p0, p1), Math.min(p2, p3));
			final double hi = Math.max(Math.max(p0, p1), Math.max(p2, p3));
			/*
			 * An infinite bound times a zero bound is NaN, which is widened to unbounded.
			 */
			out.set(Double.isNaN(lo) ? Double.NEGATIVE_INFINITY : lo, Double.isNaN(hi) ? Double.POSITIVE_INFINITY : hi);
		}
	}

	/**
	 * The second input is skipped once the first is already below its minimum.
	 */
	static final class Min extends Node {
		private final DensityFunction first;
		private final DensityFunction second;
		private final double secondMin;

		Min(final DensityFunction first, final DensityFunction second, final double secondMin, final DensityFunction original) {
			super(original, refinable(first) || refinable(second));
			this.first = first;
			this.second = second;
			this.secondMin = secondMin;
		}

		@Override
		public double m_207386_(final FunctionContext ctx) {
			final double value = this.first.m_207386_(ctx);
			// If the first value is below secondMin, which is the limit passed in for the second
			// input, it is taken as the minimum without evaluating the second input.
			return value < this.secondMin ? value : Math.min(value, this.second.m_207386_(ctx));
		}

		@Override
		void bound(final FunctionContext ctx, final int round, final Range out) {
			boundOf(this.first, ctx, round, out);
			final double a0 = out.low;
			final double a1 = out.high;
			// The whole first interval is below secondMin, so the exact path always returns the
			// first value, and out already holds its bound.
			if (a1 < this.secondMin) return;
			boundOf(this.second, ctx, round, out);
			final double b0 = out.low;
			final double b1 = out.high;
			// The first value can never fall below secondMin, so the ordinary interval minimum
			// applies.
			if (a0 >= this.secondMin) {
				out.set(Math.min(a0, b0), Math.min(a1, b1));
			} else {
				// Otherwise the exact path may return the first value without the second. The
				// upper end therefore uses max(secondMin, b1) in place of b1. For example, with
				// first [-1, 3], secondMin 0 and second [1, 2]: low = -1 and high = min(3, max(0,
				// 2)) = 2.
				out.set(Math.min(a0, b0), Math.min(a1, Math.max(this.secondMin, b1)));
			}
		}
	}

	/**
	 * Mirrors {@link Min}: the second input is skipped once the first is already above its maximum.
	 */
	static final class Max extends Node {
		private final DensityFunction first;
		private final DensityFunction second;
		private final double secondMax;

		Max(final DensityFunction first, final DensityFunction second, final double secondMax, final DensityFunction original) {
			super(original, refinable(first) || refinable(second));
			this.first = first;
			this.second = second;
			this.secondMax = secondMax;
		}

		@Override
		public double m_207386_(final FunctionContext ctx) {
			final double value = this.first.m_207386_(ctx);
			// If the first value is above secondMax, it is taken as the maximum without evaluating
			// the second input.
			return value > this.secondMax ? value : Math.max(value, this.second.m_207386_(ctx));
		}

		@Override
		void bound(final FunctionContext ctx, final int round, final Range out) {
			boundOf(this.first, ctx, round, out);
			final double a0 = out.low;
			final double a1 = out.high;
			// The whole first interval is above secondMax, so the first input's bound in out is
			// the answer.
			if (a0 > this.secondMax) return;
			boundOf(this.second, ctx, round, out);
			final double b0 = out.low;
			final double b1 = out.high;
			// The first value can never exceed secondMax, so the ordinary interval maximum
			// applies.
			if (a1 <= this.secondMax) {
				out.set(Math.max(a0, b0), Math.max(a1, b1));
			} else {
				// The lower end allows for the second input being skipped. For example, with first
				// [-3, 1], secondMax 0 and second [-2, -1]: low = max(-3, min(0, -2)) = -2 and
				// high = max(1, -1) = 1.
				out.set(Math.max(a0, Math.min(this.secondMax, b0)), Math.max(a1, b1));
			}
		}
	}

	static final class Scaled extends Node {
		private final DensityFunction input;
		private final double factor;

		Scaled(final DensityFunction input, final double factor, final DensityFunction original) {
			super(original, refinable(input));
			this.input = input;
			this.factor = factor;
		}

		@Override
		public double m_207386_(final FunctionContext ctx) {
			return this.input.m_207386_(ctx) * this.factor;
		}

		@Override
		void bound(final FunctionContext ctx, final int round, final Range out) {
			boundOf(this.input, ctx, round, out);
			// A negative factor swaps the ends, so they are reordered. For example, [1, 3] times
			// -2 gives [-6, -2].
			final double a = out.low * this.factor;
			final double b = out.high * this.factor;
			out.set(Math.min(a, b), Math.max(a, b));
		}
	}

	static final class Offset extends Node {
		private final DensityFunction input;
		private final double offset;

		Offset(final DensityFunction input, final double offset, final DensityFunction original) {
			super(original, refinable(input));
			this.input = input;
			this.offset = offset;
		}

		@Override
		public double m_207386_(final FunctionContext ctx) {
			return this.input.m_207386_(ctx) + this.offset;
		}

		@Override
		void bound(final FunctionContext ctx, final int round, final Range out) {
			boundOf(this.input, ctx, round, out);
			// Adding a constant shifts both ends equally and keeps their order.
			out.set(out.low + this.offset, out.high + this.offset);
		}
	}

	static final class Mapped extends Node {
		private final DensityFunctions.Mapped.Type type;
		private final DensityFunction input;

		Mapped(final DensityFunctions.Mapped.Type type, final DensityFunction input, final DensityFunction original) {
			super(original, refinable(input));
			this.type = type;
			this.input = input;
		}

		@Override
		public double m_207386_(final FunctionContext ctx) {
			return this.transform(this.input.m_207386_(ctx));
		}

		/**
		 * Exact evaluation and bounding share this formula, so both apply identical arithmetic to
		 * each type.
		 */
		private double transform(final double v) {
			return switch (this.type) {
				case ABS -> Math.abs(v);
				case SQUARE -> v * v;
				case CUBE -> v * v * v;
				case HALF_NEGATIVE -> v > 0.0D ? v : v * 0.5D;
				case QUARTER_NEGATIVE -> v > 0.0D ? v : v * 0.25D;
				case SQUEEZE -> {
					final double c = Mth.m_14008_(v, -1.0D, 1.0D);
					yield c / 2.0D - c * c * c / 24.0D;
				}
			};
		}

		@Override
		void bound(final FunctionContext ctx, final int round, final Range out) {
			boundOf(this.input, ctx, round, out);
			final double a0 = out.low;
			final double a1 = out.high;
			switch (this.type) {
				// ABS and SQUARE fall to the left of zero and rise to the right, so the ends map
				// straight only when the interval lies on one side of zero; a wholly negative
				// interval swaps them.
				case ABS, SQUARE -> {
					if (a0 >= 0.0D) {
						out.set(this.transform(a0), this.transform(a1));
					} else if (a1 <= 0.0D) {
						out.set(this.transform(a1), this.transform(a0));
					} else {
						// An interval spanning zero reaches its minimum of 0 at zero and its
						// maximum at whichever end is farther from it. For example, SQUARE of [-3,
						// 2] gives [0, 9].
						out.set(0.0D, Math.max(this.transform(a0), this.transform(a1)));
					}
				}
				/*
				 * The remaining types are monotone, so the interval's ends map to the new interval's ends.
				 */
				default -> out.set(this.transform(a0), this.transform(a1));
			}
		}
	}

	static final class Clamp extends Node {
		private final DensityFunction input;
		private final double min;
		private final double max;

		Clamp(final DensityFunction input, final double min, final double max, final DensityFunction original) {
			super(original, refinable(input));
			this.input = input;
			this.min = min;
			this.max = max;
		}

		@Override
		public double m_207386_(final FunctionContext ctx) {
			return Mth.m_14008_(this.input.m_207386_(ctx), this.min, this.max);
		}

		@Override
		void bound(final FunctionContext ctx, final int round, final Range out) {
			boundOf(this.input, ctx, round, out);
			// Applies to each end the same m_14008_ call that the exact path applies to the value.
			out.set(Mth.m_14008_(out.low, this.min, this.max), Mth.m_14008_(out.high, this.min, this.max));
		}
	}

	/**
	 * A range choice; when the input's bound straddles the range, both branches are bounded and joined.
	 */
	static final class Choice extends Node {
		private final DensityFunction input;
		private final double minInclusive;
		private final double maxExclusive;
		private final DensityFunction inRange;
		private final DensityFunction outOfRange;

		Choice(final DensityFunction input, final double minInclusive, final double maxExclusive, final DensityFunction inRange, final DensityFunction outOfRange, final DensityFunction original) {
			super(original, refinable(input) || refinable(inRange) || refinable(outOfRange));
			this.input = input;
			this.minInclusive = minInclusive;
			this.maxExclusive = maxExclusive;
			this.inRange = inRange;
			this.outOfRange = outOfRange;
		}

		@Override
		public double m_207386_(final FunctionContext ctx) {
			final double value = this.input.m_207386_(ctx);
			return value >= this.minInclusive && value < this.maxExclusive ? this.inRange.m_207386_(ctx) : this.outOfRange.m_207386_(ctx);
		}

		@Override
		void bound(final FunctionContext ctx, final int round, final Range out) {
			boundOf(this.input, ctx, round, out);
			final double a0 = out.low;
			final double a1 = out.high;
			// The whole input interval is inside [minInclusive, maxExclusive), so only the
			// in-range branch can be chosen.
			if (a0 >= this.minInclusive && a1 < this.maxExclusive) {
				boundOf(this.inRange, ctx, round, out);
			} else if (a1 < this.minInclusive || a0 >= this.maxExclusive) {
				boundOf(this.outOfRange, ctx, round, out);
			} else {
				// Either branch may be taken, so the result is the hull of both bounds; the
				// in-range ends are saved before out is reused.
				boundOf(this.inRange, ctx, round, out);
				final double b0 = out.low;
				final double b1 = out.high;
				boundOf(this.outOfRange, ctx, round, out);
				out.set(Math.min(b0, out.low), Math.max(b1, out.high));
			}
		}
	}

	/**
	 * A range choice whose in-range branch is its own input.
	 */
	static final class ChoiceOfItself extends Node {
		private final DensityFunction input;
		private final double minInclusive;
		private final double maxExclusive;
		private final DensityFunction outOfRange;

		ChoiceOfItself(final DensityFunction input, final double minInclusive, final double maxExclusive, final DensityFunction outOfRange, final DensityFunction original) {
			super(original, refinable(input) || refinable(outOfRange));
			this.input = input;
			this.minInclusive = minInclusive;
			this.maxExclusive = maxExclusive;
			this.outOfRange = outOfRange;
		}

		@Override
		public double m_207386_(final FunctionContext ctx) {
			final double value = this.input.m_207386_(ctx);
			return value >= this.minInclusive && value < this.maxExclusive ? value : this.outOfRange.m_207386_(ctx);
		}

		@Override
		void bound(final FunctionContext ctx, final int round, final Range out) {
			boundOf(this.input, ctx, round, out);
			final double a0 = out.low;
			final double a1 = out.high;
			// Inside the range the result is the input itself, whose bound is already in out.
			if (a0 >= this.minInclusive && a1 < this.maxExclusive) return;
			// Either outcome is possible, so the result is the hull of the input's whole interval
			// and the out-of-range bound; it is wider than needed but still holds every result.
			if (!(a1 < this.minInclusive) && !(a0 >= this.maxExclusive)) {
				boundOf(this.outOfRange, ctx, round, out);
				out.set(Math.min(a0, out.low), Math.max(a1, out.high));
			} else {
				boundOf(this.outOfRange, ctx, round, out);
			}
		}
	}

	/**
	 * Caches a column-only value in four slots, chosen by the bit of X and Z at {@code shift}.
	 */
	static final class PerColumn extends Node {
		private final DensityFunction wrapped;
		private final int shift;
		private final int[] columnX = new int[4];
		private final int[] columnZ = new int[4];
		private final double[] values = new double[4];
		private final boolean[] known = new boolean[4];

		PerColumn(final DensityFunction wrapped, final int shift) {
			// Not refinable, so its bound is always the exact cached value.
			super(wrapped, false);
			this.wrapped = wrapped;
			this.shift = shift;
		}

		@Override
		public double m_207386_(final FunctionContext ctx) {
			final int x = ctx.m_207115_();
			final int z = ctx.m_207113_();
			// The slot comes from bit shift of X (slot bit 0) and of Z (slot bit 1). For example,
			// shift 2, x = 5 and z = 4 give 1 | (1 << 1) = 3.
			final int slot = (x >> this.shift & 1) | ((z >> this.shift & 1) << 1);
			// Different columns can share a slot, so a hit needs both coordinates to match. A miss
			// evaluates the wrapped function and overwrites the slot; Y is never checked.
			if (this.known[slot] && this.columnX[slot] == x && this.columnZ[slot] == z) return this.values[slot];
			final double value = this.wrapped.m_207386_(ctx);
			this.columnX[slot] = x;
			this.columnZ[slot] = z;
			this.values[slot] = value;
			this.known[slot] = true;
			return value;
		}
	}

	/**
	 * Remembers the values at the last two positions evaluated, and bounds with a remembered value where there is one.
	 */
	static class Remembered extends Node {
		private final DensityFunction wrapped;
		private int lastX;
		private int lastY;
		private int lastZ;
		private double lastValue;
		private boolean lastKnown;
		private int previousX;
		private int previousY;
		private int previousZ;
		private double previousValue;
		private boolean previousKnown;

		Remembered(final DensityFunction wrapped) {
			// Refinable exactly when the wrapped function is.
			super(wrapped, refinable(wrapped));
			this.wrapped = wrapped;
		}

		/**
		 * Clears both entries, so the next evaluation at any position calls the wrapped function
		 * again.
		 */
		final void forget() {
			this.lastKnown = false;
			this.previousKnown = false;
		}

		/**
		 * The remembered value at the position, or NaN if there is none.
		 */
		private double known(final int x, final int y, final int z) {
			// The newest entry is checked first. NaN doubles as the miss marker, so a wrapped
			// value that is itself NaN is recomputed on every request.
			if (this.lastKnown && x == this.lastX && y == this.lastY && z == this.lastZ) return this.lastValue;
			if (this.previousKnown && x == this.previousX && y == this.previousY && z == this.previousZ) return this.previousValue;
			return Double.NaN;
		}

		@Override
		public double m_207386_(final FunctionContext ctx) {
			final int x = ctx.m_207115_();
			final int y = ctx.m_207114_();
			final int z = ctx.m_207113_();
			final double known = this.known(x, y, z);
			if (!Double.isNaN(known)) return known;
			final double value = this.wrapped.m_207386_(ctx);
			// On a miss, the newest entry shifts into the older slot before the new value is
			// stored. For example, after evaluating A and then B, asking for A again is a hit and
			// leaves both entries in place.
			this.previousX = this.lastX;
			this.previousY = this.lastY;
			this.previousZ = this.lastZ;
			this.previousValue = this.lastValue;
			this.previousKnown = this.lastKnown;
			this.lastX = x;
			this.lastY = y;
			this.lastZ = z;
			this.lastValue = value;
			this.lastKnown = true;
			return value;
		}

		@Override
		void bound(final FunctionContext ctx, final int round, final Range out) {
			// A remembered value gives a point bound without touching the wrapped function.
			// Otherwise the wrapped function is bounded, and nothing is stored here.
			final double known = this.known(ctx.m_207115_(), ctx.m_207114_(), ctx.m_207113_());
			if (Double.isNaN(known)) {
				boundOf(this.wrapped, ctx, round, out);
			} else {
				out.at(known);
			}
		}
	}

	/**
	 * A {@link Remembered} whose bound is always its exact value.
	 */
	static final class Exact extends Remembered {
		Exact(final DensityFunction wrapped) {
			super(wrapped);
		}

		@Override
		void bound(final FunctionContext ctx, final int round, final Range out) {
			// Evaluates and remembers rather than bounding, so every round sees the exact value
			// while refinable still follows the wrapped function.
			out.at(this.m_207386_(ctx));
		}
	}

	/**
	 * Evaluates through a corner memo, and bounds with the memoised value where the memo already knows it.
	 */
	static final class Corners extends Node {
		private final LodCaches.CornerMemo memo;
		private final DensityFunction inner;

		Corners(final LodCaches.CornerMemo memo, final DensityFunction inner) {
			// The node's limits are taken from the memo.
			super(memo, refinable(inner));
			this.memo = memo;
			this.inner = inner;
		}

		@Override
		public double m_207386_(final FunctionContext ctx) {
			return this.memo.m_207386_(ctx);
		}

		@Override
		void bound(final FunctionContext ctx, final int round, final Range out) {
			// NaN marks a position the memo does not yet hold. Only then is the inner function
			// bounded, and that bound does not fill the memo.
			final double known = this.memo.knownValue(ctx);
			if (Double.isNaN(known)) {
				boundOf(this.inner, ctx, round, out);
			} else {
				out.at(known);
			}
		}
	}

	/**
	 * Evaluates through a cell interpolator; while it is interpolating the bound is the exact value, otherwise the inner
	 * function is bounded.
	 */
	static final class Interpolated extends Node {
		private final LodCaches.CellInterpolated cell;
		private final DensityFunction inner;

		Interpolated(final LodCaches.CellInterpolated cell, final DensityFunction inner) {
			super(cell, refinable(inner));
			this.cell = cell;
			this.inner = inner;
		}

		@Override
		public double m_207386_(final FunctionContext ctx) {
			return this.cell.m_207386_(ctx);
		}

		@Override
		void bound(final FunctionContext ctx, final int round, final Range out) {
			// While the cell reports interpolating, its exact value is a point bound; otherwise
			// the inner function is bounded instead of the cell.
			if (this.cell.interpolating()) {
				out.at(this.cell.m_207386_(ctx));
			} else {
				boundOf(this.inner, ctx, round, out);
			}
		}
	}

	/**
	 * {@link BlendedNoise} sampled octave by octave, from the coarsest down, so a bound can be given before the fine octaves
	 * are computed.
	 */
	static final class Blended extends Node {
		private static final int OCTAVES = 16;
		private static final int MAIN_OCTAVES = 8;
		/**
		 * Limit on one octave's term before it is divided by its weight, 2^-octave. It is used
		 * only to size the error of octaves left out.
		 */
		private static final double OCTAVE_LIMIT = 2.001D;
		private static final double SLACK = 1e-12D;
		/**
		 * Equal to 512 × 128, the two divisions the exact path applies, so the bound is on the
		 * same scale as the exact value.
		 */
		private static final double SCALE = 65536.0D;
		private final ImprovedNoise[] main = new ImprovedNoise[MAIN_OCTAVES];
		private final ImprovedNoise[] minLimit = new ImprovedNoise[OCTAVES];
		private final ImprovedNoise[] maxLimit = new ImprovedNoise[OCTAVES];
		private final double xzMultiplier;
		private final double yMultiplier;
		private final double xzFactor;
		private final double yFactor;
		private final double smearScaleMultiplier;
		private final double[] minTerms = new double[OCTAVES];
		private final double[] maxTerms = new double[OCTAVES];
		private int atX;
		private int atY;
		private int atZ;
		private boolean started;
		private double x;
		private double y;
		private double z;
		private double smear;
		private double mix;
		private boolean onlyMax;
		private boolean onlyMin;
		/**
		 * Lowest octave index whose terms are valid for the current position; OCTAVES means none
		 * are. octavesDownTo fills only the octaves below it.
		 */
		private int lowest = OCTAVES;

		private Blended(final BlendedNoise noise) {
			super(noise, true);
			for (int i = 0; i < MAIN_OCTAVES; i++) {
				// A null octave from the noise is skipped when sampling and contributes nothing.
				this.main[i] = noise.f_164290_.m_75424_(i);
			}
			for (int i = 0; i < OCTAVES; i++) {
				this.minLimit[i] = noise.f_164288_.m_75424_(i);
				this.maxLimit[i] = noise.f_164289_.m_75424_(i);
			}
			this.xzMultiplier = noise.f_230456_;
			this.yMultiplier = noise.f_230457_;
			this.xzFactor = noise.f_230458_;
			this.yFactor = noise.f_230459_;
			this.smearScaleMultiplier = noise.f_230460_;
		}

		/**
		 * {@code null} rather than a half-built node when the noise's fields cannot be read.
		 */
		static Blended of(final BlendedNoise noise) {
			// A construction failure becomes null, so the caller must check the result before
			// using it.
			try {
				return new Blended(noise);
			} catch (final RuntimeException unexpected) {
				return null;
			}
		}

		@Override
		public double m_207386_(final FunctionContext ctx) {
			this.prepare(ctx);
			// Exact evaluation needs every octave, so it fills all sixteen, reusing any octaves
			// already computed for this position.
			this.octavesDownTo(0);
			double min = 0.0D;
			double max = 0.0D;
			for (int octave = 0; octave < OCTAVES; octave++) {
				min += this.minTerms[octave];
				max += this.maxTerms[octave];
			}
			return Mth.m_14085_(this.mix, min / 512.0D, max / 512.0D) / 128.0D;
		}

		@Override
		void bound(final FunctionContext ctx, final int round, final Range out) {
			this.prepare(ctx);
			final int[] schedule = rounds;
			// A round of n octaves samples the n coarsest, the highest indices, so down = 16 - n.
			// For example, 6 gives down 10, covering octaves 10 to 15. Past the schedule's end, or
			// for n of 16 or more, down is 0 and every octave is sampled.
			final int down = round < schedule.length ? Math.max(0, OCTAVES - schedule[round]) : 0;
			this.octavesDownTo(down);
			double min = 0.0D;
			double max = 0.0D;
			for (int octave = down; octave < OCTAVES; octave++) {
				min += this.minTerms[octave];
				max += this.maxTerms[octave];
			}
			// When mix is saturated, only one limit sum was sampled, so the centre is that sum
			// alone; otherwise mix interpolates between them.
			final double centre = this.onlyMax ? max : this.onlyMin ? min : (min + this.mix * (max - min));
			/*
			 * Each octave below down is left out and contributes at most OCTAVE_LIMIT times 2^octave.
			 */
			final double rest = OCTAVE_LIMIT * ((1L << down) - 1L);
			// Both ends are divided by SCALE and then widened by SLACK.
			out.set((centre - rest) / SCALE - SLACK, (centre + rest) / SCALE + SLACK);
		}

		/*
		 * Computes the blend factor for a new position and forgets the octave terms of the previous one.
		 */
		private void prepare(final FunctionContext ctx) {
			final int blockX = ctx.m_207115_();
			final int blockY = ctx.m_207114_();
			final int blockZ = ctx.m_207113_();
			// Same position: mix and the octave terms already computed are kept, which lets later
			// rounds and the exact evaluation reuse them.
			if (this.started && blockX == this.atX && blockY == this.atY && blockZ == this.atZ) return;
			this.atX = blockX;
			this.atY = blockY;
			this.atZ = blockZ;
			this.started = true;
			// A new position invalidates every octave term.
			this.lowest = OCTAVES;
			if (COUNTING) {
				octaves += MAIN_OCTAVES;
			}
			this.x = blockX * this.xzMultiplier;
			this.y = blockY * this.yMultiplier;
			this.z = blockZ * this.xzMultiplier;
			this.smear = this.yMultiplier * this.smearScaleMultiplier;
			final double mainX = this.x / this.xzFactor;
			final double mainY = this.y / this.yFactor;
			final double mainZ = this.z / this.xzFactor;
			final double mainSmear = this.smear / this.yFactor;
			double sum = 0.0D;
			double weight = 1.0D;
			// The main noise is summed from weight 1, halving the weight each octave. It only sets
			// mix, never the limit sums.
			for (int octave = 0; octave < MAIN_OCTAVES; octave++) {
				final ImprovedNoise noise = this.main[octave];
				if (noise != null) {
					sum += noise.m_75327_(PerlinNoise.m_75406_(mainX * weight), PerlinNoise.m_75406_(mainY * weight), PerlinNoise.m_75406_(mainZ * weight), mainSmear * weight, mainY * weight) / weight;
				}
				weight /= 2.0D;
			}
			// Maps the main sum so that -10 gives 0 and 10 gives 1. At or beyond either end, only
			// one limit noise is sampled.
			this.mix = (sum / 10.0D + 1.0D) / 2.0D;
			this.onlyMax = this.mix >= 1.0D;
			this.onlyMin = this.mix <= 0.0D;
		}

		private void octavesDownTo(final int down) {
			if (COUNTING && this.lowest > down) {
				octaves += (this.lowest - down);
			}
			// Samples from lowest - 1 down to down, coarsest first. A call whose down is already
			// reached does nothing.
			for (int octave = this.lowest - 1; octave >= down; octave--) {
				final double weight = Math.scalb(1.0D, -octave);
				final double noiseX = PerlinNoise.m_75406_(this.x * weight);
				final double noiseY = PerlinNoise.m_75406_(this.y * weight);
				final double noiseZ = PerlinNoise.m_75406_(this.z * weight);
				final double step = this.smear * weight;
				final double top = this.y * weight;
				double min = 0.0D;
				double max = 0.0D;
				// A limit noise that mix cannot weight is skipped, and its term stays 0.
				if (!this.onlyMax) {
					final ImprovedNoise noise = this.minLimit[octave];
					if (noise != null) min = noise.m_75327_(noiseX, noiseY, noiseZ, step, top) / weight;
				}
				if (!this.onlyMin) {
					final ImprovedNoise noise = this.maxLimit[octave];
					if (noise != null) max = noise.m_75327_(noiseX, noiseY, noiseZ, step, top) / weight;
				}
				this.minTerms[octave] = min;
				this.maxTerms[octave] = max;
			}
			// Taking the minimum keeps the finer octaves valid when a later call asks for fewer.
			this.lowest = Math.min(this.lowest, down);
		}
	}
}
