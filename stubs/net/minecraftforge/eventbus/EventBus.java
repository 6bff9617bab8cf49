// Stand-in for Forge's EventBus: delivers each posted event to the listeners that take its type.
package net.minecraftforge.eventbus;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;

public class EventBus implements IEventBus {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * The listener's event type cannot be read from a lambda or method reference, so it is learned: the listener is
     * offered each event class once, and a ClassCastException raised by the listener's own argument cast (not from
     * inside its body) means the class is not its type.
     */
    private static final class Listener {
        final Consumer<Event> consumer;
        final Map<Class<?>, Boolean> takes = new ConcurrentHashMap<>();

        @SuppressWarnings("unchecked")
        Listener(Consumer<? extends Event> consumer) {
            this.consumer = (Consumer<Event>) consumer;
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> listener) {
        listeners.add(new Listener(listener));
    }

    @Override
    public boolean post(Event event) {
        Class<?> type = event.getClass();
        for (Listener listener : listeners) {
            Boolean takes = listener.takes.get(type);
            if (Boolean.FALSE.equals(takes)) continue;
            try {
                listener.consumer.accept(event);
                listener.takes.put(type, Boolean.TRUE);
            } catch (ClassCastException wrongType) {
                if (takes == null && thrownByTheCast(wrongType)) {
                    listener.takes.put(type, Boolean.FALSE);
                } else {
                    throw wrongType;
                }
            }
        }
        // Always false here, whereas Forge's post returns true when a cancelable event was
        // canceled.
        return false;
    }

    /** Whether the exception came from the lambda's argument cast: its first visible frame is this bus or a lambda. */
    private static boolean thrownByTheCast(ClassCastException thrown) {
        StackTraceElement[] trace = thrown.getStackTrace();
        if (trace.length == 0) return false;
        String top = trace[0].getClassName();
        return top.equals(EventBus.class.getName()) || top.contains("$$Lambda");
    }
}
