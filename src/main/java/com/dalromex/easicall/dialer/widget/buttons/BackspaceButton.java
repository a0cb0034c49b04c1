/*
 * Dialpad key that edits the linked text view: releasing it removes the last character, and a long
 * press clears all the text and returns true to mark the long press as handled.
 */
package com.dalromex.easicall.dialer.widget.buttons;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Custom view for dialpad button representing backspace
 *
 */
public class BackspaceButton extends TextEditButton {
    public BackspaceButton(Context context) {
        super(context);
    }

    public BackspaceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackspaceButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void actionDown() {
        super.actionDown();
    }

    @Override
    public void actionUp() {
        super.actionUp();
        // The character is removed on release, after the base press handling, not on the initial
        // press.
        backspace();
    }

    @Override
    public void actionCancel() {
        super.actionCancel();
    }

    @Override
    public boolean actionLongClick() {
        super.actionLongClick();
        clearText();
        return true;
    }
}
