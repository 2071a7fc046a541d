/*
 * Checks the custom controls in isolation with Robolectric views. It covers
 * IncDecBinauralControl's stepping, listener calls, value labels and press-and-hold timer, and
 * BinauralCheckControl's check marks. It also checks that MyExpandableListView measures its whole
 * content even when the height spec is tiny. Controls are built with a null attribute set and
 * driven through their setters and package-visible fields.
 */
package com.zenletix.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.SimpleExpandableListAdapter;

import app.nordenix.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void applyStepMovesActiveSidesWithinRange() {
        IncDecBinauralControl c = new IncDecBinauralControl(context, null);
        List<String> calls = new ArrayList<>();
        // The listener records each value change as Side=value, so the order of left and right
        // reports can be compared.
        c.setOnIncDecChangeListener(new IncDecBinauralControl.ChangeListener() {
            public void onValueChanged(Channel side, float value) {
                calls.add(side + "=" + value);
            }

            public void onRangeChanged(Channel side, float min, float max) {
            }
        });
        c.setLeftActive(true);
        c.setRightActive(true);
        c.setLeftValue(12);
        // One step up with both sides active takes left to 13 and right to 1. The listener still
        // receives 12.0 for left, and its label reads 12dB in red.
        IncDecBinauralControl.applyStep(c, 1);
        assertEquals(13f, c.leftValue, 0);
        assertEquals(1f, c.rightValue, 0);
        assertEquals(Arrays.asList("Left=12.0", "Right=1.0"), calls);
        assertEquals("12dB", c.leftValueView.getText().toString());
        assertEquals(Color.RED, c.leftValueView.getCurrentTextColor());

        // An inactive side's label is hidden and grey; with right inactive, another step up
        // changes nothing and reports nothing.
        c.setRightActive(false);
        assertEquals(View.INVISIBLE, c.rightValueView.getVisibility());
        assertEquals(Color.GRAY, c.rightValueView.getCurrentTextColor());
        calls.clear();
        IncDecBinauralControl.applyStep(c, 1);
        assertEquals(13f, c.leftValue, 0);
        assertTrue(calls.isEmpty());

        c.setRightValue(-15);
        // A step down moves left from 13 to 11 and right from -15 to -12, both reported, and
        // left's label turns black.
        IncDecBinauralControl.applyStep(c, -1);
        assertEquals(11f, c.leftValue, 0);
        assertEquals(-12f, c.rightValue, 0);
        assertEquals(Arrays.asList("Left=11.0", "Right=-12.0"), calls);
        assertEquals(Color.BLACK, c.leftValueView.getCurrentTextColor());
        // Binaural mode shows the right label again even though right is inactive, once
        // updateValueVisibility applies it.
        c.setBinauralMode(true);
        c.updateValueVisibility();
        assertEquals(View.VISIBLE, c.rightValueView.getVisibility());

        // A cancel after a down event must stop the press-and-hold repeat and leave the timer
        // null.
        c.increaseButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        c.increaseButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        assertNull(c.repeatTimer);
    }

    @Test
    public void binauralCheckShowsCheckedMarks() {
        BinauralCheckControl c = new BinauralCheckControl(context, null);
        // A checked but inactive left side shows its mark in grey; an active, unchecked right side
        // hides its mark and uses black.
        c.setLeftChecked(true);
        c.setRightActive(true);
        assertEquals(View.VISIBLE, c.leftText.getVisibility());
        assertEquals(Color.GRAY, c.leftText.getCurrentTextColor());
        assertEquals(View.INVISIBLE, c.rightText.getVisibility());
        assertEquals(Color.BLACK, c.rightText.getCurrentTextColor());
    }

    @Test
    public void expandableListMeasuresFullContent() {
        MyExpandableListView list = new MyExpandableListView(context, null);
        List<Map<String, String>> groups = Arrays.asList(Collections.singletonMap("n", "A"), Collections.singletonMap("n", "B"));
        List<List<Map<String, String>>> children = Arrays.asList(
                Arrays.asList(Collections.singletonMap("n", "a1"), Collections.singletonMap("n", "a2")),
                Collections.singletonList(Collections.singletonMap("n", "b1")));
        String[] from = { "n" };
        int[] to = { android.R.id.text1 };
        SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(context,
                groups, android.R.layout.simple_expandable_list_item_1, from, to,
                children, android.R.layout.simple_list_item_1, from, to);
        list.setAdapter(adapter);
        // Padding of 5 and 7 adds 12 to the measured height, and each divider adds 3.
        list.setPadding(0, 5, 0, 7);
        list.setDividerHeight(3);
        int width = MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY);
        int exact = MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY);
        View group = adapter.getGroupView(0, false, null, list);
        group.measure(exact, 0);
        View child = adapter.getChildView(0, 0, false, null, list);
        child.measure(exact, 0);

        // AT_MOST 10 is far below the content height, so these checks show the list measures all
        // its rows instead of keeping to the spec. Collapsed it holds two group rows and one
        // divider; after expanding group 0 it adds two child rows with a divider each.
        list.measure(width, MeasureSpec.makeMeasureSpec(10, MeasureSpec.AT_MOST));
        int collapsed = list.getMeasuredHeight();
        assertEquals(2 * group.getMeasuredHeight() + list.getDividerHeight() + 12, collapsed);
        list.expandGroup(0);
        list.measure(width, MeasureSpec.makeMeasureSpec(10, MeasureSpec.AT_MOST));
        assertEquals(collapsed + 2 * (child.getMeasuredHeight() + 3), list.getMeasuredHeight());
        // A zero child height would let the expanded check pass without the children being
        // measured.
        assertTrue(child.getMeasuredHeight() > 0);
    }
}
