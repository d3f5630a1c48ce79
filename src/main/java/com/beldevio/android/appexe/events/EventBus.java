package com.beldevio.android.appexe.events;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide event bus. {@link #post(Object)} hands the event to every registered listener, in
 * registration order, on the posting thread.
 */
public final class EventBus {

    /** Receives the events posted on the bus. */
    public interface Listener {
        void onEvent(Object event);
    }

    private static final EventBus instance = new EventBus();

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    private EventBus() {
    }

    public static EventBus getInstance() {
        return instance;
    }

    public void register(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(Listener listener) {
        listeners.remove(listener);
    }

    public void post(Object event) {
        for (Listener listener : listeners) {
            listener.onEvent(event);
        }
    }
}
