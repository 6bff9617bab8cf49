// Stand-in for Minecraft's ChatComponent: keeps the messages shown, so a host can collect and print them.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();
    /** Told of each message, and whether it went to the overlay line rather than the chat. */
    private volatile BiConsumer<Component, Boolean> listener;

    /** addMessage */
    public void m_93785_(Component message) {
        synchronized (this.messages) {
            // Every message is kept here with no limit, unlike Minecraft's chat, which drops the
            // oldest beyond a fixed history size.
            this.messages.add(message);
        }
        BiConsumer<Component, Boolean> told = this.listener;
        if (told != null) {
            told.accept(message, false);
        }
    }

    public void overlay(Component message) {
        BiConsumer<Component, Boolean> told = this.listener;
        if (told != null) {
            told.accept(message, true);
        }
    }

    /** For a host: a copy of every chat message so far. */
    public List<Component> messages() {
        synchronized (this.messages) {
            return new ArrayList<>(this.messages);
        }
    }

    /** For a host: called with each message (and true for overlay messages) as it is shown. */
    public void setListener(BiConsumer<Component, Boolean> listener) {
        this.listener = listener;
    }
}
