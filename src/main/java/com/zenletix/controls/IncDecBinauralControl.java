/*
 * Shows a left and a right level with increase and decrease buttons and reports changes to a
 * ChangeListener. Both buttons share a RepeatTouchListener, which, while a button is held, has a
 * Timer step the values through applyStep on the UI thread. The raw leftValue and rightValue may
 * lie outside rangeData. The text shows them clamped by the getEffective methods and turns red
 * when the raw value is out of range. The active flags decide which channels a step moves and
 * which value views are shown.
 */
package com.zenletix.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenletix.hdcustomizer.R;

import app.nordenix.Channel;

import java.util.Timer;

public class IncDecBinauralControl extends LinearLayout {
    public static class RangeData {
        public float min;
        public float max;
        public float step;

        public RangeData(float min, float max, float step) {
            this.min = min;
            this.max = max;
            this.step = step;
        }
    }

    public enum RangeState {
        InRange, Over, Under
    }

    public Paint paint = new Paint();
    public RectF bounds;
    public Button decreaseButton;
    public Button increaseButton;
    public TextView leftValueView;
    public TextView rightValueView;
    public float leftValue = 0.0f;
    public float rightValue = 0.0f;
    public boolean leftActive;
    public boolean rightActive;
    public RangeData rangeData;
    /**
     * Non-null only while a button is held; RepeatTouchListener creates and cancels it, and a
     * press while it exists is ignored.
     */
    public Timer repeatTimer;

    // Settings
    public int repeatIntervalMs = 500;
    /**
     * When set, the inactive side stays visible while the other side is active. Only
     * updateValueVisibility reads it, so a change shows on the next setLeftActive or
     * setRightActive.
     */
    public boolean binauralMode;

    public ChangeListener changeListener = null;

    public View.OnTouchListener touchListener = new RepeatTouchListener(this);

    public IncDecBinauralControl(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater ly = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ly.inflate(R.layout.inc_dec_control, this, true);

        rightValueView = (TextView)findViewById(R.id.rightValue);
        leftValueView = (TextView)findViewById(R.id.leftValue);

        increaseButton = (Button)findViewById(R.id.increaseBtn);
        increaseButton.setOnTouchListener(touchListener);

        decreaseButton = (Button)findViewById(R.id.decreaseBtn);
        decreaseButton.setOnTouchListener(touchListener);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);

