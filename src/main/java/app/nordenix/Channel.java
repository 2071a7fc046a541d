/*
 * Names the two sides that a setting or device can apply to.
 */
package app.nordenix;

public enum Channel {
    Left,
    Right
}
