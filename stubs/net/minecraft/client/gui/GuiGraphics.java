// Stand-in for Minecraft's GuiGraphics: text and clipping calls accepted, nothing is drawn.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    /** drawCenteredString */
    public void m_280653_(Font font, Component text, int x, int y, int color) {
    }

    /** drawString, returning where the text ends */
    public int m_280430_(Font font, Component text, int x, int y, int color) {
        return x + font.m_92895_(text.getString());
    }

    /** drawString of a wrapped line, returning where the text ends */
    public int m_280648_(Font font, FormattedCharSequence text, int x, int y, int color) {
        return x + (text instanceof Font.Line line ? font.m_92895_(line.text()) : 0);
    }

    /** enableScissor */
    public void m_280588_(int left, int top, int right, int bottom) {
    }

    /** disableScissor */
    public void m_280618_() {
    }
}
