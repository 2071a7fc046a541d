/*
 * Fires on the Timer's background thread and hands each tick to the control's UI thread by posting
 * a RepeatRunnable, because applyStep updates views.
 */
package com.zenletix.controls;

import java.util.TimerTask;

public class RepeatTask extends TimerTask {

    public final float step;
    public final RepeatTouchListener touchListener;

    public RepeatTask(final RepeatTouchListener touchListener, final float step) {
        this.touchListener = touchListener;
        this.step = step;
    }

    @Override
    public void run() {
        touchListener.control.post(new RepeatRunnable(this));
    }
}
