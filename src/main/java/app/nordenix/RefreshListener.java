package app.nordenix;

/**
 * Implemented by screens that redraw themselves from current device state.
 */
public interface RefreshListener {
    void refreshState();
}