        // The range is -12 to 12 in steps of 1 until setRangeData replaces it.
        rangeData = new RangeData(-12.0f, 12.0f, 1.0f);
    }

    // Moves the active channels by one step, as long as they are not already at the range limit.
    public static void applyStep(IncDecBinauralControl control, float step) {
        // A channel can change only when the step points toward a limit it has not reached:
        // leftValue 12 with max 12 blocks +1 but allows -1.
        final boolean leftChanges = (step > 0.0f && control.leftValue < control.rangeData.max) || (step < 0.0f && control.leftValue > control.rangeData.min);
        final boolean rightChanges = (step > 0.0f && control.rightValue < control.rangeData.max) || (step < 0.0f && control.rightValue > control.rangeData.min);

        float leftStep = 0;
        float rightStep = 0;

        if (control.leftActive && control.rightActive) {

            // Both sides move together if either can, so one may pass the limit. Left 12 and right
            // 10 with +1 give raw 13 and 11, which are shown and reported as 12 and 11, with the
            // left text red.
            if (leftChanges || rightChanges) {
                leftStep = step;
                rightStep = step;
            }

        } else if (control.leftActive) {

            if (leftChanges) {
                // Snaps both raw values into range before moving one side, so a value set to 15
                // with max 12 steps down from 12 to 11, not to 14.
                control.leftValue = control.getEffectiveLeftValue();
                control.rightValue = control.getEffectiveRightValue();
                leftStep = step;
            }

        } else if (control.rightActive) {

            if (rightChanges) {
                control.leftValue = control.getEffectiveLeftValue();
                control.rightValue = control.getEffectiveRightValue();
                rightStep = step;
            }

        }


        if (leftStep != 0 || rightStep != 0) {
            control.leftValue += leftStep;
            control.rightValue += rightStep;

            control.updateValueText();
            if (control.changeListener != null) {
                // The listener gets clamped values, not the raw fields.
                control.changeListener.onIncrementOrDecrement(control.getEffectiveLeftValue(), control.getEffectiveRightValue());
            }
        }
    }

    public final void updateValueVisibility() {
        if (leftActive && rightActive) {
            leftValueView.setVisibility(View.VISIBLE);
            rightValueView.setVisibility(View.VISIBLE);
        } else if (leftActive) {
            leftValueView.setVisibility(View.VISIBLE);
            rightValueView.setVisibility(binauralMode ? View.VISIBLE : View.INVISIBLE);
        } else if (rightActive) {
            rightValueView.setVisibility(View.VISIBLE);
            leftValueView.setVisibility(binauralMode ? View.VISIBLE : View.INVISIBLE);
        } else {
            rightValueView.setVisibility(View.INVISIBLE);
            leftValueView.setVisibility(View.INVISIBLE);
        }

        // The text is refreshed after a visibility change so that newly shown views hold current
        // values and colors.
        updateValueText();
    }

    public final void updateValueText() {
        leftValueView.setText(formatValue(getEffectiveLeftValue()));
        rightValueView.setText(formatValue(getEffectiveRightValue()));

        if (!leftActive) {
            leftValueView.setTextColor(Color.GRAY);
        } else {
            RangeState rangeState;

            if (leftValue > rangeData.max) rangeState = RangeState.Over;
            else if (leftValue < rangeData.min) rangeState = RangeState.Under;
            else rangeState = RangeState.InRange;

            // Over and Under both give red; gray for an inactive side takes precedence over any
            // range state.
            if (rangeState == RangeState.InRange) leftValueView.setTextColor(Color.BLACK);
            else leftValueView.setTextColor(Color.RED);
        }

        if (!rightActive) {
            rightValueView.setTextColor(Color.GRAY);
        } else {
            RangeState rangeState;

            if (rightValue > rangeData.max) rangeState = RangeState.Over;
            else if (rightValue < rangeData.min) rangeState = RangeState.Under;
            else rangeState = RangeState.InRange;

            if (rangeState == RangeState.InRange) rightValueView.setTextColor(Color.BLACK);
            else rightValueView.setTextColor(Color.RED);
        }
    }

    public String formatValue(float value) {
        // Rounds to a whole number before adding the suffix string, so -3.6 becomes -4 followed by
        // that suffix.
        return Integer.toString(Math.round(value)) + getContext().getString(R.string.db);
    }

    public float getEffectiveLeftValue() {
        // Clamps into [min, max]: with the default range 15 gives 12 and -20 gives -12.
        return Math.max(Math.min(leftValue, rangeData.max), rangeData.min);
    }

    public float getEffectiveRightValue() {
        return Math.max(Math.min(rightValue, rangeData.max), rangeData.min);
    }

    public RangeData getRangeData() {
        return rangeData;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Draws a white outline around the control, using the rectangle kept by onSizeChanged.
        canvas.drawRect(bounds, paint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Right and bottom are w - 1 and h - 1 so that the outline stays inside the view.
        bounds = new RectF(0, 0, w - 1, h - 1);
    }

    public void setBinauralMode(boolean binauralMode) {
        this.binauralMode = binauralMode;
    }

    public void setLeftActive(boolean active) {
        leftActive = active;
        updateValueVisibility();
    }

    public void setLeftValue(float value) {
        leftValue = value;
        updateValueText();
    }

    public void setOnIncDecChangeListener(ChangeListener listener) {
        changeListener = listener;
    }

    public void setRangeData(RangeData range) {
        // Does not refresh the text; the new limits show on the next value or active-flag update.
        rangeData = range;
    }

    public void setRightActive(boolean active) {
        rightActive = active;
        updateValueVisibility();
    }

    public void setRightValue(float value) {
        rightValue = value;
        updateValueText();
    }

    public interface ChangeListener {
        void onValueChanged(Channel side, float value);
        void onRangeChanged(Channel side, float min, float max);
        /**
         * An increment or decrement is forwarded as two onValueChanged calls, left first and then
         * right.
         */
        default void onIncrementOrDecrement(float left, float right) {
            onValueChanged(Channel.Left, left);
            onValueChanged(Channel.Right, right);
        }
    }
}
