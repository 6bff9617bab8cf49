// Stand-in for Minecraft's Screen: size, font, title and widgets, with input passed on to the widgets; nothing is drawn.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public class Screen {
    /** title */
    protected final Component f_96539_;
    /** minecraft */
    protected Minecraft f_96541_;
    /** font */
    protected Font f_96547_;
    /** width */
    public int f_96543_;
    /** height */
    public int f_96544_;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** init(minecraft, width, height): sets the size and lays the screen out afresh. */
    public void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        this.widgets.clear();
        this.focused = null;
        this.m_7856_();
    }

    /** init: subclasses add their widgets. */
    protected void m_7856_() {
    }

    /** addRenderableWidget */
    protected <T extends AbstractWidget> T m_142416_(T widget) {
        this.widgets.add(widget);
        return widget;
    }

    /** children: the widgets, in the order added. */
    public List<AbstractWidget> m_6702_() {
        return List.copyOf(this.widgets);
    }

    /** render: each widget's render, which draws nothing. */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : this.widgets) {
            widget.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** renderBackground: draws nothing. */
    public void m_280273_(GuiGraphics graphics) {
    }

    /** mouseClicked: the first widget taking the click gets the focus. */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (AbstractWidget widget : this.widgets) {
            if (widget.f_93624_ && widget.m_6375_(mouseX, mouseY, button)) {
                this.focused = widget;
                return true;
            }
        }
        return false;
    }

    /** mouseScrolled: nothing scrolls by default. */
    public boolean m_6050_(double mouseX, double mouseY, double amount) {
        // Scrolling reaches no widget here, whereas Minecraft's screen passes it to the child
        // under the mouse.
        return false;
    }

    /** keyPressed: Escape (GLFW 256) closes the screen; other keys go to the focused widget. */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape always closes the screen here. Minecraft's screen first asks shouldCloseOnEsc,
        // and also moves focus with Tab.
        if (keyCode == 256) {
            this.m_7379_();
            return true;
        }
        return this.focused != null && this.focused.m_7933_(keyCode, scanCode, modifiers);
    }

    /** charTyped: to the focused widget. */
    public boolean m_5534_(char character, int modifiers) {
        return this.focused != null && this.focused.m_5534_(character, modifiers);
    }

    /** onClose */
    public void m_7379_() {
        this.f_96541_.m_91152_(null);
    }

    /** removed */
    public void m_7861_() {
    }
}
