package app.nordenix;

/**
 * Display state of one on/off setting in a profile.
 */
public class ToggleSetting {
    public String label;
    public boolean visible;
    public boolean enabled;
    public boolean ready;
    public boolean selected;
}
