/*
 * Ear choices; ordinals index Audiogram threshold maps, so order matters.
 */
package app.rennorio;

public enum Ear {

    Left,
    Right,
    Both,
    None,

}
