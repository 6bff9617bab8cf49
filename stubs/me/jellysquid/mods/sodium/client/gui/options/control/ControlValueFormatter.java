// Stand-in for Sodium's ControlValueFormatter: the text shown for a slider value.
package me.jellysquid.mods.sodium.client.gui.options.control;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface ControlValueFormatter {
    Component format(int value);
}
