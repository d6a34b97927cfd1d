/*
 * Holds the ActivityEventListener callback type through which ActivityEvents are delivered.
 */
package listener;

import event.ActivityEvent;

public class Listeners {

    public interface ActivityEventListener {
        void onEvent(ActivityEvent event);
    }
}
