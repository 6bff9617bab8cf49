// Stand-in for Sodium's OptionPage: a named page of option groups.
package me.jellysquid.mods.sodium.client.gui.options;

import com.google.common.collect.ImmutableList;
import net.minecraft.network.chat.Component;

public class OptionPage {
    private final Component name;
    /**
     * Stored but never handed out here, unlike Sodium's OptionPage, which exposes its groups
     * through getGroups.
     */
    private final ImmutableList<OptionGroup> groups;
    private final ImmutableList<Option<?>> options;

    public OptionPage(Component name, ImmutableList<OptionGroup> groups) {
        this.name = name;
        this.groups = groups;
        ImmutableList.Builder<Option<?>> all = ImmutableList.builder();
        for (OptionGroup group : groups) {
            all.addAll(group.getOptions());
        }
        this.options = all.build();
    }

    public Component getName() {
        return this.name;
    }

    public ImmutableList<Option<?>> getOptions() {
        return this.options;
    }
}
