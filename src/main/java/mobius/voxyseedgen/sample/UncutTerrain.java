/*
 * Walks a density-function tree recursively and copies it, stopping at the first range choice
 * whose in-range branch is a min over that choice's own input, and replaces that choice through a
 * caller-given builder. The search is depth-first: a pair's first argument is tried before its
 * second, and a choice's in-range branch before its out-of-range one. Only the nodes on the path
 * to that choice are rebuilt; every other subtree is reused as it is. Any node type without a
 * case, an unsupported mapping, or depth past the limit gives null, and that null declines the
 * whole split.
 */
package mobius.voxyseedgen.sample;

import java.util.function.Function;
import java.util.function.UnaryOperator;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

/**
 * Rebuilds a terrain density tree into two variants. Wherever a range-choice's in-range branch is a
 * {@code min} that includes the choice's own input, the carved variant keeps that {@code min} and the
 * uncut variant passes the input through unchanged. Both read the input through a shared corner cache.
 */
final class UncutTerrain {
    /** Recursion limit for the tree walk. */
    private static final int MAX_DEPTH = 64;

    /**
     * Two rebuilt trees that differ only at the matched range choice: the carved tree keeps a min
     * there, and the uncut tree uses the shared input.
     */
    record Split(DensityFunction carved, DensityFunction uncut) {}

    private UncutTerrain() {}

    /** {@code null} if the tree shape is unrecognised. */
    static Split of(final DensityFunction terrain) {
        // The uncut walk runs first as the gate, so when no matching choice is reachable the
        // method returns null before a second walk. The path taken depends only on the tree's
        // shape, so the carved walk reaches the same choice.
        final DensityFunction uncut = rebuilt(terrain, 0, UncutTerrain::uncutChoice);
        if (uncut == null) {
            return null;
        }
        return new Split(rebuilt(terrain, 0, UncutTerrain::carvedChoice), uncut);
    }

    /** Inside the range, the shared input itself instead of the cut. */
    private static DensityFunction uncutChoice(final DensityFunctions.RangeChoice choice) {
        // One wrapper serves as both the selector and the in-range result, so both reads of the
        // input go through the same cache instance; each call makes a new wrapper.
        final DensityFunction input = new LodCaches.SharedCorners(choice.f_208823_());
        return DensityFunctions.m_208287_(input, choice.f_208824_(), choice.f_208825_(), input,
                choice.f_208827_());
    }

    /** Keeps the cut, with every read of the input replaced by the shared input. */
    private static DensityFunction carvedChoice(final DensityFunctions.RangeChoice choice) {
        final DensityFunction input = new LodCaches.SharedCorners(choice.f_208823_());
        // The cast holds because this builder is only applied after cutsItsInput has confirmed
        // that the unwrapped in-range branch is a MIN pair.
        final var competition = (DensityFunctions.TwoArgumentSimpleFunction) referenced(
                choice.f_208826_());
        final var unwrappedInput = referenced(choice.f_208823_());
        // An argument that matches the unwrapped input is swapped for the shared wrapper; a
        // non-matching argument is kept exactly as written, holder included. If both arguments
        // match, both become the wrapper.
        final DensityFunction a = same(referenced(competition.m_207185_()), unwrappedInput)
                ? input : competition.m_207185_();
        final DensityFunction b = same(referenced(competition.m_207190_()), unwrappedInput)
                ? input : competition.m_207190_();
        // A new min is built because the arguments may have changed; the original pair is left
        // untouched.
        final DensityFunction min = DensityFunctions.m_208375_(a, b);
        return DensityFunctions.m_208287_(input, choice.f_208824_(), choice.f_208825_(), min,
                choice.f_208827_());
    }

    /** True if the in-range branch is a {@code min} with the choice's own input as one argument. */
    private static boolean cutsItsInput(final DensityFunctions.RangeChoice choice) {
        // Both sides are unwrapped before comparing, so an input reached through a holder still
        // matches the same function used directly inside the min.
        if (referenced(choice.f_208826_()) instanceof DensityFunctions.TwoArgumentSimpleFunction min
                && min.m_207119_() == DensityFunctions.TwoArgumentSimpleFunction.Type.MIN) {
            final var input = referenced(choice.f_208823_());
            return same(referenced(min.m_207185_()), input) || same(referenced(min.m_207190_()), input);
        }
        return false;
    }

    /** Unwraps holder references. */
    private static DensityFunction referenced(DensityFunction function) {
        // Loops because a holder may lead to another holder, and stops at the first node that is
        // not a holder.
        while (function instanceof DensityFunctions.HolderHolder holder) {
            function = holder.f_208636_().m_203334_();
        }
        return function;
    }

    /** Identity or equality. */
    private static boolean same(final DensityFunction a, final DensityFunction b) {
        // Identity is checked first; equals also lets two distinct but equal instances count as
        // the same input.
        return a == b || a.equals(b);
    }

    /**
     * Puts the original marker's kind back around the rebuilt inner function; the switch has a
     * case for each of the five marker types.
     */
    private static DensityFunction remarked(final DensityFunctions.Marker.Type marker,
            final DensityFunction inner) {
        return switch (marker) {
            case Interpolated -> DensityFunctions.m_208281_(inner);
            case FlatCache -> DensityFunctions.m_208361_(inner);
            case Cache2D -> DensityFunctions.m_208373_(inner);
            case CacheOnce -> DensityFunctions.m_208380_(inner);
            case CacheAllInCell -> DensityFunctions.m_208387_(inner);
        };
    }

