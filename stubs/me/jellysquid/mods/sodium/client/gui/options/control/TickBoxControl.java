// Stand-in for Sodium's TickBoxControl: clicking its row flips the option's pending value.
package me.jellysquid.mods.sodium.client.gui.options.control;

import me.jellysquid.mods.sodium.client.gui.options.Option;
import me.jellysquid.mods.sodium.client.util.Dim2i;

public class TickBoxControl implements Control<Boolean> {
    private final Option<Boolean> option;

    public TickBoxControl(Option<Boolean> option) {
        this.option = option;
    }

    @Override
    public Option<Boolean> getOption() {
        return this.option;
    }

    @Override
    public ControlElement<Boolean> createElement(Dim2i dim) {
        return new ControlElement<>(this.option, dim) {
            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                // Any left click inside the row flips the value here, while Sodium also requires
                // the option to be available and plays a click sound.
                if (button != 0 || !this.dim.containsCursor(mouseX, mouseY)) {
                    return false;
                }
                this.option.setValue(!Boolean.TRUE.equals(this.option.getValue()));
                return true;
            }
        };
    }

    @Override
    public int getMaxWidth() {
        return 30;
    }
}
