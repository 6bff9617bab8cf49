// Stand-in for Forge's IEventBus: listeners added by event type, events posted to them.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Adds a listener for the event type its parameter names (found on the first post it does not refuse). */
    <T extends Event> void addListener(Consumer<T> listener);

    /** Delivers the event to every listener of its type; returns false (nothing here is cancelable). */
    boolean post(Event event);
}
