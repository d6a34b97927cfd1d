package model;

/**
 * A remaining time split into days, hours, minutes and seconds.
 */
public class CountdownParts {
    public int days;
    public int hours;
    public int minutes;
    public int seconds;
}
