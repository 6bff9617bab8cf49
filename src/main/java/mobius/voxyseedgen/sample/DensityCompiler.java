package mobius.voxyseedgen.sample;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.CubicSpline;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.synth.BlendedNoise;

/**
 * Compiles the function graph once for a whole fill.
 *
 * <p>The walk counts the references each node gets, and a node reached from
 * more than one place, that varies with height and is not cheap, is wrapped so
 * it remembers its last answer.</p>
 */
final class DensityCompiler {

    /**
     * Every map is keyed by identity, so equal but distinct nodes are kept apart.
     */
    private final Map<DensityFunction, Integer> references = new IdentityHashMap<>();
    private final Map<DensityFunction, Boolean> flat = new IdentityHashMap<>();
    private final Map<DensityFunction, DensityFunction> built = new IdentityHashMap<>();
    private final Map<DensityFunction, DensityFunction> settled = new IdentityHashMap<>();
    private final List<CompiledField.Remembered> remembered = new ArrayList<>();
    private final int columnShift;

    DensityCompiler(int cellWidth) {
        // Log2 of the largest power of two not above cellWidth: 4 gives 2, 6 gives 2, and 0 or a
        // negative width gives 0.
        columnShift = Integer.numberOfTrailingZeros(Integer.highestOneBit(Math.max(1, cellWidth)));
    }

    /** Counts references into a field, before anything is built. */
    void add(DensityFunction root) {
        if (root != null) {
            count(canonical(root));
        }
    }

    /** Compiles one field, reusing what is already built. */
    DensityFunction compile(DensityFunction root) {
        return root == null ? null : build(canonical(root));
    }

    List<CompiledField.Remembered> remembered() {
        return remembered;
    }

    private void count(DensityFunction node) {
        // Only the first visit walks the children, so a shared subtree adds one reference per
        // parent, not one per path.
        if (references.merge(node, 1, Integer::sum) > 1) {
            return; // the subtree is counted once, wherever it is reached from
        }
        for (DensityFunction child : children(node)) {
            count(canonical(child));
        }
    }

    /**
     * The direct inputs of a combinator or wrapper node; empty for leaves and
     * for column caches.
     */
    private static List<DensityFunction> children(DensityFunction node) {
        if (node instanceof DensityFunctions.Ap2 ap2) {
            return List.of(ap2.m_207185_(), ap2.m_207190_());
        }
        if (node instanceof DensityFunctions.MulOrAdd mulOrAdd) {
            return List.of(mulOrAdd.m_207305_());
        }
        if (node instanceof DensityFunctions.Mapped mapped) {
            return List.of(mapped.m_207305_());
        }
        if (node instanceof DensityFunctions.Clamp clamp) {
            return List.of(clamp.m_207305_());
        }
        if (node instanceof DensityFunctions.RangeChoice choice) {
            return List.of(choice.f_208823_(), choice.f_208826_(), choice.f_208827_());
        }
        // A column cache's input is not walked, so nodes reached only through it gather no
        // references here.
        if (node instanceof LodCaches.Wrapping wrapping && !(node instanceof LodCaches.Column2D)) {
            return List.of(wrapping.wrapped());
        }
        return List.of();
    }

    /**
     * The field beneath holder, marker and blend-density wrappers, which are
     * unwrapped until something else is reached.
     */
    private static DensityFunction canonical(DensityFunction function) {
        // Loops, because one wrapper can hold another.
        DensityFunction current = function;
        while (true) {
            if (current instanceof DensityFunctions.HolderHolder holder) {
                current = holder.f_208636_().m_203334_();
            } else if (current instanceof DensityFunctions.Marker marker) {
                current = marker.m_207056_();
            } else if (current instanceof DensityFunctions.BlendDensity blend) {
                current = blend.m_207189_();
            } else {
                return current;
            }
        }
    }

    /**
     * Whether a field comes out the same across a whole column — and so whether
     * asking it again for every y is asking what was already answered. Answers
     * are cached per node.
     */
    private boolean flat(DensityFunction node) {
        // Recursion goes through this cache, so a shared subtree is judged once.
        Boolean known = flat.get(node);
        if (known == null) {
            known = isFlat(node);
            flat.put(node, known);
        }
        return known;
    }

