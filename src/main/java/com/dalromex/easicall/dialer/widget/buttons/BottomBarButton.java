/*
 * Bottom-bar button with no behaviour of its own: each constructor and each action override passes
 * straight to the Button base class.
 */
package com.dalromex.easicall.dialer.widget.buttons;

import android.content.Context;
import android.util.AttributeSet;

import com.dalromex.easicall.widget.Button;

public class BottomBarButton extends Button {

    public BottomBarButton(Context context) {
        super(context);
    }
    
    public BottomBarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public BottomBarButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    
    /**
     * These overrides only delegate to super, so any change to press handling for this button goes
     * in place of these calls.
     */
    @Override
    public void actionDown() {
        super.actionDown();
    }
    
    @Override
    public void actionUp() {
        super.actionUp();
    }
    
    @Override
    public void actionCancel() {
        super.actionCancel();
    }
    
    @Override
    public boolean actionLongClick() {
        return super.actionLongClick();
    }
}
