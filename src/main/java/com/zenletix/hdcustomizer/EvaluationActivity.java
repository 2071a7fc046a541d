/*
 * Runs an interactive hearing evaluation on one or two connected hearing devices, playing test
 * tones through the device for the ear under test and recording button presses as heard responses.
 * A session state (Running, Paused, Resuming, Finished) and a per-trial phase (Waiting, Playing,
 * WaitingInput, ButtonDown) drive the flow: nextStepRunnable, posted on the shared handler,
 * advances timed steps, while the heard button and pause button cause transitions through setPhase
 * and setState. A quick test runs first and is replaced by a full test when it completes. When the
 * full test finishes, its thresholds are written to each device before the activity returns
 * RESULT_OK.
 */
package com.zenletix.hdcustomizer;

import shared.audiogram.AudiogramWriter;
import android.support.v7.app.AppCompatActivity;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.rennorio.Ear;
import app.rennorio.FullHearingTest;
import app.rennorio.HearingTest;
import app.rennorio.QuickHearingTest;
import app.rennorio.ThresholdMap;
import app.bluetooth.scan.GattUuid;
import app.bluetooth.scan.HearingDevice;
import app.nordenix.Channel;
import app.nordenix.DeviceSelection;

import java.util.Arrays;

public class EvaluationActivity extends AppCompatActivity {
	/**
	 * Its progress is set from the test's overall progress each time a tone starts, and set to 100
	 * when the session finishes.
	 */
	public ProgressBar evaluationProgressBar;
	/**
	 * Fed from noise-in-bands reads: the primary bar is capped at the current tone intensity, and
	 * the secondary bar shows the raw level.
	 */
	public ProgressBar noiseLevelProgressBar;
	public ImageButton pauseButton;
	public Button heardButton;
	public Button cancelButton;
	public DeviceSelection connections;
	/**
	 * Replaced mid-session by createHearingTest(false) when the quick test completes, so later
	 * calls always reach the current test.
	 */
	public HearingTest hearingTest;
	public ObjectAnimator pulseAnimator;

	/**
	 * Null until the instructions dialog is accepted, so none of the state checks match before
	 * then.
	 */
	public SessionState state;
	public TrialPhase phase;
	/**
	 * Read by scheduleNextTone to choose the gap before the next tone.
	 */
	public ResponseState response;
	/**
	 * Tracks whether a tone is sounding, so stopTone is only sent when one is actually playing.
	 */
	public boolean toneOn;
	public int trialCount;
	public int retryCount;

	/**
	 * Only nextStepRunnable is ever posted here, so removeCallbacks(nextStepRunnable) cancels
	 * every pending timed step.
	 */
	public Handler handler = new Handler();

	public enum ResponseState {
		heard,
		notHeard,
		invalid
	}

	public enum TrialPhase {
		Playing, // from tone command to 'tone off' command
		WaitingInput, // from tone off to new input
		Waiting, // from new input to new tone command
		ButtonDown // 'heard' button held down
	}

	public enum SessionState {
		Running,
		Paused,
		Resuming,
		Finished
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.evaluation);

		connections = new DeviceSelection(getIntent().getStringExtra("EXTRA_ADDRESS_LEFT"),
				getIntent().getStringExtra("EXTRA_ADDRESS_RIGHT"));

		pauseButton = (ImageButton)findViewById(R.id.pauseButton);
		pauseButton.setOnClickListener(pauseClickListener);
		heardButton = (Button) findViewById(R.id.heardButton);
		// The tag holds 1 while the heard button is held and 0 otherwise. Resuming into Running
		// reads it to start in ButtonDown if the user is already pressing.
		heardButton.setTag(0);
		heardButton.setOnTouchListener(heardTouchListener);

		cancelButton = (Button)findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(cancelClickListener);

		evaluationProgressBar = (ProgressBar)findViewById(R.id.evaluationProgressBar);
		noiseLevelProgressBar = (ProgressBar)findViewById(R.id.noiseLevelProgressBar);

		pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(pauseButton,
				PropertyValuesHolder.ofFloat("scaleX", 1.1f),
				PropertyValuesHolder.ofFloat("scaleY", 1.1f));

		// Set duration to 310 ms
		pulseAnimator.setDuration(310);

		// Pulsate indefinitely
		pulseAnimator.setRepeatCount(ObjectAnimator.INFINITE);
		// Pulsate in reverse
		pulseAnimator.setRepeatMode(ObjectAnimator.REVERSE);

