/*
 * Runs one applyStep with the task's step on its control; RepeatTask posts it to the control's UI
 * thread.
 */
package com.zenletix.controls;

public class RepeatRunnable implements Runnable {

    public final RepeatTask task;

    public RepeatRunnable(final RepeatTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        IncDecBinauralControl.applyStep(task.touchListener.control, task.step);
    }
}
