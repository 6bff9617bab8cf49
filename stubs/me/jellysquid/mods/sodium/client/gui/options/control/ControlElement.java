// Stand-in for Sodium's ControlElement: an option's row on screen; it draws nothing.
package me.jellysquid.mods.sodium.client.gui.options.control;

import me.jellysquid.mods.sodium.client.gui.options.Option;
import me.jellysquid.mods.sodium.client.util.Dim2i;

public class ControlElement<T> {
    protected final Option<T> option;
    protected final Dim2i dim;

    public ControlElement(Option<T> option, Dim2i dim) {
        this.option = option;
        this.dim = dim;
    }

    public Option<T> getOption() {
        return this.option;
    }

    public Dim2i getDimensions() {
        return this.dim;
    }

    /** mouseClicked: plain rows take no clicks. */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return false;
    }
}
