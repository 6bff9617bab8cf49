// Stand-in for Minecraft's in-game Gui: holds the chat and the overlay message line.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

public class Gui {
    private final ChatComponent chat = new ChatComponent();
    private volatile Component overlayMessage;

    /** getChat */
    public ChatComponent m_93076_() {
        return this.chat;
    }

    /** setOverlayMessage; the host sees it through the chat's listener too, marked as overlay. */
    public void m_93063_(Component message, boolean animate) {
        this.overlayMessage = message;
        this.chat.overlay(message);
    }

    /** For a host: the last overlay message, or null. */
    public Component overlayMessage() {
        return this.overlayMessage;
    }
}