    private boolean isFlat(DensityFunction node) {
        if (node instanceof LodCaches.Column2D) {
            return true;
        }
        // Checked before the general wrapper case, so interpolation is never judged flat, whatever
        // it wraps.
        if (node instanceof LodCaches.CellInterpolated) {
            return false;
        }
        if (node instanceof LodCaches.Wrapping wrapping) {
            return flat(canonical(wrapping.wrapped()));
        }
        if (node instanceof DensityFunctions.Constant
                || node instanceof DensityFunctions.BlendAlpha
                || node instanceof DensityFunctions.BlendOffset
                || node instanceof DensityFunctions.BeardifierMarker) {
            return true;
        }
        if (node instanceof DensityFunctions.EndIslandDensityFunction) {
            return true;
        }
        if (node instanceof DensityFunctions.ShiftA || node instanceof DensityFunctions.ShiftB) {
            return true;
        }
        if (node instanceof DensityFunctions.Noise noise) {
            // Flat only when this value is exactly 0.0.
            return noise.f_208789_() == 0.0;
        }
        if (node instanceof DensityFunctions.ShiftedNoise shifted) {
            // No vertical scale and shifts that are flat themselves.
            return shifted.f_208928_() == 0.0
                    && flat(canonical(shifted.f_208924_()))
                    && flat(canonical(shifted.f_208925_()))
                    && flat(canonical(shifted.f_208926_()));
        }
        if (node instanceof DensityFunctions.Spline spline) {
            return flatSpline(spline.f_211702_());
        }
        // Combinators are flat when all their inputs are.
        if (node instanceof DensityFunctions.Ap2
                || node instanceof DensityFunctions.MulOrAdd
                || node instanceof DensityFunctions.Mapped
                || node instanceof DensityFunctions.Clamp
                || node instanceof DensityFunctions.RangeChoice) {
            for (DensityFunction child : children(node)) {
                if (!flat(canonical(child))) {
                    return false;
                }
            }
            return true;
        }
        // Anything else is asked per y.
        return false;
    }

