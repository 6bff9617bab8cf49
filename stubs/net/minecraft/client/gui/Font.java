// Stand-in for Minecraft's Font: every character is 6 pixels wide, lines wrap at spaces; nothing is drawn.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** lineHeight */
    public final int f_92710_ = 9;
    private static final int CHAR_WIDTH = 6;

    /** One wrapped line of text. */
    public record Line(String text) implements FormattedCharSequence {
    }

    /** width */
    public int m_92895_(String text) {
        // Every character counts as 6 pixels here, unlike Minecraft, which sums each glyph's own
        // width, so widths and wraps differ from the game's.
        return text.length() * CHAR_WIDTH;
    }

    /** split: wraps the text to lines no wider than the width, breaking at spaces where it can. */
    public List<FormattedCharSequence> m_92923_(Component text, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        int perLine = Math.max(1, width / CHAR_WIDTH);
        StringBuilder line = new StringBuilder();
        for (String word : text.getString().split(" ")) {
            while (word.length() > perLine) {
                if (line.length() > 0) {
                    lines.add(new Line(line.toString()));
                    line.setLength(0);
                }
                lines.add(new Line(word.substring(0, perLine)));
                word = word.substring(perLine);
            }
            if (line.length() > 0 && line.length() + 1 + word.length() > perLine) {
                lines.add(new Line(line.toString()));
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
        }
        if (line.length() > 0) {
            lines.add(new Line(line.toString()));
        }
        return lines;
    }
}
