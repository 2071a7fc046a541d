/*
 * Starts a repeating step timer when a button is pressed and stops it when the gesture ends or is
 * cancelled.
 */
package com.zenletix.controls;

import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;

public class RepeatTouchListener implements View.OnTouchListener {

    public final IncDecBinauralControl control;

    public RepeatTouchListener(final IncDecBinauralControl control) {
        this.control = control;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Keeps a scrolling parent from taking the gesture, which would send ACTION_CANCEL and
            // stop the repeat.
            view.getParent().requestDisallowInterceptTouchEvent(true);

            if (control.repeatTimer != null) {
                return false;
            }

            control.repeatTimer = new Timer();

            // Increase uses +step and decrease uses -step; with the default range each tick moves
            // by +1 or -1.
            final float step = control.getRangeData().step * (view == control.increaseButton ? 1 : -1);

            // A zero delay applies the first step at once, then one more each repeatIntervalMs
            // while the button is held.
            control.repeatTimer.scheduleAtFixedRate(new RepeatTask(this, step), 0, control.repeatIntervalMs);
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // The finger lifting or the system cancelling the gesture stops the timer.
            if (control.repeatTimer != null) {
                control.repeatTimer.cancel();
                control.repeatTimer.purge();
                control.repeatTimer = null;
            }

            break;
        }

        return false;
    }
}
