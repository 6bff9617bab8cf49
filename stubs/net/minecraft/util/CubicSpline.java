// Stand-in for Minecraft's CubicSpline: constant and multipoint (cubic Hermite) splines over a coordinate.
package net.minecraft.util;

import java.util.List;
import java.util.function.UnaryOperator;

public interface CubicSpline<C, I extends ToFloatFunction<C>> extends ToFloatFunction<C> {
    /** The spline's value at the coordinate read from {@code input}. */
    float m_184235_(C input);

    /** The same spline with every coordinate rewritten. */
    CubicSpline<C, I> m_211578_(UnaryOperator<I> visitor);

    @Override
    default float m_183321_(final C input) {
        return this.m_184235_(input);
    }

    record Constant<C, I extends ToFloatFunction<C>>(float f_184336_) implements CubicSpline<C, I> {
        @Override
        public float m_184235_(final C input) {
            return this.f_184336_;
        }

        @Override
        public CubicSpline<C, I> m_211578_(final UnaryOperator<I> visitor) {
            return this;
        }

        @Override
        public float m_183538_() {
            return this.f_184336_;
        }

        @Override
        public float m_183537_() {
            return this.f_184336_;
        }
    }

    /**
     * Points at increasing locations of the coordinate, each with a value spline and a slope; cubic Hermite between
     * points, straight lines beyond the ends.
     */
    record Multipoint<C, I extends ToFloatFunction<C>>(I f_184319_, float[] f_184320_, List<CubicSpline<C, I>> f_184321_,
            float[] f_184322_, float f_184323_, float f_184324_) implements CubicSpline<C, I> {

        /**
         * No check here that locations, values and derivatives are the same non-empty length,
         * unlike Minecraft's factory, which throws IllegalArgumentException for either fault; a
         * mismatch here surfaces later, if at all, as an index error.
         */
        public Multipoint(final I coordinate, final float[] locations, final List<CubicSpline<C, I>> values,
                final float[] derivatives) {
            this(coordinate, locations, values, derivatives, bound(coordinate, locations, values, derivatives, true),
                    bound(coordinate, locations, values, derivatives, false));
        }

        @Override
        public float m_184235_(final C input) {
            final float x = this.f_184319_.m_183321_(input);
            final int last = this.f_184320_.length - 1;
            if (x <= this.f_184320_[0]) {
                return this.f_184321_.get(0).m_184235_(input) + this.f_184322_[0] * (x - this.f_184320_[0]);
            }
            if (x >= this.f_184320_[last]) {
                return this.f_184321_.get(last).m_184235_(input) + this.f_184322_[last] * (x - this.f_184320_[last]);
            }
            int i = 0;
            while (x >= this.f_184320_[i + 1]) {
                i++;
            }
            final float width = this.f_184320_[i + 1] - this.f_184320_[i];
            final float t = (x - this.f_184320_[i]) / width;
            final float p0 = this.f_184321_.get(i).m_184235_(input);
            final float p1 = this.f_184321_.get(i + 1).m_184235_(input);
            final float m0 = this.f_184322_[i] * width;
            final float m1 = this.f_184322_[i + 1] * width;
            final float t2 = t * t;
            final float t3 = t2 * t;
            return (2 * t3 - 3 * t2 + 1) * p0 + (t3 - 2 * t2 + t) * m0 + (-2 * t3 + 3 * t2) * p1 + (t3 - t2) * m1;
        }

        @Override
        public CubicSpline<C, I> m_211578_(final UnaryOperator<I> visitor) {
            return new Multipoint<>(visitor.apply(this.f_184319_), this.f_184320_,
                    this.f_184321_.stream().map(value -> value.m_211578_(visitor)).toList(), this.f_184322_);
        }

        @Override
        public float m_183538_() {
            return this.f_184323_;
        }

        @Override
        public float m_183537_() {
            return this.f_184324_;
        }

        /** A safe bound: the values' bounds, the end lines over the coordinate's range, and the Hermite overshoot. */
        private static <C, I extends ToFloatFunction<C>> float bound(final I coordinate, final float[] locations,
                final List<CubicSpline<C, I>> values, final float[] derivatives, final boolean low) {
            float result = low ? Float.POSITIVE_INFINITY : Float.NEGATIVE_INFINITY;
            final int last = locations.length - 1;
            for (int i = 0; i <= last; i++) {
                final float value = low ? values.get(i).m_183538_() : values.get(i).m_183537_();
                result = low ? Math.min(result, value) : Math.max(result, value);
            }
            final float before = Math.min(0.0f, coordinate.m_183538_() - locations[0]) * derivatives[0];
            final float after = Math.max(0.0f, coordinate.m_183537_() - locations[last]) * derivatives[last];
            float overshoot = Math.max(Math.abs(before), Math.abs(after));
            for (int i = 0; i < last; i++) {
                final float width = locations[i + 1] - locations[i];
                overshoot = Math.max(overshoot, (Math.abs(derivatives[i]) + Math.abs(derivatives[i + 1])) * width * 4.0f / 27.0f);
            }
            if (Float.isNaN(overshoot)) {
                overshoot = Float.POSITIVE_INFINITY;
            }
            return low ? result - overshoot : result + overshoot;
        }
    }
}
