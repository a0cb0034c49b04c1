/*
 * Dialpad key that behaves exactly like DialpadButton and only keeps its own reference to the
 * constructing context.
 */
package com.dalromex.easicall.dialer.widget.buttons;

import android.content.Context;
import android.util.AttributeSet;

public class DialpadButtonVippie extends DialpadButton {

    Context mContext;

    public DialpadButtonVippie(Context context) {
        super(context);
        mContext = context;
    }

    public DialpadButtonVippie(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public DialpadButtonVippie(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }



}
