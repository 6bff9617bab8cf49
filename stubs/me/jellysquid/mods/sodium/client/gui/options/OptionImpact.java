// Stand-in for Sodium's OptionImpact: how much an option costs.
package me.jellysquid.mods.sodium.client.gui.options;

public enum OptionImpact {
    LOW,
    MEDIUM,
    HIGH,
    VARIES
}
