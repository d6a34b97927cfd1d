package event;

/**
 * An event of the hosting activity, handed to Listeners.ActivityEventListener.
 */
public class ActivityEvent {
}