    private boolean flatSpline(CubicSpline<?, ?> spline) {
        if (spline instanceof CubicSpline.Constant) {
            return true;
        }
        if (spline instanceof CubicSpline.Multipoint<?, ?> multipoint) {
            // A multipoint spline is flat only when its coordinate is a Spline.Coordinate that
            // passes m_203633_ and reads a flat field, and every value spline is flat too.
            if (!(multipoint.f_184319_() instanceof DensityFunctions.Spline.Coordinate coordinate)
                    || !coordinate.f_224122_().m_203633_()
                    || !flat(canonical(coordinate.f_224122_().m_203334_()))) {
                return false;
            }
            for (CubicSpline<?, ?> value : multipoint.f_184321_()) {
                if (!flatSpline(value)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private DensityFunction build(DensityFunction node) {
        DensityFunction done = built.get(node);
        if (done != null) {
            return done;
        }
        DensityFunction result = rebuild(node);
        // Only nodes that are shared, vary with y and are not already cheap get remembered. Flat
        // nodes are handled per column instead.
        if (references.getOrDefault(node, 0) > 1 && !flat(node) && worthRemembering(result)) {
            CompiledField.Remembered memo = new CompiledField.Remembered(result);
            remembered.add(memo);
            result = memo;
        }
        // One compiled object per canonical node, so every parent shares the same memo.
        built.put(node, result);
        return result;
    }

    /** Whether a repeated node is worth its slot: anything that is not already cheap. */
    private static boolean worthRemembering(DensityFunction node) {
        return !cheap(node);
    }

    /**
     * How a child is handed to the combinator that is about to read it: when
     * the parent refines, a child that neither refines nor is cheap is wrapped
     * as exact, once per child.
     */
    private DensityFunction settled(DensityFunction child, boolean parentRefines) {
        if (!parentRefines || CompiledField.refinable(child) || cheap(child)) {
            return child;
        }
        // Kept per child, so two parents that refine share one Exact wrapper.
        return settled.computeIfAbsent(child, CompiledField.Exact::new);
    }

    private static boolean cheap(DensityFunction node) {
        return node instanceof CompiledField.Constant
                || node instanceof CompiledField.Gradient
                || node instanceof CompiledField.PerColumn
                || node instanceof CompiledField.Remembered
                || node instanceof LodCaches.Column2D;
    }

    private DensityFunction rebuild(DensityFunction node) {
        if (node instanceof DensityFunctions.Constant constant) {
            return new CompiledField.Constant(constant.f_208607_());
        } else if (node instanceof DensityFunctions.BlendAlpha
                || node instanceof DensityFunctions.BlendOffset
                || node instanceof DensityFunctions.BeardifierMarker) {
            // These branches must come before the flat test. They count as flat and would
            // otherwise be wrapped per column.
            return new CompiledField.Constant(node.m_207402_());
        } else if (flat(node)) {
            // A column cache already answers once per column and is not wrapped again.
            return node instanceof LodCaches.Column2D
                    ? node
                    : new CompiledField.PerColumn(node, columnShift);
        } else if (node instanceof DensityFunctions.Ap2 ap2) {
            DensityFunction first = build(canonical(ap2.m_207185_()));
            DensityFunction second = build(canonical(ap2.m_207190_()));
            // The span of a min or max is read off the second argument alone,
            // wherever it happens to sit.
            boolean refines = CompiledField.refinable(first) || CompiledField.refinable(second);
            first = settled(first, refines);
            second = settled(second, refines);
            return switch (ap2.m_207119_()) {
                case ADD -> new CompiledField.Add(first, second, ap2);
                case MUL -> new CompiledField.Mul(first, second, ap2);
                // The bounds come from the uncompiled second argument, not from the compiled one.
                case MIN -> new CompiledField.Min(first, second, ap2.m_207190_().m_207402_(), ap2);
                case MAX -> new CompiledField.Max(first, second, ap2.m_207190_().m_207401_(), ap2);
            };
        } else if (node instanceof DensityFunctions.MulOrAdd mulOrAdd) {
            DensityFunction input = build(canonical(mulOrAdd.m_207305_()));
            return mulOrAdd.f_208746_() == DensityFunctions.MulOrAdd.Type.MUL
                    ? new CompiledField.Scaled(input, mulOrAdd.f_208750_(), mulOrAdd)
                    : new CompiledField.Offset(input, mulOrAdd.f_208750_(), mulOrAdd);
        } else if (node instanceof DensityFunctions.Mapped mapped) {
            return new CompiledField.Mapped(mapped.f_208654_(), build(canonical(mapped.m_207305_())), mapped);
        } else if (node instanceof DensityFunctions.Clamp clamp) {
            return new CompiledField.Clamp(build(canonical(clamp.m_207305_())),
                    clamp.m_207402_(), clamp.m_207401_(), clamp);
        } else if (node instanceof DensityFunctions.RangeChoice choice) {
            DensityFunction input = build(canonical(choice.f_208823_()));
            DensityFunction inRange = build(canonical(choice.f_208826_()));
            DensityFunction outOfRange = build(canonical(choice.f_208827_()));
            boolean refines = CompiledField.refinable(input) || CompiledField.refinable(inRange)
                    || CompiledField.refinable(outOfRange);
            // The == test works only because build returns one object per canonical node.
            boolean itself = inRange == input; // the in-range answer is the selector itself
            input = settled(input, refines);
            // In-range is settled only in the plain Choice branch. ChoiceOfItself reuses the
            // input.
            outOfRange = settled(outOfRange, refines);
            return itself
                    ? new CompiledField.ChoiceOfItself(input, choice.f_208824_(), choice.f_208825_(), outOfRange, choice)
                    : new CompiledField.Choice(input, choice.f_208824_(), choice.f_208825_(),
                    settled(inRange, refines), outOfRange, choice);
        } else if (node instanceof DensityFunctions.YClampedGradient gradient) {
            return new CompiledField.Gradient(gradient);
        } else if (node instanceof BlendedNoise blended && blended.getClass() == BlendedNoise.class) {
            CompiledField.Blended compiled = CompiledField.Blended.of(blended);
            return compiled == null ? node : compiled;
        } else if (node instanceof LodCaches.CornerMemo memo) {
            DensityFunction inner = build(canonical(memo.wrapped()));
            // If nothing underneath changed, the original memo is kept; otherwise a copy is made
            // around the compiled inner field.
            return inner == memo.wrapped() ? memo : new CompiledField.Corners(memo.withWrapped(inner), inner);
        } else if (node instanceof LodCaches.CellInterpolated interpolated) {
            DensityFunction inner = build(canonical(interpolated.wrapped()));
            return inner == interpolated.wrapped()
                    ? interpolated
                    : new CompiledField.Interpolated(interpolated.withWrapped(inner), inner);
        } else if (node instanceof LodCaches.LastValue last) {
            DensityFunction inner = build(canonical(last.wrapped()));
            return inner == last.wrapped()
                    ? last
                    : new CompiledField.Remembered(inner);
        }
        return node;
    }

    /**
     * The first place a compiled field answers differently from the tree it was
     * built from, described for a person, or null when none of the sampled
     * positions differ.
     *
     * <p>Positions are spot-checked on a spread of columns and a stepped run of
     * heights in each.</p>
     */
    static String mismatch(String name, DensityFunction compiled, DensityFunction reference,
                           int minY, int maxY, MutableFunctionContext at) {
        if (compiled == null || reference == null) {
            // Both null counts as a match, one null as a mismatch.
            return compiled == reference ? null : name + " is missing on one side";
        }
        for (int i = 0; i < 128; i++) {
            // A fixed spread over the world. For i = 1, 7919 % 4001 = 3918, and (3918 - 2000) * 13
            // + 1 gives x = 24935.
            int x = (i * 7919 % 4001 - 2000) * 13 + (i & 3);
            int z = (i * 104729 % 3989 - 1994) * 11 + ((i >> 2) & 3) * 4;
            // The step runs from 5 to 12, set by i & 7, so different columns sample different
            // heights.
            for (int y = minY; y < maxY; y += 5 + (i & 7)) {
                at.set(x, y, z);
                // The solidity test is asked first, at the same position as both full evaluations.
                boolean solid = CompiledField.solid(compiled, at);
                double expected = reference.m_207386_(at);
                double got = compiled.m_207386_(at);
                // Equal bits pass, so matching NaNs pass. Equal values pass, so 0.0 against -0.0
                // passes.
                if (Double.doubleToLongBits(expected) != Double.doubleToLongBits(got) && expected != got) {
                    return name + " at " + x + ", " + y + ", " + z + ": " + got + " where " + expected + " was expected";
                }
                // NaN counts as not above zero, so a NaN density must be called air.
                if (solid != expected > 0.0) {
                    return name + " at " + x + ", " + y + ", " + z + ": called "
                            + (solid ? "solid" : "air") + " where the density is " + expected;
                }
            }
        }
        return null;
    }
}
