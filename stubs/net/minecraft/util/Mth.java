// Stand-in for Minecraft's Mth: only the helpers this mod calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    public static int m_14045_(final int value, final int min, final int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static double m_14008_(final double value, final double min, final double max) {
        return value < min ? min : Math.min(value, max);
    }

    /** Linear interpolation from start to end, held at the ends outside [0, 1]. */
    public static double m_14085_(final double delta, final double start, final double end) {
        if (delta < 0.0) {
            return start;
        }
        return delta > 1.0 ? end : start + delta * (end - start);
    }

    /** Maps value from [fromLow, fromHigh] to [toLow, toHigh], held at the ends. */
    public static double m_144851_(final double value, final double fromLow, final double fromHigh,
            final double toLow, final double toHigh) {
        return m_14085_((value - fromLow) / (fromHigh - fromLow), toLow, toHigh);
    }
}
