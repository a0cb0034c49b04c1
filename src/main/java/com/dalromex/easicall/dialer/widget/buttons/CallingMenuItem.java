/*
 * In-call menu button with white text on a transparent background, tagged with an integer id from
 * the Id constants; two items are equal when their ids match.
 */
package com.dalromex.easicall.dialer.widget.buttons;

import android.content.Context;
import android.util.AttributeSet;

import com.dalromex.easicall.widget.Button;

public class CallingMenuItem extends Button {

    /**
     * Defaults to 0, which equals ID_MUTE_UNMUTE until setButtonId is called.
     */
    private int mMenuButtonId;

    public CallingMenuItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    public CallingMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public CallingMenuItem(Context context) {
        super(context);
        this.init();
    }

    /**
     * 0xFFFFFFFF is opaque white and 0x00000000 is fully transparent, so whatever is behind the
     * button shows through.
     */
    private void init() {
        this.setTextColor(0xFFFFFFFF);
        this.setBackgroundColor(0x00000000);
    }

    public int getButtonId() {
        return mMenuButtonId;
    }

    public void setButtonId(int mMenuButtonId) {
        this.mMenuButtonId = mMenuButtonId;
    }

    /**
     * Only the id is compared, so items with different text or state but the same id are equal.
     */
    @Override
    public boolean equals(Object o) {
        return this.getButtonId() == ((CallingMenuItem) o).getButtonId();
    }

    /**
     * Values for setButtonId, one per menu action, numbered 0 to 10.
     */
    public class Id {

        public static final int ID_MUTE_UNMUTE = 0;
        public static final int ID_HOLD_UNHOLD = 1;
        public static final int ID_SPEAKER_ON_OFF = 2;
        public static final int ID_ADD_CALL = 3;
        public static final int ID_KEYPAD = 4;
        public static final int ID_VIDEO_ON_OFF = 5;
        public static final int ID_MERGE_SPLIT = 6;
        public static final int ID_CALL_TRANSFER = 7;
        public static final int ID_RECORD_ON_OFF = 8;
        public static final int ID_SEND_MESSAGE = 9;
        public static final int ID_ATTENDED_CALL_TRANSFER = 10;
    }
}
