package com.zenletix.hdcustomizer;

import static com.zenletix.hdcustomizer.ConnectedPair.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;

import app.bluetooth.scan.GattUuid;
import com.zenletix.hdcustomizer.EvaluationActivity.SessionState;
import com.zenletix.hdcustomizer.EvaluationActivity.TrialPhase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import standin.HearingDeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class EvaluationActivityTest {

    /**
     * Always clicks on the newest dialog, so callers must click in the order the dialogs appear;
     * idle(10) lets the click's effects run before the next assertion.
     */
    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle(10);
    }

    private static void touch(View v, int action) {
        // Down time, event time, coordinates and meta state are all 0, so only the action differs
        // between calls.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /**
     * Counts a tone as playing when byte 0 of the held Audiometer value is 3 and byte 3 is at
     * least minLevel; with minLevel 0 it asks whether any tone is playing at all.
     */
    private static boolean toneOn(HearingDeviceStandIn unit, int minLevel) {
        byte[] a = unit.getValue(GattUuid.Audiometer);
        return a[0] == 3 && a[3] >= minLevel;
    }

    @Test
    public void evaluationFromPersonalizePromptWritesAudiograms() {
        // With false the main activity shows the personalize prompt, and this first positive click
        // accepts it, which starts EvaluationActivity; volume 10 is set so the last assertion
        // shows the evaluation leaves volume at 0.
        ConnectedPair pair = new ConnectedPair(false);
        pair.left.setValue(GattUuid.Volume, new byte[] { 10 });
        click(DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(pair.activity).getNextStartedActivity();
        EvaluationActivity a = Robolectric.buildActivity(EvaluationActivity.class, intent).setup().get();
        // The second positive click answers the evaluation's own start dialog.
        click(DialogInterface.BUTTON_POSITIVE);

        // pressed[u] records that the current tone on unit u was already answered, so a tone
        // lasting several steps gets only one press; it clears only once that unit plays no tone.
        boolean[] pressed = new boolean[2];
        HearingDeviceStandIn[] units = { pair.left, pair.right };
        // At most 6000 steps of idle(100); the loop stops as soon as the activity finishes.
        for (int i = 0; i < 6000 && !a.isFinishing(); i++) {
            idle(100);
            for (int u = 0; u < 2 && !a.isFinishing(); u++) {
                // The simulated listener answers only tones at level 40 or above, so quieter ones
                // go unanswered; both units are answered by the same rule, which is why both
                // expect the same audiogram.
                if (toneOn(units[u], 40) && !pressed[u]) {
                    touch(a.heardButton, MotionEvent.ACTION_DOWN);
                    touch(a.heardButton, MotionEvent.ACTION_UP);
                    pressed[u] = true;
                } else if (!toneOn(units[u], 0)) {
                    pressed[u] = false;
                }
            }
        }
        // Lets the last writes and the finish settle before asserting.
        idle(500);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Only the first 7 of the 64 Audiogram bytes are compared, and the equalizer must hold all
        // zeros.
        byte[] expected = { -10, 36, 45, -10, 45, -10, 0 };
        for (HearingDeviceStandIn unit : units) {
            assertArrayEquals(expected, Arrays.copyOf(unit.getValue(GattUuid.Audiogram), 7));
            assertArrayEquals(new byte[] { 0, 0, 0 }, unit.getValue(GattUuid.Equalizer));
        }
        assertArrayEquals(new byte[] { 0 }, pair.left.getValue(GattUuid.Volume));
    }

    @Test
    public void pauseResumeCancelAndDrop() {
        // With true there is no personalize prompt, so the only dialog is the evaluation's start
        // dialog; the intent carries the two unit addresses directly.
        ConnectedPair pair = new ConnectedPair(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EvaluationActivity.class);
        intent.putExtra("EXTRA_ADDRESS_LEFT", ConnectedPair.LEFT);
        intent.putExtra("EXTRA_ADDRESS_RIGHT", ConnectedPair.RIGHT);
        ActivityController<EvaluationActivity> controller = Robolectric.buildActivity(EvaluationActivity.class, intent).setup();
        EvaluationActivity a = controller.get();
        click(DialogInterface.BUTTON_POSITIVE);
        // The session goes from Resuming to Running; after 1500 of idle it is Running with the
        // trial Waiting.
        assertEquals(SessionState.Resuming, a.state);
        idle(1500);
        assertEquals(SessionState.Running, a.state);
        assertEquals(TrialPhase.Waiting, a.phase);

        // Holding the button before any tone leaves the response invalid, and no tone plays while
        // it is held.
        touch(a.heardButton, MotionEvent.ACTION_DOWN);
        assertEquals(TrialPhase.ButtonDown, a.phase);
        assertEquals(EvaluationActivity.ResponseState.invalid, a.response);
        idle(5000);
        assertFalse(toneOn(pair.left, 0));
        touch(a.heardButton, MotionEvent.ACTION_UP);
        assertEquals(TrialPhase.Waiting, a.phase);

        a.pauseButton.performClick();
        assertEquals(SessionState.Paused, a.state);
        idle(5000);
        assertFalse(toneOn(pair.left, 0));
        // Paused cannot go straight to Running, because setState throws, so a resume passes
        // through Resuming.
        assertThrows(RuntimeException.class, () -> a.setState(SessionState.Running));
        // A press made while paused survives the resume: once Running, the phase is still
        // ButtonDown.
        touch(a.heardButton, MotionEvent.ACTION_DOWN);
        // The pause button also resumes a paused session.
        a.pauseButton.performClick();
        idle(1500);
        assertEquals(SessionState.Running, a.state);
        assertEquals(TrialPhase.ButtonDown, a.phase);
        touch(a.heardButton, MotionEvent.ACTION_UP);

        // Back pauses the session and asks; the negative answer resumes instead of leaving.
        a.onBackPressed();
        assertEquals(SessionState.Paused, a.state);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(SessionState.Resuming, a.state);
        for (int i = 0; i < 50 && a.phase != TrialPhase.Playing; i++)
            idle(100);
        // The tone plays at level 78 or above and stops by WaitingInput, 1300 later; with no press
        // the trial returns to Waiting as notHeard.
        assertTrue(toneOn(pair.left, 78));
        idle(1300);
        assertEquals(TrialPhase.WaitingInput, a.phase);
        assertFalse(toneOn(pair.left, 0));
        idle(2000);
        assertEquals(TrialPhase.Waiting, a.phase);
        assertEquals(EvaluationActivity.ResponseState.notHeard, a.response);
        // After notHeard at 78, the next trial's intensity is 90, which is 12 higher.
        assertEquals(78, a.hearingTest.CurrentIntensity);
        idle(3800);
        assertEquals(90, a.hearingTest.CurrentIntensity);

        // Stopping the activity pauses the session and sets byte 0 of the left unit's Audiometer
        // value to 0.
        controller.pause().stop();
        idle(100);
        assertEquals(SessionState.Paused, a.state);
        assertEquals(0, pair.left.getValue(GattUuid.Audiometer)[0]);
        controller.start().resume();
        // The negative button of the cancel dialog keeps the session paused; its positive button
        // finishes with RESULT_CANCELED.
        a.cancelButton.performClick();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(SessionState.Paused, a.state);
        a.cancelButton.performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());

        // A second activity still at its start dialog also finishes when the right unit's link
        // drops.
        EvaluationActivity b = Robolectric.buildActivity(EvaluationActivity.class, intent).setup().get();
        pair.right.drop();
        idle(100);
        assertTrue(b.isFinishing());
    }
}