    /** Rebuilds one variant; {@code null} cascades up and declines the whole rebuild. */
    private static DensityFunction rebuilt(final DensityFunction df, final int depth,
            final Function<DensityFunctions.RangeChoice, DensityFunction> choice) {
        // Each nested call adds one, so a call at depth 65 returns null instead of recursing
        // further.
        if (depth > MAX_DEPTH) {
            return null;
        }
        return switch (df) {
            case final DensityFunctions.HolderHolder holder -> {
                // The rebuilt subtree goes into a new holder; the original holder and its contents
                // are not modified.
                final DensityFunction inner = rebuilt(holder.f_208636_().m_203334_(), depth + 1, choice);
                yield inner == null ? null
                        : new DensityFunctions.HolderHolder(Holder.m_205709_(inner));
            }
            case final DensityFunctions.Marker marker -> {
                final DensityFunction inner = rebuilt(marker.m_207056_(), depth + 1, choice);
                yield inner == null ? null : remarked(marker.m_207136_(), inner);
            }
            case final DensityFunctions.BlendDensity blend -> {
                final DensityFunction inner = rebuilt(blend.m_207189_(), depth + 1, choice);
                yield inner == null ? null : DensityFunctions.m_208389_(inner);
            }
            case final DensityFunctions.Clamp clamp -> {
                final DensityFunction inner = rebuilt(clamp.m_207305_(), depth + 1, choice);
                // The rebuilt inner function is clamped again with the two bounds read from the
                // original clamp.
                yield inner == null ? null
                        : inner.m_208220_(clamp.m_207402_(), clamp.m_207401_());
            }
            // Only four mapping kinds are rebuilt; any other kind returns null and declines the
            // split.
            case final DensityFunctions.Mapped mapped -> switch (mapped.f_208654_()) {
                case CUBE -> transformed(rebuilt(mapped.m_207305_(), depth + 1, choice),
                        DensityFunction::m_208231_);
                case HALF_NEGATIVE -> transformed(rebuilt(mapped.m_207305_(), depth + 1, choice),
                        DensityFunction::m_208232_);
                case QUARTER_NEGATIVE -> transformed(rebuilt(mapped.m_207305_(), depth + 1, choice),
                        DensityFunction::m_208233_);
                case SQUEEZE -> transformed(rebuilt(mapped.m_207305_(), depth + 1, choice),
                        DensityFunction::m_208234_);
                default -> null;
            };
            case final DensityFunctions.TwoArgumentSimpleFunction pair -> {
                final var type = pair.m_207119_();
                final DensityFunction a = pair.m_207185_();
                final DensityFunction b = pair.m_207190_();
                // In a product, one side is only rebuilt if the other factor cannot go negative.
                final boolean product = type == DensityFunctions.TwoArgumentSimpleFunction.Type.MUL;
                // Example: in mul(a, b) where b's m_207402_() is -0.5, a is not searched at all. b
                // is then tried only if a's m_207402_() is at least 0.
                if (!product || b.m_207402_() >= 0.0) {
                    final DensityFunction first = rebuilt(a, depth + 1, choice);
                    if (first != null) {
                        // The first side that rebuilds wins, and the other side is kept as it is,
                        // so at most one argument changes.
                        yield combine(type, first, b);
                    }
                }
                if (!product || a.m_207402_() >= 0.0) {
                    final DensityFunction second = rebuilt(b, depth + 1, choice);
                    if (second != null) {
                        yield combine(type, a, second);
                    }
                }
                // Neither side rebuilt, or both were skipped in a product, so this pair declines.
                yield null;
            }
            case final DensityFunctions.RangeChoice existing -> {
                // A matching choice is replaced whole, and its branches are not searched.
                if (cutsItsInput(existing)) {
                    yield choice.apply(existing);
                }
                // Otherwise the original selector and bounds are kept, and only one branch is
                // replaced.
                final DensityFunction inRange = rebuilt(existing.f_208826_(), depth + 1, choice);
                if (inRange != null) {
                    yield DensityFunctions.m_208287_(existing.f_208823_(), existing.f_208824_(),
                            existing.f_208825_(), inRange, existing.f_208827_());
                }
                final DensityFunction outOfRange = rebuilt(existing.f_208827_(), depth + 1, choice);
                yield outOfRange == null ? null : DensityFunctions.m_208287_(existing.f_208823_(),
                        existing.f_208824_(), existing.f_208825_(), existing.f_208826_(), outOfRange);
            }
            // Any node type without a case above yields null, so a successful rebuild must end at
            // a matching range choice.
            default -> null;
        };
    }

    private static DensityFunction transformed(final DensityFunction inner,
            final UnaryOperator<DensityFunction> apply) {
        // Passes a failed rebuild's null through instead of applying the mapping to it.
        return inner == null ? null : apply.apply(inner);
    }

    private static DensityFunction combine(final DensityFunctions.TwoArgumentSimpleFunction.Type type,
            final DensityFunction a, final DensityFunction b) {
        // Rebuilds a pair of the same kind; the switch has a case for each of the four types.
        return switch (type) {
            case ADD -> DensityFunctions.m_208293_(a, b);
            case MUL -> DensityFunctions.m_208363_(a, b);
            case MIN -> DensityFunctions.m_208375_(a, b);
            case MAX -> DensityFunctions.m_208382_(a, b);
        };
    }
}
