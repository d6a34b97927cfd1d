package event;

/**
 * An app-wide event. Types used: 1 = show the category tab, 2 = the goods autoupdate after a
 * login finished, 3 = a login reply arrived.
 */
public class ActionEvent {
    public int type;
}
