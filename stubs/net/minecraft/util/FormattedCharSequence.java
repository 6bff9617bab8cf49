// Stand-in for Minecraft's FormattedCharSequence: a line of text ready for drawing.
package net.minecraft.util;

/**
 * Minecraft's interface has no text(); it hands out styled characters through accept instead.
 */
public interface FormattedCharSequence {
    /** The plain text of the line. */
    String text();
}
