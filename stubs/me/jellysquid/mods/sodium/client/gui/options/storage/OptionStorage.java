// Stand-in for Sodium's OptionStorage: where options read and write their data, and how it is saved.
package me.jellysquid.mods.sodium.client.gui.options.storage;

public interface OptionStorage<T> {
    T getData();

    void save();
}
