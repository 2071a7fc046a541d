/*
 * Active and checked flags, kept separately per side, for one labelled toggle.
 */
package app.nordenix;

public class ToggleSetting {
    public String label;
    public boolean rightActive;
    public boolean leftActive;
    public boolean rightChecked;
    public boolean leftChecked;
}
