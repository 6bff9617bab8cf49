// Stand-in for Sodium's video settings screen: only the list of option pages that the mod's mixin adds to.
package me.jellysquid.mods.sodium.client.gui;

import java.util.ArrayList;
import java.util.List;
import me.jellysquid.mods.sodium.client.gui.options.OptionPage;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SodiumOptionsGUI extends Screen {
    /**
     * The page list starts empty here, unlike Sodium, whose constructor fills it with its own
     * pages.
     */
    private final List<OptionPage> pages = new ArrayList<>();
    private final Screen prevScreen;

    public SodiumOptionsGUI(Screen prevScreen) {
        super(Component.m_237113_("Sodium Options"));
        this.prevScreen = prevScreen;
    }
}
