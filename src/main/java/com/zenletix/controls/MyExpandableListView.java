/*
 * Makes an expandable list measure to the combined height of its group rows and the child rows of
 * expanded groups, plus dividers and padding, rather than to a scrolling window of them.
 */
package com.zenletix.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

public class MyExpandableListView extends ExpandableListView {

	public MyExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	// Measures every group and expanded child so the list takes its full content height.
	@Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A height spec of 0 is UNSPECIFIED mode. This call supplies the measured width used
		// below; the height it sets is replaced at the end.
		super.onMeasure(widthMeasureSpec, 0);
		
        ExpandableListAdapter adapter = getExpandableListAdapter();
        int childSpec = View.MeasureSpec.makeMeasureSpec(getMeasuredWidth(), View.MeasureSpec.EXACTLY);
        int totalHeight = 0;
        int rows = 0;
        
        for (int groupPos = 0; groupPos < adapter.getGroupCount(); groupPos++)
        {
            // Row views are built fresh, with no recycled view, only so they can be measured; they
            // are not added to the list.
            View groupView = adapter.getGroupView(groupPos, isGroupExpanded(groupPos), null, MyExpandableListView.this);
            groupView.measure(childSpec, 0);
            totalHeight += groupView.getMeasuredHeight();
            rows++;

            if (isGroupExpanded(groupPos)) {
                for (int childPos = 0; childPos < adapter.getChildrenCount(groupPos); childPos++)
                {
                    View listItem = adapter.getChildView(groupPos, childPos, false, null, MyExpandableListView.this);
                    listItem.measure(childSpec, 0);
                    totalHeight += listItem.getMeasuredHeight();
                    rows++;
                }
            }
        }

        int dividerHeight = getDividerHeight();
        // Adds one divider between each pair of rows, groups and expanded children alike.
        totalHeight += dividerHeight * Math.max(0, rows - 1);

        int heightSize = totalHeight + getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(getMeasuredWidth(),  heightSize);
    }
}
