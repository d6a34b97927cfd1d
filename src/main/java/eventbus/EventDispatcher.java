/*
 * Keeps one process-wide listener list guarded by the class lock. dispatch copies that list under
 * the lock, then calls each listener outside it in registration order, so listeners may register
 * or unregister during delivery; such changes apply from the next dispatch.
 */
package eventbus;

import java.util.ArrayList;
import java.util.List;

import event.ActionEvent;

/**
 * Delivers ActionEvents to the listeners registered at that moment, on the caller's thread.
 */
public class EventDispatcher {

    public interface ActionEventListener {
        void onActionEvent(ActionEvent event);
    }

    private static final List<ActionEventListener> listeners = new ArrayList<ActionEventListener>();

    public static synchronized void register(ActionEventListener listener) {
        // Duplicates are kept, so a listener registered twice is called twice per event.
        listeners.add(listener);
    }

    public static synchronized void unregister(ActionEventListener listener) {
        listeners.remove(listener);
    }

    public static void dispatch(ActionEvent event) {
        List<ActionEventListener> current;
        synchronized (EventDispatcher.class) {
            current = new ArrayList<ActionEventListener>(listeners);
        }
        for (ActionEventListener listener : current) {
            listener.onActionEvent(event);
        }
    }
}
