// Stand-in for Minecraft's MutableComponent: literal text plus the formatting applied to it.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final List<ChatFormatting> formats = new ArrayList<>();

    public MutableComponent(String text) {
        this.text = text;
    }

    @Override
    public String getString() {
        return text;
    }

    /** withStyle(ChatFormatting): adds one formatting. */
    public MutableComponent m_130940_(ChatFormatting format) {
        // Formats pile up in a list, while in the game a later color replaces an earlier one.
        formats.add(format);
        return this;
    }

    /** withStyle(ChatFormatting...): adds several formattings. */
    public MutableComponent m_130944_(ChatFormatting... formats) {
        Collections.addAll(this.formats, formats);
        return this;
    }

    @Override
    public String toString() {
        return formats.isEmpty() ? text : formats + " " + text;
    }
}
