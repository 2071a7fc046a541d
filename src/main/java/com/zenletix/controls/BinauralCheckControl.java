/*
 * Shows a title with a left and a right marker inflated from a layout. Each side has a checked
 * flag, which shows or hides its marker, and an active flag, which colors it black or gray. Each
 * side setter stores its flag and then calls updateViews, so the views follow all four flags.
 */
package com.zenletix.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenletix.hdcustomizer.R;

public class BinauralCheckControl extends LinearLayout {
    public TextView leftText;
    public TextView rightText;
    public TextView titleText;
    public boolean leftActive;
    public boolean rightActive;
    public boolean leftChecked;
    public boolean rightChecked;

    public BinauralCheckControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        LayoutInflater ly = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the inflated views to this layout, which the findViewById calls below rely on.
        ly.inflate(R.layout.binaural_checkbox_control, this, true);
        
        leftText = (TextView)findViewById(R.id.left);
        rightText = (TextView)findViewById(R.id.right);
        titleText = (TextView)findViewById(R.id.title);
    }
    
    public final void updateViews() {
    	// INVISIBLE keeps an unchecked marker's space, so the row does not shift when it is
    	// hidden.
    	leftText.setVisibility(leftChecked ? View.VISIBLE : View.INVISIBLE);
    	leftText.setTextColor(leftActive ? Color.BLACK : Color.GRAY);
    	rightText.setVisibility(rightChecked ? View.VISIBLE : View.INVISIBLE);
    	rightText.setTextColor(rightActive ? Color.BLACK : Color.GRAY);
    }
    
    public String getTitle() {
    	return (String)titleText.getText();
    }
    
    public void setLeftActive(boolean active) {
    	leftActive = active;
    	updateViews();
    }
    
    public void setLeftChecked(boolean checked) {
    	leftChecked = checked;
    	updateViews();
    }
    
    public void setRightActive(boolean active) {
    	rightActive = active;
    	updateViews();
    }
    
    public void setRightChecked(boolean checked) {
    	rightChecked = checked;
    	updateViews();
    }

    public void setTitle(String title) {
    	// Unlike the side setters this skips updateViews, because the title does not depend on the
    	// flags.
    	titleText.setText(title);
    }
}
