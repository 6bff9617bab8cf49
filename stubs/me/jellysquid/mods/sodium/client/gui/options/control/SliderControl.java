// Stand-in for Sodium's SliderControl: an integer from min to max in steps of interval.
package me.jellysquid.mods.sodium.client.gui.options.control;

import me.jellysquid.mods.sodium.client.gui.options.Option;
import me.jellysquid.mods.sodium.client.util.Dim2i;
import net.minecraft.network.chat.Component;

public class SliderControl implements Control<Integer> {
    private final Option<Integer> option;
    private final int min;
    private final int max;
    private final int interval;
    private final ControlValueFormatter mode;

    public SliderControl(Option<Integer> option, int min, int max, int interval, ControlValueFormatter mode) {
        if (max <= min || interval <= 0) {
            throw new IllegalArgumentException("A slider needs max > min and a positive interval");
        }
        this.option = option;
        this.min = min;
        this.max = max;
        this.interval = interval;
        this.mode = mode;
    }

    /** Sets the option to the nearest step within the range. */
    public void set(int value) {
        int clamped = Math.max(this.min, Math.min(this.max, value));
        int stepped = this.min + Math.round((clamped - this.min) / (float) this.interval) * this.interval;
        this.option.setValue(Math.min(this.max, stepped));
    }

    /** The text the slider shows for the current value. */
    public Component label() {
        return this.mode.format(this.option.getValue());
    }

    @Override
    public Option<Integer> getOption() {
        return this.option;
    }

    @Override
    public ControlElement<Integer> createElement(Dim2i dim) {
        return new ControlElement<>(this.option, dim);
    }

    @Override
    public int getMaxWidth() {
        return 130;
    }
}
