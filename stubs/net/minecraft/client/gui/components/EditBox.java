// Stand-in for Minecraft's EditBox: a text field that keeps its value and tells its responder of every change.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean editable = true;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** setMaxLength: a longer value is cut to it. */
    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (this.value.length() > maxLength) {
            this.changed(this.value.substring(0, maxLength));
        }
    }

    /** setHint */
    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    /** getValue */
    public String m_94155_() {
        return this.value;
    }

    /** setValue: cut to the maximum length, cursor to the end, responder told (even of the same text). */
    public void m_94144_(String text) {
        this.value = text.length() > this.maxLength ? text.substring(0, this.maxLength) : text;
        this.cursor = this.value.length();
        if (this.responder != null) {
            this.responder.accept(this.value);
        }
    }

    /** setResponder */
    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    /** setCursorPosition */
    public void m_94196_(int position) {
        this.cursor = Math.max(0, Math.min(position, this.value.length()));
    }

    /** setEditable */
    public void m_94186_(boolean editable) {
        this.editable = editable;
    }

    /** insertText: typed text goes in at the cursor, within the maximum length. */
    public void m_94164_(String text) {
        if (!this.editable) {
            return;
        }
        int room = this.maxLength - this.value.length();
        String added = text.length() > room ? text.substring(0, Math.max(0, room)) : text;
        this.changed(this.value.substring(0, this.cursor) + added + this.value.substring(this.cursor));
        this.cursor += added.length();
    }

    /** charTyped: a printable character is inserted. */
    @Override
    public boolean m_5534_(char character, int modifiers) {
        // Unlike Minecraft's box, this one does not need focus and lets the section sign in; it
        // turns away only control characters and DEL.
        if (!this.editable || character < ' ' || character == 127) {
            return false;
        }
        this.m_94164_(Character.toString(character));
        return true;
    }

    /** keyPressed: backspace (GLFW 259) deletes the character before the cursor. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Only backspace is handled here. Minecraft's box also takes Delete, the arrows, Home, End
        // and the clipboard keys, and needs focus.
        if (keyCode == 259 && this.editable && this.cursor > 0) {
            this.cursor--;
            this.changed(this.value.substring(0, this.cursor) + this.value.substring(this.cursor + 1));
            return true;
        }
        return false;
    }

    private void changed(String text) {
        if (text.equals(this.value)) {
            return;
        }
        this.value = text;
        this.cursor = Math.min(this.cursor, text.length());
        if (this.responder != null) {
            this.responder.accept(text);
        }
    }
}