		// The session always starts with the quick test. advanceTest swaps in the full test when
		// the quick one ends.
		hearingTest = createHearingTest(true);

		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(R.string.eval_instructions);
		builder.setPositiveButton(R.string.OK, this::onInstructionsAccepted);
		builder.setNegativeButton(R.string.Cancel, (d, w) -> { setResult(RESULT_CANCELED); finish(); });
		builder.create().show();
	}

	public void onInstructionsAccepted(DialogInterface dialog, int which) {
		// Assigned directly rather than through setState, because state is still null here and
		// setState has no branch for null.
		state = SessionState.Resuming;
		updatePlayButton(false);
		// After 1.5 s the runnable sees Resuming and switches to Running, which schedules the
		// first tone.
		handler.postDelayed(nextStepRunnable, 1500);
	}

	public View.OnClickListener pauseClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (state == SessionState.Paused)
				setState(SessionState.Resuming);
			else if (state == SessionState.Running || state == SessionState.Resuming)
				setState(SessionState.Paused);
		}
	};

	/**
	 * Always returns false so the button's own touch handling still runs. The tag is updated
	 * before the state check, so presses are recorded even while paused.
	 */
	public View.OnTouchListener heardTouchListener = (View v, MotionEvent e) -> {
		TrialPhase nextPhase;
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			v.setTag(1);
			if (state != SessionState.Running) return false;
			switch (phase) {
			// Pressing in Waiting cancels the pending tone, through setPhase's removeCallbacks.
			// Releasing then reschedules it with the random delay used for an invalid response.
			case Waiting:
				// Pressed before the tone: mark the response invalid without advancing the test
				response = ResponseState.invalid;
				nextPhase = TrialPhase.ButtonDown;
				break;
			case Playing:
			case WaitingInput:
				response = ResponseState.heard;
				// A press during or just after a tone counts as heard and advances the test at
				// once. If that ends the session, the phase is left alone because the activity is
				// finishing.
				if (advanceTest(true))
					return false;
				nextPhase = TrialPhase.ButtonDown;
				break;
			default:
				return false;
			}
			break;
		case MotionEvent.ACTION_UP:
			// ACTION_UP falls through into the cancel case, so both ways of releasing clear the
			// tag and return from ButtonDown to Waiting.
			v.performClick();
		case MotionEvent.ACTION_CANCEL:
			v.setTag(0);
			if (state != SessionState.Running || phase != TrialPhase.ButtonDown)
				return false;
			nextPhase = TrialPhase.Waiting;
			break;
		default:
			return false;
		}
		setPhase(nextPhase);
		return false;
	};

	public View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showCancelDialog();
		}
	};

	/**
	 * Every branch first cancels any pending step, then either sets the new phase and returns, or
	 * breaks out to schedule the next tone and enter Waiting. ensure throws on any transition not
	 * listed for the current phase.
	 */
	public final void setPhase(TrialPhase nextPhase) {
		ensure(state == SessionState.Running);

		handler.removeCallbacks(nextStepRunnable);

		if (phase == TrialPhase.Playing) {
			ensure(nextPhase == TrialPhase.WaitingInput ||
					nextPhase == TrialPhase.Waiting ||
					nextPhase == TrialPhase.ButtonDown);
			if (toneOn) {
				stopTone();
				toneOn = false;
			}
			switch (nextPhase) {
			case ButtonDown:
				phase = TrialPhase.ButtonDown;
				return;
			case Waiting:
				break;
			case WaitingInput:
				// Gives the user 2 s after the tone ends to respond before the runnable records
				// notHeard.
				handler.postDelayed(nextStepRunnable, 2000);
				phase = TrialPhase.WaitingInput;
				return;
			default:
				return;
			}
		} else if (phase == TrialPhase.WaitingInput) {
			ensure(nextPhase == TrialPhase.Waiting ||
					nextPhase == TrialPhase.ButtonDown);
			switch (nextPhase) {
			case ButtonDown:
				phase = TrialPhase.ButtonDown;
				return;
			case Waiting:
				break;
			default:
				return;
			}
		} else if (phase == TrialPhase.Waiting) {
			ensure(nextPhase == TrialPhase.Playing ||
					nextPhase == TrialPhase.ButtonDown);
			switch (nextPhase) {
			case ButtonDown:
				phase = TrialPhase.ButtonDown;
				return;
			case Playing:
				// Resetting to 0 means the first tone end raises trialCount to 1, which moves
				// straight to WaitingInput. Each trial therefore presents one tone.
				trialCount = 0;
				toneOn = true;
				playTone();
				// The runnable fires after 1.2 s and, with toneOn set, stops the tone.
				handler.postDelayed(nextStepRunnable, 1200);
				phase = TrialPhase.Playing;
				// The quick test fills 0–5% of the bar and the full test 5–100%. For example, an
				// overall progress of 40 gives round(40×0.05)=2 in the quick test and
				// round(40×0.95+5)=43 in the full test.
				evaluationProgressBar.setProgress(Math.round(
						hearingTest.getOverallProgress() *
								(hearingTest instanceof QuickHearingTest ? 0.05f : 0.95f) +
								(hearingTest instanceof QuickHearingTest ? 0f : 5f)
				));
				return;
			default: return;
			}
		} else if (phase == TrialPhase.ButtonDown) {
			ensure(nextPhase == TrialPhase.Waiting);
			switch (nextPhase) {
			case Waiting:
				break;
			default: return;
			}
		} else {
			return;
		}

		scheduleNextTone();
		phase = TrialPhase.Waiting;
	}

	/**
	 * Leaving Running always cancels pending steps and silences any tone before pausing or
	 * finishing. Resuming into Running resets the retry count and response before choosing the
	 * first phase.
	 */
	public final void setState(final SessionState newState) {
		if (this.state == SessionState.Running) {
			ensure(newState == SessionState.Paused || newState == SessionState.Finished);
			handler.removeCallbacks(nextStepRunnable);
			// Pause playing tone (normally)
			if (toneOn) {
				stopTone();
				toneOn = false;
			}
			if (newState == SessionState.Paused) {
				state = SessionState.Paused;
				updatePlayButton(true);
			}
			else if (newState == SessionState.Finished) {
				evaluationProgressBar.setProgress(100);
				pauseButton.setVisibility(View.INVISIBLE);
				state = SessionState.Finished;

				// Thresholds are post-processed before reading the maps. get(0) is used for the
				// left device and get(1) for the right, and a side with no device is skipped.
				hearingTest.PostProcessThresholds();
				ThresholdMap left = hearingTest.TestAudiogram.thresholdMaps.get(0),
						right = hearingTest.TestAudiogram.thresholdMaps.get(1);

				HearingDevice leftSettings = connections.settingFor(Channel.Left),
						rightSettings = connections.settingFor(Channel.Right);
				if (leftSettings != null) {
					AudiogramWriter.write(leftSettings, left, false);
					// After the audiogram is written, volume and all equalizer bands are zeroed on
					// the device object and then sent over GATT.
					leftSettings.volume = 0;
					Arrays.fill(leftSettings.equalizerLevels, 0);
					// Write the reset volume and equalizer values
					leftSettings.writeCharacteristic(GattUuid.Volume);
					leftSettings.writeCharacteristic(GattUuid.Equalizer);
				}
				if (rightSettings != null) {
					AudiogramWriter.write(rightSettings, right, false);
					rightSettings.volume = 0;
					Arrays.fill(rightSettings.equalizerLevels, 0);
					// Write the reset volume and equalizer values
					rightSettings.writeCharacteristic(GattUuid.Volume);
					rightSettings.writeCharacteristic(GattUuid.Equalizer);
				}
				setResult(RESULT_OK);
				finish();
			}
		} else if (this.state == SessionState.Paused) {
			ensure(newState == SessionState.Resuming);
			// The pending step fires after 1.5 s and moves the session to Running, unless the user
			// pauses again first.
			handler.postDelayed(nextStepRunnable, 1500);
			updatePlayButton(false);
			state = SessionState.Resuming;
		} else if (this.state == SessionState.Resuming) {
			ensure(newState == SessionState.Paused || newState == SessionState.Running);
			handler.removeCallbacks(nextStepRunnable);
			switch (newState) {
			case Paused:
				updatePlayButton(true);
				state = SessionState.Paused;
				break;
			case Running: state = SessionState.Running;
				retryCount = 0;
				// Setting response to invalid makes the first tone after resuming wait the random
				// 0.8–2.8 s instead of the 0.5 s used after a miss.
				response = ResponseState.invalid;
				// Set the phase to the proper state
				{
					TrialPhase nextPhase;
					switch ((int)heardButton.getTag()) {
					case 1:
						nextPhase = TrialPhase.ButtonDown;
						break;
					default:
						scheduleNextTone();
						nextPhase = TrialPhase.Waiting;
						break;
					}
					phase = nextPhase;
				}
			}
		} else if (this.state == SessionState.Finished)
			ensure(false);
	}

	// Advances the test to the next step. Returns true once the test
	// has finished.
	public final boolean advanceTest(boolean forcefully) {
		// retryCount goes back to 0 after every update, so a non-forced call increments it to 1
		// and passes the check. A quick test that reports completion is replaced by a full test. A
		// full test that reports completion finishes the session and returns true.
		++retryCount;
		if (forcefully || retryCount == 1) {
			if (!hearingTest.updateProcess(forcefully)) {
				if (!(hearingTest instanceof QuickHearingTest)) {
					setState(SessionState.Finished);
					return true;
				}
				hearingTest = createHearingTest(false);
			}
			retryCount = 0;
		}
		return false;
	}

	public Runnable nextStepRunnable = new Runnable() {
		@Override
		public void run() {
			// The same runnable ends a resume delay as well as driving trial timing. After a pause
			// it only switches the state to Running.
			if (state == SessionState.Resuming) {
				EvaluationActivity.this.setState(SessionState.Running);
				return;
			}
			ensure(state == SessionState.Running);
			if (phase == TrialPhase.Playing)
				if (!toneOn) {
					playTone();
					toneOn = true;
					// Playing the tone here re-arms the 1.2 s timer that will stop it.
					handler.postDelayed(EvaluationActivity.this.nextStepRunnable, 1200);
				} else {
					stopTone();
					++trialCount;
					toneOn = false;
					if (trialCount >= 1)
						setPhase(TrialPhase.WaitingInput);
					else
						handler.postDelayed(EvaluationActivity.this.nextStepRunnable, 300);
				}
			else if (phase == TrialPhase.WaitingInput) {
				// No press arrived within the 2 s window, so the tone is scored as not heard and
				// the test advances without force.
				response = ResponseState.notHeard;
				if (advanceTest(false))
					return;
				// Because response is now notHeard, scheduleNextTone uses the short 0.5 s gap.
				setPhase(TrialPhase.Waiting);
			}
			else if (phase == TrialPhase.Waiting)
				setPhase(TrialPhase.Playing);
		}
	};

	@Override
	public void onBackPressed() {
		showCancelDialog();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Returns before registering the receiver when a device is disconnected, which is why
		// onStop tolerates an unregistered receiver.
		if (finishIfDisconnected())
			return;
		for (HearingDevice settings : connections.allSettings())
			settings.startAudiometer(true, false, 0, 0);
		refreshTimer.start();
		// Register for device disconnect and new value broadcasts.
		IntentFilter intentFilter = new IntentFilter("ACTION_DISCONNECT");
		intentFilter.addAction("ACTION_NEW_VALUE");
		registerReceiver(valueReceiver, intentFilter);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Leaving the screen pauses a running or resuming session, so no tone keeps playing in the
		// background.
		if (state == SessionState.Running || state == SessionState.Resuming)
			setState(SessionState.Paused);
		refreshTimer.cancel();
		try {
			unregisterReceiver(valueReceiver);
		} catch (IllegalArgumentException e) {
			// Receiver was not registered
		}
		// Turns audiometer mode off on every device when the screen stops.
		for (HearingDevice settings : connections.allSettings())
			settings.startAudiometer(false, false, 0, 0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		pulseAnimator.cancel();
	}

	public final void showCancelDialog() {
		DialogInterface.OnClickListener leaveListener,
				resumeListener = null;
		// Only a running or resuming session is paused here, and only then does No resume it. From
		// Paused, No just closes the dialog and the session stays paused. A finished session shows
		// no dialog.
		if (state == SessionState.Running || state == SessionState.Resuming) {
			// Pause playing; answering 'No' resumes the test.
			setState(SessionState.Paused);
			resumeListener = (d, w) -> {
				setState(SessionState.Resuming);
			};
		} else if (state == SessionState.Finished)
			return;
		leaveListener = (d, w) -> {
			setResult(RESULT_CANCELED);
			finish();
		};

		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setTitle(R.string.Cancel);
		builder.setMessage(R.string.cancel_evaluation_message);
		builder.setPositiveButton(R.string.Yes, leaveListener);
		builder.setNegativeButton(R.string.No, resumeListener);
		builder.setCancelable(false);
		builder.create().show();
	}

	/**
	 * The 10 s countdown ticks every second and restarts itself on finish. It polls noise about
	 * once a second from onStart until onStop cancels it.
	 */
	public CountDownTimer refreshTimer = new CountDownTimer(10000, 1000) {
		public final void requestNoiseLevels() {
			if (state == SessionState.Finished) return;
			HearingDevice device = getCurrentDevice();
			// The read result comes back as an ACTION_NEW_VALUE broadcast, which valueReceiver
			// turns into the noise bars.
			HearingDevice.GattOperations.readValue(device.gatt, GattUuid.NoiseInBands);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			requestNoiseLevels();
		}

		@Override
		public void onFinish() {
			requestNoiseLevels();
			refreshTimer.start();
		}
	};

	public static boolean handleDisconnect(EvaluationActivity context) {
		return context.finishIfDisconnected();
	}

	/**
	 * Enforces the state and phase transition rules by throwing on any disallowed transition.
	 */
	public static void ensure(boolean condition) {
		if (!condition)
			throw new RuntimeException("Assertion failed");
	}



	/* Play tone on sound equipment */

	// Gets the device of the ear currently being tested
	public final HearingDevice getCurrentDevice() {
		return connections.settingFor(hearingTest.getCurrentEar() == Ear.Left ?
				Channel.Left : Channel.Right);
	}

	public final void playTone() {
		getCurrentDevice().writeAudiometer(true, true, hearingTest.getCurrentFrequency(), hearingTest.CurrentIntensity, 12);
		if (((MyApplication)getApplication()).debugEvaluation) {
			Toast.makeText(this,
					String.format("%dHz %ddB", hearingTest.getCurrentFrequency(), hearingTest.CurrentIntensity),
					Toast.LENGTH_SHORT).show();
		}
	}

	public final void scheduleNextTone() {
		// After a miss, the next tone comes in 500 ms. Otherwise the gap is random between 800 and
		// 2800 ms, so a press cannot be timed by rhythm. For example, Math.random() of 0.25 gives
		// 1300 ms.
		handler.postDelayed(nextStepRunnable, (long)(response == ResponseState.notHeard ?
				500 :
				800 + (2000 * Math.random())));
	}

	public final void stopTone() {
		getCurrentDevice().startAudiometer(true, false, 0, 0);
	}

	public BroadcastReceiver valueReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String address = intent.getStringExtra("EXTRA_ADDRESS");
			String uuid = intent.getStringExtra("EXTRA_UUID");
			if ("ACTION_DISCONNECT".equals(action)) {
				if (!handleDisconnect(EvaluationActivity.this))
					return;
			} else if ("ACTION_NEW_VALUE".equals(action)
					&& GattUuid.NoiseInBands.matches(uuid)
					&& state != SessionState.Finished) {
				// binarySearch returns a negative index for any frequency not in the device's bands.
				// The level array lookup relies on the current frequency being one of them.
				int
					index = Arrays.binarySearch(HearingDevice.bandFrequencies,
							hearingTest.getCurrentFrequency()),
					level = Math.round(getCurrentDevice().noiseDeltas.levels[index]);
				// For example, a noise level of 30 with a tone intensity of 20 gives a primary of
				// 20 and a secondary of 30.
				noiseLevelProgressBar.setProgress(Math.min(level, hearingTest.CurrentIntensity));
				noiseLevelProgressBar.setSecondaryProgress(level);
			}
		}
	};

	public final boolean finishIfDisconnected() {
		boolean disconnected = false;
		for (HearingDevice settings : connections.allSettings())
			if (!settings.isConnected()) {
				disconnected = true;
				break;
			}
		// isFinishing stops finish from being called twice when both onStart and a disconnect
		// broadcast detect the same loss. The return value still reports the disconnection.
		if (disconnected && !isFinishing()) {
			setResult(RESULT_CANCELED);
			finish();
		}
		return disconnected;
	}

	public void updatePlayButton(boolean paused) {
		if (paused) {
			pauseButton.setImageResource(R.drawable.play);

			pulseAnimator.start();
		}
		else {
			// The pulse is paused rather than cancelled, so the scale is reset by hand to avoid
			// leaving the button enlarged.
			pulseAnimator.pause();
			pauseButton.setImageResource(R.drawable.pause);
			pauseButton.setScaleX(1);
			pauseButton.setScaleY(1);
		}
	}

	// Creates a quick or a full hearing test for the connected ears
	public final HearingTest createHearingTest(boolean quick) {
		Ear ear = Ear.Left;
		boolean singleEar = false;
		HearingDevice
			left = connections.settingFor(Channel.Left),
			right = connections.settingFor(Channel.Right);
		// With one device missing, the test runs on the other ear only. The left ear is the
		// default, and the right is chosen only when no left device exists.
		if (left == null || right == null) {
			singleEar = true;
			if (left == null) {
				ear = Ear.Right;
			}
		}

		if (quick) {
			// The quick test is always built with two-phase mode off. Only the full test receives
			// the single-ear flag.
			QuickHearingTest qt = new QuickHearingTest(ear, true);
			qt.twoPhaseEnabled = false;
			return qt;
		} else
			return new FullHearingTest(ear, singleEar);
	}
}
